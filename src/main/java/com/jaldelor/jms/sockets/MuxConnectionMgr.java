package com.jaldelor.jms.sockets;

import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;
import EDU.oswego.cs.dl.util.concurrent.PooledExecutor;

import java.util.HashMap;
import java.util.Properties;

import javax.jms.JMSException;

/**
 * Implementation of ConnectionMgr that uses a shared pool of threads to process the JMS messages.
 */
public class MuxConnectionMgr extends BaseConnectionMgr {

    //
    // Thread pool parameters
    //
    static final int MAX_POOL_SIZE = 10;
    /**
     * These defaults can be overridden through the Properties passed to the constructor. A value
     * that is not a number makes parseInt or parseLong throw.
     */
    static final int MIN_POOL_SIZE = 1;

    static final long KEEP_ALIVE_TIME = 1000 * 60;  //1 min


    //
    // How long the muxThread pause if there are no messages to process
    //
    static final long MAX_RUN_TIME = 200;  //.2 sec

    //
    // The maximum number of messages delivered under one connection to prevent one queue
    // of monopolizing all bandwidth available to the shared threads.
    //
    static final int MAX_MESSAGES = 50;


    private boolean started_ = false;
    private boolean closed_ = false;

    private HashMap connections_ = null;
    private LinkedQueue connQueue_ = null;
    private PooledExecutor pool_ = null;

    private Thread muxThread_ = null;

    /**
     * maxBusyTime_ does two jobs. It caps one worker's turn, and it is the poll timeout the
     * MuxThread uses to recheck isStarted.
     */
    private long maxBusyTime_ = MAX_RUN_TIME;
    private long maxIdleTime_ = MAX_RUN_TIME;
    private int maxMessages_ = MAX_MESSAGES;


    private int maxPoolSize_ = MAX_POOL_SIZE;
    private int minPoolSize_ = MIN_POOL_SIZE;
    private long keepAliveTime_ =  KEEP_ALIVE_TIME;


    public MuxConnectionMgr(Properties props) throws JMSException {
        connections_ = new HashMap();
        connQueue_ = new LinkedQueue();

        //
        // Allow overriding of defaults
        //
        if (props != null) {

            String val;

            if ((val = props.getProperty("com.jaldelor.jms.sockets.MuxConnMgr.max_pool_size")) != null) {
                maxPoolSize_ = Integer.parseInt(val);
            }

            if ((val = props.getProperty("com.jaldelor.jms.sockets.MuxConnMgr.min_pool_size")) != null) {
                minPoolSize_ = Integer.parseInt(val);
            }

            if ((val = props.getProperty("com.jaldelor.jms.sockets.MuxConnMgr.keep_alive_time")) != null) {
                keepAliveTime_ = Long.parseLong(val);
            }


            if ((val = props.getProperty("com.jaldelor.jms.sockets.MuxConnMgr.max_messages")) != null) {
                maxMessages_ = Integer.parseInt(val);
            }

            if ((val = props.getProperty("com.jaldelor.jms.sockets.MuxConnMgr.max_run_time")) != null) {
                maxBusyTime_ = Long.parseLong(val);
            }

            if ((val = props.getProperty("com.jaldelor.jms.sockets.MuxConnMgr.max_idle_time")) != null) {
                maxIdleTime_ = Long.parseLong(val);
            }

        }

        //
        // Configure a the thread pool
        //
        pool_ = new PooledExecutor(maxPoolSize_);
        pool_.setMinimumPoolSize(minPoolSize_);
        pool_.setKeepAliveTime(keepAliveTime_);
        // When all pool threads are busy, execute blocks the MuxThread instead of rejecting the
        // task.
        pool_.waitWhenBlocked();

        //
        // Create the MuxThread
        //
        muxThread_ = new MuxThread();
        muxThread_.start();

    }

    /**
     * A worker is either on connQueue_ or running, never both. It re-queues itself when its turn
     * ends, which serves the connections in turn.
     */
    private class ConnectionWorker implements Runnable {

        String id_ = null;
        ConsumerSocket cs_ = null;
        boolean busy_ = false;
        boolean removed_ = false;

        ConnectionWorker(String id, ConsumerSocket cs) {
            id_ = id;
            cs_ = cs;
        }

        public void run() {

            //
            // If this thread has been removed we will not reschedule
            // this conn.
            //
            if (isRemoved()) {
                return;
            }

            //
            // If the MuxConnMgr has been shutdown reject this messages. A stopped one keeps
            // the worker: the loop below does nothing and finally puts it back on the queue.
            //
            if (isClosed()) {
                return;
            }

            setBusy(true);

            try {
                long started = System.currentTimeMillis();
                long spent = 0;
                boolean success = true;
                int deliveryCount = 0;

                // A turn ends at the first failed delivery, after maxBusyTime_ ms, or after
                // maxMessages_ deliveries. With the defaults this is 200 ms or 50 messages,
                // whichever comes first.
                while (success && spent < maxBusyTime_ && deliveryCount < maxMessages_ &&  !isRemoved() && isRunning()) {

                    int timeout = (int)maxIdleTime_;

                    success = cs_.deliverMessage(timeout);

                    long now = System.currentTimeMillis();
                    spent = now - started;

                    if (success)
                        deliveryCount++;
                }

            } catch (InterruptedException ie) {
            } catch (Exception e) {
                // Errors from a connection that has already been removed are dropped. A failed
                // connection is reported once and not rescheduled.
                if (!isRemoved())
                    handleException(e);
                remove();
            } finally {
                setBusy(false);


                //
                // Unless this particular Mux thread has been removed or the
                // JMS has been shutdown put it back on the connection queue.
                //
                if (!isRemoved() && !isClosed()) {
                    try {
                        connQueue_.put(this);
                    } catch (java.lang.InterruptedException ie) {
                        handleException(ie);
                    }
                }

            }
        }

        synchronized boolean isRemoved() {
            return removed_;
        }


        synchronized void remove() {
            removed_ = true;
        }

        synchronized void setBusy(boolean busy) {
            busy_ = busy;
            if (!busy_)
              notifyAll();
        }

        /**
         * Blocks until the current turn ends. An interrupt ends the wait without any signal to the
         * caller.
         */
        synchronized void waitUntilFinished() {
            try {
                while (busy_)
                    wait();
            } catch (InterruptedException e) {
            }


        }


    }

    /**
     * Returns once the manager has been started or closed.
     */
    synchronized void waitForStart() throws InterruptedException {
        while (!closed_ && !started_) {
            wait();
        }
    }

    synchronized boolean isStarted() {
        return started_;
    }

    synchronized boolean isClosed() {
        return closed_;
    }

    synchronized boolean isRunning() {
        return !closed_ && started_;
    }

    public void addConnection(String id, ConsumerSocket cs) throws JMSException {

        if (isClosed()) {
            throw new JMSException("MuxConnectionMgr is closed, no connections can be added.");
        }

        ConnectionWorker cw = new ConnectionWorker(id, cs);

        synchronized(connections_) {
            connections_.put(id, cw);
        }

        try {
            connQueue_.put(cw);
        } catch (java.lang.InterruptedException ie) {
            // Not queued, so not kept: the caller hears of it and the interrupt stays set.
            synchronized(connections_) {
                connections_.remove(id);
            }
            Thread.currentThread().interrupt();
            throw new JMSException("Interrupted while adding connection " + id);
        }
    }

    public void removeConnection(String id) throws JMSException {

        ConnectionWorker cw = null;

        synchronized(connections_) {
            cw = (ConnectionWorker)connections_.remove(id);
        }

        // This only marks the worker as removed. It may still sit in connQueue_, and it is dropped
        // the next time it runs. An unknown id is ignored.
        if (cw != null)
           cw.remove();
    }

    /**
     * Starts the JMS provider.
     *
     *@exception  JMSException  one of:
     *      <ul>
     *        <li>an internal error has occurred</a>
     *      </ul>
     */
    public synchronized void start() throws JMSException {
        if (started_)
            return;

        started_ = true;

        // Wakes the MuxThread from waitForStart.
        notifyAll();
    }


    /**
     * Stops the JMS provider.
     *
     *@exception  JMSException  one of:
     *      <ul>
     *        <li>an internal error has occurred</a>
     *      </ul>
     */
    public synchronized void stop() throws JMSException {
        if (!started_)
            return;

        // There is no notify here. The MuxThread notices the stop within one poll of maxBusyTime_
        // and then waits in waitForStart again.
        started_ = false;
    }


    /**
     * Closes the JMS provider.
     *
     *@exception  JMSException  one of:
     *      <ul>
     *        <li>an internal error has occurred</a>
     *      </ul>
     */
    public void close() throws JMSException {

        //
        // Stop the provider
        //
        stop();

        //
        // Set the close flag and notify in case be blocked
        // in waitForStart
        //
        synchronized(this) {
            if (!closed_) {
                closed_ = true;
                notifyAll();
            }
            // A second close finds everything released already.
            else {
                return;
            }
        }

       // Stopping the MuxThread first means no new tasks reach the pool after this point.
       muxThread_.interrupt();


       try {
           muxThread_.join();
       } catch (InterruptedException ie) {}

       //
       // At this point no new tasks will be created.
       //
       pool_.interruptAll();

       //
       // Remove any tasks still queued in the pool.
       //
       pool_.drain();

       Object cw = null;

       // Empties connQueue_ by polling with a 10 ms timeout until a poll returns nothing.
       do {
           cw = null;
           try {
               cw = connQueue_.poll(10);
           } catch (InterruptedException ie) {}
       } while (cw != null);


       //
       // Remove all references
       //
       muxThread_ = null;
       // After close, fields used by start and by running workers are null.
       pool_ = null;
       connQueue_ = null;
    }


    private class MuxThread extends Thread {

        MuxThread() {
        }

        public void run() {

            try {
                // The outer loop lets a stopped manager be started again. Only close ends the
                // thread.
                while (!isClosed()) {

                    //
                    // Must wait for start if this is the 1st time this
                    // MuxConnectionMgr was used
                    //
                    waitForStart();

                    //
                    // Wait for the next available connection
                    //
                    while (isStarted()) {

                        // The poll timeout makes the loop recheck isStarted at least every
                        // maxBusyTime_ ms.
                        ConnectionWorker cw = (ConnectionWorker)connQueue_.poll(maxBusyTime_);
                        if (cw != null) {
                            pool_.execute(cw);
                        }

                    }
                }
            } catch (InterruptedException ie) {
            } catch (Exception e) {
                handleException(e);
            }

        }
    }

}
