/*
 * Builds a ping message whose body is one type byte, QUERY or ECHO. The envelope's expiration
 * field carries the client ping interval.
 */
package com.jaldelor.jms.sockets;

import com.jaldelor.jms.client.PingRunner;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.jms.JMSException;

public class PingIMessage extends IMessage
{

	public final static byte QUERY = 0x00;
	public final static byte ECHO = 0x01;
	
	byte	m_byPingType;
	
	/**
	 * The no-argument form defaults to QUERY and is the one IMessage.getIMessageFromStream
	 * creates.
	 */
	PingIMessage()
	{
		m_byPingType = QUERY;
		mEnvelope.m_bType = PING;
	}
	
	PingIMessage(byte pingType)
	{
		mEnvelope.m_bType = PING;
		m_byPingType = pingType;
	}
	
	/**
	 * Reads the single body byte that follows the envelope.
	 */
	static byte getPingType(DataInputStream in) throws IOException
	{
		return in.readByte();
	}
	
	void    pushToStream(DataOutputStream out) throws IOException, JMSException
	{
		STCDataOutput  out2 = new STCDataOutput();
		
		out2.writeByte(m_byPingType);
    	// A one-byte body gives a length of 81.
    	mEnvelope.m_lLength = Envelope.LENGTH + out2.getLength();
    	mEnvelope.m_lExpiration = PingRunner.PING_INTERVAL;
				
		pushEnvelope(out);
		
		out2.writeTo((OutputStream) out);
	}
}
