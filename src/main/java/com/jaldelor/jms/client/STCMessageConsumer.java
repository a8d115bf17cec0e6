package com.jaldelor.jms.client;

import com.jaldelor.jms.common.ErrorCode;
import com.jaldelor.jms.message.STCMessage;
import com.jaldelor.jms.util.BufferedVector;
import com.jaldelor.jms.util.Trace;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.QueueReceiver;
import javax.jms.Session;

/**
 * Consumer that either buffers messages pushed by the protocol layer in messageCache_ for
 * synchronous receive, or hands them straight to a listener. Waiting receivers block on this
 * object's monitor and are woken by onMessage or close.
 */
public class STCMessageConsumer implements MessageConsumer, ProtocolMessageListener {

    protected String messageSelector_ = null;
    
    protected MessageListener messageListener_ = null;

    protected BufferedVector messageCache_ = null;

    protected STCDestination destination_ = null;

    protected STCSession session_ = null;

    protected boolean closed_ = false;
    
    protected String consumerId_  = null;
    
    /**
     * Passed as the timeout, this selects the non-blocking branch of getNextMessage instead of a
     * wait.
     */
    public static final long RCV_NO_WAIT = -1;

    /**
     * Object.wait treats 0 as no timeout, so receive() blocks until notified.
     */
    private static final long INFINITE_WAIT = 0L;

    public static final int DEFAULT_BUFFER_CAPACITY = 100;

    /**
     * While true, a no-wait receive on a non-queue consumer polls every 100 ms, and a timed
     * receive keeps polling after its timeout.
     */
    boolean m_onDelivery = false;
    
    /*
     * Used by rollback process.  Used to count number of outstanding
     * in JVM rollbacks.
     */
    int inRollbackCount_;

    /**
     * Constructor
     */
    STCMessageConsumer(STCDestination destination, String messageSelector,
            STCSession session) throws JMSException {
    	destination_ = destination;
    	session_ = session;
    	messageSelector_ = messageSelector;
        // Capacity comes from a static factory setting read once here, so later changes do not
        // affect this consumer.
        int capacity = STCConnectionFactory.m_consumerCacheSize;
        messageCache_ = new BufferedVector(capacity);
        
        inRollbackCount_ = 0;
    }
    /**
     * @category GETTERS & SETTERS
     */

    synchronized int getInRollbackCount() {
        return inRollbackCount_;
    }
    
    /**
     * Synchronized because the protocol thread in onMessage and receiver threads both change the
     * count.
     */
    synchronized void incrementInRollbackCount() {
        ++inRollbackCount_;
    }
    
    synchronized void decrementInRollbackCount() {
        --inRollbackCount_;
    }
    
    public void setOnDelivery(boolean onDelivery) {
    	m_onDelivery = onDelivery;
    }
    
    public String getConsumerId() {
    	return consumerId_;
    }
    
    public String getMessageSelector() throws JMSException {
        if (closed_) {
            throw new javax.jms.IllegalStateException("Consumer closed");
        }
        return messageSelector_;
    }

    public MessageListener getMessageListener() throws JMSException {
        if (closed_) {
            throw new javax.jms.IllegalStateException("Consumer closed");
        }
        return messageListener_;
    }

    /**
     * Cached messages are drained to the new listener before returning, waiting at most 1 ms each,
     * so a message buffered before the listener was set is not lost; a null listener leaves them
     * cached. The listener runs while this consumer's monitor is held.
     */
    public synchronized void setMessageListener(MessageListener listener)
            throws JMSException {
        if (closed_) {
            throw new javax.jms.IllegalStateException("Consumer closed");
        }
        messageListener_ = listener;
        // See if it is already in the buffer
        Message msg = null;
        while (messageListener_ != null && (msg = getNextMessage(1L)) != null) {
            messageListener_.onMessage(msg);

            // Non-transacted client-acknowledge sessions are acknowledged by the application
            if (!(session_.getTransacted())
                    && (session_.getAckMode() == Session.CLIENT_ACKNOWLEDGE)) {
                continue;
            }
            session_.acknowledge((STCMessage) msg);
        }
    }

    /**
     * @category Message Receiver
     */

    public Message receive() throws JMSException {
        Message msg;
        	if(Trace.isTraceOn()){
        		Trace.printTrace(Trace.MS_SEVERITY_INFO, true, "STCMessageConsumer", "receive", " mcid="+consumerId_+", begins."); 
    		}	
        	msg = receive(INFINITE_WAIT);
        	if(Trace.isTraceOn()){
        		Trace.printTrace(Trace.MS_SEVERITY_INFO, true, "STCMessageConsumer", "receive", ", mcid="+consumerId_+", messageid="+ (msg==null? "null": msg.getJMSMessageID()) + ", ends."); 
    		}
        return msg;
    }

    public Message receive(long timeout) throws JMSException {
    	Message msg;
            if (Trace.isTraceOn()) {
                Trace.printTrace(Trace.MS_SEVERITY_INFO, true, "STCMessageConsumer", "receive(timeout)", " mcid=" + consumerId_ + ", timeout=" + timeout + ", begins."); 
        	}

            if (closed_) {
                throw new javax.jms.IllegalStateException("Consumer closed");
            }
            // Once a listener is set, synchronous receive is refused.
            if (messageListener_ != null) {
                throw new JMSException(
                        "Cannot call receive() after setting message listener.");
            }
            msg = getNextMessage(timeout);

            if (msg != null) {
                // Non-transacted client-acknowledge sessions are acknowledged by the application
                if (session_.getTransacted()
                        || (session_.getAckMode() != Session.CLIENT_ACKNOWLEDGE)) {
                    session_.acknowledge((STCMessage)msg);
                }
                session_.setDirty();
            }
                          
            if (Trace.isTraceOn()) {
                Trace.printTrace(Trace.MS_SEVERITY_INFO, true, "STCMessageConsumer", "receive(timeout)", ", mcid="+consumerId_+", messageid="+ (msg==null? "null": msg.getJMSMessageID()) + ", ends."); 
                }
        return msg;
    }

    
    /**
     * Synchronized so that wait() can be called; wait() releases the monitor so onMessage and
     * close can notify.
     */
    protected synchronized Message getNextMessage(long timeout)
            throws JMSException {
        STCMessage msg = null;
        
        if (timeout == RCV_NO_WAIT) {
        	// Even with RCV_NO_WAIT, a queue receiver whose consumer socket is not in a request
        	// blocks here until a message arrives or close() wakes it. In a request it checks the
        	// cache only once.
        	if(this instanceof QueueReceiver){
        		if(!session_.protocol_.getSessionSocket(session_.sessionKey_).getConsumerSocket(consumerId_).inRequest_) {
        			msg = checkInRollbackAndGetMessage();
        			while (msg == null) {
        				try {
        					// service closing may interrupt wait()
        					wait();

        					if (closed_) {
        						return null;
        					}
        					msg = checkInRollbackAndGetMessage();
        				} catch (InterruptedException e) {
        					JMSException jmse = new JMSException(e.toString(), ErrorCode.JE_CODE_E_GENERAL);
        					jmse.setLinkedException(e);
        					throw jmse;
        				}
        			}
        		}
        		else{        	
        			msg = checkInRollbackAndGetMessage();
        		}

    			// A NULL_MESSAGE is taken out of the cache but never returned to the caller.
    			if (msg != null && msg.getSequenceNumber() != STCSession.NULL_MESSAGE) {
    				return msg;
    			}
    			else {
    				return null;
    			}		
        	}
        	else{
        		// Non-queue no-wait path: polls the cache every 100 ms only while delivery is on and
        		// the consumer is open, then falls through to one last check.
        		while (m_onDelivery && !closed_){
        			try{
        				msg = checkInRollbackAndGetMessage();
        				if (msg != null) {
        					return msg;
        				}
        				wait(100);
        			} catch (InterruptedException e) {
        				JMSException jmse = new JMSException(e.toString(), ErrorCode.JE_CODE_E_GENERAL);
        				jmse.setLinkedException(e);
        				throw jmse;
        			}
        		}
        	}
        }

	    // First see if there are any buffered messages
        msg = checkInRollbackAndGetMessage();
        
        // Only a timed or infinite receive waits here. A wake-up from onMessage or close ends the
        // single wait early.
        if ((msg == null) && (timeout != RCV_NO_WAIT)) {
        		try {
        			wait(timeout); // service closing may timeout wait()
        			while (!closed_) {
        				msg = checkInRollbackAndGetMessage();
        				// After the first wait, polling continues only while delivery is on and the
        				// consumer is open. Otherwise a still-empty cache gives null.
        				if (!closed_ && msg != null) {
        					return msg;
        				}
                		if (!m_onDelivery) {
                			return null;
                		}
                		wait(100);
        			}
        		} catch (InterruptedException e) {
        			JMSException jmse = new JMSException(e.toString(), ErrorCode.JE_CODE_E_GENERAL);
        			jmse.setLinkedException(e);
        			throw jmse;
        		}
        		return null;
        }
        return msg;
    }

    /**
     * While rollbacks are outstanding, cached messages are discarded and each ROLLBACK_MARKER
     * end-of-queue marker counts one rollback as finished. Example: count 1 and cache [A, EOQ,
     * B]: A is dropped, EOQ brings the count to 0, and B is returned. With no rollback
     * outstanding, an EOQ marker is returned like any other message.
     */
    protected STCMessage checkInRollbackAndGetMessage() {
   			STCMessage msg;

   			while (messageCache_.size() > 0) {
        		msg = (STCMessage) messageCache_.remove(0);
        		/*
        		 * No rollback outstanding.
        		 */
        		if (getInRollbackCount() <= 0) {
        			return msg;
        		}
            		
        		/*
        		 * See if we just have to notify the rollback
        		 * request manager that the rollback has completed.
        		 * Don't dispatch this EOQ message to the application.
        		 */
        		if (msg.getSequenceNumber() == STCSession.ROLLBACK_MARKER) { 
        			decrementInRollbackCount();
        		}
        	}
        	return null;
    }
        	
    /**
     * @category receive no wait
     */

    public Message receiveNoWait() throws JMSException {
        if(Trace.isTraceOn()){
			Trace.printTrace(Trace.MS_SEVERITY_INFO, true, "STCMessageConsumer", "receiveNoWait", " mcid=" + consumerId_+ ", begins."); 
		}
        // Goes through receive so the closed and listener checks and acknowledgement also apply to
        // no-wait calls.
        Message msg = receive(RCV_NO_WAIT); 
        if(Trace.isTraceOn()){
			Trace.printTrace(Trace.MS_SEVERITY_INFO, true, "STCMessageConsumer", "receiveNoWait", " mcid=" + consumerId_+ ", messageid="+ (msg==null? "null": msg.getJMSMessageID()) + ", ends."); 
		}
        return msg;
    }

    /**
     * @category CONSUMER METHODS
     */

    public STCDestination getDestination() {
        return destination_;
    }

    public synchronized void close() throws JMSException {
        if(Trace.isTraceOn()){
            Trace.printTrace(Trace.MS_SEVERITY_INFO, true, "STCMessageConsumer", "close", " mcid=" + consumerId_+ ", begins."); 
        }

        if (closed_) {
             if(Trace.isTraceOn()){
                 Trace.printTrace(Trace.MS_SEVERITY_INFO, true, "STCMessageConsumer", "close", " mcid=" + consumerId_+ ", ends since already closed"); 
             }
             return;
        }
        messageCache_.resize(messageCache_.size()*2);
        // Set before notifyAll so woken receivers see the consumer as closed and return null.
        closed_ = true;
        
        session_.removeMessageConsumer(this);
        notifyAll();
        if(Trace.isTraceOn()){
			Trace.printTrace(Trace.MS_SEVERITY_INFO, true, "STCMessageConsumer", "close", ", mcid=" + consumerId_+ ", ends."); 
		}
    }
    
    /**
     * @category ProtocolMessageListener ops
     */

    /* @see ProtocolMessageListener#onMessage() */
    public void onMessage(STCMessage message) throws InterruptedException {
        // Called by the protocol layer for every incoming message. With a listener set it
        // dispatches directly, otherwise it buffers.
        if (messageListener_ != null) {
             // Discard all messages if this consumer is being
             // rolled back in thie JVM
        	 if(getInRollbackCount() > 0) {
					// During rollback, listener-bound messages are dropped. Only an EOQ marker
					// lowers the count.
					if (message.getSequenceNumber() == STCSession.ROLLBACK_MARKER) {
						decrementInRollbackCount();
					}
					return;
        	 }
        	 boolean acked = false;
        	 
        	 // Transacted and DUPS_OK sessions acknowledge before the listener runs. Failures to
        	 // acknowledge do not stop delivery.
        	 if (session_.transacted_ || session_.getAckMode() == Session.DUPS_OK_ACKNOWLEDGE){
        		 try{
        			 session_.acknowledge(message);
        		 }catch (Exception e) {
        		 }
        	 }
        	 // In a non-transacted AUTO_ACKNOWLEDGE session, a listener exception redelivers the
        	 // same message until the listener returns normally. Other modes give up after one
        	 // failure. The finally block then acknowledges AUTO_ACKNOWLEDGE messages.
        	 while (!acked) {
        		 try {
        			 // Locking the listener object keeps deliveries serialized when one listener
        			 // serves several consumers.
        			 synchronized (messageListener_) {
        				 session_.setDirty();
        				 message.setSession(session_);
        				 messageListener_.onMessage(message);
        				 acked = true;
        			 }
        		 } catch (Exception e) {
        			 session_.getConnection().handleException(e);
        			 if (!(session_.transacted_) && (session_.getAckMode() == Session.AUTO_ACKNOWLEDGE)) {
        				 continue;
        			 }

        			 acked = true;
        		 } finally {
        			 if (acked && !(session_.transacted_)
        					 && (session_.getAckMode() == Session.AUTO_ACKNOWLEDGE)) {
        				 try {
        					 session_.acknowledge(message);
        				 } catch (Exception e) {
        				 }
        			 }
        		 }
        	 }
        } else {
            //  Discard all <non-eoq> messages if this consumer is being
            //  rolled back in thie JVM
        	if(getInRollbackCount() > 0) {
				// clear the cache. Check for end of queue
				messageCache_.clear();
				// In buffering mode, every message arriving during rollback empties the whole
				// cache.
				if (message.getSequenceNumber() == STCSession.ROLLBACK_MARKER) {
					decrementInRollbackCount();
				}
				return;
			}       
            messageCache_.addElement(message);
            
            if(Trace.isTraceOn()){
				Trace.printTrace(Trace.MS_SEVERITY_INFO, true, "STCMessageConsumer", "onMessage", " mcid=" + consumerId_+ ", msgseq="+message.getSequenceNumber()+", added one message to cache."); 
			}
            // End-of-queue markers do not wake waiting receivers
            if (message.getSequenceNumber() != STCSession.ROLLBACK_MARKER) {
            	// notifyAll needs this monitor, and onMessage is not synchronized, so the monitor
            	// is taken here.
            	synchronized(this) {
                	notifyAll();
            	}
            }
        }
    }

    /**
     * Clears only the buffered messages. The rollback count is left unchanged.
     */
    void rollback() {
    	messageCache_.clear();
    }

}
