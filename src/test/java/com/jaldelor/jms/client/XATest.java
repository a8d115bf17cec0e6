/*
 * Drives XA sessions through their XAResource, covering two-phase and one-phase commit, rollback
 * with redelivery, and recovery of a prepared branch by another resource. Further tests check XA
 * topics and that the WLMDB factories return XA connections from plain create calls. The last test
 * enlists a session in a Bitronix JTA transaction through associateTransaction. run wraps work in
 * start and end with a new XidImpl and returns that Xid. jms adapts work that throws JMSException
 * into a Runnable, rethrowing as RuntimeException.
 */
package com.jaldelor.jms.client;

import static org.junit.Assert.*;

import com.jaldelor.jms.util.XidImpl;
import javax.jms.*;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;
import org.junit.Test;

public class XATest extends ServerTestBase {

    /**
     * The branch is ended with TMSUCCESS but not prepared or committed; the caller decides. If
     * work throws, end is never called.
     */
    static Xid run(XAResource resource, Runnable work) throws Exception {
        Xid xid = new XidImpl();
        resource.start(xid, XAResource.TMNOFLAGS);
        work.run();
        resource.end(xid, XAResource.TMSUCCESS);
        return xid;
    }

    interface JmsWork {
        void run() throws JMSException;
    }

    static Runnable jms(JmsWork work) {
        return () -> {
            try {
                work.run();
            } catch (JMSException e) {
                throw new RuntimeException(e);
            }
        };
    }

    @Test
    public void xaQueueBranchesCommitRollbackAndRecover() throws Exception {
        XAQueueConnection connection = started(
                new STCXAQueueConnectionFactory("localhost", server.getPort()).createXAQueueConnection());
        XAQueueSession xa = connection.createXAQueueSession();
        XAResource resource = xa.getXAResource();
        // Sends and receives on this QueueSession run under whatever branch the resource has
        // started.
        QueueSession session = xa.getQueueSession();
        // A separate non-transacted connection, which sees only committed work.
        QueueSession plain = queueConnection().createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue out = plain.createQueue("XAOUT"), in = plain.createQueue("XAIN");
        QueueSender sender = session.createSender(out);
        QueueReceiver receiver = session.createReceiver(in);
        QueueReceiver check = plain.createReceiver(out);

        Xid two = run(resource, jms(() -> sender.send(session.createTextMessage("2pc"))));
        assertNull("not before prepare", check.receive(300));
        // prepare returns XA_OK, so a commit with onePhase false follows as the second phase.
        assertEquals(XAResource.XA_OK, resource.prepare(two));
        assertNull("not before commit", check.receive(300));
        resource.commit(two, false);
        assertEquals("2pc", ((TextMessage) check.receive(5000)).getText());

        nonPersistent(plain.createSender(in)).send(plain.createTextMessage("in"));
        Xid back = run(resource, jms(() -> {
            assertEquals("in", ((TextMessage) receiver.receive(5000)).getText());
            sender.send(session.createTextMessage("dropped"));
        }));
        // Rolling back the prepared branch undoes both the receive and the send.
        resource.prepare(back);
        resource.rollback(back);
        assertNull("rolled back", check.receive(300));

        Xid one = run(resource, jms(() -> {
            Message again = receiver.receive(5000);
            assertEquals("in", ((TextMessage) again).getText());
            // The rolled-back branch had already received "in", so it comes back flagged
            // redelivered.
            assertTrue(again.getJMSRedelivered());
        }));
        // onePhase true commits the branch without a prepare step.
        resource.commit(one, true);
        assertNull("received and committed", receiver.receive(300));

        Xid prepared = run(resource, jms(() -> sender.send(session.createTextMessage("recovered"))));
        resource.prepare(prepared);
        // A resource from a new XA session on the same connection recovers a branch that the first
        // resource prepared.
        XAResource other = connection.createXAQueueSession().getXAResource();
        // The combined flags start and end the scan in one call. A count of 1 shows that the
        // committed and rolled-back branches are not left in doubt.
        Xid[] found = other.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN);
        assertEquals(1, found.length);
        assertArrayEquals(prepared.getGlobalTransactionId(), found[0].getGlobalTransactionId());
        other.commit(found[0], false);
        assertEquals("recovered", ((TextMessage) check.receive(5000)).getText());
        // After its commit, the branch is no longer listed.
        assertEquals(0, other.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN).length);

        try {
            // The XA session's own QueueSession refuses a local commit with
            // TransactionInProgressException.
            session.commit();
            fail("commit on an XA session");
        } catch (TransactionInProgressException expected) {
        }
    }

    @Test
    public void xaTopicAndTheXaFactoriesBehindPlainCalls() throws Exception {
        XATopicConnection connection = started(
                new STCXATopicConnectionFactory("localhost", server.getPort()).createXATopicConnection());
        XATopicSession xa = connection.createXATopicSession();
        TopicSession session = xa.getTopicSession();
        Topic topic = session.createTopic("XAT");
        TopicSubscriber subscriber = topicConnection().createTopicSession(false, 1).createSubscriber(topic);
        TopicPublisher publisher = session.createPublisher(topic);
        Xid xid = run(xa.getXAResource(), jms(() -> publisher.publish(session.createTextMessage("t"))));
        assertNull(subscriber.receive(300));
        // One-phase commit with no prepare makes "t" visible to the plain subscriber.
        xa.getXAResource().commit(xid, true);
        assertEquals("t", ((TextMessage) subscriber.receive(5000)).getText());

        // The WLMDB factories return XA connections even from the plain createQueueConnection and
        // createTopicConnection calls.
        assertTrue(started(new STCWLMDBXAQueueConnectionFactory("localhost", server.getPort())
                .createQueueConnection()) instanceof XAQueueConnection);
        assertTrue(started(new STCWLMDBXATopicConnectionFactory("localhost", server.getPort())
                .createTopicConnection()) instanceof XATopicConnection);
    }

    @Test
    public void associateTransactionEnlistsInTheContainersTransaction() throws Exception {
        // Selects Bitronix's null journal, so the test writes no transaction log files.
        bitronix.tm.TransactionManagerServices.getConfiguration().setJournal("null");
        javax.transaction.TransactionManager tm = bitronix.tm.TransactionManagerServices.getTransactionManager();
        try {
            XAQueueConnection connection = started(
                    new STCXAQueueConnectionFactory("localhost", server.getPort()).createXAQueueConnection());
            STCXAQueueSession xa = (STCXAQueueSession) connection.createXAQueueSession();
            // The resource is registered under the unique name "jms" so the transaction manager
            // can enlist it.
            bitronix.tm.resource.ehcache.EhCacheXAResourceProducer.registerXAResource("jms", xa.getXAResource());
            QueueSession plain = queueConnection().createQueueSession(false, 1);
            Queue queue = plain.createQueue("TXQ");
            QueueReceiver receiver = plain.createReceiver(queue);

            tm.begin();
            Message message = xa.createTextMessage("in tx");
            // Ties the send of this message to the JTA transaction from tm.begin, so the plain
            // receiver sees nothing until tm.commit.
            xa.associateTransaction(message);
            xa.createSender(queue).send(message);
            assertNull("not before the transaction commits", receiver.receive(300));
            tm.commit();
            assertEquals("in tx", ((TextMessage) receiver.receive(5000)).getText());
        } finally {
            // Shutdown sits in finally, so the transaction manager ends even when an assertion
            // fails.
            bitronix.tm.TransactionManagerServices.getTransactionManager().shutdown();
        }
    }
}
