/*
 * Checks how the factories and connections read and apply their settings. Host and port can come
 * from either property spelling, or the port from a system property. Retry settings bound the
 * connect time, and the cache size bounds a consumer's cache. The tests also cover a JNDI
 * Reference round trip, metadata and client ID rules, and pinging that keeps going across stop and
 * start until disabled. Settings that land in static fields are reset in finally blocks so later
 * tests start clean.
 */
package com.jaldelor.jms.client;

import static org.junit.Assert.*;

import java.util.Properties;
import javax.jms.*;
import javax.naming.Reference;
import org.junit.Test;

public class ConnectionSettingsTest extends ServerTestBase {

    /**
     * Builds a connection from the given properties and returns a non-transacted session with mode
     * 1 (AUTO_ACKNOWLEDGE).
     */
    QueueSession session(Properties props) throws JMSException {
        return started(new STCQueueConnectionFactory(props).createQueueConnection()).createQueueSession(false, 1);
    }

    @Test
    public void hostAndPortFromEitherPropertySpellingOrTheSystemProperties() throws Exception {
        String port = String.valueOf(server.getPort());
        Properties plain = new Properties();
        plain.setProperty(STCJMS.ProtocolMgr.Host, "localhost");
        plain.setProperty(STCJMS.ProtocolMgr.Port, port);
        assertNotNull(session(plain));
        Properties eGate = new Properties();
        eGate.setProperty(STCJMS.eGate.Host, "localhost");
        eGate.setProperty(STCJMS.eGate.Port, port);
        assertNotNull(session(eGate));
        // The system property is cleared in finally, so it cannot leak into other factories.
        System.setProperty(STCJMS.ProtocolMgr.Port, port);
        try {
            assertEquals(server.getPort(), new STCQueueConnectionFactory(new Properties()).getPort());
        } finally {
            System.clearProperty(STCJMS.ProtocolMgr.Port);
        }
    }

    @Test
    public void retrySettingsBoundTheConnectAttempts() throws Exception {
        Properties props = new Properties();
        // Nothing listens on port 1. With 2 retries 10 ms apart, the failure must come in under a
        // second.
        props.setProperty(STCJMS.ProtocolMgr.Port, "1");
        props.setProperty(STCJMS.ProtocolMgr.RetryCount, "2");
        props.setProperty(STCJMS.ProtocolMgr.RetryInterval, "10");
        long start = System.currentTimeMillis();
        try {
            session(props);
            fail("nothing listens on port 1");
        } catch (JMSException expected) {
        } finally {
            props.setProperty(STCJMS.ProtocolMgr.RetryCount, "50");
            props.setProperty(STCJMS.ProtocolMgr.RetryInterval, "100");
            new com.jaldelor.jms.sockets.SocketProtocolMgr(props);
        }
        assertTrue(System.currentTimeMillis() - start < 1000);
    }

    @Test
    public void maximumMessageCacheSizeBoundsAConsumersCache() throws Exception {
        Properties props = portProperties();
        props.setProperty(STCJMS.eGate.MaxCache, "1");
        try {
            TopicSession session = started(new STCTopicConnectionFactory(props).createTopicConnection())
                    .createTopicSession(false, 1);
            Topic topic = session.createTopic("CACHE");
            STCTopicSubscriber subscriber = (STCTopicSubscriber) session.createSubscriber(topic);
            TopicPublisher publisher = nonPersistent(session.createPublisher(topic));
            // With a cache limit of 1, only one of three publishes sits in messageCache_ after 300
            // ms, yet all three are still received in order.
            for (int i = 0; i < 3; i++) publisher.publish(session.createTextMessage("c" + i));
            Thread.sleep(300);
            assertEquals(1, subscriber.messageCache_.size());
            for (int i = 0; i < 3; i++) assertEquals("c" + i, ((TextMessage) subscriber.receive(5000)).getText());
        } finally {
            // The limit went into a static field, so it is put back to 100 for later factories.
            STCConnectionFactory.m_consumerCacheSize = 100;
        }
    }

    @Test
    public void factoryAndDestinationComeBackFromTheirJndiReference() throws Exception {
        STCQueueConnectionFactory factory = new STCQueueConnectionFactory("somehost", 1234);
        Reference ref = factory.getReference();
        // A fresh factory rebuilds host and port from the Reference alone.
        STCQueueConnectionFactory back = (STCQueueConnectionFactory) new STCQueueConnectionFactory()
                .getObjectInstance(ref, null, null, null);
        assertEquals("somehost", back.getHost());
        assertEquals(1234, back.getPort());

        STCQueue queue = new STCQueue("REFQ");
        STCQueue queueBack = (STCQueue) new STCQueue().getObjectInstance(queue.getReference(), null, null, null);
        assertTrue(queue.equals(queueBack));
        // The HashSet lookup checks that hashCode agrees with equals for the rebuilt queue.
        assertTrue(new java.util.HashSet<Object>(java.util.Arrays.asList(queue)).contains(queueBack));
    }

    @Test
    public void metaDataAndClientId() throws Exception {
        QueueConnection connection = queueConnection();
        assertEquals(1, connection.getMetaData().getJMSMajorVersion());
        java.util.List<?> names = java.util.Collections.list(connection.getMetaData().getJMSXPropertyNames());
        assertTrue(names.toString(), names.contains("JMSXDeliveryCount") && names.contains("JMSXGroupID") && names.contains("JMSXGroupSeq"));
        // The default client ID is "EWAY". It can be replaced, but an empty one is refused with
        // InvalidClientIDException.
        assertEquals("EWAY", connection.getClientID());
        connection.setClientID("mine");
        assertEquals("mine", connection.getClientID());
        try {
            connection.setClientID("");
            fail("empty client id");
        } catch (InvalidClientIDException expected) {
        }
    }

    @Test
    public void pingsKeepIdleSocketsAliveUntilDisabled() throws Exception {
        Properties props = portProperties();
        // Pings every 200 ms. The session made before stop and start checks that pinging resumes
        // for sockets that already existed.
        props.setProperty(STCJMS.eGate.PingInterval, "200");
        try {
            QueueConnection connection = started(new STCQueueConnectionFactory(props).createQueueConnection());
            QueueSession before = connection.createQueueSession(false, 1);
            Thread.sleep(100);
            connection.stop();
            connection.start();
            // The counter is zeroed, so only pings after the restart count. An 800 ms wait should
            // see several.
            server.pings = 0;
            Thread.sleep(800);
            assertTrue("a socket made before the stop is pinged after it: " + server.pings, server.pings > 1);
            QueueSession session = connection.createQueueSession(false, 1);
            Queue queue = session.createQueue("PING");
            QueueReceiver receiver = session.createReceiver(queue);
            nonPersistent(session.createSender(queue)).send(session.createTextMessage("p"));
            assertEquals("p", ((TextMessage) receiver.receive(5000)).getText());
            ((STCConnection) connection).disablePing();
            connection.stop();
            connection.start();
            // The 300 ms wait lets any ping already due land before the baseline is read. After
            // that, 800 ms must add none.
            Thread.sleep(300);
            int pings = server.pings;
            Thread.sleep(800);
            assertEquals(pings, server.pings);
        } finally {
            // PING_INTERVAL is static, so it is reset to 0 for later tests.
            PingRunner.PING_INTERVAL = 0;
        }
    }
}
