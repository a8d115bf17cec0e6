package com.jaldelor.jms.sockets;

import com.jaldelor.jms.common.ErrorCode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.jms.JMSException;

/**
 * The internal representation of a JMS Message. This encapsulate the entire
 * JMS API which needs to be exchanged between client and server.
 */
class IMessage
{
    /**
     * The type codes are sent as a single byte in the envelope, so every value must stay within
     * the byte range.
     */
    protected            static final int UNKNOWN      =  0;
    protected            static final int PUBLISH      =  1;
    protected            static final int SUBSCRIBE    =  2;
    protected            static final int DATA         =  3;
    protected            static final int COMMIT       =  4;
    protected            static final int ROLLBACK     =  5;
    protected            static final int SESSION      =  6;
    protected            static final int ACKNOWLEDGE  =  7;
    protected            static final int UNSUBSCRIBE  =  8;
    protected            static final int REQUEST      =  9;
    protected            static final int DELETETEMPORARY = 10;
    protected            static final int SERVER       = 11;
    protected            static final int PING		   = 12;
	
    Envelope			mEnvelope;
    private long 		m_lAllocated = 0;

	protected IMessage(int type, long length)
	{
		mEnvelope = new Envelope();
		boolean allocateSucceeded = allocateEnvelope(length);
		if (allocateSucceeded)
		{
			mEnvelope.m_bType = (byte)type;
			setType(type);
		}
	}

	IMessage()
	{
		mEnvelope = new Envelope();
	}

    /**
     * Writes exactly Envelope.LENGTH bytes: eight bytes of single-byte and short fields, then nine
     * longs (72 bytes), for a total of 80. The order must match getIMessageFromStream.
     */
    void    pushEnvelope(DataOutputStream out) throws IOException
    {
    	out.writeByte(mEnvelope.m_bBigEndian);
        out.writeByte(mEnvelope.m_bMajorVersion);
        out.writeByte(mEnvelope.m_bMinorVersion);
        out.writeByte(mEnvelope.m_bPointVersion);
        out.writeShort(mEnvelope.m_sBuild);        
        out.writeByte(mEnvelope.m_bType);
        out.writeByte(mEnvelope.m_bPersistent);
        out.writeLong(mEnvelope.m_lLength);
        out.writeLong(mEnvelope.m_lSequenceNumber);
        out.writeLong(mEnvelope.m_lPublishSequenceNumber);
        out.writeLong(mEnvelope.m_lJMSStreamOffset);
        out.writeLong(mEnvelope.m_lJMSStreamLength);
        out.writeLong(mEnvelope.m_lUserStreamOffset);
        out.writeLong(mEnvelope.m_lUserStreamLength);  
        out.writeLong(mEnvelope.m_lTimestamp);
        out.writeLong(mEnvelope.m_lExpiration);      	    	
    }
    

    /**
     * The first seven bytes are read before the message type is known, because the type picks the
     * subclass. They are then copied into that subclass's envelope. REQUEST, DELETETEMPORARY,
     * SERVER and any other unlisted code go to the default case.
     */
    public static final IMessage   getIMessageFromStream(DataInputStream in) throws IOException, JMSException
    {
    	IMessage	msg;
    	
    	byte	bBigEndian = in.readByte();
        byte    bMajorVersion = in.readByte();
        byte    bMinorVersion = in.readByte();
        byte    bPointVersion = in.readByte();
        short   sBuild = in.readShort();        
        byte    bType = in.readByte();
		    	
    	switch(bType)
    	{
    		case IMessage.PUBLISH:
    			msg = new PublishIMessage();
    			break;
    			
    		case IMessage.SUBSCRIBE:
    			msg = new SubscribeIMessage();
    			break;
    			
    		case IMessage.DATA:
    			msg = new DataIMessage();
    			break;
    			
    		case IMessage.COMMIT:
    			msg = new CommitIMessage();
    			break;
    			
    		case IMessage.ROLLBACK:
    			msg = new RollbackIMessage();
    			break;
    			
    		case IMessage.SESSION:
    			msg = new SessionIMessage();
    			break;
    			
    		case IMessage.ACKNOWLEDGE:
    			msg = new AcknowledgeIMessage();
    			break;
    			
    		case IMessage.UNSUBSCRIBE:
    			msg = new UnsubscribeIMessage();
    			break;
    			
   			case IMessage.PING:
   				msg = new PingIMessage();
   				break;
   				
    		// UNKNOWN returns null without reading the rest of the header, so the caller has to
    		// handle null.
    		case IMessage.UNKNOWN:
    			msg = null;
    			return msg;
    			
    	   	default:
    			
		    	// This Message type is not supported over a socket connection
		   	   	String 				errorTxt = "Unrecognized message type received; possible protocol version mismatch";
		    	JMSException 		jmse = new JMSException(errorTxt);
		    	
		    	throw jmse;
    	}
        
        Envelope	env = msg.getEnvelope();
        
        env.m_bBigEndian = bBigEndian;
        env.m_bMajorVersion = bMajorVersion;
        env.m_bMinorVersion = bMinorVersion;
        env.m_bPointVersion = bPointVersion;
        env.m_sBuild = sBuild;
        env.m_bType = bType;
        
        env.m_bPersistent = in.readByte();
        
        env.m_lLength = in.readLong(); 
                                         
        env.m_lSequenceNumber = in.readLong();
        env.m_lPublishSequenceNumber = in.readLong();
        env.m_lJMSStreamOffset = in.readLong();
        env.m_lJMSStreamLength = in.readLong();
        env.m_lUserStreamOffset = in.readLong();
        env.m_lUserStreamLength = in.readLong();
                        
        env.m_lTimestamp = in.readLong();
        env.m_lExpiration = in.readLong();    
                
       return msg;	
    }


    /**
     * Set the envelope data into a message.
     *
     * @param  strPayloadHint  hint for the payload
     * @param  SeqNum  sequence number for the message
     * @param  bPersist  persistency flag
     **/
    protected  boolean        setEnvelope( String strPayloadHint, long SeqNum, boolean bPersist  )
    {
        return true;
    }

    /**
     * Set the envelope data into a message.
     *
     * @param  iMessageType  type of message
     * @param  SubscriptionId  subscriber id
     * @param  SequenceNumber  sequence number for the message
     * @param  bPersist  persistency flag
     * @param  strConsumerDest  consumer destination
     * @param  Timestamp  timestamp
     * @param  Expiration  expiration
     **/
    protected  boolean        setEnvelope( int iMessageType,
                                    long SubscriptionId,
                                    long SequenceNumber,
                                    boolean bPersist,
                                    String strConsumerDest,
                                    long Timestamp, long Expiration )
    {
        return true;
    }
    
    protected  boolean setEnvelope(Envelope env)
    {
        return true;
    }
    
    /**
     * Set the envelope length from the header size and the payload size.
     *
     * @param  lMessageLength  the length of the message without the envelope
     **/
    protected  boolean   allocateEnvelope( long lMessageLength )
    {
   		// The length is the 80-byte header plus the message length. For example, 30 payload bytes
   		// give 110.
   		mEnvelope.m_lLength = Envelope.LENGTH + lMessageLength;
        return true;
    }

    /**
     * Build a message of the given type.
     *
     * @param  msg_type  type of message
     * @param  offset  offset of the message
     * @param  msg_length  message length flag
     **/
    static IMessage	create(String msg_type, long offset, boolean msg_length)
    {
        return null;
    }
    
    static IMessage	createFromDescriptor(int busName, long baseAddress)
    {
    	return null;
    }
        
    /**
     * Get the type of the message.
     *
     * @return  integer denoting the message type
     **/
    int getType()
    {
        return mEnvelope.m_bType;
    }
    
    /**
     * Get the type of the message.
     *
     * @param  e  the envelope 
     *
     * @return  integer denoting the message type
     **/
    static int getType(Envelope e)
    {
        return e.m_bType;
    }
    
    /**
     * Set the type of the message.
     *
     * @param msg_type  type of message
     **/
    boolean setType(int msg_type)
    {
        return true;
    }
            
	boolean addToPayload(byte [] payload, int payload_length )
	{
		return true;
	}

	
    boolean	  setSequenceNumber(long sequenceNumber)
    {
    	return true;
    }
 	
 	long	getSequenceNumber()
 	{
 		return 0;
 	}
    
    boolean	  setPublishSequenceNumber(long publishSequenceNumber)
    {
    	return true;
    }
 	
 	long	getPublishSequenceNumber()
 	{
 		return 0;
 	}

    /**
     * return a flag inidcating whether the message should be persisted or not.
     *
     * @return  boolean true means it should be persisted, false means should not be persisted.
     **/
    boolean isPersistent()
    {
        return true;
    }

    /**
     * return a flag inidcating whether the message should be persisted or not.
     *
     * @return  true = the persistent flag was successfully set to true
     **/
    boolean setPersistent( )
    {
        return true;
    }



  	// Accessor methods for envelope and payload
 	String	getPayload()
 	{
 		return null;
 	}

    /**
     * Find out the size of the message payload.
     *
     * @return  payload length
     **/
    long   getPayloadLength( )
    {
        return 0;
    }
    
    /**
     * Find out the size of the message that is contained in the given envelope.
     *
     * @param  e  envelope to find the message from
     *
     * @return  payload length
     **/
    static long   getPayloadLength( Envelope e )
    {
        return 0;
    }

    boolean 	setPayload(String payload, long payload_length)
        
    {
        return true;
    }
    
    boolean	setPayload(long payload_length)
    {
        return true;
    }
    
    boolean resizePayload(long payload_length)
    {
        return true;
    }

    /**
     * Find out the size of the message that is contained in the given envelope.
     *
     * @param  e  envelope to find the message from
     *
     * @return  message length
     **/
    static long getIMessageLength(Envelope e )
    {
        return 0;
    }
    
    long getIMessageLength()
    {
    	return mEnvelope.m_lLength;
    }
    
	Envelope	getEnvelope()
	{
		return mEnvelope;
	}

    static int   getEnvelopeLength( )
    {
        return Envelope.LENGTH;
    }

	long	getJMSStreamOffset()
	{
		return 0;
	}
	
	long	getJMSStreamLength()
	{
		return 0;
	}
	
	long	getUserStreamOffset()
	{
		return 0;
	}
	
	long	getUserStreamLength()
	{
		return 0;
	}
	
	boolean setJMSStreamOffset(long offset)
	{
		return true;
	}
	
	boolean setJMSStreamLength(long length)
	{
		return true;
	}
	
	boolean setUserStreamOffset(long offset)
	{
		return true;
	}
	
	boolean setUserStreamLength(long length)
	{
		return true;
	}
	
    
    void    print()
    {
    }
    
    /**** DataInputStream expansion ****/
    boolean	m_fMessageRetrieved = false;
    	
	/**
	 * Can be called only once per message. The flag is set only after the whole body has been
	 * read, so a failed read does not set it.
	 */
	DataInputStream getBytesFromStream(DataInputStream in) throws IOException, JMSException
	{
		int		iPayloadLength, iLoop, iBufferPos = 0, iStartPos = 0;
		
		if(m_fMessageRetrieved == true)
		{
			throw new JMSException("Message retrieved twice"); 
		}  

		// The body size is the envelope length minus the 80-byte header. For example, a length of
		// 1080 gives 1000 bytes. A negative size, or one that does not fit in an int, is rejected
		// before any buffer is allocated.
		long	lPayloadLength = mEnvelope.m_lLength - Envelope.LENGTH;
		if(lPayloadLength < 0 || lPayloadLength > Integer.MAX_VALUE)
		{
			throw new JMSException("Incorrect message format", ErrorCode.JE_CODE_E_FORMAT);
		}
		iPayloadLength = (int)lPayloadLength;

		// the buffer grows with the bytes actually read from the stream
		int		iChunkLength = Math.min(iPayloadLength, 8192);
		ByteArrayOutputStream	byteStream = new ByteArrayOutputStream(iChunkLength);
	    byte[]	byteBuffer = new byte[iChunkLength];

		// Reading stops when the body is complete or when read returns 0 or -1. A short body then
		// falls through to the exception.
		while(iStartPos < iPayloadLength
			&& (iLoop = in.read(byteBuffer, 0, Math.min(iChunkLength, iPayloadLength - iStartPos))) > 0)
		{
			byteStream.write(byteBuffer, 0, iLoop);
			iStartPos += iLoop;
		}
		
		if(iStartPos == iPayloadLength)
		{
			m_fMessageRetrieved = true;		
			return new DataInputStream(new ByteArrayInputStream(byteStream.toByteArray()));
		}
		
		throw new JMSException("Incorrect message format", ErrorCode.JE_CODE_E_FORMAT);  
	} 
	
	

}
