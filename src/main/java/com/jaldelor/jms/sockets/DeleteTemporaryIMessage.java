/*
 * Builds the request to delete a temporary destination. The body holds the topic flag, whether the
 * destination is an existing temporary one, and the destination name ended by a zero byte. An I/O
 * failure is reported as a JMSException with the connection error code and the cause linked.
 */
package com.jaldelor.jms.sockets;

import com.jaldelor.jms.client.STCDestination;
import com.jaldelor.jms.common.ErrorCode;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.jms.JMSException;

class DeleteTemporaryIMessage extends IMessage
{

	// Temporary destination to delete 
	STCDestination		mDestination;
	long				m_lSessionId;
	boolean				mIsTopic;
	
	
	DeleteTemporaryIMessage()
	{
		mEnvelope.m_bType = DELETETEMPORARY;
	}
	
	DeleteTemporaryIMessage(STCDestination dest, long sessionId, boolean isTopic)
	{
		this();
		mDestination = dest;
		m_lSessionId = sessionId;
		mIsTopic = isTopic;
	}
	
	void   pushToStream(DataOutputStream out) throws JMSException
	{
	    try
	    {
	    	STCDataOutput	tempout;
	    	
	    	tempout = new STCDataOutput();
	    	
			tempout.writeBoolean(mIsTopic);
			tempout.writeBoolean(mDestination.isExistingTempDest());
			tempout.writeBytes(mDestination.getName());
			// The zero byte ends the name, so a reader can find where it stops.
			tempout.writeByte(0);
			
			// The length must be set before pushEnvelope writes it, which is why the body goes to
			// a buffer first.
			mEnvelope.m_lLength = Envelope.LENGTH + tempout.getLength();     
			
			pushEnvelope(out);
			
			tempout.writeTo((DataOutput) out);
			
	    }
	    catch (IOException e)
	    {
		    // The linked IOException keeps the socket cause available to callers.
		    JMSException exc = new JMSException("Not able to write DeleteTemporaryIMessage to socket, connection could be dropped", ErrorCode.JE_CODE_E_CONNECTION);
		    exc.setLinkedException(e);
		    throw exc;	    	
	    }
	}
	
}
