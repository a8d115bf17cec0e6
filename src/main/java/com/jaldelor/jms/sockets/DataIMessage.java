/*
 * Turns a JMS message into a framed record of envelope followed by body, and rebuilds a message
 * from such a body. pushToStream writes the class name, JMS properties, user properties and
 * message body into a buffer. It records in the envelope where the two property sections start and
 * how long they are, then writes the envelope and the buffer. getMessageFromStream reads the body
 * in the byte order flagged by the envelope, so the envelope fields must already be filled, as
 * IMessage.getIMessageFromStream does, before it is called.
 */
package com.jaldelor.jms.sockets;

import com.jaldelor.jms.message.STCBytesMessage;
import com.jaldelor.jms.message.STCMapMessage;
import com.jaldelor.jms.message.STCMessage;
import com.jaldelor.jms.message.STCObjectMessage;
import com.jaldelor.jms.message.STCStreamMessage;
import com.jaldelor.jms.message.STCTextMessage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * The internal representation of a JMS Message. This encapsulate the entire
 * JMS API which needs to be exchanged between client and server.
 */
class DataIMessage extends IMessage
{
	static final int BUFFER_LENGTH = 30;
 
 	DataIMessage()
 	{
 		mEnvelope.m_bType = DATA;
 	}
 	
 	
	/**
	 * msg must be an STCMessage, since every step casts it; another Message type fails with
	 * ClassCastException.
	 */
	void    pushToStream(DataOutputStream out, Message msg) throws IOException
	{
		STCDataOutput  tempout = new STCDataOutput();
		
        // push STC Message
        ((STCMessage)msg).pushClassname(tempout);  
        // The buffer length after the class name is where the JMS properties begin. For example,
        // if the name takes 16 bytes and the properties end at 56, the offset is 16 and the length
        // is 40.
        mEnvelope.m_lJMSStreamOffset = tempout.getLength();
        
        ((STCMessage)msg).pushJMSProperties(tempout);

        mEnvelope.m_lJMSStreamLength = tempout.getLength() - mEnvelope.m_lJMSStreamOffset;
        
        mEnvelope.m_lUserStreamOffset = tempout.getLength();
        
        ((STCMessage)msg).pushUserProperties(tempout);

        mEnvelope.m_lUserStreamLength = tempout.getLength() - mEnvelope.m_lUserStreamOffset;
        
        ((STCMessage)msg).pushToStream(tempout); 
        
        // The stored length covers the 80-byte header plus the whole buffered body.
        mEnvelope.m_lLength = Envelope.LENGTH + tempout.getLength();                 

        // The body is buffered first so that the envelope can carry its final length.
        pushEnvelope(out);
        
        tempout.writeTo((OutputStream) out);
	
	}
	  	
  	STCMessage getMessageFromStream(DataInputStream in) throws IOException, JMSException
  	{
	    // create message of appropriate class
	    STCMessage message;

	    STCDataInputStream datainstream;
	    
	    datainstream = new STCDataInputStream(in);
	    // A flag of 1 selects big-endian; any other value selects little-endian.
	    datainstream.setBigEndian(mEnvelope.m_bBigEndian == 1);
	    
	    String classname = STCMessage.getStringFromStream(datainstream);
	    // Names are matched exactly, so any other spelling falls through to the plain STCMessage
	    // branch.
	    if (classname.equals("STCTextMessage"))
	    {
	        message = new STCTextMessage(true);
	    }
	    else if (classname.equals("STCBytesMessage"))
	    {
	        message = new STCBytesMessage(true);
	    }
	    else if (classname.equals("STCMapMessage"))
	    {
	        message = new STCMapMessage(true);
	    }
	    else if (classname.equals("STCObjectMessage"))
	    {
	        message = new STCObjectMessage();
	    }
	    else if (classname.equals("STCStreamMessage"))
	    {
	        message = new STCStreamMessage(true);
	    }
	    else
	    {
	        // unknown class names fall back to a plain STCMessage
	        message = new STCMessage();
	    }
	    
	    // initialize message from stream
	    message.getFromStream(datainstream);
	    
	    return message;
  	}
  	
}
