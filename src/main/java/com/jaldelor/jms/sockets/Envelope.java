package com.jaldelor.jms.sockets;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * This is the internal message envelope which is exchanged
 * between the client and server.
 */
public class Envelope implements Externalizable
{
    // Size in bytes of the envelope header written by IMessage.pushEnvelope
    static final int LENGTH = 80;

    /**
     * The field order and widths here must match IMessage.pushEnvelope and getIMessageFromStream.
     */
    byte        m_bBigEndian        = 1;
    byte        m_bMajorVersion     = STCVersion.getMajorVersion();
    byte        m_bMinorVersion     = STCVersion.getMinorVersion();
    byte        m_bPointVersion     = STCVersion.getPointVersion();
    short       m_sBuild            = STCVersion.getBuild();
    byte        m_bType             = 0;
    byte        m_bPersistent       = 1;        
    long        m_lLength           = 0;
    long        m_lSequenceNumber   = 0;
    long        m_lPublishSequenceNumber = 0;
    long        m_lJMSStreamOffset  = 0,
                m_lJMSStreamLength  = 0,
                m_lUserStreamOffset = 0,
                m_lUserStreamLength = 0;
                
    long    	m_lTimestamp 		= 0,
    			m_lExpiration		= 0;

    char []     m_acPadding = new char[5];
    byte []     m_acPayload;

    int         m_iArrayNum;          

    /** 
     * Construct an empty Envelope.
     **/
    Envelope()
    {
    }
    
    /**
     * Set the array number for the data payload.
     *
     * @param  arrayNum  number of bytes of the payload array to allocate
     **/
    void setArrayNumForPayload(int arrayNum)
    {    
        m_iArrayNum = arrayNum;
        if ( m_iArrayNum != 0 )
        {
            m_acPayload = new byte[m_iArrayNum];
        }       
    }    
        
    /**
     * This requires m_acPadding to hold at least 5 chars and m_acPayload to hold at least
     * m_iArrayNum bytes.
     */
    public void writeExternal(ObjectOutput out) throws IOException
    {
        out.writeByte(m_bBigEndian);
        out.writeByte(m_bMajorVersion);
        out.writeByte(m_bMinorVersion);
        out.writeByte(m_bPointVersion);
        out.writeShort(m_sBuild);
        out.writeByte(m_bType);
        out.writeByte(m_bPersistent);
        out.writeLong(m_lLength);
        out.writeLong(m_lSequenceNumber);
        out.writeLong(m_lPublishSequenceNumber);
        out.writeLong(m_lJMSStreamOffset);
        out.writeLong(m_lJMSStreamLength);
        out.writeLong(m_lUserStreamOffset);
        out.writeLong(m_lUserStreamLength);

        int iLoop0;
        for(iLoop0=0; iLoop0<5; iLoop0++)
        {
            out.writeChar(m_acPadding[iLoop0]);
        }
        
        if ( m_iArrayNum != 0 )
        {
            for (iLoop0=0; iLoop0<m_iArrayNum; iLoop0++)
            {
                out.writeByte(m_acPayload[iLoop0]);
            }                           
        }
    }

    /**
     * Reads the fields in the order writeExternal writes them. The payload size comes from the
     * length: a length of 110 gives 30 payload bytes, read into a new m_acPayload.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        m_bBigEndian = in.readByte();
        m_bMajorVersion = in.readByte();
        m_bMinorVersion = in.readByte();
        m_bPointVersion = in.readByte();
        m_sBuild = in.readShort();
        m_bType = in.readByte();
        m_bPersistent = in.readByte();
        m_lLength = in.readLong(); 

        setArrayNumForPayload((int)m_lLength - LENGTH);
                                         
        m_lSequenceNumber = in.readLong();
        m_lPublishSequenceNumber = in.readLong();
        m_lJMSStreamOffset = in.readLong();
        m_lJMSStreamLength = in.readLong();
        m_lUserStreamOffset = in.readLong();
        m_lUserStreamLength = in.readLong();

        int iLoop0;
        for(iLoop0=0; iLoop0<5; iLoop0++)
        {
            m_acPadding[iLoop0] = in.readChar();
        } 
        
        for(iLoop0=0; iLoop0<m_iArrayNum; iLoop0++)
        {
             m_acPayload[iLoop0] = in.readByte();
        }    
    }
}
