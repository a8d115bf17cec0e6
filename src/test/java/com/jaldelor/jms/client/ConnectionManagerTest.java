package com.jaldelor.jms.client;

import static org.junit.Assert.*;

import java.util.Properties;
import java.util.concurrent.*;
import javax.jms.*;
import org.junit.Test;

public class ConnectionManagerTest extends ServerTestBase {

    TopicConnection connectionWith(String manager) throws JMSException {
        Properties props = portProperties();
        props.setProperty(STCJMS.ConnectionMgr.Policy, manager);
        return started(new STCTopicConnectionFactory(props).createTopicConnection());
    }

    @Test
    public void bothManagersDeliverToSeveralConsumersAndHoldDeliveryWhileStopped() throws Exception {
        for (String manager : new String[] {STCJMS.ConnectionMgr.ThreadPerConnectionClass, STCJMS.ConnectionMgr.ConnectionMuxClass}) {
            TopicConnection connection = connectionWith(manager);
            TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            Topic topic = session.createTopic("CM" + manager);
            BlockingQueue<String> got = new LinkedBlockingQueue<>();
            for (int i = 0; i < 3; i++) {
                String name = "s" + i;
                session.createSubscriber(topic).setMessageListener(m -> got.add(name));
            }
            TopicSession pubSession = topicConnection().createTopicSession(false, 1);
            TopicPublisher publisher = nonPersistent(pubSession.createPublisher(topic));
            publisher.publish(pubSession.createTextMessage("x"));
            java.util.Set<String> names = new java.util.HashSet<>();
            for (int i = 0; i < 3; i++) names.add(got.poll(5, TimeUnit.SECONDS));
            assertEquals(manager, 3, names.size());

            connection.stop();
            publisher.publish(pubSession.createTextMessage("y"));
            assertNull(manager + " delivered while stopped", got.poll(500, TimeUnit.MILLISECONDS));
            connection.start();
            for (int i = 0; i < 3; i++) assertNotNull(manager, got.poll(5, TimeUnit.SECONDS));

            int threads = Thread.activeCount();
            connection.close();
            Thread.sleep(300);
            assertTrue(manager + " threads end on close", Thread.activeCount() < threads);
        }
    }

    @Test
    public void theExceptionListenerHearsWhenTheServerGoesAway() throws Exception {
        QueueConnection connection = queueConnection();
        BlockingQueue<JMSException> heard = new LinkedBlockingQueue<>();
        connection.setExceptionListener(heard::add);
        QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        session.createReceiver(session.createQueue("GONE"));
        server.close();
        assertNotNull(heard.poll(5, TimeUnit.SECONDS));
    }
}
