/*
 * Checks local transactions on queues and topics. Sends in a transacted session stay invisible
 * until commit and are dropped on rollback. A message received in a transacted session comes again
 * with JMSRedelivered set after rollback, and is gone after commit. Commit and rollback on a
 * non-transacted session raise IllegalStateException.
 */
package com.jaldelor.jms.client;

import static org.junit.Assert.*;

import javax.jms.*;
import org.junit.Test;

public class TransactionTest extends ServerTestBase {

    @Test
    public void queueWorkIsSeenOnlyAfterCommitAndRedeliveredAfterRollback() throws Exception {
        QueueConnection connection = queueConnection();
        // When transacted is true, JMS ignores the acknowledge mode argument.
        QueueSession tx = connection.createQueueSession(true, Session.AUTO_ACKNOWLEDGE);
        QueueSession plain = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = tx.createQueue("TXQ");
        // The default PERSISTENT mode is kept here; the transacted session accepts it.
        QueueSender sender = tx.createSender(queue);
        QueueReceiver outside = plain.createReceiver(queue);

        sender.send(tx.createTextMessage("dropped"));
        // Rollback drops "dropped" before it was ever visible.
        tx.rollback();
        sender.send(tx.createTextMessage("kept"));
        assertNull("not before commit", outside.receive(300));
        tx.commit();
        assertEquals("kept", ((TextMessage) outside.receive(5000)).getText());
        // Only "kept" arrives, so the rolled-back send never reached the queue.
        assertNull("never after rollback", outside.receive(300));

        // outside is closed so that the next message can go only to inside.
        outside.close();
        // plain is non-transacted, so this send needs NON_PERSISTENT.
        nonPersistent(plain.createSender(queue)).send(plain.createTextMessage("again"));
        QueueReceiver inside = tx.createReceiver(queue);
        Message first = inside.receive(5000);
        assertEquals("again", ((TextMessage) first).getText());
        assertFalse(first.getJMSRedelivered());
        // Rollback returns the received message, so the next receive gets it again, flagged
        // redelivered.
        tx.rollback();
        Message second = inside.receive(5000);
        assertEquals("again", ((TextMessage) second).getText());
        assertTrue(second.getJMSRedelivered());
        tx.commit();
        // Commit acknowledges the message, leaving nothing to receive.
        assertNull(inside.receive(300));

        try {
            plain.commit();
            fail("commit on a non-transacted session");
        } catch (javax.jms.IllegalStateException expected) {
        }
        try {
            plain.rollback();
            fail("rollback on a non-transacted session");
        } catch (javax.jms.IllegalStateException expected) {
        }
    }

    @Test
    public void topicWorkIsSeenOnlyAfterCommitAndRedeliveredAfterRollback() throws Exception {
        TopicConnection connection = topicConnection();
        TopicSession tx = connection.createTopicSession(true, Session.AUTO_ACKNOWLEDGE);
        Topic topic = tx.createTopic("TXT");
        // Publisher and subscriber share the transacted session, so both the publish and the
        // receipt depend on tx's commit and rollback.
        TopicSubscriber subscriber = tx.createSubscriber(topic);
        TopicPublisher publisher = tx.createPublisher(topic);

        publisher.publish(tx.createTextMessage("dropped"));
        tx.rollback();
        publisher.publish(tx.createTextMessage("kept"));
        assertNull("not before commit", subscriber.receive(300));
        tx.commit();
        Message first = subscriber.receive(5000);
        assertEquals("kept", ((TextMessage) first).getText());
        assertFalse(first.getJMSRedelivered());
        // Rolling back the receipt redelivers "kept" with the redelivered flag, as on the queue.
        tx.rollback();
        Message second = subscriber.receive(5000);
        assertEquals("kept", ((TextMessage) second).getText());
        assertTrue(second.getJMSRedelivered());
        tx.commit();
        assertNull(subscriber.receive(300));
    }
}
