/*
 * Uses a temporary queue as the reply address of a request sent across two connections. It then
 * checks deletion: a temporary queue with an open consumer cannot be deleted, and once it is
 * deleted, sending to it raises InvalidDestinationException. A second test publishes and receives
 * on a temporary topic, then deletes it after closing its only subscriber.
 */
package com.jaldelor.jms.client;

import static org.junit.Assert.*;

import javax.jms.*;
import org.junit.Test;

public class TemporaryDestinationTest extends ServerTestBase {

    @Test
    public void requestReplyThroughATemporaryQueueThenDelete() throws Exception {
        QueueConnection connection = queueConnection();
        QueueSession requester = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        // The responder is on a separate connection, so it reaches the temporary queue only
        // through the reply-to header.
        QueueSession responder = queueConnection().createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue service = requester.createQueue("SERVICE");
        TemporaryQueue replies = requester.createTemporaryQueue();
        QueueReceiver replyReceiver = requester.createReceiver(replies);
        QueueReceiver serviceReceiver = responder.createReceiver(service);

        Message request = requester.createTextMessage("ping");
        request.setJMSReplyTo(replies);
        nonPersistent(requester.createSender(service)).send(request);
        Message got = serviceReceiver.receive(5000);
        // The reply destination is taken from the received header, not from the requester's own
        // object.
        nonPersistent(responder.createSender((Queue) got.getJMSReplyTo())).send(responder.createTextMessage("pong"));
        assertEquals("pong", ((TextMessage) replyReceiver.receive(5000)).getText());

        try {
            // Delete is refused while replyReceiver is still open.
            replies.delete();
            fail("still has a consumer");
        } catch (JMSException expected) {
        }
        replyReceiver.close();
        replies.delete();
        // The send after this pause is expected to fail, so the deletion must have taken effect by
        // then.
        Thread.sleep(200);
        try {
            nonPersistent(responder.createSender((Queue) got.getJMSReplyTo())).send(responder.createTextMessage("late"));
            fail("sent to a deleted temporary queue");
        } catch (InvalidDestinationException expected) {
        }
    }

    @Test
    public void temporaryTopic() throws Exception {
        TopicSession session = topicConnection().createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        TemporaryTopic topic = session.createTemporaryTopic();
        TopicSubscriber subscriber = session.createSubscriber(topic);
        nonPersistent(session.createPublisher(topic)).publish(session.createTextMessage("t"));
        assertEquals("t", ((TextMessage) subscriber.receive(5000)).getText());
        subscriber.close();
        // Delete comes after the only subscriber is closed; the test passes if it raises nothing.
        topic.delete();
    }
}
