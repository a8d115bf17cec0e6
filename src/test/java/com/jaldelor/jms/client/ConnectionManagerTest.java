/*
 * Runs the same connection scenarios under each policy class in MANAGERS, set through the
 * ConnectionMgr policy property. One test checks that several subscribers on one session all get a
 * publish, that stop() holds delivery until start(), and that close() ends threads. Another checks
 * that a stopped timed receive runs to its timeout, and that close() frees a blocked receive and
 * makes later receives throw. A third checks that the exception listener hears of a lost server,
 * but fewer than five times in about two seconds.
 */
package com.jaldelor.jms.client;

import static org.junit.Assert.*;

import java.util.Properties;
import java.util.concurrent.*;
import javax.jms.*;
import org.junit.Test;

public class ConnectionManagerTest extends ServerTestBase {

    static final String[] MANAGERS = {STCJMS.ConnectionMgr.ThreadPerConnectionClass, STCJMS.ConnectionMgr.ConnectionMuxClass};

    /**
     * Sets the manager policy on top of the base test's port properties.
     */
    Properties with(String manager) {
        Properties props = portProperties();
        props.setProperty(STCJMS.ConnectionMgr.Policy, manager);
        return props;
    }

    @Test
    public void bothManagersDeliverToSeveralConsumersAndHoldDeliveryWhileStopped() throws Exception {
        for (String manager : MANAGERS) {
            TopicConnection connection = started(new STCTopicConnectionFactory(with(manager)).createTopicConnection());
            TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            Topic topic = session.createTopic("CM" + manager);
            BlockingQueue<String> got = new LinkedBlockingQueue<>();
            // Each subscriber adds its own name, so three distinct names show that each subscriber
            // got "x".
            for (int i = 0; i < 3; i++) {
                String name = "s" + i;
                session.createSubscriber(topic).setMessageListener(m -> got.add(name));
            }
            // Publishing goes through a separate connection, so stopping the connection under test
            // does not stop publishing.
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

            // After close and a 300 ms pause, fewer threads must be active than before. This shows
            // the manager's threads ended.
            int threads = Thread.activeCount();
            connection.close();
            Thread.sleep(300);
            assertTrue(manager + " threads end on close", Thread.activeCount() < threads);
        }
    }

    @Test
    public void aStoppedTimedReceiveEndsAtItsTimeoutAndCloseReleasesABlockedReceive() throws Exception {
        ExecutorService pool = Executors.newCachedThreadPool();
        for (String manager : MANAGERS) {
            QueueConnection connection = started(new STCQueueConnectionFactory(with(manager)).createQueueConnection());
            QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            Queue queue = session.createQueue("TR" + manager);
            QueueReceiver receiver = session.createReceiver(queue);
            // The connection is stopped before the send, so "held" waits at the client.
            connection.stop();
            QueueSession sendSession = queueConnection().createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            nonPersistent(sendSession.createSender(queue)).send(sendSession.createTextMessage("held"));
            long begun = System.currentTimeMillis();
            // The receive runs on a pool thread so it can be timed. It must return null, after at
            // least 700 ms, which leaves slack against the 800 ms timeout.
            assertNull(manager, pool.submit(() -> receiver.receive(800)).get(5, TimeUnit.SECONDS));
            assertTrue(manager, System.currentTimeMillis() - begun >= 700);
            connection.start();
            assertEquals(manager, "held", ((TextMessage) receiver.receive(5000)).getText());

            Future<Message> blocked = pool.submit(() -> receiver.receive());
            // The 300 ms pause lets the untimed receive block before close(), which must make it
            // return null.
            Thread.sleep(300);
            connection.close();
            assertNull(manager, blocked.get(5, TimeUnit.SECONDS));
            try {
                receiver.receive();
                fail(manager + " receive after close");
            } catch (javax.jms.IllegalStateException expected) {
            }
        }
        pool.shutdownNow();
    }

    @Test
    public void theExceptionListenerHearsWhenTheServerGoesAwayAFewTimesAtMost() throws Exception {
        for (String manager : MANAGERS) {
            QueueConnection connection = started(new STCQueueConnectionFactory(with(manager)).createQueueConnection());
            BlockingQueue<JMSException> heard = new LinkedBlockingQueue<>();
            connection.setExceptionListener(heard::add);
            QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            session.createReceiver(session.createQueue("GONE"));
            // Closing the shared server must reach the listener within 5 seconds. Over the next 2
            // seconds, it may be reported fewer than five times.
            server.close();
            assertNotNull(manager, heard.poll(5, TimeUnit.SECONDS));
            Thread.sleep(2000);
            assertTrue(manager + " heard " + heard.size(), heard.size() < 5);
            // A new server on port 0, which lets the system pick a free port, replaces the closed
            // one for the next manager.
            server = new messageserver.MessageServer(0).start();
        }
    }
}
