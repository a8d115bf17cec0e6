/*
 * Pulls messages from a private transacted session and hands them to sessions taken from a
 * ServerSessionPool. Each constructor creates that private session and a consumer on it, then
 * registers a ConnectionConsumerThread as the session's listener. For a topic the consumer is a
 * durable subscriber; for a queue it is a receiver switched to push mode. Each delivered message
 * is appended to messageCache. The listener then repeatedly takes a ServerSession, ties its
 * session to the private session and consumer, and loads a capped count of cached messages before
 * starting it. The serverSession and session fields hold the pair being dispatched at the time.
 */
package com.jaldelor.jms.client;

import com.jaldelor.jms.util.Trace;

import java.util.Vector;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

public class STCConnectionConsumer implements ConnectionConsumer { 
	class Synch {
		private boolean isInWait = false;
		synchronized boolean inWait(){return isInWait;};
		synchronized void setWait(boolean b){isInWait = b;};
		synchronized void Wait(int lWaitForTime) throws InterruptedException{
			isInWait = true;
			wait(lWaitForTime);
			};
		synchronized void Notify(){if (isInWait) notify();};
	};
	private TopicConnection topicConnection_ = null;
	private QueueConnection queueConnection_ = null;
	private STCDestination destination_ = null;
	private String messageSelector_ = null;
	private ServerSessionPool serverSessionPool_ = null;
	private int maxMessages_ = 1;
	/**
	 * Volatile so that the listener thread sees the flag set by close() without locking; it is
	 * checked before each pool request.
	 */
	private volatile boolean closed_ = false;
	private Thread[] cacheThread_ = null;
	private String subname_ = null;
	private Synch syncObject = new Synch();
	/**
	 * Shared between the listener and the loaded sessions; the listener rereads its size after
	 * every dispatch to decide whether to continue.
	 */
	private Vector messageCache = new Vector(); 

    private Session privateSession = null;
    private MessageConsumer privateConsumer = null;
    
    private class ConnectionConsumerThread implements MessageListener {

    	STCConnectionConsumer sbynCC = null;
    	int maxMessages = 0;
    	
    	ConnectionConsumerThread(ConnectionConsumer cc, int maxMessages){
    		this.maxMessages = maxMessages;
    		this.sbynCC = (STCConnectionConsumer)cc;
    	}
    	
		/**
		 * If any exception occurs, the stack trace is printed and the method returns, so cached
		 * messages wait for the next delivery to restart the loop.
		 */
		public void onMessage(Message message) {
			try {
				messageCache.addElement(message);
				int cacheSize  = messageCache.size();
				while (cacheSize > 0) {
		    		if ( isClosed() ) break;
		    	    try{
		    	    	serverSession = serverSessionPool_.getServerSession();
		    	    	if ( serverSession != null ) {
		    	    		session = (STCSession) serverSession.getSession();
		    	    	    // The server session is passed to setThirdPartyServerSession only when
		    	    	    // that class was resolved and the pool's object is an instance of it.
		    	    	    if (STCSession.SunOneServerSessionClass != null) {
		    	    	    	if ( STCSession.SunOneServerSessionClass.
		    	    	    			isInstance(serverSession)) {
		    	    	    		// Class com.stc.jmsjca.core.SunOneServerSession.
		    	    	    		session.setThirdPartyServerSession(serverSession);
		    	    	    	}
		    	    	    }
		    	    		
		    				// create a session for the ServerSession
		    	    		session.createServerSession(
		    	    				(STCSession) privateSession,	// STCSession sessionCache
		    	    				(STCMessageConsumer) privateConsumer, // STCMessageConsumer messageConsumer
		    	    				session.getTransacted());	// boolean transacted
		    				// Caps one dispatch at maxMessages_: with 7 cached and a limit of 3
		    				// the count is 3; with 2 cached it stays 2.
		    				if ( cacheSize > maxMessages_ ) cacheSize = maxMessages_;
		    				session.loadMessages(messageCache, cacheSize);
		    				serverSession.start();
		    				// Cleared so that the next pass asks the pool for a fresh server
		    				// session.
		    				serverSession = null;
		    	    	}
		    	    }
		    	    catch (JMSException jme) {
		    	    	jme.printStackTrace();
		    	    	return;
		    	    }
		 			catch(Exception ie) {
						ie.printStackTrace();
						return;
			    	}
		    	    // The loop ends only when this reread size reaches zero or close() has been
		    	    // called.
		    	    cacheSize = messageCache.size();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
		    	if (Trace.isTraceOn())
		    		Trace.printTrace(Trace.MS_SEVERITY_INFO, true,
		    				"STCConnectionConsumer", 
		    				"onMessage method",
		    				"Got Exception: " + e.getMessage());				
			}
	    	if (Trace.isTraceOn()) Trace.printTrace(Trace.MS_SEVERITY_INFO, 
	    			true, "STCConnectionConsumer", 
	    			"ConnectionConsumerThread.run", 
	    			"loadMessage #"+nCount);
		}
	    	
    }
    /**
     * Instance fields rather than locals, so the current server session and its session stay
     * visible across listener callbacks.
     */
    private ServerSession serverSession = null;
    private STCSession session = null;
    int nCount=0;
	private boolean isClosed() {
		return closed_;
	}
	
	public ServerSessionPool getServerSessionPool() throws JMSException {
		return serverSessionPool_;
	}

	/**
	 * Setting the flag first stops a running dispatch loop at its next check; the consumer is then
	 * closed before the session that owns it.
	 */
	public void close() throws JMSException {
		closed_ = true;
	    privateConsumer.close();
	    privateSession.close();
	}
	
	/*
	 * Construct and register the message listener
	 */
	public STCConnectionConsumer(TopicConnection conn, String strSubscriberName, STCTopic dest, 
			String msgSelect,   ServerSessionPool ssPool, int messagesInMemory) throws JMSException {
		
		topicConnection_ = conn;
		// Must be a Topic destination.
		destination_ = dest;
		messageSelector_ = msgSelect;
		// The session is transacted, so under JMS the acknowledge mode argument is ignored.
		privateSession = topicConnection_.createTopicSession(true, Session.CLIENT_ACKNOWLEDGE);
		// The subscription name becomes "STCConnectionConsumer." for a null or empty name, and
		// "STCConnectionConsumer.orders" for "orders"; noLocal is false.
		if ( null == strSubscriberName || strSubscriberName.length() == 0) {
			subname_ = "STCConnectionConsumer"+".";
	        privateConsumer = ((TopicSession)privateSession).createDurableSubscriber((Topic)destination_,
					subname_, messageSelector_, false);
		}
		else {
			subname_ = "STCConnectionConsumer" + "." + strSubscriberName;
	        privateConsumer = ((TopicSession)privateSession).createDurableSubscriber((Topic)destination_,
					subname_, messageSelector_, false);
		}
			
		// Store the ServerSessionPool and messagesInMemory.
		serverSessionPool_ = ssPool;
		maxMessages_ = messagesInMemory;

		ConnectionConsumerThread ssThread = 
			new ConnectionConsumerThread( this, maxMessages_);
		// The listener is registered last, so the pool and maxMessages_ are already set when the
		// first delivery arrives.
		privateSession.setMessageListener(ssThread);
	}
	
	/*
	 * Construct and register the message listener
	 */
	public STCConnectionConsumer(QueueConnection conn, STCQueue dest, 
			String msgSelect, ServerSessionPool ssPool, 
			int messagesInMemory) throws JMSException {
		queueConnection_ = conn;
		// Must be a Queue destination.
		destination_ = dest;
		messageSelector_ = msgSelect;
		privateSession = queueConnection_.createQueueSession(true,
				Session.CLIENT_ACKNOWLEDGE);
		
        // The cast needs the connection to produce STCQueueSession instances.
        privateConsumer = ( (STCQueueSession) 
        		privateSession).createReceiver(
                (Queue) destination_, messageSelector_);
        
		STCQueueReceiver r = (STCQueueReceiver)privateConsumer;
		STCSession s = (STCSession)privateSession;
		// switch the receiver's consumer socket to push mode
		s.getProtocolMgr().getSessionSocket(s.sessionKey_).
			getConsumerSocket(r.getConsumerId()).setPushMode(true);
		
		// Store the ServerSessionPool and messagesInMemory.
		serverSessionPool_ = ssPool;
		maxMessages_ = messagesInMemory;

		ConnectionConsumerThread ssThread = 
			new ConnectionConsumerThread( this, maxMessages_);
		// Set last, as in the topic constructor, so that every field is assigned before delivery
		// begins.
		privateSession.setMessageListener(ssThread);
	}
}
