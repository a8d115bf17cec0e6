/*
 * Checks that a durable topic subscription, keyed by the connection's client ID and the name
 * "sub", holds messages while its subscriber is closed. It also checks that a second open
 * subscriber under the same name is refused, and that unsubscribe succeeds only when no subscriber
 * is open. The single test takes one connection through publish, close, reopen and unsubscribe. It
 * then publishes again to show the subscription has ended.
 */
package com.jaldelor.jms.client;

import static org.junit.Assert.*;

import javax.jms.*;
import org.junit.Test;

public class DurableSubscriberTest extends ServerTestBase {

    @Test
    public void messagesWaitForAClosedDurableSubscriberUntilUnsubscribe() throws Exception {
        TopicConnection connection = topicConnection();
        // JMS scopes a durable name to the client ID, so the ID must be set before the durable
        // subscriber is created.
        connection.setClientID("client-1");
        TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        Topic topic = session.createTopic("DT");
        TopicPublisher publisher = nonPersistent(session.createPublisher(topic));

        TopicSubscriber durable = session.createDurableSubscriber(topic, "sub");
        publisher.publish(session.createTextMessage("live"));
        assertEquals("live", ((TextMessage) durable.receive(5000)).getText());
        // "unread" is published while the subscriber is open but is never received, so it must
        // survive the close.
        publisher.publish(session.createTextMessage("unread"));
        durable.close();
        // Brief pause before the next publish, so "kept" goes out while no subscriber is open.
        Thread.sleep(50);
        publisher.publish(session.createTextMessage("kept"));
        durable = session.createDurableSubscriber(topic, "sub");
        // Reopening under the same name resumes the subscription: both held messages arrive in
        // publish order, with the one left unread first.
        assertEquals("unread", ((TextMessage) durable.receive(5000)).getText());
        assertEquals("kept", ((TextMessage) durable.receive(5000)).getText());

        TopicSession other = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        try {
            other.createDurableSubscriber(topic, "sub");
            fail("a second subscriber under an active durable name");
        } catch (JMSException expected) {
            // The check relies on the server's error text containing "duplicate".
            assertTrue(expected.getMessage().contains("duplicate"));
        }
        try {
            session.unsubscribe("sub");
            fail("the subscriber is still open");
        } catch (JMSException expected) {
        }
        durable.close();
        // Once the subscriber is closed, unsubscribe succeeds; an unknown name raises
        // InvalidDestinationException instead.
        session.unsubscribe("sub");
        try {
            session.unsubscribe("unknown");
            fail("no such subscription");
        } catch (InvalidDestinationException expected) {
        }
        publisher.publish(session.createTextMessage("after"));
        // This creates a fresh subscription after "after" was published, so nothing arrives within
        // 300 ms.
        assertNull("subscription ended", session.createDurableSubscriber(topic, "sub").receive(300));
    }
}
