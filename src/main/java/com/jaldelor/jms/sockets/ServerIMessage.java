/*
 * Builds a SERVER-type internal message describing a server session, its main session, a consumer
 * and three flags. It writes the message as an envelope followed by a body.
 */
package com.jaldelor.jms.sockets;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.jms.JMSException;

class ServerIMessage extends IMessage 
{
	long m_lServerSessionId;
	long m_lMainSessionId;
	long m_lMessageConsumerId;
	boolean m_bDurable;
	boolean m_bTopicSession;
	boolean m_bTransacted;
	
	ServerIMessage ()
	{
		mEnvelope.m_bType = SERVER;
	}
	
	ServerIMessage (long serverSessionId, long mainSessionId, long messageConsumerId,
				    boolean durable, boolean bTopicSession, boolean transacted)
	{
		this();
		m_lMainSessionId = mainSessionId;
		m_lServerSessionId = serverSessionId;
		m_lMessageConsumerId = messageConsumerId;
		m_bDurable = durable;
		m_bTopicSession = bTopicSession;
		m_bTransacted = transacted;
	}
	 
	void pushToStream(DataOutputStream out) throws IOException, JMSException
	{
		// The body is built in a separate buffer first so that its size is known for the envelope
		// length. It holds three longs and three flag bytes, 27 bytes in all, with each flag
		// written as 1 or 0.
		STCDataOutput serverData = new STCDataOutput();
		serverData.writeLong(m_lServerSessionId);
		serverData.writeLong(m_lMainSessionId);
		serverData.writeLong(m_lMessageConsumerId);
		serverData.writeByte(m_bDurable ? 1 : 0);
		serverData.writeByte(m_bTopicSession ? 1 : 0);
		serverData.writeByte(m_bTransacted ? 1 : 0);
		
		// The length counts the envelope itself plus the body, for example Envelope.LENGTH + 27.
		mEnvelope.m_lLength = Envelope.LENGTH + serverData.getLength();
		pushEnvelope(out);
		
		serverData.writeTo((OutputStream)out);
	}
}
