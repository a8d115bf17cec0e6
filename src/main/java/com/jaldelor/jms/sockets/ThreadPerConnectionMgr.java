/*
 * Runs one delivery thread for each consumer socket added. Every thread waits on this manager's
 * monitor until start or close; while started it keeps asking its socket to deliver, and after
 * stop it waits again. close sets the closed flag, wakes the waiting threads, then shuts down,
 * interrupts and joins each thread in the map.
 */
package com.jaldelor.jms.sockets;

import com.jaldelor.jms.client.STCMessageConsumer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.jms.JMSException;

public class ThreadPerConnectionMgr
    extends BaseConnectionMgr
{
	/**
	 * Guarded by this; start sets it and notifies, stop only clears it, so threads finish their
	 * current delivery and then go back to waiting.
	 */
	private boolean started_ = false;
	/**
	 * Once set it is never cleared; it frees threads from waitForStart and ends their outer loops.
	 */
	private boolean closed_ = false;
	/**
	 * Maps consumer key to its ConnThread.
	 */
	private HashMap threads_ = null;
	
	/**
	 * The props are not used, but the Properties parameter is needed because SocketProtocolMgr
	 * builds the manager by reflection with that constructor.
	 */
	public ThreadPerConnectionMgr( Properties props ) { 
		threads_ = new HashMap();
	}

	private synchronized void waitForStart() 
		throws InterruptedException 
	{
		// The loop guards against spurious wakeups and also returns on close when start never
		// came.
		while( (! closed_) && (! started_) ) 
	   		wait();
	}

	public synchronized boolean isStarted() { 
		return started_;
	}

	public synchronized boolean isClosed() { 
		return closed_;
	}
	
    public void addConnection( String connectionId, ConsumerSocket consSock ) 
    	throws JMSException 
	{
		ConnThread ct = new ConnThread( consSock );
		ct.start();
		
		// wait for the thread to start before going on
		try { 
			java.lang.Thread.sleep( 10 );
		}
		catch (InterruptedException ie) { }
		
		synchronized( threads_ ) { 
			threads_.put( connectionId, ct );
		}
	}

	public void removeConnection( String connectionId )
		throws JMSException
	{
		ConnThread ct = (ConnThread)threads_.remove( connectionId );
		// When the caller is the delivery thread itself, it is only removed from the map and is
		// not told to shut down or interrupted.
		if ( (null != ct) && 
			    (!ct.equals( java.lang.Thread.currentThread() )) ) 
		{ 
			// The flag is cleared before the interrupt, so the exception the interrupt causes
			// finds running() false and the thread returns quietly.
			ct.shutdown();
			ct.interrupt();
		} 
	}

    public synchronized void start() throws JMSException 
    {
    	// A repeated start does nothing and sends no second notify.
    	if (started_) return;
    	
    	started_ = true;
    	notifyAll();
	}

    public synchronized void stop() throws JMSException 
    {
    	if (! started_) return;
    	
    	started_ = false;
	}

	public void close() throws JMSException
	{
		if (isStarted()) { 
			stop();
		}
		
		synchronized( this ) {
			if (! closed_) {
				closed_ = true;
				notifyAll();
			}
		}
		
		synchronized( threads_ ) { 
			Iterator it = threads_.values().iterator();
			while( it.hasNext() ) { 
				try { 
					ConnThread ct = (ConnThread)it.next();
					ct.shutdown();
					ct.interrupt();
					// Waits for each thread to end while holding the threads_ lock.
					ct.join();
				}
				catch ( InterruptedException ie ) { } // do nothing
			}
		}
	}

	private class ConnThread 
		extends Thread 
	{
		private ConsumerSocket cs_ = null;
		/**
		 * Cleared by shutdown or when deliverMessage returns false.
		 */
		boolean running_ = true;
		
		ConnThread( ConsumerSocket cs ) {
			cs_ = cs;
		}

		synchronized void shutdown() { 
			running_ = false;
		}
		
		synchronized boolean running() { 
			return running_;
		}
		
		public void run() {
			try { 
				while( (! isClosed()) && running() ) { 
					waitForStart();

					while( isStarted() && running() ) { 
						// deliver messages as soon as they are available
						running_ = cs_.deliverMessage( 0 );
					}
				}
			}
    	    catch (OutOfMemoryError error) {
    	        // An out-of-memory error is handled like other failures: it is ignored after
    	        // shutdown, and otherwise reported and the consumer is closed.
    	        if (!running()) return;
    	        JMSException ex = new JMSException(error.toString());
                handleException(ex);
                STCMessageConsumer mc = cs_.getAPIConsumer();
                try {
                    if (mc != null)
                        mc.close();
                } catch (Exception jmsEx) {
                    // do nothing
                }
            }
			catch (InterruptedException ie) { 
				// thread has been told to interrupt, threads_ map 
				// will be cleared, just return
				return;
			}
			catch (Exception exception) { 
				// Failures after shutdown are ignored; otherwise they are reported and the API
				// consumer is closed.
				if (! running()) return;

				handleException( exception );
				// close the MessageConsumer if it is an abnormal condition
				STCMessageConsumer mc = cs_.getAPIConsumer();
				try {
				    if (mc != null)
						mc.close();
				}
				catch (Exception jmsEx) {
					// do nothing
				}
			}
		}
	}
}
