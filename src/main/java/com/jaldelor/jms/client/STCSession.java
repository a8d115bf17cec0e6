package com.jaldelor.jms.client;

import com.jaldelor.jms.common.ErrorCode;
import com.jaldelor.jms.message.STCBytesMessage;
import com.jaldelor.jms.message.STCMapMessage;
import com.jaldelor.jms.message.STCMessage;
import com.jaldelor.jms.message.STCObjectMessage;
import com.jaldelor.jms.message.STCStreamMessage;
import com.jaldelor.jms.message.STCTextMessage;
import com.jaldelor.jms.sockets.STCServerSessionMgr;
import com.jaldelor.jms.util.Trace;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.IllegalStateException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.ServerSession;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.jms.XASession;
import javax.transaction.Transaction;

public class STCSession implements Session , ProtocolMessageListener {

	public static final long ROLLBACK_MARKER = -1;
	public static final long NULL_MESSAGE = -2;
	private static final int MAX_INTERNAL_PRODUCERS = 10;


	protected STCConnection connection_;

	protected boolean transacted_;

	protected int ackMode_;

	protected boolean started_;

	protected boolean closed_ = false;

	protected ProtocolMgr protocol_;

	protected String sessionKey_;

	protected MessageListener listener_;

	//message consumers handled per session
	protected HashMap consumers_;
	protected HashMap producers_;

    protected STCServerSessionMgr serverSession_ = null;
	private STCSession mainSession_ = null;
	protected ServerSession thirdPartyServerSession_ = null;

	/**
	* Producers that have no destination set. They cannot be keyed by a
	* destination name, so they are kept in this list instead.
	*/
	private ArrayList nullProducers_;
	private int m_numInternalProducers = 0;
	private Message processedMsg = null;

	int inRollback_ ;
	boolean dirty_ = false;
	boolean mIsXa = false;
	boolean mRollbackFlag = false;

    static Class SunOneServerSessionClass = null;
	static Method beforeMethod,afterMethod,destroyMethod;
	   static
    {
        try
        {
        	SunOneServerSessionClass = Class.forName("com.sun.messaging.jmq.jmsspi.ServerSession");
            if(SunOneServerSessionClass != null)
            {
               beforeMethod = SunOneServerSessionClass.getMethod("beforeMessageDelivery",new Class[]{Message.class});
	           afterMethod = SunOneServerSessionClass.getMethod("afterMessageDelivery", new Class[]{Message.class});
	           destroyMethod = SunOneServerSessionClass.getMethod("destroy", null);
            }
        }catch(ClassNotFoundException e){
        }catch(NoSuchMethodException e){
            if(Trace.isTraceOn())
            {
                Trace.printTrace( Trace.MS_SEVERITY_INFO,true,"STCSession","SunOne ServerSession getMethod()",  "Got exception: " +e.getMessage());
            }
        }
    }

	Object messageSynch_ = new Object();
	LinkedList messages = new LinkedList();
	LinkedList sentMessages = new LinkedList();

	private static Object sync = new Object();
	private static int sessionCount = 0;

	boolean mIsRegisteredWebLogic = false;

	/**
	 *Constructor for the STCSession object
	 */
	STCSession(STCConnection connection, boolean transacted, int ackMode)
			throws JMSException {
		connection_ = connection;
		transacted_ = transacted;
		ackMode_ = ackMode;
		started_ = connection_.isStarted();
		protocol_ = connection_.getProtocolMgr();
		// The session registers with the protocol before its maps exist, and joins the connection
		// only as the last step.
		sessionKey_ = protocol_.registerSession(this);

		if (Trace.isTraceOn())
				Trace.printTrace( Trace.MS_SEVERITY_INFO, true, "STCSession", "<init>", ", sessionkey=" + sessionKey_ +
				", connection=" + (connection_ != null? connection_.toString(): "null") + ", after registerSession." );


		consumers_ = new HashMap();
		producers_ = new HashMap();

		nullProducers_ = new ArrayList();

		inRollback_ = 0;

        connection_.addSession(this);
    }

	int getInRollback()
	{
		return inRollback_;
	}

	public boolean isXa()
	{
		return mIsXa;
	}

	synchronized void decrementInRollback()
	{
		inRollback_--;
	}
	/**
	 *  Gets the protocolMgr attribute of the STCSession object
	 *
	 * @return   The protocolMgr value
	 */
	ProtocolMgr getProtocolMgr() {
		return protocol_;
	}


	/**
	 *  Gets the consumer attribute of the STCSession object
	 *
	 * @return            The consumer value
	 */
	public STCMessageConsumer getConsumer(String consumerId) {
		STCMessageConsumer consumer = null;

		synchronized (consumers_) {
			consumer = (STCMessageConsumer) consumers_.get(consumerId);
		}
		return consumer;
	}


	/**
	 *  Gets the clientId attribute of the STCSession object
	 *
	 * @return                    The clientId value
	 * @exception JMSException
	 */
	public String getClientId()
			throws JMSException {
		return connection_.getClientID();
	}


	public String toString() {
		StringBuffer buff = new StringBuffer();

		buff.append("STCSession: transacted=" + transacted_);
		buff.append(", ackMode=" + ackMode_);
		buff.append(", started=" + started_);
		buff.append(", protocol=" + protocol_);
		buff.append(", sessionId=" + sessionKey_);
		buff.append(", # consumers=" + consumers_.size());
		buff.append(", # producers=" + producers_.size());

		return buff.toString();
	}


	/**
	 *  Gets the ackMode attribute of the STCSession object
	 *
	 * @return   The ackMode value
	 */
	public int getAckMode() {
		return ackMode_;
	}


	/**
	 *  Acknowledges the message if the session is transacted, in auto or dups-ok
	 *  mode, or if forceAck is set.
	 */
	public void acknowledge(STCMessage message, boolean forceAck)
			throws JMSException {
		// With CLIENT_ACKNOWLEDGE outside a transaction, nothing is sent unless forceAck is set.
		if (transacted_ || ackMode_ == Session.AUTO_ACKNOWLEDGE || ackMode_ == Session.DUPS_OK_ACKNOWLEDGE || forceAck)
			protocol_.acknowledge(message, sessionKey_);
	}


	public void acknowledge(STCMessage message)
			throws JMSException {
		acknowledge(message, false);
	}


	public void onMessage(STCMessage message) throws InterruptedException {
		// A stopped session holds delivery until it is started again. The held message's consumer
		// is not on delivery meanwhile, so a timed receive ends at its timeout.
		synchronized (this) {
			while (!started_ && !closed_) {
				STCMessageConsumer held = getConsumer(message.getConsumerId());
				if (held != null)
					held.setOnDelivery(false);
				wait(100);
			}
		}
		try {
			if (closed_)
				return;

			//set session for message
			message.setSession(this);

			//for async invocation, find the consumer via the consumer-id
			String consumerId = message.getConsumerId();
			STCMessageConsumer mc = null;
			synchronized (consumers_) {
				mc = (STCMessageConsumer) consumers_.get(consumerId);
			}

			if (listener_ != null) {
				//a rolled back consumer consumes the rollback marker without delivering or acking it
				if (mc != null && mc.getInRollbackCount() > 0 && message.getSequenceNumber() == ROLLBACK_MARKER) {
					mc.decrementInRollbackCount();
					return;
				}

				synchronized (listener_) {
					// dirty_ is set before the listener runs, so a commit or rollback during the
					// callback sees pending work.
					dirty_ = true;
					listener_.onMessage(message);
				}
				if (!transacted_)
					//auto-ack here
					protocol_.acknowledge(message, sessionKey_);
				else
					//now transacted, use cc_acknowledge
					this.cc_Acknowledge(message);
			} else {
				//get and call the appropriate messageconsumer
				if (mc != null) {
					//this is a receive() call, hook it in
					mc.onMessage(message);
				}
			}
		}catch(InterruptedException e){
			throw e;
		} catch (Exception ex) {
			connection_.handleException(ex);
		}
	}


	public BytesMessage createBytesMessage() throws JMSException {
		if (closed_)
			throw new IllegalStateException("Session closed");

		STCBytesMessage bm = new STCBytesMessage(false);
		bm.setSession(this);

		return bm;
	}


	public MapMessage createMapMessage() throws JMSException {
		if (closed_)
			throw new IllegalStateException("Session closed");

		STCMapMessage mm = new STCMapMessage(false);
		mm.setSession(this);

		return mm;
	}


	public Message createMessage() throws JMSException {
		if (closed_)
			throw new IllegalStateException("Session closed");

		STCMessage m = new STCMessage(false);
		m.setSession(this);

		return m;
	}


	public ObjectMessage createObjectMessage() throws JMSException {
		if (closed_)
			throw new IllegalStateException("Session closed");

		STCObjectMessage om = new STCObjectMessage(false);
		om.setSession(this);

		return om;
	}


	public ObjectMessage createObjectMessage(Serializable serializable) throws JMSException {
		if (closed_)
			throw new IllegalStateException("Session closed");

		STCObjectMessage om = new STCObjectMessage(false);
		om.setObject(serializable);
		om.setSession(this);

		return om;
	}


	public StreamMessage createStreamMessage() throws JMSException {
		if (closed_)
			throw new IllegalStateException("Session closed");

		STCStreamMessage sm = new STCStreamMessage(false);
		sm.setSession(this);

		return sm;
	}


	public TextMessage createTextMessage() throws JMSException {
		if (closed_)
			throw new IllegalStateException("Session closed");

		STCTextMessage tm = new STCTextMessage(false);
		tm.setSession(this);

		return tm;
	}


	/**
	 * @param text                Text of the message
	 */
	public TextMessage createTextMessage(String text) throws JMSException {
		if (closed_)
			throw new IllegalStateException("Session closed");

		STCTextMessage tm = new STCTextMessage(false);
		tm.setText(text);
		tm.setSession(this);

		return tm;
	}


	/**
	 *  Gets the transacted attribute of the STCSession object
	 *
	 * @return                    The transacted value
	 * @exception JMSException
	 */
	public boolean getTransacted() throws JMSException {
		if (closed_)
			throw new IllegalStateException("Session closed");

		return transacted_;
	}


	/**
	 *  Acknowledges the message through a non-transacted server session, if the
	 *  session has pending work.
	 */
	public void cc_Acknowledge(STCMessage msg)
			throws JMSException {

		if (Trace.isTraceOn())
				Trace.printTrace( Trace.MS_SEVERITY_INFO, true, "STCSession", "cc_Acknowledge",  " bindport=" + (connection_ != null? Integer.toString(connection_.getPort()): "null") +
				", sessionkey=" + sessionKey_ + ", begins." );

		if (closed_)
			throw new IllegalStateException("Session closed");

		// Acts only when there is pending work and the server session is not transacted. dirty_ is
		// cleared first. The message's sequence number is also removed from sentMessages so that a
		// later commit does not report it again.
		if (dirty_) {
			dirty_ = false;

			if (serverSession_ != null && !serverSession_.isTransacted())
			{
				serverSession_.acknowledge(msg, protocol_.getConsumerSocket(sessionKey_, serverSession_.getCCKey()));
				sentMessages.remove(new Long(msg.getSequenceNumber()));
			}
		}
		if (Trace.isTraceOn())
				Trace.printTrace( Trace.MS_SEVERITY_INFO, true, "STCSession", "cc_Acknowledge",  ", sessionkey=" + sessionKey_ +
				", ends." );
	}



	public synchronized void commit() throws JMSException {
		if (Trace.isTraceOn())
				Trace.printTrace( Trace.MS_SEVERITY_INFO, true, "STCSession", "commit",  " bindport=" + (connection_ != null? Integer.toString(connection_.getPort()): "null") +
				", sessionkey=" + sessionKey_ + ", begins." );

		if (closed_)
			throw new IllegalStateException("Session closed");

		if (!transacted_)
			throw new IllegalStateException("Attempted to commit a non-transacted session", ErrorCode.JE_CODE_E_STATE);

		// A commit with no pending work sends nothing.
		if (dirty_) {
			dirty_ = false;

			if (serverSession_ != null)
			{
				// With a server session, the commit carries the sequence numbers recorded in
				// run(). Without one, the protocol commit is followed by recycling of internal
				// producers.
				serverSession_.commit((LinkedList) getLastAckedSequenceNumbers());
				sentMessages.clear();
			}
			else
			{
				protocol_.commit(sessionKey_);
				commitComplete();
			}

		}

		if (Trace.isTraceOn())
				Trace.printTrace( Trace.MS_SEVERITY_INFO, true, "STCSession", "commit",  ", sessionkey=" + sessionKey_ +
				", ends." );
	}


	public synchronized void rollback() throws JMSException {
		if (Trace.isTraceOn())
				Trace.printTrace( Trace.MS_SEVERITY_INFO, true, "STCSession", "rollback",  " bindport=" + (connection_ != null? Integer.toString(connection_.getPort()): "null") +
				", sessionkey=" + sessionKey_ + ", begins." );

		if (closed_)
			throw new IllegalStateException("Session closed");

		if (!transacted_)
			throw new IllegalStateException("Attempted to rollback a non-transacted session", ErrorCode.JE_CODE_E_STATE);

		// With a server session, rollback requeues the last processed message locally. Without
		// one, every consumer's rollback count is raised so the rollback marker that follows is
		// swallowed in onMessage().
		if (serverSession_!= null && dirty_) {
			dirty_ = false;
			moveBackLastMessage();
			sentMessages.clear();
		}
		else if (dirty_) {
			inRollback_++;
			//mark all our internal consumers as rolled back
			Iterator i = consumers_.values().iterator();
			while (i.hasNext())
			{
				((STCMessageConsumer) i.next()).incrementInRollbackCount();
			}
			dirty_ = false;
			protocol_.rollback(sessionKey_);
			rollbackComplete();
		}

		if (Trace.isTraceOn())
				Trace.printTrace( Trace.MS_SEVERITY_INFO, true, "STCSession", "rollback",  ", sessionkey=" + sessionKey_ +
				", ends." );
	}


	public synchronized void close() throws JMSException {

		if (Trace.isTraceOn())
				Trace.printTrace( Trace.MS_SEVERITY_INFO, true, "STCSession", "close",  " bindport=" + (connection_ != null? Integer.toString(connection_.getPort()): "null") +
				", sessionkey=" + sessionKey_ + ", begins." );

		if (closed_)
			return;
		// Delivery is stopped before producers and consumers are closed.
		if (started_)
			stop();

		try {
			//while there are still messageproducers, they must
			//be closed first
			Iterator i = producers_.values().iterator();
			// The loop ends because removeMessageProducer() drops the producer from producers_ in
			// its finally block, even when unregistering throws.
			while (i.hasNext()) {
				STCMessageProducer mp = (STCMessageProducer) i.next();

				//removeMessageProducer() changes producers_, so a fresh iterator is taken each round.
				//Failures are ignored since the session is being closed anyway.
				try {
					removeMessageProducer(mp);
				} catch (JMSException ex) {
					// just ignore
				}
				i = producers_.values().iterator();
			}
			//while there are still messageconsumers, they must
			//be closed first
			i = consumers_.values().iterator();
			while (i.hasNext()) {
				STCMessageConsumer mc = (STCMessageConsumer) i.next();

				//close() changes consumers_ through removeMessageConsumer() and wakes a blocked
				//receive, so a fresh iterator is taken each round.
				//Failures are ignored since the session is being closed anyway.
				try {
					mc.close();
				} catch (JMSException ex) {
					// just ignore
				}
				i = consumers_.values().iterator();
			}
		} finally {
			// Runs even if closing a producer or consumer throws. closed_ is set last, after the
			// session is unregistered.
			producers_.clear();
			consumers_.clear();

			protocol_.unregisterSession(sessionKey_);
			connection_.removeSession(this);
			closed_ = true;
		}
		if (Trace.isTraceOn())
				Trace.printTrace( Trace.MS_SEVERITY_INFO, true, "STCSession", "close",  ", sessionkey=" + sessionKey_ +
				", ends." );
	}


	public synchronized void recover() throws JMSException {

		if (Trace.isTraceOn())
				Trace.printTrace( Trace.MS_SEVERITY_INFO, true, "STCSession", "recover",  " sessionid=" + sessionKey_ +
				", is called." );

		if (closed_)
			throw new IllegalStateException("Session closed");

		if (transacted_)
			throw new IllegalStateException("Attempted to recover a transacted session", ErrorCode.JE_CODE_E_STATE);

		// With a server session, recover always runs, even when no work is pending. The plain path
		// runs only when dirty_ is set.
		if (serverSession_ != null)
		{
			serverSession_.recover(serverSession_.getCommitSequenceNumbers());
			sentMessages.clear();
		}
		else if (dirty_)
		{
			inRollback_++;
			//mark all our internal consumers as rolled back
			Iterator i = consumers_.values().iterator();
			while (i.hasNext())
			{
				((STCMessageConsumer) i.next()).incrementInRollbackCount();
			}
			dirty_ = false;
			protocol_.recover(sessionKey_);
			rollbackComplete();
		}
	}


	/**
	 *  Gets the messageListener attribute of the STCSession object
	 *
	 * @return                    The messageListener value
	 * @exception JMSException
	 */
	public MessageListener getMessageListener() throws JMSException {
		if (closed_)
			throw new IllegalStateException("Session closed");

		return listener_;
	}


	/**
	 *  Sets the messageListener attribute of the STCSession object
	 *
	 * @param listener            The new messageListener value
	 * @exception JMSException
	 */
	public void setMessageListener(MessageListener listener) throws JMSException {
		if (closed_)
			throw new IllegalStateException("Session closed");

		listener_ = listener;
	}


	public synchronized void start() throws JMSException {
		if (started_)
			return;

		started_ = true;
	}


	public synchronized void stop() throws JMSException {
		if (!started_)
			return;

		started_ = false;
	}


	/**
	 *  Unregisters the producer and removes it from this session.
	 */
	protected void removeMessageProducer(STCMessageProducer messageProducer) throws JMSException {
		try {
			protocol_.unregisterProducer(sessionKey_, messageProducer.producerId_);
		} finally {
			//clean up the producer from our session
			STCDestination dest = messageProducer.getDestination();
			if (dest != null) {
				synchronized (producers_) {
					producers_.remove(dest.getName());
				}
			} else
				synchronized (nullProducers_) {
					//must remove from the null producer list as well
					nullProducers_.remove(messageProducer);

				}
		}

	}


	/**
	 *  Registers the producer with this session.
	 *
	 * @return  ID of the producer, or null if it has no destination
	 * @exception JMSException    Description of the Exception
	 */
	protected String registerMessageProducer(STCMessageProducer messageProducer) throws JMSException {
		// A producer without a destination is kept only in nullProducers_. It is not registered
		// with the protocol, so null is returned.
		STCDestination dest = messageProducer.getDestination();
		String pKey = null;
		if (dest != null) {
			pKey = protocol_.registerProducer(messageProducer, sessionKey_);
			synchronized (producers_) {
				producers_.put(dest.getName(), messageProducer);
			}
		} else {
			//no destination - add the producer to the null producer list
			nullProducers_.add(messageProducer);
		}
		return pKey;
	}


	/**
	 *  Unregisters the consumer and removes it from this session.
	 */
	protected void removeMessageConsumer(STCMessageConsumer messageConsumer) throws JMSException {
		try {
			protocol_.unregisterConsumer(sessionKey_, messageConsumer.consumerId_);
		} finally {
			synchronized (consumers_) {
				consumers_.remove(messageConsumer.consumerId_);
			}
		}
	}


	/**
	 *  Registers the consumer with this session.
	 *
	 * @return  ID of the consumer
	 */
	protected String registerMessageConsumer(STCMessageConsumer messageConsumer) throws JMSException {
		String consumerId = null;
		// The protocol registration and the map insert share one lock, so onMessage() cannot look
		// up the new ID before it is stored.
		synchronized (consumers_) {
			consumerId = protocol_.registerConsumer(messageConsumer, this, sessionKey_);
			consumers_.put(consumerId, messageConsumer);
		}

		return consumerId;
	}


	/**
	 *  Gets the started attribute of the STCSession object
	 *
	 * @return   The started value
	 */
	private synchronized boolean isStarted() {
		return started_;
	}

	/**
	 *  Gets the closed attribute of the STCSession object
	 *
	 * @return   The closed value
	 */
	public boolean isClosed() {
		return closed_;
	}

	/**
	* Some methods take a destination, but are not static methods of producers.
	* In order to preserve their functionality, we must create an internal
	* producer. In order to do that, we need to look first to see if there is an
	* existing producer we can re-use.
	*/
	private STCMessageProducer getReusableProducer(STCDestination dest) throws JMSException {
		Iterator i = producers_.values().iterator();
		while (i.hasNext()) {
			STCMessageProducer mp = (STCMessageProducer) i.next();
			if (mp.getIsReusable()) {
				producers_.remove(mp.getDestination().getName());
				mp.changeDestination(dest);
				producers_.put(dest.getName(), mp);
				mp.setIsReusable(false);
				return mp;
			}
		}
		//no producer was found
		return null;
	}

	/**
	* Will return either an existing producer, or a new producer
	*/
	private STCMessageProducer getProducerForMessage(STCDestination dest, STCMessage msg) throws JMSException {
		String destKey = dest.getName();
		STCMessageProducer mp = null;

		/**
		* Step 1 - Check to see if a producer has been registered for
		* this destination
		*/

		synchronized (producers_) {
			mp = (STCMessageProducer) producers_.get(destKey);
			/**
			* Step 2 - if we didn't have a producer registered for this destination,
			* re-use one if possible (i.e. one marked as reusable)
			*/
			if (mp == null) {
				mp = getReusableProducer(dest);
			}
			/**
			* Step 3 - if still no producer found, this is a publish to a new destination,
			* create an internal producer.
			*/
			if (mp == null) {
				//not a message producer, register one from the session type
				if (this instanceof STCTopicSession) {
					mp = (STCMessageProducer) ((STCTopicSession) this).createPublisher((STCTopic) dest);
					mp.m_isInternal = true;
					m_numInternalProducers++;
				} else if (this instanceof STCQueueSession) {
					mp = (STCMessageProducer) ((STCQueueSession) this).createSender((STCQueue) dest);
					mp.m_isInternal = true;
					m_numInternalProducers++;
				}
			} else {
				//we found a registered producer for this destination
				mp.setIsReusable(false);
			}
		}
		return mp;
	}

	/**
	 * Can only be called after setting the destination of producer to be a valid destination
	 */
	protected void sendMessage(STCDestination dest, STCMessage msg, String prodId, boolean differentDestination) throws JMSException {
		if (isClosed())
			throw new JMSException ("Cannot send, session has been closed");
		// A non-transacted session rejects PERSISTENT delivery mode.
		if (!this.transacted_) {
			int m = msg.getJMSDeliveryMode();
			if (m == DeliveryMode.PERSISTENT) {
				throw new JMSException("Persistent messages not allowed in non-transacted session");
			}
		}

		if (differentDestination) {
			STCMessageProducer dproc = getProducerForMessage(dest, msg);

			try {
				protocol_.publish(msg, sessionKey_, dproc.producerId_);
			}
			finally {
				// In a non-transacted session an internal producer is freed right after publish,
				// even if publish throws. In a transacted session it stays busy until
				// commitComplete() or rollbackComplete().
				if (dproc.m_isInternal && !this.transacted_)
					dproc.setIsReusable(true);
				}
		} else {
			protocol_.publish(msg, sessionKey_, prodId);
		}
		// Reached only after publish succeeded, so a failed send leaves dirty_ unchanged.
		dirty_ = true;
	}


	public void IncSessionCosunt()
	{
		synchronized(sync)
		{
			sessionCount++;
		}
	}


	public void DecSessionCosunt()
	{
		synchronized(sync)
		{
			sessionCount--;
		}
	}

	public int GetSessionCosunt()
	{
		return sessionCount;
	}


	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		Message message = null;
		mRollbackFlag = false;
		mainSession_.mRollbackFlag = false;

		synchronized(messages){
			while(!mainSession_.mRollbackFlag
					&& messages.size()>0){
				message =(Message)messages.removeFirst();

		    	try
		    	{
		            if(listener_ == null)
		            {
		                throw new JMSException("Session has no message listener set, cannot process message");
		            }


		            IncSessionCosunt();
		        	dirty_ = true;
	    		  	STCMessage m = (STCMessage) message;
	    		  	// The sequence number is recorded before delivery. commit() hands this list to
	    		  	// the server session, and cc_Acknowledge() and rollback() take entries off it.
	    		  	sentMessages.addLast(new Long(m.getSequenceNumber()));
		        	// Kept so that a rollback can put exactly this message back with
		        	// moveBackLastMessage().
		        	processedMsg = message;

		        	// Moves a bytes message into read mode from its first byte before the listener
		        	// sees it.
		        	if(processedMsg instanceof STCBytesMessage){
		        		((STCBytesMessage)processedMsg).reset();
		        	}

		        	// The before and after hooks are looked up once in the static block. If the
		        	// class was not found they stay null and delivery goes ahead without them.
		        	// Failures inside the hooks are only traced.
		        	if (thirdPartyServerSession_ != null && beforeMethod != null)
		        	{
			        	try {
							beforeMethod.invoke(thirdPartyServerSession_, new Object[] {message});
						} catch (IllegalAccessException e) {
			                if(Trace.isTraceOn())
			                {
			                    Trace.printTrace( Trace.MS_SEVERITY_INFO,true,"STCSession","SunOne beforeMessageDeliveryMethod",  "Got exception: " +e.getMessage());
			                }
						} catch (InvocationTargetException e) {
			                if(Trace.isTraceOn())
			                {
			                    Trace.printTrace( Trace.MS_SEVERITY_INFO,true,"STCSession","SunOne beforeMessageDeliveryMethod",  "Got exception: " +e.getMessage());
			                }
						}
		        	}

		        	listener_.onMessage(message);

		        	if (thirdPartyServerSession_ != null && afterMethod != null)
		        	{
			        	try {
			        		afterMethod.invoke(thirdPartyServerSession_, new Object[] {message});
						} catch (IllegalAccessException e) {
			                if(Trace.isTraceOn())
			                {
			                    Trace.printTrace( Trace.MS_SEVERITY_INFO,true,"STCSession","SunOne afterMessageDeliveryMethod",  "Got exception: " +e.getMessage());
			                }
						} catch (InvocationTargetException e) {
			                if(Trace.isTraceOn())
			                {
			                    Trace.printTrace( Trace.MS_SEVERITY_INFO,true,"STCSession","SunOne afterMessageDeliveryMethod",  "Got exception: " +e.getMessage());
			                }
						}
		        	}

	              	DecSessionCosunt();
		    	}
		    	catch (JMSException je)
		    	{
		    		// The message goes back to the head of the queue and this run ends, so it is
		    		// not lost.
		    		messages.addFirst(message);
		    		break;
		    	}
			}
		}
	}


	 void setDirty()
	{
		dirty_ = true;
	}

	 STCMessageConsumer getMessageConsumer(STCDestination dest)
	{
		Iterator i = consumers_.values().iterator();

		while (i.hasNext())
		{
			STCMessageConsumer c = (STCMessageConsumer) i.next();
			if (c.destination_.getName().equals(dest.getName()))
			{
				return c;
			}
		}
		return null;
	}

	 void commitComplete()
	{
		synchronized (producers_) {
			// The values are copied to an array because removeMessageProducer() changes
			// producers_. The lock is re-entered there on the same thread.
			Object[] array = producers_.values().toArray();
			for (int i = 0; i < array.length; i++) {
				STCMessageProducer mp = (STCMessageProducer) array[i];
				try {
					// Internal producers are trimmed only while their count is above
					// MAX_INTERNAL_PRODUCERS, checked one producer at a time. Example: with 12
					// internal producers, the first two met are removed (12 to 11, then 11 to 10).
					// Every later one is made reusable.
					if (mp.m_isInternal && (m_numInternalProducers > MAX_INTERNAL_PRODUCERS)) {
						removeMessageProducer(mp);
						m_numInternalProducers--;
					} else if (mp.m_isInternal) {
						mp.setIsReusable(true);
					}
				} catch (JMSException ex) {
					//just ignore - nothing to be done
				}
				 }
		}
	}

	 void rollbackComplete()
	{
		synchronized (producers_) {
			Object[] array = producers_.values().toArray();
			for (int i = 0; i < array.length; i++) {
				STCMessageProducer mp = (STCMessageProducer) array[i];
				if (mp.m_isInternal) {
					mp.setIsReusable(true);
					//internal producers are not removed on rollback
				}
				 }
		}
	 }

	 public void loadMessage(Message msg)
	 {
		 synchronized(messages)
		 {
		 	 messages.addLast(msg);
		 }
	 }

	/**
	 * Moves the first count messages from msgs into the queue, removing them from msgs. count must
	 * not exceed msgs.size(), or get(0) throws on the emptied vector. Example: count 3 on 5
	 * messages leaves 2 in msgs.
	 */
	public void loadMessages(Vector msgs, int count) throws JMSException {
	   	synchronized(messages){
    		int dex = 0;

    		while(dex < count){
    			STCMessage msg =(STCMessage) msgs.get(0);
    			msg.setSession(this);
    			messages.add(msg);
    			msgs.remove(0);
    			dex++;
    		}
    	}
    }

	/**
	 * Puts all queued messages back at the front of msgs in their queue order, and empties the
	 * queue.
	 */
	public void unLoadMessages(Vector msgs) throws JMSException {
	   	synchronized(messages){
    		msgs.addAll(0, messages);
    		messages.clear();
    	}
    }

	 //put message at end of list
	 public void loadMessage(STCMessage msg) throws JMSException
	 {
		 msg.setSession(this);
		 synchronized(messages)
		 {
			 messages.add(msg);
		 }
	 }

	 public int getNumMessages()
	 {
		 return messages.size();
	 }

	//------------ EXT methods
    protected long getSessionId() throws JMSException
    {
        // A failed protocol lookup is thrown on.
        return protocol_.getSessionId(sessionKey_);
    }

    long getConsumerId(String consumerKey) throws JMSException
    {
        // A failed protocol lookup is thrown on.
        return protocol_.getConsumerId(sessionKey_, consumerKey);
    }

    public void createServerSession(STCSession stcMainSession, STCMessageConsumer cc, boolean transacted) throws JMSException
    {
    	long globalConsumerId;

		// A server session is built only when none exists or when the main session has changed.
		// Otherwise the call does nothing.
		if (serverSession_ == null)
		{
			globalConsumerId = stcMainSession.getConsumerId(cc.getConsumerId());
			protocol_.createServerSession(sessionKey_, stcMainSession.getSessionId(), globalConsumerId);
			serverSession_ = new STCServerSessionMgr(protocol_.getSessionSocket(sessionKey_), globalConsumerId);
			serverSession_.setCCKey(cc.consumerId_);
			mainSession_ = stcMainSession;
			if (!transacted)
				serverSession_.setTransacted(false);

			// The main session gets the same manager, so both sessions act on the same server
			// session.
			mainSession_.setServerSessionMgr(serverSession_);
		}
		else if (mainSession_ != stcMainSession)
		{
			//attached to a different main session, so the server session is created again
			globalConsumerId = stcMainSession.getConsumerId(cc.getConsumerId());
			protocol_.createServerSession(sessionKey_, stcMainSession.getSessionId(), globalConsumerId);
			serverSession_ = new STCServerSessionMgr(protocol_.getSessionSocket(sessionKey_), globalConsumerId);

			serverSession_.setCCKey(cc.consumerId_);
			mainSession_ = stcMainSession;
			if (!transacted)
				serverSession_.setTransacted(false);

			mainSession_.setServerSessionMgr(serverSession_);

		}
    }

    public STCServerSessionMgr getServerSession()
    {
    	return serverSession_;
    }

    public void setServerSessionMgr(STCServerSessionMgr sess)
    {
    	serverSession_ = sess;
    }

    public long getLastAckedSequenceNumber()
    {
		long seq = 0;
		// The entries are the Long sequence numbers that run() recorded.
		if (!sentMessages.isEmpty())
		{
			seq = ((Long) sentMessages.getLast()).longValue();
		}
		return seq;
    }

    public LinkedList getLastAckedSequenceNumbers()
    {
		return sentMessages;
    }

    public void clearSentMessages()
    {
    	 sentMessages.clear();
    }

    /**
     * Puts the last message handed to the listener back at the head of the queue, so it is
     * redelivered before any other pending message. It also sets the main session's rollback flag,
     * which makes run() stop draining the queue.
     */
    public synchronized void moveBackLastMessage()
    {
  		if(processedMsg != null){
  		   	try {
  		   		int deliveryCount = processedMsg.getIntProperty(
  		   				"JMSXDeliveryCount");
  		   		((STCMessage)processedMsg).setReadWrite();
  		   		processedMsg.setIntProperty("JMSXDeliveryCount", deliveryCount + 1);
			} catch (JMSException e) {
				e.printStackTrace();
				System.out.println("Unexpected exception");
			}

  		   	messages.addFirst(processedMsg);
  		   	processedMsg = null;
			// Only the main session's flag is checked by the run() loop, not this session's own
			// flag.
			mainSession_.mRollbackFlag = true;
  		}
    }

	public void associateTransaction(Message message) throws JMSException
	{
		// Only XA sessions are enlisted. Any failure, including a missing class or a null
		// transaction, is rethrown as a JMSException linked to its cause.
		boolean bxaSession = (this instanceof XASession);

    	try {
    		if(bxaSession){
    			Class txHelperClass = Class.forName("weblogic.transaction.TxHelper");
    			Method getTxMethod = txHelperClass.getMethod("getTransaction",
    					(Class[])null);
    			Object tx = getTxMethod.invoke(null, (Object[])null);

    			((Transaction) tx).enlistResource(((XASession)this).getXAResource());
    			//set enlisted flag
    			mIsRegisteredWebLogic = true;
			}
		} catch (Exception e) {
			JMSException jme = new JMSException(e.toString());
			jme.setLinkedException(e);
			throw jme;
		}
	}

	 void setThirdPartyServerSession(ServerSession serverSession)
	 {
		 thirdPartyServerSession_ = serverSession;
	 }

	 public STCConnection getConnection(){
		 return connection_;
	 }

	// JMS 1.1
	public int getAcknowledgeMode() throws JMSException { return getAckMode(); }
	public javax.jms.MessageProducer createProducer(javax.jms.Destination destination) throws JMSException { throw new JMSException("Not implemented"); }
	public javax.jms.MessageConsumer createConsumer(javax.jms.Destination destination) throws JMSException { throw new JMSException("Not implemented"); }
	public javax.jms.MessageConsumer createConsumer(javax.jms.Destination destination, String messageSelector) throws JMSException { throw new JMSException("Not implemented"); }
	public javax.jms.MessageConsumer createConsumer(javax.jms.Destination destination, String messageSelector, boolean noLocal) throws JMSException { throw new JMSException("Not implemented"); }
	public javax.jms.Queue createQueue(String queueName) throws JMSException { throw new JMSException("Not implemented"); }
	public javax.jms.Topic createTopic(String topicName) throws JMSException { throw new JMSException("Not implemented"); }
	public javax.jms.TopicSubscriber createDurableSubscriber(javax.jms.Topic topic, String name) throws JMSException { throw new JMSException("Not implemented"); }
	public javax.jms.TopicSubscriber createDurableSubscriber(javax.jms.Topic topic, String name, String messageSelector, boolean noLocal) throws JMSException { throw new JMSException("Not implemented"); }
	public javax.jms.QueueBrowser createBrowser(javax.jms.Queue queue) throws JMSException { throw new JMSException("Not implemented"); }
	public javax.jms.QueueBrowser createBrowser(javax.jms.Queue queue, String messageSelector) throws JMSException { throw new JMSException("Not implemented"); }
	public javax.jms.TemporaryQueue createTemporaryQueue() throws JMSException { throw new JMSException("Not implemented"); }
	public javax.jms.TemporaryTopic createTemporaryTopic() throws JMSException { throw new JMSException("Not implemented"); }
	public void unsubscribe(String name) throws JMSException { throw new JMSException("Not implemented"); }
}
