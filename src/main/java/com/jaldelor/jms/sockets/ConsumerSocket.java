/*
 * Client side of one consumer's socket. The constructor subscribes and retries while the server
 * recovers. receive and setMessageListener send request messages asking the server to deliver,
 * with inRequest_ recording that one is pending. deliverMessage reads the socket, answers pings
 * and passes data messages to the session listener. For sequence numbers, acknowledge sets the
 * last acked number and CommitIMessage records it as sent. commitSequenceNumber then promotes it
 * to committed, and rollbackSequenceNumber resets acked back to committed.
 */
package com.jaldelor.jms.sockets;

import com.jaldelor.jms.client.ProtocolMessageListener;
import com.jaldelor.jms.client.STCDestination;
import com.jaldelor.jms.client.STCMessageConsumer;
import com.jaldelor.jms.client.STCSession;
import com.jaldelor.jms.common.ErrorCode;
import com.jaldelor.jms.message.STCMessage;
import com.jaldelor.jms.util.Trace;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

/*
   Each ConsumerSocket instance communicates with the server
   through an underlying TCP socket connection.
*/
public class ConsumerSocket extends STCSocket
{
    STCDestination  destination_ = null;
    
    long            sessionId_ = 0L, 
                    pubSubId_  = 0L;
    
    /**
     * The value -1 means no message has been seen, acknowledged or committed yet.
     */
    long           sequenceNumber_ = -1L,
				   lastAckedSequenceNumber_ = -1L,
				   lastCommitedSequenceNumber_ = -1L,
				   sentCommitedSequenceNumber_ = -1L;

    String         	listenerTag_ = null;
    String			durableName_ = null;

    ProtocolMessageListener listener_ = null; 
    STCMessageConsumer consumer_ = null;

	private static final String MAGIC_DELIMITER = "!@#$";
 
    /**
     * Set after a PULL or CCPUSH request is sent. While it is set, receive and setMessageListener
     * send no new request.
     */
    public boolean inRequest_;
    
    MessageListener jmsMessageListener_;

    /**
     * Shared by all instances. Their modes match the cases in sendRequestIMessage.
     */
    static RequestIMessage nowaitRIM_;
    static RequestIMessage pushRIM_ = 
        new RequestIMessage(RequestIMessage.PUSH);
    static RequestIMessage pullRIM_ = 
        new RequestIMessage(RequestIMessage.PULL);
    static RequestIMessage ccpushRIM_;
    static {
        nowaitRIM_ = new RequestIMessage(RequestIMessage.NOWAIT);  
        ccpushRIM_ = new RequestIMessage(RequestIMessage.CCPUSH);
    }
    static PingIMessage echoPIM_ = new PingIMessage(PingIMessage.ECHO);
	
	protected boolean pushMode_ = false;

    ConsumerSocket(String hostName, int port, long sessId, 
       ProtocolMessageListener listener, String listenerTag, 
	   long id, STCDestination dest, 
	   String selector, 
	   String subscriberName, boolean isTopic)
    throws IOException, SocketException, JMSException   
    {
        super(hostName, port);
		if (Trace.isTraceOn()) 
			Trace.printTrace(Trace.MS_SEVERITY_INFO, true,
			"ConsumerSocket", "<init>",
			" sessionid="+sessId+", mcid="+id+", begins after connected.");
			
        destination_ = dest;
        sessionId_ = sessId;
        pubSubId_ = id;
        listener_ = listener; 
        listenerTag_ = listenerTag;
        isTopic_ = isTopic;

        inRequest_ = false;

        jmsMessageListener_ = null; 

		boolean durable = false;
		
		// A durable name joins the subscriber name and the session's client id, which requires
		// listener_ to be an STCSession. A non-durable subscribe sends an empty name.
		if (subscriberName != null) {
			//combine subscriberName and clientId together
			durableName_ = 
				subscriberName + MAGIC_DELIMITER + ((STCSession)listener_).getClientId();
			durable = true;
		} 
				
        SubscribeIMessage subimsg = new SubscribeIMessage(
            destination_, pubSubId_, sessionId_, 
			durable ? durableName_ : "",
			durable,
			selector, isTopic_);  

        AcknowledgeIMessage aim;
        int count = 0;
        // A true status ends the loop. SERVER_RECOVERING resends the subscribe up to 10 times, 20
        // seconds apart. Any other code fails at once, and so does an interrupted sleep.
        while(true) {
            writeIMessage(subimsg); 
            aim = (AcknowledgeIMessage) readIMessage(IMessage.ACKNOWLEDGE);
            if (aim.m_blStatus == true) {
                break;  //consumer creation succeed.
            }
            else if ( aim.m_byErrorCode == AcknowledgeIMessage.SERVER_RECOVERING ) {
                // Sleeps happen for counts 0 through 9, so the eleventh recovering reply throws
                // after ten 20-second waits, about 200 seconds.
                if ( count >= 10 ) { // wait for about 200 seconds
                    throw new JMSException("Consumer creation timed out while server is recovering", ErrorCode.JE_CODE_E_CREATION);
                }
                try {
                   Thread.sleep(20000);  //wait 20 seconds
                } catch ( InterruptedException e ) {
                    // Restoring the interrupt flag lets callers above still see the interruption.
                    Thread.currentThread().interrupt();
                    throw new JMSException("Consumer creation interrupted while server is recovering", ErrorCode.JE_CODE_E_CREATION);
                }
                count++;
            }
			else if (aim.m_byErrorCode == AcknowledgeIMessage.INVALID_MSGSELECTOR_SUBSCRIBER) {
                throw new JMSException("Consumer creation failed due to invalid msg selector string", ErrorCode.JE_CODE_E_CREATION);
			}
			else if (aim.m_byErrorCode == AcknowledgeIMessage.INDOUBT_TXN_SUBSCRIBER) {
                throw new JMSException("Consumer creation failed due to existence in indoubt txn list", ErrorCode.JE_CODE_E_CREATION);
			}
			else if (aim.m_byErrorCode == AcknowledgeIMessage.DUPLICATE_SUBSCRIBER) {
                throw new JMSException("Consumer creation failed due to duplicate subscriber name", ErrorCode.JE_CODE_E_CREATION);
			}
            else {
    		    throw new JMSException("Consumer connection denied by server.", ErrorCode.JE_CODE_E_CREATION);
            }
        }
	
    }

    synchronized boolean getInRequest()
    {
        return inRequest_;
    }

    synchronized void setInRequest(boolean blval)
    {
        inRequest_ = blval;
    }

	boolean isDurable() {
		return durableName_ != null;
	}

    long getId()
    {
        return pubSubId_;
    }

    STCDestination getDestination()
    {
        return destination_;
    }

	String getDurableName() {
		return durableName_;
	}

	synchronized void setLastCommitedSequenceNumber(long seq) {
		lastCommitedSequenceNumber_ = seq;
	}

	synchronized long getLastCommitedSequenceNumber() {
		return lastCommitedSequenceNumber_;
	}

    public synchronized void setLastAckedSequenceNumber(long seq) {
		lastAckedSequenceNumber_ = seq;
	}

	synchronized long getLastAckedSequenceNumber() {
		return lastAckedSequenceNumber_;
	}

	long getSentCommitedSequenceNumber() {
		return sentCommitedSequenceNumber_;
	}

	synchronized void setSentCommitedSequenceNumber(long seq) {
		sentCommitedSequenceNumber_ = seq;
	}

    synchronized void acknowledge(STCMessage m, boolean transacted)
    throws JMSException
    {
		// This only records the number locally; it reaches the server when a CommitIMessage writes
		// it.
		lastAckedSequenceNumber_ = m.getSequenceNumber();

		if (Trace.isTraceOn()) 
			Trace.printTrace(Trace.MS_SEVERITY_INFO, true,
				"ConsumerSocket", "acknowledge",
				", sessionid="+sessionId_+", mcid="+pubSubId_+
				", lastAckedSequenceNumber="+lastAckedSequenceNumber_+
				", ends.");
    }

	synchronized void commitSequenceNumber() {
		// Promotes the number recorded when a COMMIT or XA commit message was written.
		lastCommitedSequenceNumber_ = sentCommitedSequenceNumber_;
	}

	synchronized void rollbackSequenceNumber() {
		// Discards acknowledgements made since the last commit.
		lastAckedSequenceNumber_ = lastCommitedSequenceNumber_;
	}

    synchronized Message receive(long timeout)
    throws JMSException
    { 
		try {
			// Every path returns null; messages arrive through deliverMessage and the session
			// listener instead.
			if (getInRequest()) {
				return null;
			}
			// RCV_NO_WAIT sends a no-wait request without marking one as pending. Otherwise the
			// push request is used in push mode, and the pull request only for queues. A topic
			// outside push mode sends nothing.
			if (timeout == STCMessageConsumer.RCV_NO_WAIT) {
				sendRequestIMessage(RequestIMessage.NOWAIT);
			}
			else {
                                if (pushMode_ == true) {
                                   sendRequestIMessage(RequestIMessage.CCPUSH);
                                   setInRequest(true);
                                } else if (!isTopic_ ) {
            				sendRequestIMessage(RequestIMessage.PULL);
            				setInRequest(true);
                                }
			}
		} catch (IOException e) {
			JMSException ex = new JMSException("Connection dropped");
			ex.setLinkedException(e);
			throw ex;
		}
		return null; 
    }
 
    synchronized void setMessageListener(MessageListener listener)
	throws JMSException
    {
		try {
				jmsMessageListener_ = listener;
                // Only queues send a request here, and only when none is pending.
                if (!isTopic_ && getInRequest() == false) {
                    if (pushMode_ ==true) {
                       sendRequestIMessage(RequestIMessage.CCPUSH);
                    } else {
                       sendRequestIMessage(RequestIMessage.PULL);
                    }
                    setInRequest(true);
                }
		} catch (IOException e) {
			JMSException ex = new JMSException("Connection dropped");
			ex.setLinkedException(e);
			throw ex;
		}
    }

    private void sendRequestIMessage(int mode) throws IOException,JMSException {
	switch (mode) {
        case RequestIMessage.PUSH:
	    	writeIMessage(pushRIM_);
	    	break;
		case RequestIMessage.PULL:
	    	writeIMessage(pullRIM_);
	    	break; 
		case RequestIMessage.NOWAIT:
        	writeIMessage(nowaitRIM_);
        	break;
		case RequestIMessage.CCPUSH:
        	writeIMessage(ccpushRIM_);
        	break;
		// Any mode not listed is rejected before anything is written.
		default:
			throw new JMSException("Illegal mode of RequestIMessage", ErrorCode.JE_CODE_E_GENERAL);
		}
    }

    /**
     * The timeout is the socket read timeout in milliseconds, and 0 waits indefinitely. Returns
     * false when the socket is not live or the read times out, since a timeout is an
     * InterruptedIOException. Returns true once one message has been delivered.
     */
    boolean deliverMessage(int timeout)
	throws JMSException, InterruptedException
    {  
		if (timeout < 0) {
			throw new JMSException("Timeout in deliverMessage must be >= 0.");
		}
		else if (!isLive()) {
			return false;
		}
	
		try {

			IMessage im = null;
			
			try {
				socket_.setSoTimeout(timeout);
				
				// The consumer is looked up from the session by listener tag on first use.
				if(consumer_==null)
					consumer_ = ((STCSession)listener_).getConsumer(listenerTag_);
				
				// answer ping requests until a data message arrives
				while (true) {
				   	im = readIMessage(IMessage.DATA);
				   	if ( im instanceof PingIMessage ) {
				   		// QUERY pings are answered with an echo; an ECHO needs no reply.
				   		byte type = PingIMessage.getPingType(dis_);
				   		switch (type) {
				   				case PingIMessage.QUERY:
				   					writeIMessage(echoPIM_);
				   					break;
				   				case PingIMessage.ECHO:
				   					break;
				   		}
				   	} else {
				   		break;
				   	}
				}

				DataIMessage dim = (DataIMessage)im;
				if (dim == null) {
					throw new JMSException(
						"Failure to read message in consumer socket stream.", 
						ErrorCode.JE_CODE_E_FORMAT);
				}
				Envelope env = dim.getEnvelope();
					 
				synchronized(this) {
					sequenceNumber_ = env.m_lSequenceNumber; 
				}
			
				STCMessage msg;
	
				// The delivery flag stays set during the listener callback, and the finally block
				// clears it again if onMessage throws.
				consumer_.setOnDelivery(true);            
                // A ROLLBACK_MARKER has no body to read, so an empty message is delivered.
                if(sequenceNumber_ == STCSession.ROLLBACK_MARKER)
                    msg = new STCMessage();
				else
                    msg = dim.getMessageFromStream(dis_);
				msg.setSequenceNumber(sequenceNumber_);
				msg.setConsumerId(listenerTag_);
			
				listener_.onMessage(msg); 
                                consumer_.setOnDelivery(false);	
				return true;
			} catch (InterruptedException e) {
				throw e;
			} catch (InterruptedIOException e) {
				return false;
			} catch (IOException e) {
				JMSException ex = new JMSException("Connection dropped");
				ex.setLinkedException(e);
				throw ex;
			}
		} finally {
			if (consumer_ != null) consumer_.setOnDelivery(false);
		}
    }

	STCMessageConsumer getAPIConsumer()
	{   
		return consumer_;
	}

	/**
	 * Pads the sequence number to 20 digits after the destination name. For example, destination Q
	 * with sequence 42 gives ID:Q-00000000000000000042.
	 */
	private void setMessageID(STCMessage msg, long sequenceNumber)
	{   
		String seqnStr = Long.toString(sequenceNumber);
		StringBuffer msgidBuf = new StringBuffer("ID:");
		msgidBuf.append(destination_.getName());
		msgidBuf.append("-00000000000000000000");
		msgidBuf.replace(msgidBuf.length() - seqnStr.length(), msgidBuf.length(),
			seqnStr);
		try {
			msg.setJMSMessageID(msgidBuf.toString());
		} catch (JMSException jmse) {
		}
	
	}
      
    /**
     * Chooses whether receive and setMessageListener send push (CCPUSH) or pull (PULL) requests.
     */
    public void setPushMode(boolean val) {
            pushMode_ = val;
    }
}
