package com.jaldelor.jms.client;

import com.jaldelor.jms.message.STCMessage;
import com.jaldelor.jms.util.Trace;

import javax.jms.DeliveryMode;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

/**
 * An STCTopicPublisher object is a client that is used to send messages to a
 * topic.
 */

public class STCTopicPublisher extends STCMessageProducer implements
		TopicPublisher {
	/**
	 * 
	 * @param topic
	 * @param session
	 * @throws JMSException
	 */
	STCTopicPublisher(STCTopic topic, STCSession session)
			throws JMSException {

		super(topic, session);

	}

	/**
	 * Get the topic associated with this publisher.
	 * 
	 * @return Return this publisher's topic.
	 */

	public Topic getTopic() throws JMSException {

		if (closed_) {

			throw new javax.jms.IllegalStateException(
					"TopicPublisher closed");
		}

		// The stored destination is cast back to STCTopic, so this returns null for a publisher
		// created without a topic.
		return (STCTopic) destination_;
	}

	/**
	 * 
	 * publish Message to topic
	 * 
	 * 
	 * @param message
	 * @throws JMSException
	 */
	public void publish(Message message) throws JMSException {
		if(Trace.isTraceOn()){
			Trace.printTrace(Trace.MS_SEVERITY_INFO, true, "STCTopicPublisher", 
					"publish(msg)", " tpid="+ producerId_+ ", begins.");
		}

		if (closed_) {

			throw new javax.jms.IllegalStateException(
					"TopicPublisher closed");
		}

		// A publisher created with a null topic can publish only through the overloads that take a
		// topic argument.
		if (destination_ == null) {

			throw new javax.jms.InvalidDestinationException(
					"Could not publish with null-topic publisher.");
		}

		if (message == null) {

			throw new javax.jms.MessageFormatException(
					"Cannot send null message");
		}

		// Locking on the message keeps two threads that publish the same instance from
		// interleaving header writes. The private publish takes the same lock again, which Java
		// allows on the same thread.
		synchronized (message) {
			// getTopic() checks closed_ again. The last argument is false because the target is
			// the publisher's own topic.
			this.publish(getTopic(), message, deliveryMode_, priority_,
					timeToLive_, false);
		}
		if(Trace.isTraceOn()){
			Trace.printTrace(Trace.MS_SEVERITY_INFO, true, "STCTopicPublisher", 
					"publish(msg)", ", tpid="+ producerId_+ ", messageid="+ (null != message ? message.getJMSMessageID() : "null")+ ", ends.");
		}
	}

	/**
	 * Publish a Message to the topic. Override the default delivery mode,
	 * priority, and time to live.
	 * 
	 * 
	 * @param message
	 * @param deliveryMode
	 *            Override default delivery mode (NON_PERSISTENT or PERSISTENT).
	 * @param priority
	 *            Override default priority (lowest) [0-9] (highest).
	 * @param timeToLive
	 *            Override default time to live.
	 */

	public void publish(Message message, int deliveryMode, int priority,
			long timeToLive) throws JMSException {
		if(Trace.isTraceOn()){
			Trace.printTrace(Trace.MS_SEVERITY_INFO, true, "STCTopicPublisher",
					"publish(msg, deliveryMode, priority, timeToLive)",
					" tpid="+ producerId_+ ", deliveryMode="+ deliveryMode
					+ ", priority="+ priority+ ", timeToLive="+ timeToLive+ ", begins.");
		}

		if (closed_) {

			throw new javax.jms.IllegalStateException(
					"TopicPublisher closed");
		}

		if (destination_ == null) {

			throw new javax.jms.InvalidDestinationException(
					"Could not publish with null-topic publisher.");
		}

		if (message == null) {

			throw new javax.jms.MessageFormatException(
					"Cannot send null message");
		}

		synchronized (message) {
			this.publish(getTopic(), message, deliveryMode, priority,
					timeToLive, false);
		}
		if(Trace.isTraceOn()){
			Trace.printTrace(Trace.MS_SEVERITY_INFO, true,
					"STCTopicPublisher",
					"publish(msg, deliveryMode, priority, timeToLive)",
					", tpid="+ producerId_+ ", messageid="+ (null != message ? message.getJMSMessageID() : "null")+ ", ends.");
		}
	}

	/**
	 * Publish a Message to a topic for an unidentified message producer. Uses
	 * the default delivery mode, priority, and time to live.
	 * 
	 * <P>
	 * The topic is supplied with every send operation.
	 * 
	 */

	public void publish(Topic topic, Message message) throws JMSException {

		if(Trace.isTraceOn()){
			Trace.printTrace(Trace.MS_SEVERITY_INFO, true, "STCTopicPublisher", 
					"publish(topic, msg)", ", tpid="+ producerId_+ ", topicname="+ (topic != null ? topic.getTopicName(): "null")+ ", begin.");
		}
		if (closed_) {

			throw new javax.jms.IllegalStateException(
					"TopicPublisher closed");
		}

		if (topic == null) {

			throw new javax.jms.InvalidDestinationException(
					"Cannot send to null topic");
		}

		if (message == null) {

			throw new javax.jms.MessageFormatException(
					"Cannot send null message");
		}

		synchronized (message) {
			boolean differentDestination =false;
			STCDestination d = (STCDestination) topic;

			// True when the publisher has no bound topic or the names differ. For example, a
			// publisher bound to "orders" that publishes to "audit" gets true, while another Topic
			// object named "orders" gets false, because only names are compared.
			if (getDestination() == null) {
				differentDestination = true;
			} else {
				differentDestination = !d.getName().equals(
						getDestination().getName());

			}

			// publish message
			this.publish(topic, message, deliveryMode_, priority_,
					timeToLive_, differentDestination);
		}
		if(Trace.isTraceOn()){
			Trace.printTrace(Trace.MS_SEVERITY_INFO, true, "STCTopicPublisher",
					"publish(topic, msg)", ", tpid="+ producerId_+ ", messageid="
					+ (message != null ? message.getJMSMessageID() : "null")+ ", ends.");
		}
	}

	/**
	 * Publish a Message to a topic for an unidentified message producer,
	 * specifying delivery mode, priority and time to live.
	 * 
	 * <P>
	 * The topic is supplied with every send operation.
	 * 
	 */

	public void publish(Topic topic, Message message, int deliverymode,
			int priority, long timeToLive) throws JMSException {
		if(Trace.isTraceOn()){
			Trace.printTrace(Trace.MS_SEVERITY_INFO, true, "STCTopicPublisher", 
					"publish(topic, msg, deliveryMode, priority, timeToLive)", 
					" tpid="+ producerId_+ ", topicname="+ (topic != null ? topic.getTopicName() : "null")+
					", deliveryMode="+ deliverymode+ ", priority="+ priority+ ", timeToLive="+ timeToLive+ ", begins.");
		}
		if (closed_) {

			throw new javax.jms.IllegalStateException(
					"TopicPublisher closed");
		}

		if (topic == null) {

			throw new javax.jms.InvalidDestinationException(
					"Cannot send to null topic");
		}

		if (message == null) {

			throw new javax.jms.MessageFormatException(
					"Cannot send null message");
		}

		synchronized (message) {
			boolean differentDestination = false;

			STCDestination d = (STCDestination) topic;

			if (getDestination() == null) {
				differentDestination = true;
			} else {
				differentDestination = !d.getName().equals(
						getDestination().getName());

			}

			this.publish(topic, message, deliverymode, priority, timeToLive,
					differentDestination);
		}
		
		if(Trace.isTraceOn()){
			Trace.printTrace(Trace.MS_SEVERITY_INFO, true, "STCTopicPublisher",
					"publish(topic, msg, deliveryMode, priority, timeToLive)",
					", tpid="+ producerId_+ ", messageid="
					+ (message != null ? message.getJMSMessageID() : "null")+ ", ends.");
		}
	}

	/**
	 * Stamps all send headers and passes the result on. The headers are set on whatever object
	 * sits in message after the conversion step.
	 */
	private void publish(Topic topic, Message message, int deliverymode,
			int priority, long timeToLive, boolean differentDestination)
			throws JMSException {

		synchronized (message) {

			if (!(message instanceof STCMessage)) {

				// A message from another provider is replaced by the object
				// cloneMessageToSTCMessage returns. The lock stays on the caller's original
				// object.
				message = STCMessageProducer.cloneMessageToSTCMessage(message, session_);
			}

			// The temporary-topic test comes first, so a temporary topic in an XA session still
			// gets NON_PERSISTENT. Otherwise an XA session forces PERSISTENT, and only then is the
			// caller's mode used.
			if (topic instanceof TemporaryTopic) {

				message
						.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
			} else if (session_.isXa()) {

				message
						.setJMSDeliveryMode(DeliveryMode.PERSISTENT);
			} else {

				// override delivery mode
				message.setJMSDeliveryMode(deliverymode);
			}

			((STCMessage) message).setSession(session_);

			((STCMessage) message).setReadWrite();

			// Every publish resets the delivery count to 0 and redelivered to false, so
			// republishing a received message starts fresh.
			message.setIntProperty("JMSXDeliveryCount", 0);

			message.setJMSPriority(priority);

			// An expiration the caller already set is kept, and timeToLive is applied only when
			// none was set.
			if (!((STCMessage) message).getJMSExpirationSet()) {
				((STCMessage) message).setInternalJMSExpiration(timeToLive);
			}

			// The timestamp is taken at publish time and overwrites any earlier value on the
			// message.
			message.setJMSTimestamp(System.currentTimeMillis());

			message.setJMSDestination(topic);

			message.setJMSRedelivered(false);

			super.sendMessage((STCDestination) topic,
					(STCMessage) message, differentDestination);
		}
	}

	// JMS 1.1
	public void send(Message message) throws JMSException { publish(message); }
	public void send(Message message, int deliveryMode, int priority, long timeToLive) throws JMSException { publish(message, deliveryMode, priority, timeToLive); }
	public void send(javax.jms.Destination destination, Message message) throws JMSException { publish((Topic) destination, message); }
	public void send(javax.jms.Destination destination, Message message, int deliveryMode, int priority, long timeToLive) throws JMSException { publish((Topic) destination, message, deliveryMode, priority, timeToLive); }
}
