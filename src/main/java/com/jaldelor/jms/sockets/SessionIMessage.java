/*
 * Carries a session id and flags for session creation. pushSessionCreate writes a request as an
 * envelope, the id and two flag bytes. getSessionIMsgOfCreate parses the server's reply, which
 * also carries a process id and an 80-byte host name.
 */
package com.jaldelor.jms.sockets;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.jms.JMSException;

class SessionIMessage extends IMessage 
{
	long m_lSessionId;
    boolean m_blTransacted;
    boolean mIsTopic;

    String hostName;
    int pid;
		     
    SessionIMessage ()
	{
		mEnvelope.m_bType = SESSION;
	}
    SessionIMessage (long lSessionId, boolean blTransacted)
	{
		this();
		m_blTransacted = blTransacted;
		m_lSessionId = lSessionId;
	}
    SessionIMessage (long lSessionId, boolean blTransacted, boolean isTopic)
	{
		this();
		m_blTransacted = blTransacted;
		m_lSessionId = lSessionId;
		mIsTopic = isTopic;
	}
    public SessionIMessage (long lSessionId, boolean blTransacted, int pid, String hostName)
	{
		this();
		m_blTransacted = blTransacted;
		m_lSessionId = lSessionId;
		this.pid = pid;
		this.hostName = hostName;
	}
    
    long getSessionId ()
	{
		return m_lSessionId;
	}
    void setSessionId (long lSessionId)
	{
		m_lSessionId = lSessionId;
	}

    void pushSessionCreate (DataOutputStream out) throws IOException
	{
		// The length field is a fixed 90 rather than derived from the bytes written below.
		mEnvelope.m_lLength = 90L;

		pushEnvelope(out);  
		out.writeLong(m_lSessionId);
		
		out.writeByte(m_blTransacted ? 1 : 0);
		out.writeByte(mIsTopic ? 1 : 0);
	}
    static SessionIMessage getSessionIMsgOfCreate (DataInputStream in) throws IOException, JMSException
	{
		// The envelope must decode as a SessionIMessage; any other type fails the cast with
		// ClassCastException.
		SessionIMessage imsg = (SessionIMessage)IMessage.getIMessageFromStream(in);

		imsg.setSessionId(in.readLong());		
		// Both reply flags are read to keep the stream aligned, but they are not stored.
		in.readByte();			// transacted
		in.readByte();			// isTopic

		imsg.setPid(in.readInt());
		// Reads exactly 80 bytes, throwing EOFException if the stream ends first. It then decodes
		// them with the platform charset and trims surrounding spaces and NULs.
		byte[] buf = new byte[80];
		in.readFully(buf, 0, 80);
		imsg.setHostName(new String(buf).trim());

		return imsg;
	}

	public String getHostName() 
	{
		return hostName;
	}
	public int getPid()
	{
		return pid;
	}
	public void setHostName(String hostName) 
	{
		this.hostName = hostName;
	}
	public void setPid(int pid) 
	{
		this.pid = pid;
	}
}
