/*
 * Holds a fixed set of server sessions and hands them out one at a time, blocking while none is
 * free. The constructor builds poolSize sessions of the kind the connection supports and wraps
 * each one in a server session, which registers itself through addServerSession. A semaphore that
 * starts at zero counts the free sessions: each add releases one permit, and each getServerSession
 * acquires one before it removes the head of the list.
 */
package com.jaldelor.jms.client;

import EDU.oswego.cs.dl.util.concurrent.Semaphore;

import java.util.LinkedList;
import java.util.NoSuchElementException;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.QueueConnection;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.XAQueueConnection;
import javax.jms.XASession;
import javax.jms.XATopicConnection;

public class STCServerSessionPool implements ServerSessionPool
{
    private Session mSession;
    private LinkedList mServerSessions;
    private Class mMessageListenerClass;
    private Semaphore mSemaphore;

    private static final int DEFAULTPOOLSIZE = 10;

    private STCServerSessionPool()
    {
    }

    /**
     * listeners must have at least poolSize entries, or the loop throws
     * ArrayIndexOutOfBoundsException. A poolSize of 0 leaves the pool empty, so getServerSession
     * blocks. The XA tests come first because an XA connection also implements the plain Topic or
     * Queue connection interface; XA sessions ignore isTransacted and acknowledgeMode.
     */
    public STCServerSessionPool(Connection con, boolean isTransacted,
            int acknowledgeMode, MessageListener[] listeners, int poolSize)
            throws JMSException
    {
        mServerSessions = new LinkedList();
        mSemaphore = new Semaphore(0);
        XASession xaSession;

        for (int i = 0; i < poolSize; i++)
        {
            Session mySession = null;
            xaSession = null;
            if (con instanceof XATopicConnection)
            {
                xaSession = ((XATopicConnection) con).createXATopicSession();
                mySession = ((STCXATopicSession) xaSession).getTopicSession();
            } else if (con instanceof XAQueueConnection)
            {
                xaSession = ((XAQueueConnection) con).createXAQueueSession();
                mySession = ((STCXAQueueSession) xaSession).getQueueSession();
            } else if (con instanceof TopicConnection)
            {
                mySession = ((TopicConnection) con)
                        .createTopicSession(isTransacted, acknowledgeMode);
            } else if (con instanceof QueueConnection)
            {
                mySession = ((QueueConnection) con)
                        .createQueueSession(isTransacted, acknowledgeMode);
            } else
            {
                throw new JMSException("Connection was not reconizable: "
                        + con);
            }
            // the server session registers itself with this pool
            new STCServerSession(this, mySession, xaSession, listeners[i]);
        }
    }

    /**
     * Blocks until a permit is available. Because every add happens before its release,
     * removeFirst should find an element; NoSuchElementException is still mapped to JMSException.
     */
    public ServerSession getServerSession() throws JMSException
    {
        try
        {
            mSemaphore.acquire();
            synchronized (mServerSessions)
            {
                return (ServerSession) mServerSessions.removeFirst();
            }
        } catch (InterruptedException e)
        {
            throw new JMSException("semaphore acquire failed");
        } catch (NoSuchElementException e2)
        {
            throw new JMSException("semaphore acquire failed");
        }
    }

    /**
     * Gives callers the semaphore itself, so permits can be acquired or released outside the pool.
     */
    public Semaphore getSemaphore()
    {
        return mSemaphore;
    }

    public void addServerSession(ServerSession s) throws JMSException
    {
        // The add comes before the release, so a thread woken by the permit finds an element to
        // remove. Worker threads add while the pool thread removes, so both lock the list.
        synchronized (mServerSessions)
        {
            mServerSessions.addLast(s);
        }
        mSemaphore.release();
    }
}
