package com.jaldelor.jms.client;

import com.jaldelor.jms.sockets.STCSocket;
import com.jaldelor.jms.util.Trace;

import java.io.IOException;
import java.util.Vector;

import javax.jms.Connection;
import javax.jms.JMSException;

//This class runs a thread that wakes up periodically and pings expired sockets.
public class PingRunner extends Thread
{
	//PingRunner sleeps, then wakes up to check the sockets;
	//when PING_INTERVAL is zero, no ping is running
	public static int PING_INTERVAL = 0;

	//Margin subtracted from PING_INTERVAL to get the default WAKEUP_INTERVAL.
	public  static int DELTA_INTERVAL = 0;

	//Sockets to check, ordered by last use
	public Vector m_sockets = new Vector();

	/**
	 * Static, so every new PingRunner overwrites the connection seen by all instances.
	 */
	private static Connection m_Connection = null;

	public static int WAKEUP_INTERVAL = 0;

	// set when the thread starts running
	private boolean                     m_running = false;

	// set in the constructor, cleared by shutdown()
	private boolean m_started = false;

	private boolean m_disabled = false;

	/**
	 * Daemon thread, so it never keeps the JVM alive on its own.
	 */
	public
		PingRunner(Connection connection)
	{
		m_Connection = connection;
		this.setDaemon(true);

		// For example, a PING_INTERVAL of 30000 gives a DELTA_INTERVAL of 3000 and a
		// WAKEUP_INTERVAL of 27000. These fields are static and shared by every instance.
		if (PING_INTERVAL > 0)
		{
			DELTA_INTERVAL    = (int) (PING_INTERVAL * 0.10);
			WAKEUP_INTERVAL   = PING_INTERVAL - DELTA_INTERVAL;
		}

		m_started     = true;
	}


	synchronized void
		startup()
	{
		m_running = true;
	}


	/**
	 * Clearing m_started makes run() leave its loop after the current sleep or check. The sockets
	 * stay listed until handOver gives them to the runner of the next start().
	 */
	public
		synchronized void
		shutdown()
	{
		m_running = false;
		m_started = false;
	}

	synchronized boolean
		isStarted()
	{
		return m_started;
	}

	synchronized boolean
		running()
	{
		return m_running;
	}

	// Set this to disable pings
	public void disablePingThread()
	{
		m_disabled = true;
	}

	public void enablePingThread()
	{
		m_disabled = false;
	}

	public boolean isPingDisabled()
	{
		return m_disabled;
	}

	/**
	 * Gives the sockets of this ended runner, and its disabled state, to the runner that replaces
	 * it, so that sockets made before a stop are pinged again after the next start.
	 */
	void handOver(PingRunner next)
	{
		Vector sockets;
		synchronized (m_sockets)
		{
			sockets = new Vector(m_sockets);
			m_sockets.removeAllElements();
		}
		for (int i = 0; i < sockets.size(); i++)
		{
			((STCSocket) sockets.elementAt(i)).setPingRunner(next);
		}
		if (m_disabled)
		{
			next.disablePingThread();
		}
	}

	public void addSocket(STCSocket sock)
	{
		m_sockets.addElement(sock);
	}

	public void  removeSocket(STCSocket sock)
	{
		m_sockets.removeElement(sock);
	}

	/**
	 * Moving the socket to the end keeps the list ordered from least to most recently used, which
	 * checkSockets relies on.
	 */
	public void  updateSockets(STCSocket sock)
	{
		synchronized(m_sockets)
		{
			sock.lTimestamp = System.currentTimeMillis();
			m_sockets.removeElement(sock);
			m_sockets.addElement(sock);
		}
	}


	void
		checkSockets()
	{
		STCSocket curr = null;
		// Copying under the lock lets sockets be added or removed while this pass runs.
		Vector socketsCopy = new Vector();
		try
		{
			synchronized (m_sockets)
			{
				socketsCopy.addAll(m_sockets);
			}

			if (socketsCopy.size() == 0)
			{
				WAKEUP_INTERVAL = PING_INTERVAL - DELTA_INTERVAL;
			}

			for (int i = 0; i < socketsCopy.size(); i++)
			{
				curr = (STCSocket) socketsCopy.elementAt(i);

				// Sockets are ordered oldest first, so expired ones come before any fresh one.
				if (curr.isExpired())
				{
					// pingServer takes the socket's lock, as its writes do. Holding m_sockets here
					// would take the two locks in the opposite order to a write.
					curr.pingServer();
				}
				else
				{
					// first non-expired socket determines the next wake-up time
					WAKEUP_INTERVAL  = PING_INTERVAL - (int)(System.currentTimeMillis() - curr.getTimestamp());

					if (WAKEUP_INTERVAL < 0)
					{
						WAKEUP_INTERVAL  = 0;
					}

					if (WAKEUP_INTERVAL >= PING_INTERVAL)
					{
						WAKEUP_INTERVAL  = PING_INTERVAL  - DELTA_INTERVAL;
					}

					// Every later socket was used more recently, so none of them can have expired
					// yet.
					break;
				}
			}
		}
		catch (IOException ioe)
		{

			// An exception ends this pass early. Sockets after the failing one are checked on the
			// next wake-up.
			if (Trace.isTraceOn())
			{
				Trace.printTrace(Trace.MS_SEVERITY_WARN, true, "PingRunner", "checkSockets", "IOException thrown: " + ioe.toString() + ", closing and removing this socket from PingRunner's list. ");
			}
			// close the failing socket
			synchronized (m_sockets)
			{
				try
				{
					curr.close();
				}
				catch (Exception e) 
				{ 
					if (Trace.isTraceOn())
					{
						Trace.printTrace(Trace.MS_SEVERITY_WARN, true, "PingRunner", "checkSockets", "socket close throw exception: " + e.toString());
					}
				}
			}

		}
		catch (JMSException ex)
		{

			if (Trace.isTraceOn())
			{
				Trace.printTrace(Trace.MS_SEVERITY_WARN, true, "PingRunner", "checkSockets", "JMSException thrown: " + ex.toString() + ", closing and removing this socket from PingRunner's list. ");
			}
			// close the failing socket
			synchronized (m_sockets)
			{
				try
				{
					curr.close();
				}
				catch (Exception e) 
				{ 
					if (Trace.isTraceOn())
					{
						Trace.printTrace(Trace.MS_SEVERITY_WARN, true, "PingRunner", "shutdown", "socket close throw exception: " + e.toString());
					}
				}
			}

		}
	}


	// For Connection's own Ping
	public void run() {

		startup();
		while (isStarted())
		{
			try
			{
				// stop() interrupts this sleep so the loop can notice shutdown without waiting the
				// full interval.
				Thread.sleep(WAKEUP_INTERVAL);

				if (isStarted() && (!m_disabled))
				{
					checkSockets();
				}
			}
			catch (InterruptedException e)
			{
			}
		}

		// Wakes any thread waiting on this object; STCConnection.stop() joins the thread instead.
		synchronized(this)
		{
			this.notify();
		}
	}

	public static void main(String args[])
	{

	}
}
