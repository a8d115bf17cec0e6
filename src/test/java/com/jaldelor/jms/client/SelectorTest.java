/*
 * Checks that one message selector filters delivery the same way on a queue receiver and on a
 * topic subscriber. It also checks that a selector which fails to parse is refused when the
 * receiver is created. typed builds messages whose text, JMSType and int property n all come from
 * its arguments, so each match is known in advance.
 */
package com.jaldelor.jms.client;

import static org.junit.Assert.*;

import javax.jms.*;
import org.junit.Test;

public class SelectorTest extends ServerTestBase {

    /**
     * For example, typed(s, "b", 2) gives text "b2", JMSType "b" and n = 2.
     */
    static Message typed(Session session, String type, int n) throws JMSException {
        Message m = session.createTextMessage(type + n);
        m.setJMSType(type);
        m.setIntProperty("n", n);
        return m;
    }

    @Test
    public void onlyMatchingMessagesArriveOnQueuesAndTopics() throws Exception {
        String selector = "JMSType = 'b' AND n > 1";
        QueueSession qs = queueConnection().createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = qs.createQueue("SELQ");
        QueueReceiver receiver = qs.createReceiver(queue, selector);
        QueueSender sender = nonPersistent(qs.createSender(queue));
        TopicSession ts = topicConnection().createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        Topic topic = ts.createTopic("SELT");
        // The false argument is noLocal, so messages published on this same connection are still
        // delivered.
        TopicSubscriber subscriber = ts.createSubscriber(topic, selector, false);
        TopicPublisher publisher = nonPersistent(ts.createPublisher(topic));
        // Four messages go to each destination: a1, a2, b1 and b2. Only b2 has JMSType 'b' and n
        // above 1.
        for (String type : new String[] {"a", "b"}) {
            for (int n = 1; n <= 2; n++) {
                sender.send(typed(qs, type, n));
                publisher.publish(typed(ts, type, n));
            }
        }
        assertEquals("b2", ((TextMessage) receiver.receive(5000)).getText());
        assertNull(receiver.receive(300));
        assertEquals("b2", ((TextMessage) subscriber.receive(5000)).getText());
        assertNull(subscriber.receive(300));

        try {
            qs.createReceiver(queue, "n >>> 1");
            fail("a selector that does not parse");
        } catch (JMSException expected) {
            // The check relies on the error text mentioning "selector".
            assertTrue(expected.getMessage().contains("selector"));
        }
    }
}
