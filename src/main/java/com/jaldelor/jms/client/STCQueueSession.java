package com.jaldelor.jms.client;

import com.jaldelor.jms.common.ErrorCode;
import com.jaldelor.jms.message.STCMessage;
import com.jaldelor.jms.util.Trace;

import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TemporaryQueue;

/**
 * Client implementation of Queue-based JMS session
 *
 */
public class STCQueueSession extends STCSession implements QueueSession
{
    /**
     * For use by connections to create queue-sessions.
     *
     * @param conn     connection session should belong to.
     * @param ackMode  acknowledgement mode.
     * @param transact transaction mode.
     * @throws JMSException
     */
    STCQueueSession(STCConnection conn, boolean transact, int ackMode)
            throws JMSException
    {
        super(conn, transact, ackMode);
    }

    public Queue createQueue(String queueName) throws JMSException
    {
        if (closed_)
        {
            throw new javax.jms.IllegalStateException("QueueSession closed");
        }
        // Null and empty names are rejected with a JMSException.
        if (null != queueName && queueName.length() > 0)
        {
            // A name with the temporary marker gives an STCTemporaryQueue that is flagged as
            // existing and has no owning connection, so its delete() throws.
            if (queueName.startsWith(STCMessage.TEMP_MARKER))
            {
                STCTemporaryQueue queue = new STCTemporaryQueue(queueName);
                queue.setExistingTempDest(true);
                return queue;
            } else
            {
                return new STCQueue(queueName);
            }
        } else
        {
            throw new JMSException("Invalid queue name: [" + queueName + "]");
        }
    }

    /**
     * Create a queue-receiver for the given queue.
     *
     * @param queue queue for creating receiver
     * @return QueueReceiver for the corresponding queue
     */
    public QueueReceiver createReceiver(Queue queue) throws JMSException
    {
        if (closed_)
        {
            throw new javax.jms.IllegalStateException("QueueSession closed");
        }
        return createReceiver(queue, null);
    }

    /**
     * Create a client queue-receiver for the given queue and selector.
     *
     * @param queue    queue for creating receiver.
     * @param selector given selector for queue receiver.
     * @return QueueReceiver
     */
    public QueueReceiver createReceiver(Queue queue, String selector)
            throws JMSException
    {
        if (closed_)
        {
            throw new javax.jms.IllegalStateException("QueueSession closed");
        }
        // The cast accepts STCQueue instances, including temporary queues; any other Queue
        // implementation fails with ClassCastException. The receiver registers itself with this
        // session in its constructor.
        QueueReceiver qr = new STCQueueReceiver((STCQueue) queue, selector,
                this);
        if (Trace.isTraceOn())
        {
            Trace.printTrace(
                    Trace.MS_SEVERITY_INFO,
                    true,
                    "STCQueueSession",
                    "createReceiver",
                    " sessionid=" + sessionKey_ + " queuename="
                            + ((queue != null) ? queue.getQueueName() : "null")
                            + " messageselector=" + selector + " qrid="
                            + ((qr != null) ? ((STCQueueReceiver) qr)
                                    .consumerId_
                                    : "null")
                            + ", created STCQueueReceiver.");
        }
        return qr;
    }

    /**
     * Create a queue-sender for the given queue.
     *
     * @param queue queue for created producer.
     * @return QueueSender
     */
    public QueueSender createSender(Queue queue) throws JMSException
    {
        if (closed_)
        {
            throw new javax.jms.IllegalStateException("QueueSession closed");
        }
        // A null queue passes the cast and gives a sender with no default queue.
        QueueSender qs = new STCQueueSender((STCQueue) queue, this);
        if (Trace.isTraceOn())
        {
            Trace.printTrace(Trace.MS_SEVERITY_INFO, true, "STCQueueSession", "createSender",
                    " sessionid=" + sessionKey_ + " queuename="
                            + ((queue != null) ? queue.getQueueName() : "null")
                            + " qsid="
                            + ((qs != null) ? ((STCQueueSender) qs)
                                    .producerId_
                                    : "null") + ", created STCQueueSender.");
        }
        return qs;
    }

    /**
     * Create a client queue-browser.
     *
     * @param queue queue to browse.
     */
    public QueueBrowser createBrowser(Queue queue) throws JMSException
    {
        if (closed_)
        {
            throw new javax.jms.IllegalStateException("QueueSession closed");
        }
        throw new JMSException("Not implemented");
    }

    /**
     * Create a client queue-browser for the given queue and selector.
     *
     * @param queue    queue for browser
     * @param selector selector for browser
     */
    public QueueBrowser createBrowser(Queue queue, String selector)
            throws JMSException
    {
        if (closed_)
        {
            throw new javax.jms.IllegalStateException("QueueSession closed");
        }
        throw new JMSException("Not implemented");
    }

    /**
     * Register the client's message listener.
     *
     * @param listener messageListener to be set.
     * @throws JMSException
     */
    public void setMessageListener(MessageListener listener)
            throws JMSException
    {
        if (closed_)
        {
            throw new javax.jms.IllegalStateException("QueueSession closed");
        }
        // Session-level listener: the superclass records it, then it is registered with the
        // protocol manager with a null consumer id.
        super.setMessageListener(listener);
        setMessageListener(listener, null);
    }

    /**
     * The second argument is the consumer id that the protocol manager sets the listener on.
     * STCQueueReceiver passes its own; null sets it on every consumer of the session.
     */
    public void setMessageListener(MessageListener listener, String consumerId)
            throws JMSException
    {
        // register message listener with the protocol manager
        protocol_.setMessageListener(listener, sessionKey_, consumerId);
    }

    /**
     * Create a temporary queue.
     *
     * @return queue
     */
    public TemporaryQueue createTemporaryQueue() throws JMSException
    {
        if (closed_)
        {
            throw new javax.jms.IllegalStateException(
                    "QueueSession is no longer connected to the server.",
                    ErrorCode.JE_CODE_E_STATE);
        }
        // The name is built from the current time, the connection id and the connection's
        // temporary counter. For example, time 1000, connection id 7 and counter 3 give
        // "STCTemporaryQueue.1000.7.3".
        String temporaryName = "STCTemporaryQueue."
                + System.currentTimeMillis() + "."
                + protocol_.getConnectionId() + "."
                + connection_.getTemporaryCounter();
        // Only queues built here hold the connection, so only they can be deleted.
        STCTemporaryQueue temporaryQueue = new STCTemporaryQueue(temporaryName,
                connection_);
        return temporaryQueue;
    }

    // JMS 1.1
    public javax.jms.MessageProducer createProducer(javax.jms.Destination destination) throws JMSException { return createSender((Queue) destination); }
    public javax.jms.MessageConsumer createConsumer(javax.jms.Destination destination) throws JMSException { return createReceiver((Queue) destination); }
    public javax.jms.MessageConsumer createConsumer(javax.jms.Destination destination, String messageSelector) throws JMSException { return createReceiver((Queue) destination, messageSelector); }
    public javax.jms.MessageConsumer createConsumer(javax.jms.Destination destination, String messageSelector, boolean noLocal) throws JMSException { return createReceiver((Queue) destination, messageSelector); }
    public javax.jms.Topic createTopic(String topicName) throws JMSException { throw new javax.jms.IllegalStateException("createTopic is not available on a QueueSession"); }
    public javax.jms.TopicSubscriber createDurableSubscriber(javax.jms.Topic topic, String name) throws JMSException { throw new javax.jms.IllegalStateException("createDurableSubscriber is not available on a QueueSession"); }
    public javax.jms.TopicSubscriber createDurableSubscriber(javax.jms.Topic topic, String name, String messageSelector, boolean noLocal) throws JMSException { throw new javax.jms.IllegalStateException("createDurableSubscriber is not available on a QueueSession"); }
    public javax.jms.TemporaryTopic createTemporaryTopic() throws JMSException { throw new javax.jms.IllegalStateException("createTemporaryTopic is not available on a QueueSession"); }
    public void unsubscribe(String name) throws JMSException { throw new javax.jms.IllegalStateException("unsubscribe is not available on a QueueSession"); }
}
