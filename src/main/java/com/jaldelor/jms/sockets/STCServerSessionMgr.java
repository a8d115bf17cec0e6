/*
 * Drives commit, rollback, recover and XA requests for one consumer over a session socket, and
 * keeps client-side lists of message sequence numbers in step with the server's answers. Each
 * request writes a commit-type message carrying the consumer id and the sequence numbers, then,
 * except for recover, blocks for an acknowledgement whose status decides whether it throws. After
 * a success the given numbers become the acked list. Commit then copies acked into committed,
 * while rollback and recover copy committed back into acked. xaprepare remembers its Xid so that a
 * later xacommit or xarollback for the same Xid moves the lists, and both then forget it. I/O
 * failures are rethrown as JMSException with the IOException linked.
 */
package com.jaldelor.jms.sockets;

import com.jaldelor.jms.common.ErrorCode;
import com.jaldelor.jms.message.STCMessage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedList;

import javax.jms.JMSException;
import javax.jms.TransactionRolledBackException;
import javax.transaction.xa.Xid;

public class STCServerSessionMgr
{
	SessionSocket sessionSocket_ = null;
	DataOutputStream dos_ = null;
	DataInputStream dis_ = null;
	String ccKey_ = null;
	long consumerId_ = -1;
	protected boolean transacted_ = true;
	long sequenceNumber_ = -1;

	/**
	 * Sequence numbers from the latest successful request. Rollback and recover reset it to the
	 * committed list, and getRollbackSequenceNumbers hands out this same list object.
	 */
	LinkedList lastAckedSequenceNumbers_ = null;
	/**
	 * Sequence numbers at the last successful commit, or at the XA commit of the prepared Xid.
	 * getCommitSequenceNumbers returns this list object itself, so callers see later changes.
	 */
	LinkedList lastCommitedSequenceNumbers_ = null;
	LinkedList sentCommitedSequenceNumbers_ = null;
	/**
	 * Xid of the last xaprepare; null when none is pending, and cleared by each xacommit or
	 * xarollback whatever Xid they carry.
	 */
	Xid			xid_ = null;
	
	/**
	 * Upper bound on the 20-second waits that xarecover makes while the server reports it is
	 * recovering.
	 */
	static final int WAIT_TIMES = 10;
	
	
	public STCServerSessionMgr(SessionSocket socket, long consumerId) throws JMSException
	{
		// Initialize server inputstream and outputstream
		sessionSocket_ = socket;
		consumerId_ = consumerId;
		// Both data streams are taken from the socket once, at construction, and the three
		// sequence lists start empty.
		dos_ = sessionSocket_.getDataOutputStream();
		dis_ = sessionSocket_.getDataInputStream();
		
		lastAckedSequenceNumbers_ = new LinkedList();
		lastCommitedSequenceNumbers_ = new LinkedList();
		sentCommitedSequenceNumbers_ = new LinkedList();
	}
	
	/**
	 * Leaves the socket, consumer id and lists unset; commit, rollback, recover, the XA calls and
	 * acknowledge all dereference them, so those need the other constructor.
	 */
	public STCServerSessionMgr()
	{
	}
	
	public void commit(LinkedList sequenceNumbers) throws JMSException
	{
		if (!transacted_)
		{
			throw new JMSException("Could not commit, server session is not transacted.", ErrorCode.JE_CODE_E_GENERAL);
		}
		
		try
		{
			// Send the commit IMessage
			CommitIMessage msg = new CommitIMessage();
			sessionSocket_.writeIMessage(msg,consumerId_,sequenceNumbers);
			
			// Receive an ack IMessage from the server
			AcknowledgeIMessage ackMsg = (AcknowledgeIMessage)sessionSocket_.readIMessage(IMessage.ACKNOWLEDGE);
			// A false status means the server refused the commit. The exception is a JMSException,
			// so it passes the IOException handler untouched and the lists stay as they were.
			if (!ackMsg.m_blStatus)
				throw new TransactionRolledBackException("commit failed", ErrorCode.JE_CODE_E_ROLLBACK);
			
			// Only after a confirmed commit do the sent numbers become both acked and committed.
			setAckedSequenceNumbers(sequenceNumbers);
			commitSequenceNumbers();
		}
		catch(IOException e)
		{
			JMSException e1 = new JMSException("Could not commit, connection may be dropped", ErrorCode.JE_CODE_E_ROLLBACK);
			e1.setLinkedException(e);
			throw e1;
		}
	}
	
	public void recover(LinkedList sequenceNumbers) throws JMSException
	{
		if (transacted_)
		{
			throw new JMSException("Could not recover, server session is transacted.", ErrorCode.JE_CODE_E_GENERAL);
		}
		
		try
		{
			RollbackIMessage msg = new RollbackIMessage();
			// Recover sends a rollback request but reads no acknowledgement, so a server refusal
			// is not seen here.
			sessionSocket_.writeIMessage(msg,consumerId_,sequenceNumbers);
			
			// The acked list ends holding a copy of the committed list, because the copy in the
			// next call replaces the numbers set here.
			setAckedSequenceNumbers(sequenceNumbers);
			rollbackSequenceNumbers();
		}
		catch(IOException e)
		{
			JMSException e1 = new JMSException("Could not recover, connection may be dropped", ErrorCode.JE_CODE_E_ROLLBACK);
			e1.setLinkedException(e);
			throw e1;
		}
	}
	
	public void rollback(LinkedList sequenceNumbers) throws JMSException
	{
		if (!transacted_)
		{
			throw new JMSException("Could not recover, server session is not transacted.", ErrorCode.JE_CODE_E_GENERAL);
		}
		
		try
		{
			RollbackIMessage msg = new RollbackIMessage();
			sessionSocket_.writeIMessage(msg,consumerId_,sequenceNumbers);
			
			// Receive an ack IMessage from the server
			AcknowledgeIMessage ackMsg = (AcknowledgeIMessage)sessionSocket_.readIMessage(IMessage.ACKNOWLEDGE);
			
			// Unlike recover, rollback waits for the acknowledgement and throws when the server
			// reports failure, leaving the lists unchanged.
			if (!ackMsg.m_blStatus)
				throw new TransactionRolledBackException("Rollback failed", ErrorCode.JE_CODE_E_ROLLBACK);
			
			setAckedSequenceNumbers(sequenceNumbers);
			rollbackSequenceNumbers();
		}
		catch(IOException e)
		{
			JMSException e1 = new JMSException("Could not rollback, connection may be dropped", ErrorCode.JE_CODE_E_ROLLBACK);
			e1.setLinkedException(e);
			throw e1;
		}
	}
	
	// XA support
	public void xacommit(Xid id, LinkedList sequenceNumbers) throws JMSException
	{
		// A failed XA commit throws from xaactions before any list or the pending Xid changes.
		xaactions(id, CommitIMessage.XACOMMIT_TYPE, sequenceNumbers);
		
		setAckedSequenceNumbers(sequenceNumbers);
		// The committed list moves only for the xid given to xaprepare, compared by content;
		// otherwise only the acked list changes.
		if (SessionSocket.sameXid(xid_, id))
		{
			commitSequenceNumbers();
		}
		xid_ = null;
	}
	
	public int xaprepare(Xid id, LinkedList sequenceNumbers) throws JMSException
	{
		// retVal is whatever xaactions returns, which is 0 on every path that does not throw.
		int retVal = xaactions(id, CommitIMessage.XAPREPARE_TYPE, sequenceNumbers);
		
		setAckedSequenceNumbers(sequenceNumbers);
		// Remembered so that the matching xacommit or xarollback knows the acked numbers belong to
		// this prepared branch.
		xid_ = id;
		return retVal;
	}
	
	public void xarollback(Xid id, LinkedList sequenceNumbers) throws JMSException
	{
		xaactions(id, CommitIMessage.XAROLLBACK_TYPE, sequenceNumbers);
		
		setAckedSequenceNumbers(sequenceNumbers);
		// Resets the acked list to the committed one only when rolling back the prepared Xid.
		if (SessionSocket.sameXid(xid_, id))
		{
			rollbackSequenceNumbers();
		}
		xid_ = null;
	}
	
	public Xid[] xarecover() throws JMSException
	{
		// Send the commit IMessage, no XIDs
		AcknowledgeIMessage ackMsg;
		
		try
		{
			CommitIMessage msg = new CommitIMessage();
			
			// Send the commit IMessage
			int iTryCount = 0;
			while (true)
			{
				// A null consumer id cannot be a long, so this resolves to the HashMap/Xid
				// overload with the recover action and no XIDs.
				sessionSocket_.writeIMessage(msg, null, null, null, CommitIMessage.XARECOVER_TYPE);
				
				// Receive an ack IMessage from the server
				ackMsg = (AcknowledgeIMessage)sessionSocket_.readIMessage(IMessage.ACKNOWLEDGE);
				if (ackMsg.m_blStatus)
				{
					break;
				}
				
				//
				// Keep retrying only while the server reports that recovery is in progress
				//
				if (ackMsg.m_byErrorCode == AcknowledgeIMessage.SERVER_RECOVERING)
				{
					// With WAIT_TIMES at 10, the request is sent at most 11 times. Each recovering
					// reply while iTryCount is 0 to 9 sleeps 20 s and retries, and the eleventh
					// such reply throws, about 200 s in.
					if (iTryCount >= WAIT_TIMES)
					{
						throw new JMSException("XA recover timed out while server is recovering", ErrorCode.JE_CODE_E_CREATION);
					}
					
					// Sleep 20 seconds
					try
					{
						Thread.sleep(20000);
					} 
					catch (InterruptedException ie)
					{
						// An interrupt ends the retries and stays set on the thread.
						Thread.currentThread().interrupt();
						throw new JMSException("XA recover interrupted while server is recovering", ErrorCode.JE_CODE_E_CREATION);
					}
					iTryCount++;
				}
				else
				{
					// otherwise throw exception and exit
					throw new TransactionRolledBackException("XA recover() failed.");
				}
			}
		}
		catch(IOException e)
		{
			JMSException e1 = new JMSException("Could not execute xa-recover, connection may be dropped", ErrorCode.JE_CODE_E_ROLLBACK);
			e1.setLinkedException(e);
			throw e1;
		}
		
		// ackMsg is always assigned here, since the loop is left without an exception only through
		// the break after a successful status.
		return ackMsg.getXidList();
	}
	
	
	/**
	 * Shared by the three XA calls: one request with the Xid and action code, one acknowledgement,
	 * and a return of 0 unless it throws.
	 */
	public int xaactions(Xid id, int action, LinkedList sequenceNumbers) throws JMSException
	{
		try
		{	
			// Send the commit IMessage
			CommitIMessage msg = new CommitIMessage();
			sessionSocket_.writeIMessage(msg,consumerId_,sequenceNumbers, id, action);
			
			// Receive an ack IMessage from the server
			AcknowledgeIMessage ackMsg = (AcknowledgeIMessage)sessionSocket_.readIMessage(IMessage.ACKNOWLEDGE);
			if (!ackMsg.m_blStatus)
			{
				// Action codes are the XA types of CommitIMessage; any other than prepare, commit
				// or rollback with a failed status returns without throwing.
				if (action == CommitIMessage.XACOMMIT_TYPE)
					throw new TransactionRolledBackException("XA commit() failed");
				else if (action == CommitIMessage.XAPREPARE_TYPE)
					throw new TransactionRolledBackException("XA prepare() failed");
				else if (action == CommitIMessage.XAROLLBACK_TYPE)
					throw new TransactionRolledBackException("XA rollback() failed");
			}
		}
		catch(IOException e)
		{
			JMSException e1 = new JMSException("Could not execute xa, connection may be dropped", ErrorCode.JE_CODE_E_ROLLBACK);
			e1.setLinkedException(e);
			throw e1;
		}
		
		return 0;
	}
	
	/**
	 * Replaces the committed list with a copy of the acked list's elements, so the two lists stay
	 * separate objects.
	 */
	void commitSequenceNumbers()
	{
		lastCommitedSequenceNumbers_.clear();
		for (int i = 0; i < lastAckedSequenceNumbers_.size(); i++)
		{
			lastCommitedSequenceNumbers_.addLast(lastAckedSequenceNumbers_.get(i));
		}
	}
	
	/**
	 * The reverse copy, committed into acked, undoes any numbers acked since the last commit.
	 */
	void rollbackSequenceNumbers()
	{
		lastAckedSequenceNumbers_.clear();
		for (int i = 0; i < lastCommitedSequenceNumbers_.size(); i++)
		{
			lastAckedSequenceNumbers_.addLast(lastCommitedSequenceNumbers_.get(i));
		}
	}
	
	public LinkedList getCommitSequenceNumbers()
	{
		return lastCommitedSequenceNumbers_;
	}
	
	public LinkedList getRollbackSequenceNumbers()
	{
		return lastAckedSequenceNumbers_;
	}
	
	/**
	 * Copies element by element, so later changes to the caller's list do not reach
	 * lastAckedSequenceNumbers_. get(i) on a LinkedList walks the list, so the copy is quadratic
	 * in its length.
	 */
	void setAckedSequenceNumbers(LinkedList sequenceNumbers)
	{
		lastAckedSequenceNumbers_.clear();
		for (int i = 0; i < sequenceNumbers.size(); i++)
		{
			lastAckedSequenceNumbers_.addLast(sequenceNumbers.get(i));
		}
	}
	
	
	
	
	public void setTransacted(boolean value)
	{
		transacted_ = value;
	}
	
	public boolean isTransacted()
	{
		return transacted_;
	}
	
	public void setCCKey(String key)
	{
		ccKey_ = key;
	}
	
	public String getCCKey()
	{
		return ccKey_;
	}
	
	/**
	 * In transacted mode this does nothing, and the numbers reach the server through commit or
	 * rollback instead. Otherwise the socket acknowledges at once.
	 */
	public void acknowledge(STCMessage msg, ConsumerSocket ccToAck) throws JMSException
	{
		if (!transacted_)
		{
			sessionSocket_.acknowledge(msg, ccToAck);
		}
	}
}
