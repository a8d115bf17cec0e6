/*
 * Exercises point-to-point delivery. It covers the blocking, timed and no-wait receive forms,
 * delivery to one receiver among competitors, and listeners on a receiver and on a session. It
 * also checks refusals: a persistent send, a receive on a closed receiver, and a connect to a port
 * with no server. The body helper unwraps text for listener lambdas, which cannot throw the
 * checked JMSException.
 */
package com.jaldelor.jms.client;

import static org.junit.Assert.*;

import java.util.concurrent.*;
import javax.jms.*;
import org.junit.Test;

public class QueueTest extends ServerTestBase {

    @Test
    public void sendReceiveAndTheReceiveForms() throws Exception {
        QueueSession session = queueConnection().createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue q1 = session.createQueue("Q1"), q2 = session.createQueue("Q2");
        QueueSender sender = nonPersistent(session.createSender(q1));
        QueueReceiver r1 = session.createReceiver(q1), r2 = session.createReceiver(q2);

        // receiveNoWait returns null at once on an empty queue rather than blocking.
        assertNull("empty queue", r1.receiveNoWait());
        sender.send(session.createTextMessage("one"));
        // The overload with a destination sends to Q2, although the sender was created for Q1.
        sender.send(q2, session.createTextMessage("two"));
        assertEquals("one", ((TextMessage) r1.receive()).getText());
        assertEquals("two", ((TextMessage) r2.receiveNoWait()).getText());
        // Both messages are consumed, so a 200 ms timed receive ends with null.
        assertNull(r1.receive(200));
    }

    @Test
    public void aMessageGoesToOneReceiverOnlyAndOnce() throws Exception {
        QueueConnection connection = queueConnection();
        QueueSession s1 = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        QueueSession s2 = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = s1.createQueue("Q");
        QueueReceiver a = s1.createReceiver(queue), b = s2.createReceiver(queue);
        nonPersistent(s1.createSender(queue)).send(s1.createTextMessage("only"));
        Message first = a.receive(2000);
        Message second = b.receive(300);
        // True only when one receiver got the message and the other got null, never both or
        // neither.
        assertTrue((first == null) != (second == null));
        a.close();
        b.close();
        // Both receivers are closed, and a new receiver finds nothing, so the auto-acknowledged
        // message is not queued again.
        assertNull("acknowledged, not delivered again", s2.createReceiver(queue).receive(300));
    }

    @Test
    public void listenersOnAReceiverAndOnTheSession() throws Exception {
        QueueSession session = queueConnection().createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue("QL");
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        // The listener runs on a delivery thread, so bodies go into a blocking queue that the test
        // polls with a timeout.
        session.createReceiver(queue).setMessageListener(m -> got.add(body(m)));
        QueueSender sender = nonPersistent(session.createSender(queue));
        sender.send(session.createTextMessage("a"));
        sender.send(session.createTextMessage("b"));
        // The listener sees messages in send order.
        assertEquals("a", got.poll(5, TimeUnit.SECONDS));
        assertEquals("b", got.poll(5, TimeUnit.SECONDS));

        QueueSession listened = queueConnection().createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue other = listened.createQueue("QS");
        // This receiver has no listener of its own; its messages go to the session listener set
        // next.
        listened.createReceiver(other);
        listened.setMessageListener(m -> got.add("session:" + body(m)));
        nonPersistent(session.createSender(other)).send(session.createTextMessage("c"));
        assertEquals("session:c", got.poll(5, TimeUnit.SECONDS));
        com.jaldelor.jms.message.STCMessage orphan = (com.jaldelor.jms.message.STCMessage) listened.createTextMessage("d");
        // A message whose consumer ID matches no open consumer, passed straight to the session's
        // onMessage, still reaches the session-level listener.
        orphan.setConsumerId("a consumer that has closed");
        ((STCSession) listened).onMessage(orphan);
        assertEquals("session:d", got.poll(5, TimeUnit.SECONDS));
    }

    /**
     * Wraps JMSException in RuntimeException so the helper can be called from MessageListener
     * lambdas.
     */
    static String body(Message m) {
        try {
            return ((TextMessage) m).getText();
        } catch (JMSException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void refusals() throws Exception {
        QueueSession session = queueConnection().createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue("QR");
        try {
            // The sender keeps the default PERSISTENT delivery mode, which a non-transacted
            // session refuses; the check relies on "Persistent" appearing in the error text.
            session.createSender(queue).send(session.createTextMessage("persistent"));
            fail("PERSISTENT on a non-transacted session");
        } catch (JMSException expected) {
            assertTrue(expected.getMessage().contains("Persistent"));
        }
        QueueReceiver receiver = session.createReceiver(queue);
        receiver.close();
        try {
            // A closed receiver raises javax.jms.IllegalStateException, not the java.lang class of
            // the same name.
            receiver.receive(10);
            fail("closed receiver");
        } catch (javax.jms.IllegalStateException expected) {
        }

        try {
            // No server is expected on port 1; the connect failure surfaces as a JMSException with
            // exactly this text.
            new STCQueueConnectionFactory("localhost", 1).createQueueConnection().createQueueSession(false, 1);
            fail("no server on port 1");
        } catch (JMSException expected) {
            assertEquals("Could not connect to host: localhost, port: 1", expected.getMessage());
        }
    }
}
