/*
 * Opens and owns one TCP connection to the message server, with buffered data streams for framing
 * internal messages, and coordinates it with a connection's ping runner. The constructor retries
 * connecting for a bounded time. setConnection then pings and registers the socket with the
 * runner, and close unregisters it before shutting the socket down. Each write method is
 * synchronized on the socket, flushes, and refreshes the runner's timestamp, so idle detection
 * counts from the last traffic. When pinging is active, readIMessage reads with a socket timeout
 * and pings the server whenever the wait outlasts the ping interval, so a long blocking read still
 * keeps the link alive.
 */
package com.jaldelor.jms.sockets;

import com.jaldelor.jms.client.PingRunner;
import com.jaldelor.jms.client.STCConnection;
import com.jaldelor.jms.message.STCMessage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.LinkedList;

import javax.jms.JMSException;
import javax.transaction.xa.Xid;

public class STCSocket 
{
	protected STCConnection		connection_;
	protected PingRunner		pingRunner_;
	protected String 			host_;
	protected int        		port_;
	protected Socket           	socket_;
	protected DataOutputStream 	dos_;
	protected DataInputStream  	dis_;
	/**
	 * True from a successful constructor until close, and read through the synchronized isLive.
	 */
	protected boolean          	live_ = false;
	
	protected static long      	RETRY_INTERVAL = 100;
	/**
	 * Together with RETRY_INTERVAL this bounds connecting to 50 attempts or 100 × 50 = 5000 ms,
	 * whichever comes first.
	 */
	protected static int       	RETRY_COUNT = 50;
	static final int			WAIT_TIMES = 10;
	/**
	 * Last-traffic time in milliseconds, which isExpired compares with the ping interval.
	 */
	public long 				lTimestamp = 0;

	/**
	 * Set for the length of each write, so that pingServer sends nothing while a write is in
	 * progress.
	 */
	protected boolean 			inWrite_ = false;
	boolean      isTopic_;
	/**
	 * Class-wide lock. After a failed attempt and a sleep, connection attempts from every instance
	 * are made one at a time under it.
	 */
	static Object m_sync = new Object();
	static Method shutDownInput_ = null;
	static Method shutDownOutput_ = null;
	
	/**
	 * Looks up Socket.shutdownInput and shutdownOutput by reflection. When a lookup fails, the
	 * Method stays null and the matching shutdown helper does nothing.
	 */
	static
	{
		try
		{			
			shutDownInput_ = Socket.class.getMethod("shutdownInput", new Class[]{});
			
		} catch (NoSuchMethodException e)
		{
		} catch (SecurityException e)
		{
		}
		
		try
		{			
			shutDownOutput_ = Socket.class.getMethod("shutdownOutput", new Class[]{});
			
		} catch (NoSuchMethodException e)
		{
		} catch (SecurityException e)
		{
		}	
	}
	
	STCSocket(String host, int port)
	throws JMSException
	{
		try {
			host_ = host;
			port_ = port;
			long start = System.currentTimeMillis();
			long retryTimeout = RETRY_INTERVAL * RETRY_COUNT;
			int retry = 0;
			boolean wasSleeping = false;
			
			do
			{			
				try
				{
					// The first attempt runs unlocked, and retries after a sleep take the class
					// lock.
					if(!wasSleeping)
						socket_ = new Socket(host_, port_);
					else
					{
						synchronized(m_sync)
						{
							socket_ = new Socket(host_, port_);
						}
					}
					
					// Disables Nagle's algorithm so that small protocol messages go out without
					// delay.
					socket_.setTcpNoDelay(true);
					break; // Connected to socket
				}
				catch(SocketException ex)
				{
					// Only SocketException, which includes refused connections, is retried. Other
					// IOExceptions, such as an unknown host, fail at once in the outer handler.
					if ((System.currentTimeMillis() - start) >= retryTimeout) 
					{
						throw ex;
					}
					
					try
					{
						// An interrupted sleep leaves wasSleeping unchanged and still counts as an
						// attempt below.
						Thread.sleep(RETRY_INTERVAL);
						wasSleeping = true;
					}
					catch (InterruptedException e)
					{
					   // on interruption just continue
					}
					if (++retry >= RETRY_COUNT) 
					{
						throw ex;
					}
				}						
			} while(true);

			// A timeout of 0 makes reads block without limit; readIMessage applies a finite
			// timeout only while pinging is active.
			socket_.setSoTimeout(0);
			// Both streams are buffered, so every write path must flush for the data to leave.
			dos_ = new DataOutputStream(new BufferedOutputStream(socket_.getOutputStream()));
			dis_ = new DataInputStream(new BufferedInputStream(socket_.getInputStream()));
			live_ = true;
		} 
		catch(SecurityException se)
		{
			JMSException e = new JMSException("Security violation. Details in linked exception");
			e.setLinkedException(se);
			throw e;
		}
		catch(IOException ie) 
		{
			JMSException je = new JMSException("Could not connect to host: "+host_+", port: "+port_);
			je.setLinkedException(ie);
			throw je;
		}
	}
	
	private void shutdownInput(Socket socket)
	{
		if(shutDownInput_!=null)
		{
			try 
			{
				shutDownInput_.invoke(socket,new Object[0]);
			}
			catch(Exception e)
			{
				// ignore exceptions
			}
		}
	}
	
	private void shutdownOutput(Socket socket)
	{
		if(shutDownOutput_!=null)
		{
			try 
			{
				shutDownOutput_.invoke(socket,new Object[0]);
			}
			catch(Exception e)
			{
				// ignore exceptions
			}
		}
	}

	
	public synchronized void close() throws JMSException,IOException
	{
		if(pingRunner_ != null)
		{
			// Unregistered first, so that the runner stops pinging a socket being closed.
			pingRunner_.removeSocket(this);
		}
		IOException except = null;
		
		//first send shutdown I/O messages to socket
		shutdownInput(socket_);
		shutdownOutput(socket_);
		
		try
		{
			// The input stream is only closed on JRE 1.3 or later.
			if(System.getProperty("java.version").compareTo("1.3")>=0)
			{
				dis_.close();
			}
		}
		catch(IOException ie)
		{
			// Each close is tried even after an earlier failure. The last IOException is kept and
			// rethrown only after live_ is cleared.
			except = ie;
		}
		catch(Exception e)
		{
			// ignore other exceptions
		}
		
		try
		{
			dos_.close();
		}
		catch(IOException ie)
		{
			except = ie;
		}
		try
		{
			socket_.close();
		}
		catch(IOException ie)
		{
			except = ie;
		}
			
		live_ = false;
		if(except!=null)throw except;
	}
	
	synchronized boolean isLive()
	{
		return live_;
	}
	
	public boolean getIsTopic()
	{
		return isTopic_;
	}
	
	public boolean isExpired()
	{
        // True once the time since lTimestamp reaches the ping interval less the runner's delta,
        // which is just before a full interval of silence.
        return (System.currentTimeMillis() - lTimestamp) >= PingRunner.PING_INTERVAL - PingRunner.DELTA_INTERVAL;
	}
	
	public void setConnection(STCConnection con) throws IOException, JMSException
	{
		connection_ = con;
		pingRunner_ = connection_.getPingRunner();
		if(pingRunner_ != null)
		{
			try
			{
				if(!pingRunner_.isPingDisabled())
				{
					pingServer();
				}
			}
			finally
			{
				// Registration happens in finally, so the socket joins the runner even when the
				// first ping throws.
				pingRunner_.addSocket(this);
			}
		}
	}
	
	/**
	 * Moves this socket to the ping runner that start() made after stop() ended the old one.
	 */
	public void setPingRunner(PingRunner runner)
	{
		pingRunner_ = runner;
		runner.addSocket(this);
	}
	
	public long getTimestamp()
	{
		return lTimestamp;
	}
	
	public void setCurTimestamp()
	{
		// Does not write lTimestamp directly; the runner's updateSockets receives this socket.
		// Nothing happens when there is no runner or pinging is off.
		if(pingRunner_ != null && !pingRunner_.isPingDisabled())
		{
			pingRunner_.updateSockets(this);
		}
	}
	
	public synchronized void pingServer() throws IOException, JMSException
	{		
		// Synchronized like every write, so ping bytes are not mixed into a partly written message.
		// No ping is sent while inWrite_ is set.
		if(!inWrite_)
		{
			PingIMessage ping = new PingIMessage();
			ping.pushToStream(dos_);
			dos_.flush();
			setCurTimestamp();
			// WAKEUP_INTERVAL is static on PingRunner, so each ping resets it for all sockets.
			PingRunner.WAKEUP_INTERVAL = PingRunner.PING_INTERVAL - PingRunner.DELTA_INTERVAL;
		}
	}
	
	public IMessage readIMessage(int expectedType)
	throws IOException, JMSException
	{
		IMessage ret;
		
		if(pingRunner_ != null && !pingRunner_.isPingDisabled())
		{
			// The caller's timeout is saved and restored on every exit, including the IOException
			// and JMSException paths.
			int oldTimeout = socket_.getSoTimeout();
			// Reads wake every PING_INTERVAL ms with an InterruptedIOException, which the loop
			// below treats as a chance to ping rather than as an error.
			socket_.setSoTimeout(PingRunner.PING_INTERVAL);
			while(true)
			{
				try 
				{
					// ACKNOWLEDGE reads an acknowledgement, SESSION a session-create reply, and any
					// other value a generic message.
					if(expectedType == IMessage.ACKNOWLEDGE)
					{
						ret = AcknowledgeIMessage.getAckIMsg(dis_);
					}
					else if(expectedType == IMessage.SESSION)
					{
						ret = SessionIMessage.getSessionIMsgOfCreate(dis_);
					}
					else
					{
						ret = IMessage.getIMessageFromStream(dis_);
					}
					
					setCurTimestamp();	
					
					break;	
				}
				catch(InterruptedIOException ie)
				{
					// If traffic was recent enough, the timeout is ignored and the read simply
					// restarts.
					if(isExpired())
					{
						synchronized(this)
						{
							// Checked again under this socket's lock because pinging may have been
							// disabled since the first check.
							if(!pingRunner_.isPingDisabled())
							{
								pingServer();		
							}
						}
					}
				}
				catch(IOException ie)
				{
					socket_.setSoTimeout(oldTimeout);
					throw ie;
				}
				catch (JMSException e)
				{
					socket_.setSoTimeout(oldTimeout);
					throw e;
				}
			}
			
			socket_.setSoTimeout(oldTimeout);
		}
		else
		{
			// Without a ping runner, or with pinging off, the read blocks under the socket's
			// current timeout, which is 0 after construction.
			if(expectedType == IMessage.ACKNOWLEDGE)
			{
				ret = AcknowledgeIMessage.getAckIMsg(dis_);
			}
			else if(expectedType == IMessage.SESSION)
			{
				ret = SessionIMessage.getSessionIMsgOfCreate(dis_);
			}
			else
			{
				ret = IMessage.getIMessageFromStream(dis_);
			}	
		}
		
		return ret;
	}
	
	/**
	 * Dispatches on the message's runtime type, and the first matching check wins. A type not
	 * listed writes nothing, skips the flush and the timestamp refresh, and clears inWrite_ before
	 * returning.
	 */
	public synchronized void writeIMessage(IMessage msg)
	throws IOException, JMSException
	{
		inWrite_ = true;
		if(msg instanceof SessionIMessage)
		{
			((SessionIMessage)msg).pushSessionCreate(dos_);
		}
		else
		{
			if(msg instanceof PublishIMessage)
			{
				((PublishIMessage)msg).pushPubIMsgOfCreate(dos_);
			}
			else
			{
				if(msg instanceof SubscribeIMessage)
				{
					((SubscribeIMessage)msg).pushToStream(dos_);
				}
				else
				{
					if(msg instanceof UnsubscribeIMessage)
					{
						((UnsubscribeIMessage)msg).pushToStream(dos_);
					}
					else
					{
						if(msg instanceof ServerIMessage)
						{
							((ServerIMessage)msg).pushToStream(dos_);
						}
						else
						{
							if(msg instanceof DeleteTemporaryIMessage)
							{
								((DeleteTemporaryIMessage)msg).pushToStream(dos_);
							}
							else
							{
								if(msg instanceof PingIMessage)
								{
									((PingIMessage)msg).pushToStream(dos_);
								}
								else
								{
									if(msg instanceof RequestIMessage)
									{
										((RequestIMessage)msg).pushToStream(dos_);
									}
									else
									{
										inWrite_ = false;
										return;
									}
								}
							}
						}
					}
				}
			}
		}
			
		dos_.flush();	
		setCurTimestamp();
		inWrite_ = false;
	}
	
	/**
	 * The remaining overloads follow one pattern: mark inWrite_, let the data or commit message
	 * serialize itself with its extra arguments, flush, refresh the runner timestamp and clear
	 * inWrite_.
	 */
	public synchronized void writeIMessage(DataIMessage msg, STCMessage sMsg)
	throws IOException, JMSException
	{
		inWrite_ = true;
		
		msg.pushToStream(dos_, sMsg);
		
		dos_.flush();	
		setCurTimestamp();
		inWrite_ = false;
	}
	public synchronized void writeIMessage(CommitIMessage msg, HashMap pIds, HashMap accIds)
	throws IOException, JMSException
	{
		inWrite_ = true;
		
		msg.pushToStream(dos_, pIds, accIds);
		
		dos_.flush();	
		setCurTimestamp();
		inWrite_ = false;
	}

	public synchronized void writeIMessage(CommitIMessage msg, ProducerSocket producer, ConsumerSocket consumer)
	throws IOException, JMSException
	{
		inWrite_ = true;
		
		msg.pushToStream(dos_, producer, consumer);
		
		dos_.flush();	
		setCurTimestamp();
		inWrite_ = false;
	}
	
	public synchronized void writeIMessage(CommitIMessage msg, HashMap pIds, HashMap accIds, Xid xid, int iXaAction)
	throws IOException, JMSException
	{
		inWrite_ = true;
		
		// Pass request to message itself
		msg.pushToStream(dos_, pIds, accIds, xid, iXaAction);
		
		dos_.flush();
		setCurTimestamp();	
		inWrite_ = false;
	}
	
	/**
	 * Used by the XA calls that name a consumer; the Xid and action code go into the same commit
	 * message as the sequence numbers.
	 */
	public synchronized void writeIMessage(CommitIMessage msg, long consumerId, LinkedList sequenceNumbers, Xid xid, int iXaAction)
	throws IOException, JMSException
	{
		inWrite_ = true;
		
		// Pass request to message itself
		msg.pushToStream(dos_, consumerId, sequenceNumbers, xid, iXaAction);
		
		dos_.flush();	
		setCurTimestamp();
		inWrite_ = false;
	}
	public synchronized void writeIMessage(CommitIMessage msg, long consumerId, LinkedList sequenceNumbers)
	throws IOException, JMSException
	{
		inWrite_ = true;
		
		msg.pushToStream(dos_, consumerId, sequenceNumbers);
		
		dos_.flush();	
		setCurTimestamp();
		inWrite_ = false;
	}

}
