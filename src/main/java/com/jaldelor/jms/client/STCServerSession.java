/*
 * Runs the messages of one JMS session through a delegate listener and ends each one with a commit
 * or rollback. The constructor makes itself the session's listener and adds itself to the pool as
 * free. start runs the session on a new thread; when Session.run returns normally, the server
 * session puts itself back in the pool. For each delivered message, onMessage starts an XA branch
 * when an XA session was supplied, calls the delegate, and then commits or rolls back depending on
 * rollBackFlag.
 */
package com.jaldelor.jms.client;

import com.jaldelor.jms.util.XidImpl;

import EDU.oswego.cs.dl.util.concurrent.Executor;

import java.util.LinkedList;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ServerSession;
import javax.jms.Session;
import javax.jms.XASession;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

public class STCServerSession
        implements Runnable, ServerSession, MessageListener
{
    private STCServerSessionPool mPool;
    private Session mSession;
    private XASession mXASession;
    private MessageListener mDelegateListener;
    protected LinkedList mMessages = new LinkedList();

    /**
     * Starts a new thread for every command, with no reuse and no limit on the thread count.
     */
    private class SSThreadExecutor implements Executor
    {
        SSThreadExecutor()
        {
        }

        public void execute(Runnable command)
        {
            Thread t = new Thread(command);
            t.start();
        }
    }

    private Executor mExecutor = new SSThreadExecutor();
    /**
     * Per-thread flag read after the delegate returns: Boolean.TRUE rolls the work back, otherwise
     * it is committed. It must be set on the thread that runs onMessage, and is cleared once read.
     */
    public static ThreadLocal rollBackFlag = new ThreadLocal();

    /**
     * The listener is set before the session is added to the pool, so the pool never hands out a
     * session that has no listener.
     */
    public STCServerSession(STCServerSessionPool pool, Session session,
            XASession xaSession, MessageListener listener) throws JMSException
    {
        mPool = pool;
        mSession = session;
        mXASession = xaSession;
        mDelegateListener = listener;
        mSession.setMessageListener(this);
        mPool.addServerSession(this);
    }

    private STCServerSession()
    {
    }

    /**
     * The XA session is preferred when there is one, so messages are loaded into the session that
     * owns the XA resource.
     */
    public Session getSession() throws JMSException
    {
        if (mXASession != null)
        {
            return mXASession;
        } else
        {
            return mSession;
        }
    }

    /**
     * The Executor interface declares InterruptedException; SSThreadExecutor never throws it, and
     * here it is caught and ignored.
     */
    public void start() throws JMSException
    {
        try
        {
            mExecutor.execute(this);
        } catch (InterruptedException e)
        {

        }
    }

    public void loadMessage(Message msg)
    {
        mMessages.addLast(msg);
    }

    public void onMessage(Message msg)
    {
        XidImpl xid = null;
        XAResource xaResource = null;

        try
        {
            if (mXASession != null)
            {
                // Each message gets its own new Xid, so every message runs in a separate
                // transaction branch.
                xid = new XidImpl();
                xaResource = mXASession.getXAResource();
                xaResource.start(xid, XAResource.TMNOFLAGS);
            }
            mDelegateListener.onMessage(msg);
            if (mXASession != null)
            {
                xaResource.end(xid, XAResource.TMSUCCESS);
            }
        } catch (XAException e)
        {
            // The branch could not be started or ended: its work is rolled back.
            rollBackFlag.set(Boolean.TRUE);
        } catch (RuntimeException e)
        {
            // The delegate failed: its work is rolled back.
            rollBackFlag.set(Boolean.TRUE);
        } finally
        {
            try
            {
                // The flag is read and cleared together, so a value left by one message cannot
                // affect the next message handled on the same thread.
                Boolean markRollback = (Boolean) rollBackFlag.get();
                rollBackFlag.set(null);
                // mark for rollback
                if (markRollback != null && markRollback != Boolean.FALSE)
                {
                    if (mXASession != null)
                    {
                        xaResource.rollback(xid);
                    } else if (mSession.getTransacted())
                    {
                        mSession.rollback();
                    }
                } else
                {
                    // A session that is neither XA nor transacted is neither committed nor rolled
                    // back.
                    if (mXASession != null)
                    {
                        // onePhase is true, so the branch commits without a separate prepare step.
                        xaResource.commit(xid, true);
                    } else if (mSession.getTransacted())
                    {
                        mSession.commit();
                    }
                }
            } catch (JMSException e)
            {
                // A failed commit is rolled back, so the session is reused with no pending work.
                try { mSession.rollback(); } catch (JMSException e2) { }
            } catch (XAException e)
            {
                // After a failed XA commit or rollback the branch is rolled back again, and any
                // second failure is ignored.
                try { xaResource.rollback(xid); } catch (XAException e2) { }
            }
        }
    }

    /**
     * Session.run delivers the loaded messages through onMessage. Only a normal return puts this
     * server session back in the pool; after a JMSException it is not re-added, so the pool has
     * one session fewer.
     */
    public void run()
    {
        try
        {
            mSession.run();
            mPool.addServerSession(this);
        } catch (JMSException e)
        {
            // TODO should call mSession.close();
        }
    }
}
