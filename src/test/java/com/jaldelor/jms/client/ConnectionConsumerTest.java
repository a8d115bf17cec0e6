/*
 * Checks connection consumers that feed an STCServerSessionPool. Each message sent must reach a
 * pool listener exactly once, and no thread may get more than maxMessages. Topic and durable
 * consumers are checked, along with redelivery after a listener fails, the order of delivery
 * hooks, and a pool session that holds its messages while it has no listener. Recorder gathers the
 * bodies in a blocking queue, so the test thread waits with timeouts, and it counts the messages
 * each delivery thread ran.
 */
package com.jaldelor.jms.client;

import static org.junit.Assert.*;

import java.util.*;
import java.util.concurrent.*;
import javax.jms.*;
import javax.jms.Queue;
import org.junit.Test;

public class ConnectionConsumerTest extends ServerTestBase {

    /** Records each message body with the thread that ran it; one thread is one batch. */
    static class Recorder implements MessageListener {
        final BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
        /**
         * The counter is kept per thread. A thread's first message stores 1 and its second makes
         * it 2. The map is concurrent because several pool threads can call onMessage at once.
         */
        final Map<Thread, Integer> batches = new ConcurrentHashMap<>();

        public void onMessage(Message m) {
            batches.merge(Thread.currentThread(), 1, Integer::sum);
            try {
                bodies.add(((TextMessage) m).getText());
            } catch (JMSException e) {
                // onMessage cannot throw the checked JMSException, so the exception is wrapped.
                throw new RuntimeException(e);
            }
        }

        /**
         * Each message gets up to 5 seconds, and the method fails at the first missing one. It
         * returns the bodies in arrival order.
         */
        List<String> take(int n) throws InterruptedException {
            List<String> got = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                String body = bodies.poll(5, TimeUnit.SECONDS);
                assertNotNull("message " + i, body);
                got.add(body);
            }
            return got;
        }
    }

    /**
     * The same listener instance fills every slot, so all pool sessions record into one place.
     */
    static MessageListener[] listeners(MessageListener l, int n) {
        MessageListener[] all = new MessageListener[n];
        Arrays.fill(all, l);
        return all;
    }

    void sendAll(Session session, MessageProducer producer, int n) throws JMSException {
        for (int i = 0; i < n; i++) producer.send(session.createTextMessage("m" + i));
    }

    /**
     * The two sizes together rule out duplicates as well as losses. For example, [m0, m0, m2] has
     * a size of 3 but a set size of 2, so it fails for n = 3.
     */
    static void assertEachOnce(List<String> got, int n) {
        assertEquals(n, new HashSet<>(got).size());
        assertEquals(n, got.size());
    }

    @Test
    public void queueConnectionConsumerWithTransactedAndXaPoolSessions() throws Exception {
        // The queue name carries the flag ("CCQfalse", "CCQtrue"), so the plain run and the XA run
        // never share a queue.
        for (boolean xa : new boolean[] {false, true}) {
            QueueConnection connection = xa
                    ? started(new STCXAQueueConnectionFactory("localhost", server.getPort()).createXAQueueConnection())
                    : queueConnection();
            Recorder recorder = new Recorder();
            STCServerSessionPool pool = new STCServerSessionPool(connection, true, Session.AUTO_ACKNOWLEDGE,
                    listeners(recorder, 2), 2);
            Queue queue = new STCQueue("CCQ" + xa);
            // The last argument is the JMS maxMessages, the most messages a server session is
            // given at one time. The check against 3 below uses it.
            connection.createConnectionConsumer(queue, null, pool, 3);
            QueueSession sender = queueConnection().createQueueSession(false, 1);
            sendAll(sender, nonPersistent(sender.createSender(queue)), 10);
            assertEachOnce(recorder.take(10), 10);
            // A further empty 300 ms poll shows no message was delivered a second time after the
            // ten.
            assertNull(recorder.bodies.poll(300, TimeUnit.MILLISECONDS));
            for (int size : recorder.batches.values()) assertTrue(size <= 3);
        }
    }

    @Test
    public void topicAndDurableConnectionConsumers() throws Exception {
        TopicConnection connection = topicConnection();
        Recorder plain = new Recorder(), durable = new Recorder();
        connection.createConnectionConsumer(new STCTopic("CCT"), null,
                new STCServerSessionPool(connection, true, 1, listeners(plain, 1), 1), 2);
        connection.createDurableConnectionConsumer(new STCTopic("CCT"), "d", null,
                new STCServerSessionPool(connection, true, 1, listeners(durable, 1), 1), 2);
        TopicSession session = topicConnection().createTopicSession(false, 1);
        sendAll(session, nonPersistent(session.createPublisher(new STCTopic("CCT"))), 4);
        assertEachOnce(plain.take(4), 4);
        assertEachOnce(durable.take(4), 4);
    }

    @Test
    public void aListenerThatSetsTheRollbackFlagOrThrowsGetsItsMessageAgain() throws Exception {
        // The failure is forced in three ways: setting STCServerSession.rollBackFlag, throwing
        // from the listener, and throwing on an XA connection.
        String[] modes = {"flag", "throw", "throw with XA"};
        for (String mode : modes) {
            QueueConnection connection = mode.endsWith("XA")
                    ? started(new STCXAQueueConnectionFactory("localhost", server.getPort()).createXAQueueConnection())
                    : queueConnection();
            BlockingQueue<String> seen = new LinkedBlockingQueue<>();
            java.util.concurrent.atomic.AtomicBoolean failed = new java.util.concurrent.atomic.AtomicBoolean();
            MessageListener listener = m -> {
                String body = QueueTest.body(m);
                // compareAndSet makes only the first delivery of "first" fail, so its redelivery
                // goes through.
                boolean fail = body.equals("first") && failed.compareAndSet(false, true);
                seen.add(body);
                // In flag mode the flag is set on every delivery and is true only for the failing
                // one.
                if (mode.equals("flag")) STCServerSession.rollBackFlag.set(Boolean.valueOf(fail));
                else if (fail) throw new RuntimeException("listener failed");
            };
            // The index (0, 1 or 2) gives each mode its own queue.
            Queue queue = new STCQueue("CCR" + Arrays.asList(modes).indexOf(mode));
            connection.createConnectionConsumer(queue, null,
                    new STCServerSessionPool(connection, true, 1, listeners(listener, 1), 1), 1);
            QueueSession session = queueConnection().createQueueSession(false, 1);
            QueueSender sender = nonPersistent(session.createSender(queue));
            sender.send(session.createTextMessage("first"));
            assertEquals("first", seen.poll(5, TimeUnit.SECONDS));
            sender.send(session.createTextMessage("second"));
            // After the failed "first", the next two bodies must be "first" again and "second", in
            // either order.
            List<String> rest = Arrays.asList(seen.poll(5, TimeUnit.SECONDS), seen.poll(5, TimeUnit.SECONDS));
            assertTrue(mode + " " + rest, rest.contains("first") && rest.contains("second"));
        }
    }

    /** A server session that also offers another container's delivery hooks. */
    static class HookedServerSession extends STCServerSession implements com.sun.messaging.jmq.jmsspi.ServerSession {
        final List<String> calls;

        HookedServerSession(STCServerSessionPool pool, Session session, List<String> calls) throws JMSException {
            // The listener passed up records "onMessage" into the same list as the hooks, so the
            // list shows the order of all three.
            super(pool, session, null, m -> calls.add("onMessage"));
            this.calls = calls;
        }

        public void beforeMessageDelivery(Message m) {
            calls.add("before");
        }

        public void afterMessageDelivery(Message m) {
            calls.add("after");
        }

        /**
         * Left empty; the test only watches the delivery hooks.
         */
        public void destroy() {
        }
    }

    @Test
    public void deliveryHooksOfAnotherContainersServerSession() throws Exception {
        QueueConnection connection = queueConnection();
        // The pool has no listeners and a count of 0. Its only server session is the hand-built
        // one on the next lines.
        STCServerSessionPool pool = new STCServerSessionPool(connection, true, 1, new MessageListener[0], 0);
        List<String> calls = new CopyOnWriteArrayList<>();
        // The session is kept in no variable, so the pool can reach it only through the
        // constructor's pool argument.
        new HookedServerSession(pool, connection.createQueueSession(true, 1), calls);
        Queue queue = new STCQueue("CCH");
        connection.createConnectionConsumer(queue, null, pool, 1);
        QueueSession session = queueConnection().createQueueSession(false, 1);
        nonPersistent(session.createSender(queue)).send(session.createTextMessage("h"));
        long until = System.currentTimeMillis() + 5000;
        while (calls.size() < 3 && System.currentTimeMillis() < until) Thread.sleep(20);
        assertEquals(Arrays.asList("before", "onMessage", "after"), calls);
    }

    @Test
    public void aPoolSessionWithoutAListenerKeepsItsMessagesUntilOneIsSet() throws Exception {
        QueueConnection connection = queueConnection();
        STCServerSessionPool pool = new STCServerSessionPool(connection, true, 1, new MessageListener[0], 0);
        QueueSession poolSession = connection.createQueueSession(true, 1);
        // A new session starts with a last-acked sequence number of 0.
        assertEquals(0, ((STCSession) poolSession).getLastAckedSequenceNumber());
        Recorder recorder = new Recorder();
        List<Boolean> lastAckedIsThisOne = new CopyOnWriteArrayList<>();
        // The listener records whether the session's last-acked number already equals this
        // message's sequence number when the message reaches it.
        STCServerSession serverSession = new STCServerSession(pool, poolSession, null, m -> {
            lastAckedIsThisOne.add(((STCSession) poolSession).getLastAckedSequenceNumber()
                    == ((com.jaldelor.jms.message.STCMessage) m).getSequenceNumber());
            recorder.onMessage(m);
        });
        // With the listener cleared, the first message must wait, as the empty 500 ms poll shows.
        poolSession.setMessageListener(null);
        Queue queue = new STCQueue("CCN");
        connection.createConnectionConsumer(queue, null, pool, 1);
        QueueSession session = queueConnection().createQueueSession(false, 1);
        QueueSender sender = nonPersistent(session.createSender(queue));
        sender.send(session.createTextMessage("first"));
        assertNull(recorder.bodies.poll(500, TimeUnit.MILLISECONDS));
        // Setting the server session as the listener releases the held "first", and "second"
        // follows in order. Both must see their own sequence number as the last acked.
        poolSession.setMessageListener(serverSession);
        sender.send(session.createTextMessage("second"));
        assertEquals(Arrays.asList("first", "second"), recorder.take(2));
        assertEquals(Arrays.asList(true, true), lastAckedIsThisOne);
    }
}
