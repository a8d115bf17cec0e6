/*
 * Parses the server's acknowledgement reply. getAckIMsg reads the envelope, takes the body as its
 * own stream, then reads a subtype byte and a status flag, and for some subtypes an error code and
 * a list of transaction ids. getXidList hands that list back as an array. The byte constants are
 * the error codes that ConsumerSocket checks while creating a consumer.
 */
package com.jaldelor.jms.sockets;

import com.jaldelor.jms.util.Trace;
import com.jaldelor.jms.util.XidImpl;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.jms.JMSException;
import javax.transaction.xa.Xid;

public class AcknowledgeIMessage extends IMessage
{
    static final int STATUS_TYPE = 0; 
    static final int ERRORCODE_TYPE = 1;
    static final int XIDLIST = 2;
    static final int MESSAGEID = 3;
    
    public static final byte SERVER_RECOVERING = 100;
    public static final byte SERVER_READY = 101;
    public static final byte INVALID_DESTINATION = 102;
    public static final byte INVALID_MSGSELECTOR_SUBSCRIBER = 103;
    public static final byte INDOUBT_TXN_SUBSCRIBER = 104;
    public static final byte DUPLICATE_SUBSCRIBER = 105;

    boolean m_blStatus;
    byte    m_byErrorCode;  
    
    Vector	mXidList;

    AcknowledgeIMessage()
    {
        mEnvelope.m_bType = ACKNOWLEDGE;
    }

    static final AcknowledgeIMessage getAckIMsg(DataInputStream dis) 
    throws IOException, JMSException
    {
        AcknowledgeIMessage aim = (AcknowledgeIMessage)getIMessageFromStream(dis);
        // The XID loop stops when this stream's available() reaches zero, so it relies on ldis
        // holding only this message's body.
        DataInputStream ldis = aim.getBytesFromStream(dis);
        
        // STATUS_TYPE, MESSAGEID and unknown subtypes carry only the status. ERRORCODE_TYPE adds
        // an error code, and XIDLIST adds a code followed by the ids.
        byte bType = ldis.readByte();
        aim.m_blStatus = ldis.readBoolean();
        switch(bType) {
            case ERRORCODE_TYPE:
                aim.m_byErrorCode = ldis.readByte();
                break;
            case XIDLIST:
                aim.m_byErrorCode = ldis.readByte();
				// A nonzero code leaves mXidList null, so getXidList then returns null.
				if(aim.m_byErrorCode == 0) {
					aim.getXidListFromStream(ldis);
				}
                break;
            default:
                break;
        }
        
        if (Trace.isTraceOn())
        {
            Trace.printTrace(Trace.MS_SEVERITY_INFO, false,
                aim.getClass().getName(), "getAckIMsg()",
                "Ack status: "+aim.m_blStatus);
        }
        
        return aim;
    }
    
    void getStatusFromStream(DataInputStream dis) throws IOException
    {
        m_blStatus = dis.readBoolean();
    }
    
    static int getErrorCode(DataInputStream dis) throws IOException
    {
        return dis.readByte();
    }
    
    /**
     * Each entry is a short total length, a short-prefixed branch qualifier, an int format id and
     * a short-prefixed global id. This is the layout CommitIMessage.pushXid writes.
     */
    void getXidListFromStream(DataInputStream dis) throws IOException
	{
		mXidList = new Vector();
		while(dis.available() > 0)
		{
			// The total is skipped because each byte field carries its own length.
			dis.readShort();   //datalength;
			XidImpl xid = new XidImpl();
			//get branchQualifier
			short dl = dis.readShort();
			byte[] data = new byte[dl];
			dis.readFully(data);
			xid.setBranchQualifier(data);
			//get formatId
			xid.setFormatId(dis.readInt());
			//get globalTransactionId
			dl = dis.readShort();
			data = new byte[dl];
			dis.readFully(data);
			xid.setGlobalTransactionId(data);
			
			mXidList.add(xid);
		}
	}
	
	/**
	 * Returns null when no list was read, and an empty array when the list was read but held no
	 * entries.
	 */
	public Xid[] getXidList()
	{
		if (mXidList != null) {
			Object[] olist = mXidList.toArray();
			Xid[] xlist = new Xid[olist.length];
			for ( int i = 0; i < olist.length; i++) {
				xlist[i] = (Xid)olist[i];
			}
			return xlist;
		}
		else return null;
	}
		
}
