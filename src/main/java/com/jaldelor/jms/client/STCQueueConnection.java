/*
 * Queue-flavoured connection that creates queue sessions and queue connection consumers, and maps
 * the JMS 1.1 generic methods onto them. Both creation methods refuse to run once closed_ is set.
 */
package com.jaldelor.jms.client;

import com.jaldelor.jms.util.Trace;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;

public class STCQueueConnection extends STCConnection 
        implements QueueConnection {

    STCQueueConnection() {
    }    
    	
    STCQueueConnection(String cid, STCConnectionFactory factory, String username, String password) throws JMSException {
        super(cid, factory, username, password);
    }            
    
    public QueueSession createQueueSession(boolean transacted, int acknowledgeMode)
            throws JMSException {
        // The closed check comes first, so no session object is built on a closed connection.
        if (closed_) {
            throw new javax.jms.IllegalStateException("QueueConnection closed");
        }
        // The session is built with this connection and the caller's transacted flag and
        // acknowledge mode as given; the trace logs its sessionKey_.
        STCQueueSession session = new STCQueueSession(this, transacted, acknowledgeMode);
        if(Trace.isTraceOn()){
			Trace.printTrace(Trace.MS_SEVERITY_INFO, 
							true, 
							"STCQueueConnection",
							"createQueueSession",							
							" sessionkey="+session.sessionKey_+", transacted="+transacted+", acknowledgemode="+acknowledgeMode+", created STCQueueSession."); 
		}
        return session;
    }
	/**
	 * Create a Connection Consumer for the given queue.
	 */
	public ConnectionConsumer createConnectionConsumer(Queue queue,
														String messageSelector, 
														ServerSessionPool pool, 
														int maxMessages)
		throws JMSException {	
		if (closed_) {
			throw new javax.jms.IllegalStateException("QueueConnection closed");
		}
		
	 	// The queue is cast to STCQueue before the consumer is built, so a queue object of another
	 	// class raises ClassCastException.
	 	STCConnectionConsumer consumer = 
	        new STCConnectionConsumer(this, (STCQueue) queue, messageSelector, pool, maxMessages);
	    return consumer;			
	}

    // JMS 1.1
    public javax.jms.Session createSession(boolean transacted, int acknowledgeMode) throws JMSException { return createQueueSession(transacted, acknowledgeMode); }
    /**
     * The destination is cast to Queue and passed to the queue overload, so the closed check and
     * the STCQueue cast apply here too.
     */
    public ConnectionConsumer createConnectionConsumer(javax.jms.Destination destination, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException { return createConnectionConsumer((Queue) destination, messageSelector, sessionPool, maxMessages); }
    /**
     * Always throws IllegalStateException, whatever the arguments.
     */
    public ConnectionConsumer createDurableConnectionConsumer(javax.jms.Topic topic, String subscriptionName, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException { throw new javax.jms.IllegalStateException("Durable connection consumers are not available on a QueueConnection"); }
}
