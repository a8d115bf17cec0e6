/*
 * Sends JMS messages to queues on behalf of a session. Each public send overload first checks that
 * the sender is open, that there is a target queue and that the message is non-null, then, holding
 * the message's monitor, calls one private send that sets the message headers and passes the
 * message to the inherited sendMessage. Overloads without a queue argument send to the sender's
 * own queue and pass false for differentDestination; overloads with a queue decide that flag by
 * comparing queue names. Overloads without delivery mode, priority and time to live use the
 * inherited defaults deliveryMode_, priority_ and timeToLive_.
 */
package com.jaldelor.jms.client;

import com.jaldelor.jms.message.STCMessage;
import com.jaldelor.jms.util.Trace;

import javax.jms.DeliveryMode;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.Queue;
import javax.jms.QueueSender;
import javax.jms.TemporaryQueue;

public class STCQueueSender extends STCMessageProducer implements QueueSender
{
    /**
     * Package-private, so senders come from the session (STCQueueSession.createSender). The queue
     * may be null: the no-queue send overloads then throw InvalidDestinationException, while the
     * overloads that take a queue still work.
     */
    STCQueueSender(STCQueue queue, STCSession session) throws JMSException
    {
        super(queue, session);
    }

    /**
     * Get the queue for this producer.
     *
     * @return Queue for the producer (null if none)
     */
    public Queue getQueue() throws JMSException
    {
        // Checked before the queue is returned, so a closed sender throws even when it has a
        // queue.
        if (closed_)
        {
            throw new javax.jms.IllegalStateException("QueueSender closed");
        }
        // The inherited destination is cast back to STCQueue; it is null when the sender was
        // created without a queue.
        return (STCQueue) destination_;
    }

    /**
     * Send message to default queue for producer.
     */
    public void send(Message message) throws JMSException
    {
        if (Trace.isTraceOn())
        {
            Trace.printTrace(Trace.MS_SEVERITY_INFO, true, "STCQueueSender", "send(msg)",
                    ", qsid=" + producerId_ + ", begins.");
        }
        // The checks run in a fixed order: closed, then missing queue, then null message. A closed
        // sender with a null message therefore reports IllegalStateException, not
        // MessageFormatException.
        if (closed_)
        {
            throw new javax.jms.IllegalStateException("QueueSender closed");
        }
        if (destination_ == null)
        {
            throw new InvalidDestinationException(
                    "Could not send with null-queue sender.");
        }
        if (message == null)
        {
            throw new MessageFormatException("Cannot send null message");
        }
        // The caller's message monitor is held across the whole send, so sends of the same message
        // object from several threads run one at a time. The private send locks the same monitor
        // again, which Java allows on the same thread.
        synchronized (message)
        {
            // getQueue repeats the closed check and returns destination_. differentDestination is
            // false because the target is the sender's own queue.
            send(getQueue(), message, deliveryMode_, priority_, timeToLive_,
                    false);
        }
        if (Trace.isTraceOn())
        {
            Trace.printTrace(
                    Trace.MS_SEVERITY_INFO,
                    true,
                    "STCQueueSender",
                    "send(msg)",
                    ", qsid=" + producerId_ + ", messageid="
                            + ((message != null) ? message.getJMSMessageID()
                                    : "null") + ", ends.");
        }
    }

    /**
     * Send message to default queue for producer.
     */
    public void send(Message message, int deliveryMode, int priority,
            long timeToLive) throws JMSException
    {
        if (Trace.isTraceOn())
        {
            Trace.printTrace(Trace.MS_SEVERITY_INFO, true, "STCQueueSender",
                    "send(msg, deliveryMode, priority, timeToLive)",
                    " qsid=" + producerId_ + ", deliveryMode=" + deliveryMode
                            + ", priority=" + priority + ", timeToLive="
                            + timeToLive + ", begins.");
        }
        if (closed_)
        {
            throw new javax.jms.IllegalStateException("QueueSender closed");
        }
        if (destination_ == null)
        {
            throw new InvalidDestinationException(
                    "Could not send with null-queue sender.");
        }
        if (message == null)
        {
            throw new MessageFormatException("Cannot send null message");
        }
        synchronized (message)
        {
            // Same path as send(Message), but with the per-call delivery mode, priority and time
            // to live in place of the sender's defaults.
            send(getQueue(), message, deliveryMode, priority, timeToLive, false);
        }
        if (Trace.isTraceOn())
        {
            Trace.printTrace(Trace.MS_SEVERITY_INFO, true, "STCQueueSender",
                    "send(msg, deliveryMode, priority, timeToLive)",
                    ", qsid=" + producerId_ + ", messageid="
                            + ((message != null) ? message.getJMSMessageID()
                                    : "null") + ", ends.");
        }
    }

    /**
     * Send message to given queue for producer
     *
     * @param queue   queue to which message should be sent
     * @param message message to be sent
     * @throws JMSException
     */
    public void send(Queue queue, Message message) throws JMSException
    {
        if (Trace.isTraceOn())
        {
            Trace.printTrace(Trace.MS_SEVERITY_INFO, true, "STCQueueSender", "send(queue, msg)",
                    " qsid=" + producerId_ + ", queuename="
                            + ((queue != null) ? queue.getQueueName() : "null")
                            + ", begins.");
        }
        if (closed_)
        {
            throw new javax.jms.IllegalStateException("QueueSender closed");
        }
        // A null queue is rejected before the message is looked at, so both being null reports
        // InvalidDestinationException.
        if (queue == null)
        {
            throw new InvalidDestinationException(
                    "Cannot send to null queue.");
        } else if (message == null)
        {
            throw new MessageFormatException("Cannot send null message");
        }
        synchronized (message)
        {
            // The queue must be a destination of this client; any other Queue implementation fails
            // this cast with ClassCastException.
            STCDestination dest = (STCDestination) queue;

            // differentDestination is true when the target is not the sender's own queue: either
            // the sender has no queue, or the names differ. Queues are compared by name, so a
            // different object with the same name counts as the sender's queue.
            boolean differentDestination = false;
            if (getDestination() == null)
            {
                differentDestination = true;
            } else if (!dest.getName()
                    .equals(getDestination().getName()))
            {
                differentDestination = true;
            }

            // The sender's default delivery mode, priority and time to live are used.
            send(queue, message, deliveryMode_, priority_, timeToLive_,
                    differentDestination);
        }
        if (Trace.isTraceOn())
        {
            Trace.printTrace(Trace.MS_SEVERITY_INFO, true, "STCQueueSender", "send(queue, msg)",
                    ", qsid=" + producerId_ + ", messageid="
                            + ((message != null) ? message.getJMSMessageID()
                                    : "null") + ", ends.");
        }
    }

    /**
     * Send message to given queue for producer
     *
     * @param queue    queue to which message should be sent
     * @param message  message to be sent
     * @param priority priority of message for delivery
     * @param timeToLive time to live of the message (in milliseconds)
     * @throws JMSException
     */
    public void send(Queue queue, Message message, int deliveryMode,
            int priority, long timeToLive) throws JMSException
    {
        if (Trace.isTraceOn())
        {
            Trace.printTrace(
                    Trace.MS_SEVERITY_INFO,
                    true,
                    "STCQueueSender",
                    "send(queue, msg, deliveryMode, priority, timeToLive",
                    " qsid=" + producerId_ + ", queuename="
                            + ((queue != null) ? queue.getQueueName() : "null")
                            + ", deliveryMode=" + deliveryMode + ", priority="
                            + priority + ", timeToLive=" + timeToLive
                            + ", begins.");
        }
        if (closed_)
        {
            throw new javax.jms.IllegalStateException("QueueSender closed");
        }
        if (queue == null)
        {
            throw new InvalidDestinationException(
                    "Cannot send to null queue.");
        }
        if (message == null)
        {
            throw new MessageFormatException("Cannot send null message");
        }
        synchronized (message)
        {
            STCDestination dest = (STCDestination) queue;

            boolean differentDestination = false;
            // Same name test as send(Queue, Message). For example, a sender for queue "A" sending
            // to "B" gives true, sending to another object named "A" gives false, and a sender
            // created with no queue always gives true.
            if (getDestination() == null)
            {
                differentDestination = true;
            } else if (!dest.getName()
                    .equals(getDestination().getName()))
            {
                differentDestination = true;
            }

            // The per-call delivery mode, priority and time to live replace the sender's defaults
            // here.
            send(queue, message, deliveryMode, priority, timeToLive, differentDestination);
        }
        if (Trace.isTraceOn())
        {
            Trace.printTrace(
                    Trace.MS_SEVERITY_INFO,
                    true,
                    "STCQueueSender",
                    "send(queue, msg, deliveryMode, priority, timeToLive",
                    ", qsid=" + producerId_ + ", messageid="
                            + ((message != null) ? message.getJMSMessageID()
                                    : "null") + ", ends.");
        }
    }

    /**
     * Applies the send-time headers and hands the message on. Every public send reaches the server
     * through this method, so headers it sets here override any values the caller set earlier.
     */
    private void send(Queue queue, Message message, int deliveryMode,
            int priority, long timeToLive, boolean differentDestination)
            throws JMSException
    {
        synchronized (message)
        {
            // After this branch the local variable always refers to an STCMessage, which the casts
            // below depend on.
            if (!(message instanceof STCMessage))
            {
                // clone the message to a STCMessage
                message = cloneMessageToSTCMessage(message, session_);
            }
            // Delivery mode is chosen in this order: a temporary queue always gets NON_PERSISTENT,
            // otherwise an XA session always gets PERSISTENT, otherwise the requested mode is
            // used. For example, NON_PERSISTENT requested on an XA session to a normal queue is
            // sent as PERSISTENT.
            if (queue instanceof TemporaryQueue)
            {
                // Temporary messages are not persistent
                message.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
            } else
            {
                if (session_.isXa())
                {
                    message.setJMSDeliveryMode(DeliveryMode.PERSISTENT);
                } else
                {
                    message.setJMSDeliveryMode(deliveryMode);
                }
            }
            ((STCMessage) message).setSession(session_);
            ((STCMessage) message).setReadWrite();
            // The delivery count starts again at 0 on every send, including a resend of a message
            // that was received earlier.
            message.setIntProperty("JMSXDeliveryCount", 0);
            message.setJMSPriority(priority);
            // An expiration already set on the message is kept; only when none is set is the time
            // to live passed in.
            if (!((STCMessage) message).getJMSExpirationSet())
            {
                ((STCMessage) message).setInternalJMSExpiration(timeToLive);
            }
            // The timestamp is the client clock at the moment of sending and replaces any earlier
            // value.
            message.setJMSTimestamp(System.currentTimeMillis());
            message.setJMSDestination(queue);
            // A message being sent is never marked as redelivered, even if it was received with
            // the flag set.
            message.setJMSRedelivered(false);

            // differentDestination travels with the message so the producer can tell sends to its
            // own queue apart from sends to another queue.
            super.sendMessage((STCDestination) queue, (STCMessage) message,
                    differentDestination);
        }
    }

    // JMS 1.1
    public void send(javax.jms.Destination destination, Message message) throws JMSException { send((Queue) destination, message); }
    /**
     * Both Destination overloads cast to Queue, so a Topic or any other non-queue destination
     * throws ClassCastException before any check runs.
     */
    public void send(javax.jms.Destination destination, Message message, int deliveryMode, int priority, long timeToLive) throws JMSException { send((Queue) destination, message, deliveryMode, priority, timeToLive); }
}
