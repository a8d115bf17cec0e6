/*
 * Holds one producer's send settings (message-ID and timestamp disabling, delivery mode, priority,
 * time to live) and its destination, and hands messages to the owning session tagged with the
 * producer id that session assigned at construction. Each getter and setter of those five settings
 * first checks closed_ and throws IllegalStateException once close() has run. close() marks the
 * producer closed and removes it from the session only once. A static helper copies any JMS
 * message into the matching STC message class, with its body, some headers and all properties.
 */
package com.jaldelor.jms.client;

import com.jaldelor.jms.message.STCBytesMessage;
import com.jaldelor.jms.message.STCMapMessage;
import com.jaldelor.jms.message.STCMessage;
import com.jaldelor.jms.message.STCObjectMessage;
import com.jaldelor.jms.message.STCStreamMessage;
import com.jaldelor.jms.message.STCTextMessage;
import com.jaldelor.jms.util.Trace;

import java.util.Enumeration;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageEOFException;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

public class STCMessageProducer implements MessageProducer {

	protected boolean disableMessageId_ = false;
	protected boolean disableMessageTimestamp_ = false;
	/**
	 * Defaults are the JMS ones: persistent delivery, priority 4 and time to live 0.
	 */
	protected int deliveryMode_ = DeliveryMode.PERSISTENT;
	protected int priority_ = Message.DEFAULT_PRIORITY;
	protected long timeToLive_ = Message.DEFAULT_TIME_TO_LIVE;
	protected STCDestination destination_;
	protected STCSession session_;
	protected String producerId_ = null;
	protected boolean closed_ = false;
	boolean m_isInternal = false;
	private boolean m_isReusable = false;
	/**
	 * Constructor
	 */
	STCMessageProducer(STCDestination destination, STCSession session) throws JMSException {
		destination_ = destination;
		session_ = session;
		// The id returned by the session's registration is passed with every send and to
		// changeDestination, so it must be set here before any other call.
		producerId_ = session_.registerMessageProducer(this);
	}
	
	public String toString() {
		// Example: "STCMessageProducer: [dest='Q1', dmi=false, dmt=false, delMode=2, pri=4, ttl=0,
		// producerId='p1']".
		StringBuffer sb = new StringBuffer();
		
		sb.append("STCMessageProducer: ");
		
		sb.append("[dest='").append(destination_).append("'");
		sb.append(", dmi=").append(disableMessageId_);
		sb.append(", dmt=").append(disableMessageTimestamp_);
		sb.append(", delMode=").append(deliveryMode_);
		sb.append(", pri=").append(priority_);
		sb.append(", ttl=").append(timeToLive_);
		sb.append(", producerId='").append(producerId_).append("']");
		
		return sb.toString();
	}
	/**
	 * @category GETTERS & SETTERS
	 */
	public void setDisableMessageID(boolean value) throws JMSException {
		if (closed_) {
			throw new javax.jms.IllegalStateException("Producer closed");
		}
		disableMessageId_ = value;
	}
	
	public boolean getDisableMessageID() throws JMSException {
		if (closed_) {
			throw new javax.jms.IllegalStateException("Producer closed");
		}
		return disableMessageId_;
	}
	
	public void setDisableMessageTimestamp(boolean value) throws JMSException {
		if (closed_) {
			throw new javax.jms.IllegalStateException("Producer closed");
		}
		disableMessageTimestamp_ = value;
	}
	
	public boolean getDisableMessageTimestamp() throws JMSException {
		if (closed_) {
			throw new javax.jms.IllegalStateException("Producer closed");
		}
		return disableMessageTimestamp_;
	}
	
	public void setDeliveryMode(int value) throws JMSException {
		// The closed check runs before validation, so a closed producer reports
		// IllegalStateException even for an invalid mode value.
		if (closed_) {
			throw new javax.jms.IllegalStateException("Producer closed");
		}
		
		if (value != DeliveryMode.PERSISTENT && value != DeliveryMode.NON_PERSISTENT) {
			throw new JMSException("Invalid delivery mode");
		}
		deliveryMode_ = value;
	}
	
	public int getDeliveryMode() throws JMSException {
		if (closed_) {
			throw new javax.jms.IllegalStateException("Producer closed");
		}
		
		return deliveryMode_;
	}
	
	public void setPriority(int value) throws JMSException {
		if (closed_) {
			throw new javax.jms.IllegalStateException("Producer closed");
		}
		
		// Accepts 0 through 9 inclusive; for example 10 or -1 throws and leaves the current
		// priority unchanged.
		if (value > 9 || value < 0) {
			throw new JMSException("Invalid priority value: " + value);
		}
		
		priority_ = value;
	}
	
	public int getPriority() throws JMSException {
		if (closed_) {
			throw new javax.jms.IllegalStateException("Producer closed");
		}
		
		return priority_;
	}
	
	public void setTimeToLive(long value) throws JMSException {
		if (closed_) {
			throw new javax.jms.IllegalStateException("Producer closed");
		}
		
		// Only negative values are rejected, so 0 is accepted.
		if (value < 0) {
			throw new JMSException("Invalid time to live value: " + value);
		}
		
		timeToLive_ = value;
	}
	
	public long getTimeToLive() throws JMSException {
		if (closed_) {
			throw new javax.jms.IllegalStateException("Producer closed");
		}
		
		return timeToLive_;
	}
	
	/**
	 * @category MESSAGE POST MethodS
	 */    
	protected void sendMessage(STCDestination dest, STCMessage msg, boolean differentDestination) throws JMSException {
		// A null message is rejected here; any other message is forwarded with this producer's id
		// and the differentDestination flag unchanged.
		if (msg != null) {
			session_.sendMessage(dest, msg, producerId_, differentDestination);
		} else {
			throw new JMSException("Cannot send a null message.");
		}
	}
	
	public STCDestination getDestination() {
		return destination_;
	}
	
	/* @see MessageProducer#close() */
	public synchronized void close() throws JMSException {
		if (Trace.isTraceOn()) {
			Trace.printTrace(Trace.MS_SEVERITY_INFO, true, "STCMessageProducer", "close",
					" mpid=" + producerId_  + ", begins.");
		}
		
		if (closed_) {
			if (Trace.isTraceOn()) {
				Trace.printTrace(Trace.MS_SEVERITY_INFO, true, "STCMessageProducer", "close",
						", mpid=" + producerId_  + ", ends since already closed.");
			}
			return;
		}
		// closed_ is set before the session removal, and the method is synchronized, so a second
		// or concurrent close sees the flag and returns without removing the producer twice.
		closed_ = true;
		session_.removeMessageProducer(this);  		
		
		if (Trace.isTraceOn()) {
			Trace.printTrace(Trace.MS_SEVERITY_INFO, true, "STCMessageProducer", "close",
					", mpid=" + producerId_ + ", ends.");
		}
	}    
	
	public void setIsReusable(boolean isReused)
	{
		m_isReusable = isReused;
	}
	
	public boolean getIsReusable()
	{
		return m_isReusable;
	}
	
	public void changeDestination(STCDestination dest) throws JMSException{
		// destination_ is updated only after the protocol manager call returns; if that call
		// throws, the producer keeps its old destination.
		session_.getProtocolMgr().changeDestination(session_.sessionKey_, producerId_, dest);
		destination_ = dest;
	}
	
	/**
	 * Builds a new STC message of the same JMS type as msg, testing Text, Bytes, Stream, Map,
	 * Object and then plain Message in that order, so a message implementing several interfaces
	 * takes the first matching branch.
	 */
	static STCMessage cloneMessageToSTCMessage(Message msg, STCSession session)
	throws JMSException {
		// Bytes bodies are copied in chunks of at most 50000 bytes: a 120000-byte body is read as
		// 50000, 50000 and 20000, and then readBytes returns -1, which ends the loop.
		byte[] dataBuff = new byte[50000];
		STCMessage clonedMsg = null;
		
		if (msg instanceof TextMessage) { // Check if this is a text message
			clonedMsg = new STCTextMessage(false);
			//set the text from the source TextMsg
			((STCTextMessage) clonedMsg).setText(((TextMessage) msg).getText());
		} else if (msg instanceof BytesMessage) {
			// reset() puts the source into read mode at the start of its body before copying, so a
			// partly read or still-writable body is copied in full; the source is left read-only.
			int dataSize;
			
			((BytesMessage) msg).reset();
			clonedMsg = new STCBytesMessage(false);
			while ((dataSize = ((BytesMessage) msg).readBytes(dataBuff,
					dataBuff.length)) != -1) {
				((STCBytesMessage) clonedMsg).writeBytes(dataBuff, 0, dataSize);
			}
		} else if (msg instanceof StreamMessage) { 

			((StreamMessage) msg).reset();
			clonedMsg = new STCStreamMessage(false);
			// The loop ends only when readObject throws MessageEOFException at the end of the
			// body; any other exception propagates to the caller.
			try {
				for (;;) {
					((STCStreamMessage) clonedMsg).writeObject(((StreamMessage) msg).readObject());
				}
			} catch (MessageEOFException ex) {
			}
		} else if (msg instanceof MapMessage) { // Check if this is a map Message
			clonedMsg = new STCMapMessage(false);
			String key;
			// Map entries are copied name by name with getObject, so each value keeps its Java
			// type.
			for (Enumeration mapNames = ((MapMessage) msg).getMapNames(); mapNames.hasMoreElements();) {
				key = (String) mapNames.nextElement();
				((STCMapMessage) clonedMsg).setObject(key, ((MapMessage) msg).getObject(key));					
			}
		} else if (msg instanceof ObjectMessage) { // Check if this is an Object Message
			clonedMsg = new STCObjectMessage(false);
			
			// Add the object to Object Message
			((STCObjectMessage) clonedMsg).setObject(((ObjectMessage) msg).getObject());
			
		} else if (msg instanceof Message) { // Check if this is a plain Message
			// A plain Message has no body, so only headers and properties are copied into it.
			clonedMsg = new STCMessage(false);
		}
		
		// The property setters below need the session's connection metadata.
		clonedMsg.setSession(session);

		// Copy the JMS header fields from the source message
		if (msg.getJMSExpiration() != 0) {
			// Expiration is copied only when nonzero, so 0 leaves the clone's own default.
			// Delivery mode, priority, timestamp, destination and redelivered flag are not copied
			// here.
			clonedMsg.setJMSExpiration(msg.getJMSExpiration());
		}
		
		// Set the Correlation ID if this exists
		String str = msg.getJMSCorrelationID();
		if (str != null) {
			clonedMsg.setJMSCorrelationID(str);
		}
		
		// Set the Message ID if this exists
		str = msg.getJMSMessageID();
		if (str != null) {
			// The source message ID is carried over, so the clone keeps the same JMSMessageID.
			clonedMsg.setJMSMessageID(str); // Clone the source message id
		}
		
		// Set the Reply Destination
		if (msg.getJMSReplyTo() != null) {
			clonedMsg.setJMSReplyTo(msg.getJMSReplyTo());
		}
		
		// Set the JMSType ID if this exists
		str = msg.getJMSType();
		if (str != null) {
			clonedMsg.setJMSType(str); // Clone the source message JMStype (eg. mqstring)
		}
		
		// Retrieve the properties of the source message and add it to
		// the cloned msg
		for (Enumeration properties = msg.getPropertyNames(); properties.hasMoreElements();) {
			str = (String) properties.nextElement();
			// Each property is copied through get/setObjectProperty, so its Java type is kept.
			clonedMsg.setObjectProperty(str, msg.getObjectProperty(str));
		}
		return clonedMsg;
	}

	// JMS 1.1
	public void send(Message message) throws JMSException { throw new JMSException("Not implemented"); }
	public void send(Message message, int deliveryMode, int priority, long timeToLive) throws JMSException { throw new JMSException("Not implemented"); }
	public void send(javax.jms.Destination destination, Message message) throws JMSException { throw new JMSException("Not implemented"); }
	public void send(javax.jms.Destination destination, Message message, int deliveryMode, int priority, long timeToLive) throws JMSException { throw new JMSException("Not implemented"); }
}
