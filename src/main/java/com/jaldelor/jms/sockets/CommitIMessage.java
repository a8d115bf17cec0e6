/*
 * Builds commit and XA control messages. Each pushToStream variant computes the envelope length,
 * writes the envelope, then a subtype byte, an optional Xid, and then 16-byte pairs of (id,
 * sequence) longs. The length must match the bytes written exactly. While writing consumer pairs
 * for a commit, each consumer's sent-committed number is recorded, and
 * ConsumerSocket.commitSequenceNumber later promotes it.
 */
package com.jaldelor.jms.sockets;

import com.jaldelor.jms.util.Trace;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.transaction.xa.Xid;

class CommitIMessage extends IMessage
{
    /**
     * Subtype byte values. The plain-commit variants write COMMIT_TYPE themselves, while the XA
     * variants write the type the caller passes.
     */
    static final int COMMIT_TYPE = 0;
    static final int XAPREPARE_TYPE = 1;
    static final int XACOMMIT_TYPE = 2;
    static final int XAROLLBACK_TYPE = 3;
    static final int XASTART_TYPE = 4;
    static final int XARECOVER_TYPE = 5;
	

    CommitIMessage()
    {
        mEnvelope.m_bType = COMMIT;
    }
    
    /**
     * Writes one (cxid, entry) pair per list element. The length is the envelope plus 16 per pair,
     * plus 1 for the subtype byte when the type is COMMIT. For example, 3 entries give 80 + 48 + 1
     * = 129.
     */
    void pushToStream(DataOutputStream dos, long cxid, LinkedList sublist)
        throws IOException
    {
        mEnvelope.m_lLength = Envelope.LENGTH + 16*sublist.size();
		// The subtype byte is only written for type COMMIT. The length adjustment and the write
		// must use the same test.
		if (mEnvelope.m_bType == COMMIT) 
			mEnvelope.m_lLength += 1;
        pushEnvelope(dos);
		if (mEnvelope.m_bType == COMMIT) 
			dos.writeByte(COMMIT_TYPE);
        for (int i=0; i<sublist.size(); i++)
        {
            dos.writeLong(cxid);
            dos.writeLong(((Long)sublist.get(i)).longValue());
        }
    }
    
    /**
     * A null map counts as zero entries. For example, 2 producers and 3 consumers with type COMMIT
     * give LENGTH + 80 + 1.
     */
    void pushToStream(DataOutputStream dos, HashMap publist, HashMap sublist)
        throws IOException
    {
		int pnumber = 0, cnumber = 0;
		if (publist != null)
			pnumber = publist.size();
		if (sublist != null)
			cnumber = sublist.size();

        mEnvelope.m_lLength = Envelope.LENGTH + 16*(pnumber + cnumber);
		if (mEnvelope.m_bType == COMMIT) 
			mEnvelope.m_lLength += 1;
        pushEnvelope(dos);
		if (mEnvelope.m_bType == COMMIT) 
			dos.writeByte(COMMIT_TYPE);
		long mcid, mpid, seq;
        Iterator iter;	
		
		StringBuffer debuf = null;
		if (Trace.isTraceOn()) 
			debuf = new StringBuffer();
		if (sublist != null) {
                        ConsumerSocket cs;
			// Holding the map's lock blocks other code that synchronizes on the same map from
			// changing it during iteration.
			synchronized(sublist) {
				iter = sublist.values().iterator();
				while (iter.hasNext()) {
                                        cs = (ConsumerSocket)iter.next();
                                        mcid = cs.getId();
                                        // Consumers report their last acknowledged number, while
                                        // producers report their last sent number.
                                        seq = cs.getLastAckedSequenceNumber();
					dos.writeLong(mcid);
					dos.writeLong(seq);
		
					if (debuf != null) 
						debuf.append("mcid=").append(mcid).append(", seq=").append(seq).append(", ");
		
                                        //if commit message, keep this sent ack sequence number.
                                        if ( mEnvelope.m_bType == COMMIT ) {
					        // This value becomes the committed number only when
					        // ConsumerSocket.commitSequenceNumber is called.
					        cs.setSentCommitedSequenceNumber(seq);
                                        } 
				} 
			} //synchronized
		} 
		if (publist != null) {
                        ProducerSocket ps;
			synchronized(publist) {
				iter = publist.values().iterator();
				while (iter.hasNext()) {
                                        ps = (ProducerSocket)iter.next();
                                        mpid = ps.getId();
                                        seq = ps.getLastSequenceNumber();
					dos.writeLong(mpid);
					dos.writeLong(seq); 
		
					if (debuf != null) 
						debuf.append("mpid=").append(mpid).append(", seq=").append(seq).append(", ");
				}
			}//synchronized
        } 
		if (Trace.isTraceOn()) {
			Trace.printTrace(Trace.MS_SEVERITY_INFO, true,
			"CommitIMessage", "pushToStream(dos, publist, sublist)",
			", tslist="+((debuf != null) ? debuf.toString() : "null")+
			", ends.");
		}
	}

    /**
     * Writes only one pair, and the producer wins if both are given. The length is the envelope
     * plus that single pair.
     */
    void pushToStream(DataOutputStream dos, ProducerSocket ps, ConsumerSocket cs)
        throws IOException
    {
        mEnvelope.m_lLength = Envelope.LENGTH + 16;
		if (mEnvelope.m_bType == COMMIT) 
			mEnvelope.m_lLength += 1;
        pushEnvelope(dos);
		if (mEnvelope.m_bType == COMMIT) 
			dos.writeByte(COMMIT_TYPE);
		long mcid, mpid, seq;
		if (ps != null) {
			mpid = ps.getId();
			seq = ps.getLastSequenceNumber();
			dos.writeLong(mpid);
			dos.writeLong(seq);
		}
		
		else if (cs != null) {
			mcid = cs.getId();
			seq = cs.getLastAckedSequenceNumber();
			dos.writeLong(mcid);
			dos.writeLong(seq);
                        //if commit message, keep this sent ack sequence number.
                        if ( mEnvelope.m_bType == COMMIT ) {
			        cs.setSentCommitedSequenceNumber(seq);
                        } 
		}
    }
    
    /**
     * In the XA variants the type byte is always written, so the extra 1 is added unconditionally.
     */
    void pushToStream(DataOutputStream dos, long cxid, LinkedList sublist, Xid xid, int type)
    throws IOException
	{
		mEnvelope.m_lLength = Envelope.LENGTH + 1 + 16*sublist.size();
		//calculate xid data length
		if (xid != null) {
			// This matches pushXid's output of 10 bytes plus both arrays. For example, an 8-byte
			// qualifier and a 16-byte global id add 34 bytes.
			mEnvelope.m_lLength += 4 + 
				xid.getBranchQualifier().length + 4 + 2 + xid.getGlobalTransactionId().length;
		}
		
		pushEnvelope(dos);
		
		dos.writeByte(type);
		if (xid != null) {
			pushXid(dos, xid);
		}
		for (int i=0; i<sublist.size(); i++)
		{  
			dos.writeLong(cxid);
			dos.writeLong(((Long)sublist.get(i)).longValue());
		}

	}

	/**
	 * Consumers are written before producers, as in the non-XA variant.
	 */
	void pushToStream(DataOutputStream dos, HashMap publist, HashMap sublist, Xid xid, int type)
		throws IOException
	{
		int pnumber = 0, cnumber = 0;
		if (publist != null)
			pnumber = publist.size();
		if (sublist != null)
			cnumber = sublist.size();

		mEnvelope.m_lLength = Envelope.LENGTH + 1 + 16*(pnumber + cnumber);
		//calculate xid data length
		if (xid != null) {
			mEnvelope.m_lLength += 4 + 
				xid.getBranchQualifier().length + 4 + 2 + xid.getGlobalTransactionId().length;
		}

		pushEnvelope(dos);

		dos.writeByte(type);
		if (xid != null) {
			pushXid(dos, xid);
		}
		long mcid, mpid, seq;
		Iterator iter;
		StringBuffer debuf = null;
		if (Trace.isTraceOn()) {
			debuf = new StringBuffer();
			if (sublist == null || sublist.size()==0) {
				Trace.printTrace(Trace.MS_SEVERITY_INFO, true,
				"CommitIMessage", "pushToStream(dos, publist, sublist, xid, type)",
				", no consumers in tslist.");
			}
		}
		if (sublist != null) {
                        ConsumerSocket cs;
			synchronized(sublist) {
				iter = sublist.values().iterator();
				while (iter.hasNext()) {
					cs = (ConsumerSocket)iter.next();
					mcid = cs.getId();
					seq = cs.getLastAckedSequenceNumber();
					dos.writeLong(mcid);
					dos.writeLong(seq);

					if (debuf != null) 
						debuf.append("mcid=").append(mcid).append(", seq=").append(seq).append(", ");

					// Only an XA commit records the sent number; prepare, rollback and the other
					// types leave it unchanged.
					if (type == XACOMMIT_TYPE) {
						 cs.setSentCommitedSequenceNumber(seq);
					}
				} 
			} //synchronized
		} 
		if (Trace.isTraceOn() && (publist == null || publist.size() == 0)) {
			Trace.printTrace(Trace.MS_SEVERITY_INFO, true,
			"CommitIMessage", "pushToStream(dos, publist, sublist, xid, type)",
			", no producers in tslist.");
		}
		if (publist != null) {
                        ProducerSocket ps;
			synchronized(publist) {
				iter = publist.values().iterator();
				while (iter.hasNext()) {
					ps = (ProducerSocket)iter.next();
					mpid = ps.getId();
					seq = ps.getLastSequenceNumber();
					dos.writeLong(mpid);
					dos.writeLong(seq);

					if (debuf != null) 
						debuf.append("mpid=").append(mpid).append(", seq=").append(seq).append(", ");
				}
			}//synchronized
		} 
		if (Trace.isTraceOn()) {
			Trace.printTrace(Trace.MS_SEVERITY_INFO, true,
			"CommitIMessage", "pushToStream(dos, publist, sublist, xid, type)",
			", tslist="+((debuf != null) ? debuf.toString() : "null")+
			", xid="+((xid != null) ? xid.toString() : "null")+
			", type="+type+
			", ends.");
		}
	}

	/**
	 * The leading short counts every following byte but not itself. With an 8-byte qualifier and a
	 * 16-byte global id it holds 32, and 34 bytes are written in total.
	 */
	static void pushXid(DataOutputStream dos, Xid xid)
    throws IOException
	{
		//push data length
		short dl = (short)(
			2 + xid.getBranchQualifier().length + 
			4 + 
			2 + xid.getGlobalTransactionId().length);
		dos.writeShort(dl);
		dos.writeShort(xid.getBranchQualifier().length);
		dos.write(xid.getBranchQualifier());
		dos.writeInt(xid.getFormatId());
		dos.writeShort(xid.getGlobalTransactionId().length);
		dos.write(xid.getGlobalTransactionId());
	}
}
