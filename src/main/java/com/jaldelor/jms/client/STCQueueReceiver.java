package com.jaldelor.jms.client;

import com.jaldelor.jms.message.STCMessage;
import com.jaldelor.jms.util.Trace;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.Session;

/**
 * Client implementation of Queue Receiver
 *
 */
public class STCQueueReceiver extends STCMessageConsumer implements QueueReceiver
{
    /**
     * Creates a receiver for the given queue and registers it with the session.
     *
     * @param queue    queue to create consumer for
     * @param selector selector for message consumer
     * @param session  session the consumer belongs to
     * @throws JMSException
     */
    STCQueueReceiver(STCQueue queue, String selector,
            STCSession session) throws JMSException
    {

        super(queue, selector, session);
        // The session assigns the id that the protocol manager and session use for this consumer.
        // It is taken only after the superclass has recorded the queue and selector.
        consumerId_ = session.registerMessageConsumer(this);
    }

    /**
     * Get queue for consumer.
     *
     * @return Queue
     * @throws JMSException
     */
    public Queue getQueue() throws JMSException
    {
        if (closed_)
        {
            throw new javax.jms.IllegalStateException("QueueReceiver closed");
        }
        return (STCQueue) destination_;
    }

    /**
     * Get the next message for this consumer, waiting up to the given
     * timeout.
     *
     * @param timeout the timeout value (in milliseconds)
     * @return message, or null if none arrived
     * @throws JMSException
     */
    public Message receive(long timeout) throws JMSException
    {
        if (Trace.isTraceOn())
        {
            Trace.printTrace(
                    Trace.MS_SEVERITY_INFO,
                    true,
                    "STCQueueReceiver",
                    "receive(timeout)",
                    " qrid=" + consumerId_ + ", timeout=" + timeout
                            + ", begins.");
        }
        if (closed_)
        {
            throw new javax.jms.IllegalStateException("QueueReceiver closed");
        }
        if (messageListener_ != null)
        {
            throw new JMSException(
                    "Cannot call receive() after setting message listener.");
        }
        // Check for an already-buffered message first, waiting at most 1 ms, so no server request
        // is made when one is ready.
        STCMessage temp = (STCMessage) getNextMessage(1);
        // A buffered NULL_MESSAGE is handled the same as an empty buffer: a request goes to the
        // server and the buffer is polled again.
        if (temp == null || temp.getSequenceNumber() == STCSession.NULL_MESSAGE)
        {
            // Ask the server to deliver for this consumer, then wait up to the caller's timeout
            // for the message to reach the buffer.
            session_.getProtocolMgr().receive(session_.sessionKey_,
                    consumerId_, timeout);
            temp = (STCMessage) getNextMessage(timeout);
        }
        if (temp != null)
        {
            // The message is acknowledged on receipt unless the session is non-transacted with
            // CLIENT_ACKNOWLEDGE, where the application acknowledges it.
            if (session_.getTransacted()
                    || session_.getAckMode() != Session.CLIENT_ACKNOWLEDGE)
            {
                session_.acknowledge(temp);
            }

            session_.setDirty();
        }
        if (Trace.isTraceOn())
        {
            Trace.printTrace(Trace.MS_SEVERITY_INFO, true, "STCQueueReceiver", "receive(timeout)",
                    ", mcid=" + consumerId_ + ", messageid="
                            + ((temp == null) ? "null" : temp
                                    .getJMSMessageID()) + ", ends.");
        }

        return temp;
    }

    /**
     * Asynchronous consumption
     *
     * @param listener message listener to be registered
     * @throws JMSException
     */
    public synchronized void setMessageListener(MessageListener listener)
            throws JMSException
    {
        if (closed_)
        {
            throw new javax.jms.IllegalStateException("QueueReceiver closed");
        }
        // The superclass records the listener first, so later receive() calls are rejected. The
        // session then registers it under this consumer's id.
        super.setMessageListener(listener);
        // session manages listeners
        ((STCQueueSession) session_).setMessageListener(listener, consumerId_);
    }
}
