/*
 * Checks acknowledgement modes against the test server. In CLIENT_ACKNOWLEDGE, recover() hands
 * back an unacknowledged message flagged as redelivered and does not hand back one that was
 * acknowledged. A DUPS_OK_ACKNOWLEDGE topic session still delivers what is published.
 */
package com.jaldelor.jms.client;

import static org.junit.Assert.*;

import javax.jms.*;
import org.junit.Test;

public class AcknowledgeTest extends ServerTestBase {

    @Test
    public void clientAcknowledgeAndRecover() throws Exception {
        QueueConnection connection = queueConnection();
        QueueSession session = connection.createQueueSession(false, Session.CLIENT_ACKNOWLEDGE);
        Queue queue = session.createQueue("ACK");
        QueueSender sender = nonPersistent(session.createSender(queue));
        QueueReceiver receiver = session.createReceiver(queue);
        sender.send(session.createTextMessage("first"));
        Message first = receiver.receive(5000);
        assertEquals("first", ((TextMessage) first).getText());
        assertFalse(first.getJMSRedelivered());
        // "first" has not been acknowledged, so recover() restarts delivery with it and sets
        // JMSRedelivered on the copy.
        session.recover();
        Message again = receiver.receive(5000);
        assertEquals("first", ((TextMessage) again).getText());
        assertTrue(again.getJMSRedelivered());
        // In client mode this acknowledges every message the session has consumed so far.
        again.acknowledge();
        session.recover();
        // The 300 ms wait is short on purpose: a null here shows the acknowledged message is gone.
        assertNull("acknowledged, so not delivered again", receiver.receive(300));
    }

    @Test
    public void dupsOkDelivers() throws Exception {
        TopicSession session = topicConnection().createTopicSession(false, Session.DUPS_OK_ACKNOWLEDGE);
        Topic topic = session.createTopic("DUPS");
        TopicSubscriber subscriber = session.createSubscriber(topic);
        nonPersistent(session.createPublisher(topic)).publish(session.createTextMessage("d"));
        assertEquals("d", ((TextMessage) subscriber.receive(5000)).getText());
    }
}
