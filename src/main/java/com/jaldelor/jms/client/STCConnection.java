/*
 * Implements a JMS Connection that hands protocol work to a ProtocolMgr built by its factory,
 * keeps a list of sessions, and can run a PingRunner thread. start() sets up the ping thread, then
 * starts the protocol and each session. stop() stops the protocol, ends the ping thread and stops
 * each session. close() stops the connection if it is started, closes every session and then the
 * protocol. Most public methods throw once closed_ is set, and closed_ is set only when close()
 * finishes without error.
 */
package com.jaldelor.jms.client;

import com.jaldelor.jms.util.Trace;

import java.util.Enumeration;
import java.util.Vector;

import javax.jms.Connection;
import javax.jms.ConnectionMetaData;
import javax.jms.ExceptionListener;
import javax.jms.InvalidClientIDException;
import javax.jms.JMSException;

public class STCConnection implements Connection {

	private String clientId_;
	private STCConnectionFactory factory_;
	private String userName_;
	private String password_;

	private STCConnectionMetaData metaData_ = new STCConnectionMetaData();
	private ExceptionListener exceptionListener_ = null;
	private boolean started_ = false;
	private Vector sessions_ = new Vector();
	private ProtocolMgr protocol_ = null;

	/**
	 * Null until start() runs with a positive PingRunner.PING_INTERVAL; start() replaces it with a
	 * new runner whenever it finds the old one ended.
	 */
	private PingRunner pingRunner_ = null;

	private int temporaryCounter_ = 0;

	STCConnection() {
	}

	STCConnection(String clientId, STCConnectionFactory factory, String user,
		String password)
		throws JMSException {
		
		clientId_ = "EWAY";
		factory_ = factory;
		userName_ = user;
		password_ = password;

		// Each connection gets its own ProtocolMgr from the factory and registers itself with it
		// before any other call is made.
		protocol_ = factory_.createProtocolMgr();
		protocol_.setConnection(this);
		
		// initialize Trace
		STCConnectionFactory.initTrace(factory_);
	}
	
	/**
	 * Returns the current runner, or null if no ping thread has been set up yet.
	 */
	public PingRunner getPingRunner()
	{
		return pingRunner_;
	}

	ProtocolMgr getProtocolMgr() { return protocol_; }

	public String getHost() {
		return factory_.getHost();
	}

	public int getPort() {
		return factory_.getPort();
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("STCConnection: id='" + clientId_ + "'");
		sb.append(", user='" + userName_ + "'");
		// The password shows as **** when set and as null otherwise, so toString never prints it.
		sb.append(", password='" + (password_ != null ? "****" : null) + "'");
		sb.append(", started=" + started_);
		sb.append(", closed=" + closed_);
		sb.append(", # sessions=" + sessions_.size());
		for (int i = 0; i < sessions_.size(); i++) {
			sb.append(", session{" + i + "}=" + sessions_.elementAt(i));
		}
		return sb.toString();
	}

	public String getClientID() throws JMSException {
		if (closed_) {
			throw new javax.jms.IllegalStateException("Connection closed");
		}
		return clientId_;
	}

	public void setClientID(String clientId) throws JMSException {
		if (closed_) {
			throw new javax.jms.IllegalStateException("Connection closed");
		}
		// A null or empty id is rejected; any other string replaces the current id, even while the
		// connection is started.
		if (clientId == null || clientId.length() == 0) {
			throw new InvalidClientIDException(
				"Client id is either null or empty string");
		}
		this.clientId_ = clientId;
	}

	public ConnectionMetaData getMetaData() throws JMSException {
		if (closed_) {
			throw new javax.jms.IllegalStateException("Connection closed");
		}
		return metaData_;
	}

	public ExceptionListener getExceptionListener() throws JMSException {
		if (closed_) {
			throw new javax.jms.IllegalStateException("Connection closed");
		}
		return exceptionListener_;
	}
	
	/**
	 * Turns any exception into a JMSException for the listener. For example, an IOException
	 * becomes a JMSException whose message is its toString() and whose linked exception is the
	 * IOException itself, while a JMSException passes through unchanged. With no listener the
	 * error is only traced, and only when trace is on.
	 */
	void handleException(
		Exception ex)
	{
        if ( Trace.isTraceOn() )
        {
            Trace.printTrace( Trace.MS_SEVERITY_ERROR,
                              true,
                              "STCConnection",
                              "handleException",
                              " exception=" + ex.toString() +
                              ", exceptionlistener=" + (exceptionListener_ != null ? "exists": "null") +
                              ", is called." );
        }
        
        if (exceptionListener_ != null)
        {
        	JMSException je = null;
        	if (!(ex instanceof JMSException)) {
        		je = new JMSException(ex.toString());
        		je.setLinkedException(ex);
        	} else {
        		je = (JMSException) ex;
        	}
        	exceptionListener_.onException(je);
        }
	}

	public void setExceptionListener(ExceptionListener listener)
		throws JMSException {
			
        if ( Trace.isTraceOn() )
        {
            Trace.printTrace( Trace.MS_SEVERITY_INFO,
                              true,
                              "STCConnection",
                              "setExceptionListener",
                              ", is called." );
        }
			
		
		if (closed_) {
			throw new JMSException("Connection closed");
		}
		this.exceptionListener_ = listener;
		// The listener is stored here and also given to the protocol manager, so this class and
		// the protocol manager hold the same listener.
		protocol_.setExceptionListener(listener);
	}

	public void start() throws JMSException {
		
        if ( Trace.isTraceOn() )
        {
            Trace.printTrace( Trace.MS_SEVERITY_INFO,
                              true,
                              "STCConnection",
                              "start",
                              ", is called." );
        }		
		if (closed_) {
			throw new javax.jms.IllegalStateException(
				"Cannot start a closed connection");
		}
		
		// A ping thread is created when there is none or stop() ended it, and only if PING_INTERVAL
		// is positive; it takes over the sockets of the ended one. It is set up before the started_
		// check, so a repeated start() still reaches here.
		if (PingRunner.PING_INTERVAL > 0)
		{
			if (pingRunner_ == null || !pingRunner_.isStarted())
			{
				// The ended runner hands its sockets and its disabled state to the new one before
				// the new thread starts, so they are already in its list by its first check.
				PingRunner stopped = pingRunner_;
				pingRunner_ = new PingRunner(this);
				if (stopped != null)
				{
					stopped.handOver(pingRunner_);
				}
				pingRunner_.start();
			}	

	        if ( Trace.isTraceOn() )
	        {
	            Trace.printTrace( Trace.MS_SEVERITY_INFO,
	                              true,
	                              "STCConnection",
	                              "start",
	                              "PingRunner is started, PingTimeOut is set to " + PingRunner.PING_INTERVAL );
	        }
	    }
	    else
	    {
	        if ( Trace.isTraceOn() )
	        {
	            Trace.printTrace( Trace.MS_SEVERITY_INFO,
	                              true,
	                              "STCConnection",
	                              "start",
	                              "PingRunner is NOT started because PingTimeOut is set to " + PingRunner.PING_INTERVAL );
	        }	    	
	    }
		
		// A second start() on a started connection stops here, after the ping setup, without
		// starting the protocol or the sessions again.
		if (started_) {
			return;
		}
		
		// The protocol starts before any session does.
		protocol_.start();
		
		try {
			Enumeration sessionEnum = sessions_.elements();
			while (sessionEnum.hasMoreElements()) {
				STCSession session = (STCSession) sessionEnum.nextElement();
				session.start();
			}
			// started_ is set only after every session has started. If one fails, the error is
			// wrapped in a JMSException and started_ stays false, so a later start() repeats
			// protocol_.start() and every session start.
			started_ = true;
		}
		catch (Exception e) {
			
            if ( Trace.isTraceOn() )
            {
                Trace.printTrace( Trace.MS_SEVERITY_INFO,
                                  true,
                                  "STCConnection",
                                  "start",
                                  " exception" + e.toString() +
                                  ", is throwing exception." );
            }			
			
			throw new JMSException("Error starting connection: " + e);
		}
	}

	public void stop() throws JMSException {
	    
        if ( Trace.isTraceOn() )
        {
            Trace.printTrace( Trace.MS_SEVERITY_INFO,
                              true,
                              "STCConnection",
                              "stop",
                              " is called." );
        }	    
		
		if (closed_) {
			throw new javax.jms.IllegalStateException(
				"Cannot stop with a closed connection");
		}
		// Calling stop() on a connection that is not started returns without touching the protocol
		// or the ping thread.
		if ( ! started_ )
		{
			return;
		}
		
		protocol_.stop();
		
		// shutdown() clears the run flag and interrupt() ends the sleep; join() returns once run()
		// has ended, even if it ended before the wait began.
		if (pingRunner_ != null && pingRunner_.isStarted())
		{
			pingRunner_.shutdown();
			
			// join() waits on the thread's own monitor, which releases the lock held here, so
			// run() can still enter its closing synchronized block.
			synchronized(pingRunner_)
			{
				pingRunner_.interrupt();
				
				try
				{
					pingRunner_.join();
				}
				catch (InterruptedException ie)
				{
					
				}
			}
		}
		
		try {
			Enumeration sessionEnum = sessions_.elements();
			while (sessionEnum.hasMoreElements()) {
				STCSession session = (STCSession) sessionEnum.nextElement();
				session.stop();
			}
			// As in start(), the flag changes only when every session stops without error.
			started_ = false;
			
		}
		catch (Exception e) {
			
            if ( Trace.isTraceOn() )
            {
                Trace.printTrace( Trace.MS_SEVERITY_INFO,
                                  true,
                                  "STCConnection",
                                  "stop",
                                  " exception" + e.toString() +
                                  ", is throwing exception." );
            }			
			
			throw new JMSException("Error stopping connection: " + e);
		}
		
		
	}
	
	/**
	 * Set this to disable pings
	 * 
	 */
	public void disablePing()
	{
		// With no runner yet this does nothing. Once a runner exists, handOver passes its disabled
		// flag on to any replacement.
		if (pingRunner_ != null)
		{
			pingRunner_.disablePingThread();
		}
	}
	
	public void enablePing()
	{
		if (pingRunner_ != null)
		{
			pingRunner_.enablePingThread();
		}
	}
	
	/**
	 * Package-visible; it is set only at the end of a close() that raised no error.
	 */
	boolean closed_ = false;

	public void close() throws JMSException {
		
        if ( Trace.isTraceOn() )
        {
            Trace.printTrace( Trace.MS_SEVERITY_INFO,
                              true,
                              "STCConnection",
                              "close",
                              " is called." );
        }		
		
		// A second close() does nothing. After a failed close the flag stays false, so close() can
		// be called again.
		if ( ! closed_ ) {
			try {
				// Stopping first ends the ping thread and stops the protocol and the sessions
				// before they are closed.
				if (started_) {
					stop();
				}
				Enumeration sessionEnum = sessions_.elements();
				while (sessionEnum.hasMoreElements()) {
					STCSession session = (STCSession) sessionEnum.nextElement();
					session.close();
					// close() removes the session from the list,
					// so we have to re-start the list
					sessionEnum = sessions_.elements();
				}
				// The protocol closes last, after every session is gone from the list.
				protocol_.close();
				closed_ = true;
			}
			catch (Exception e) {
				
                if ( Trace.isTraceOn() )
                {
                    Trace.printTrace( Trace.MS_SEVERITY_INFO,
                                      true,
                                      "STCConnection",
                                      "close",
                                      " exception=" + e.toString() +
                                      ", is throwing exception." );
                }				
				
				throw new JMSException("Error closing connection: " + e);
			}
		}
	}

	boolean isClosed() {
		return closed_;
	}

	boolean isStarted() {
		return started_;
	}

	protected void addSession(STCSession session) {
		sessions_.addElement(session);
	}

	protected void removeSession(STCSession session) {
		sessions_.removeElement(session);
	}
	
	/**
	 * Searches the sessions in the order they were added and returns the first consumer that any
	 * session has for dest, or null if none has one.
	 */
	STCMessageConsumer getMessageConsumer(STCDestination dest)
	{
		Enumeration keys = sessions_.elements();
		while (keys.hasMoreElements())
		{
			STCSession session = (STCSession) keys.nextElement();
			STCMessageConsumer consumer = session.getMessageConsumer(dest);
			if (consumer != null)
			{
				return consumer;
			}
		}
		
		return null;
	}

	void deleteTemporaryDestination(
		STCDestination destination) 
	throws JMSException
	{
		protocol_.deleteTemporaryDestination(destination);
	}
	
	/**
	 * Post-increment: the first call returns 0 and leaves the counter at 1, the next call returns
	 * 1, and so on.
	 */
	int getTemporaryCounter()
	{
		return temporaryCounter_ ++;
	}
	

	// JMS 1.1
	public javax.jms.Session createSession(boolean transacted, int acknowledgeMode) throws JMSException { throw new JMSException("Not implemented"); }
	public javax.jms.ConnectionConsumer createConnectionConsumer(javax.jms.Destination destination, String messageSelector, javax.jms.ServerSessionPool sessionPool, int maxMessages) throws JMSException { throw new JMSException("Not implemented"); }
	public javax.jms.ConnectionConsumer createDurableConnectionConsumer(javax.jms.Topic topic, String subscriptionName, String messageSelector, javax.jms.ServerSessionPool sessionPool, int maxMessages) throws JMSException { throw new JMSException("Not implemented"); }
}
