/*
 * Publishes to a topic with two synchronous subscribers, one listener subscriber and one created
 * after the publish. Every earlier subscriber must get the message and the late one must not. The
 * late subscriber then receives a later message that reached it before it was read.
 */
package com.jaldelor.jms.client;

import static org.junit.Assert.*;

import java.util.concurrent.*;
import javax.jms.*;
import org.junit.Test;

public class TopicTest extends ServerTestBase {

    @Test
    public void everySubscriberGetsAPublishedMessage() throws Exception {
        TopicSession session = topicConnection().createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        Topic topic = session.createTopic("T1");
        TopicSubscriber a = session.createSubscriber(topic), b = session.createSubscriber(topic);
        BlockingQueue<Message> async = new LinkedBlockingQueue<>();
        session.createSubscriber(topic).setMessageListener(async::add);
        TopicPublisher publisher = nonPersistent(session.createPublisher(topic));
        publisher.publish(session.createTextMessage("news"));
        // Created after the publish, so it gets no copy of "news".
        TopicSubscriber late = session.createSubscriber(topic);
        assertEquals("news", ((TextMessage) a.receive(5000)).getText());
        assertEquals("news", ((TextMessage) b.receive(5000)).getText());
        assertEquals("news", ((TextMessage) async.poll(5, TimeUnit.SECONDS)).getText());
        assertNull("made after the publish", late.receive(300));

        publisher.publish(session.createTextMessage("cached"));
        Thread.sleep(300);
        // late never had a listener, so setting null leaves it synchronous; receive still returns
        // the message that arrived during the pause.
        late.setMessageListener(null);
        assertEquals("cached", ((TextMessage) late.receive(5000)).getText());
    }
}
