package com.jaldelor.jms.util;

import javax.transaction.xa.Xid;

/**
 * A plain Xid. A new XidImpl is a fresh transaction: its global id is drawn from IdGenerator.
 * AcknowledgeIMessage and STCXAResource overwrite the three fields through the setters.
 */
public class XidImpl implements Xid
{
	static final int FORMAT_ID = 1;

	int mFormatId = FORMAT_ID;
	byte[] mGlobalTransactionId;
	byte[] mBranchQualifier = new byte[0];

	public XidImpl()
	{
		mGlobalTransactionId = IdGenerator.uid().getBytes();
	}

	public int getFormatId()
	{
		return mFormatId;
	}

	public byte[] getGlobalTransactionId()
	{
		return mGlobalTransactionId;
	}

	public byte[] getBranchQualifier()
	{
		return mBranchQualifier;
	}

	public void setFormatId(int formatId)
	{
		mFormatId = formatId;
	}

	public void setGlobalTransactionId(byte[] globalTransactionId)
	{
		mGlobalTransactionId = globalTransactionId;
	}

	public void setBranchQualifier(byte[] branchQualifier)
	{
		mBranchQualifier = branchQualifier;
	}
}
