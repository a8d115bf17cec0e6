/*
 * Gives each test a fresh in-process MessageServer and records every connection the test opens.
 * Connections come through queueConnection, topicConnection or started, which register and start
 * them. After each test, stopServer closes them all, then closes the server.
 */
package com.jaldelor.jms.client;

import javax.jms.*;
import messageserver.MessageServer;
import org.junit.After;
import org.junit.Before;

/** Starts the stand-in server in-process on a free port for each test, and stops it after. */
public abstract class ServerTestBase {
    protected MessageServer server;
    protected java.util.List<Connection> connections = new java.util.ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server bind any free port; getPort then supplies the bound port to the
        // factories below.
        server = new MessageServer(0).start();
    }

    @After
    public void stopServer() throws Exception {
        // Each close error is ignored, so one failing connection cannot keep the others or the
        // server from closing.
        for (Connection c : connections) {
            try {
                c.close();
            } catch (JMSException ignored) {
            }
        }
        server.close();
    }

    protected <C extends Connection> C started(C connection) throws JMSException {
        connections.add(connection);
        // JMS delivers nothing to consumers until start, so every connection handed out is already
        // started.
        connection.start();
        return connection;
    }

    protected QueueConnection queueConnection() throws JMSException {
        return started(new STCQueueConnectionFactory("localhost", server.getPort()).createQueueConnection());
    }

    protected TopicConnection topicConnection() throws JMSException {
        return started(new STCTopicConnectionFactory("localhost", server.getPort()).createTopicConnection());
    }

    /** Factory properties that point at the stand-in server. */
    protected java.util.Properties portProperties() {
        java.util.Properties props = new java.util.Properties();
        props.setProperty(STCJMS.ProtocolMgr.Port, String.valueOf(server.getPort()));
        return props;
    }

    /** A producer for a non-transacted session, which refuses PERSISTENT sends. */
    protected static <P extends MessageProducer> P nonPersistent(P producer) throws JMSException {
        producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
        // Returns the same producer, typed as passed in, so the call can wrap a create call
        // inline.
        return producer;
    }
}
