package com.jaldelor.jms.client;

import com.jaldelor.jms.sockets.STCServerSessionMgr;
import com.jaldelor.jms.util.Trace;
import com.jaldelor.jms.util.XidImpl;

import java.util.Iterator;
import java.util.LinkedList;

import javax.jms.JMSException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/** 
 * The XAResource implementation using STC. This class provides support 
 * for distributing transactions across multiple XAResources. A distributed 
 * transaction manager communicates with a transactional resource using 
 * the two phase commit protocol.
 *
 *
 * @see         javax.transaction.xa.XAResource
 */

public class STCXAResource 
   implements XAResource
{
	// Set in constructor from parameter
	STCSession mSession;

	// Set by start(Xid, int)
	boolean m_fBusy;	// Flag that member data exist
	/**
	 * After start this refers to mInternalXid, never to the caller's object; null means no branch
	 * is active.
	 */
	Xid mXid;			// Arg. from last *start( Xid, int )
	/**
	 * One XidImpl is reused for every branch, and start overwrites its fields each time.
	 */
	XidImpl mInternalXid;

	// Retrieved from local server
	Xid mXidArray[] = null;

	// Set from calling thread
	Thread mCallingThread;	// Calling thread from thread object

	// Default transaction timeout in seconds.
	static final int DEFAULT_TIMEOUT = 5;

	/**
	 * Seconds; it is only stored and reported back by getTransactionTimeout.
	 */
	int m_iTimeout = DEFAULT_TIMEOUT;			// transaction timeout in seconds
	int m_iStartFlag;	// Flag used when calling xastart
	int m_iEndFlag;

	// To indicate for recover operation has been called or not.
	static final int RECOVERY_NOT_STARTED = 0;
	static final int RECOVERY_STARTED = 1;

	/**
	 * Tracks a recovery scan: STARTED lies between a TMSTARTRSCAN and the call that closes the
	 * scan.
	 */
	int m_RecoveryState = RECOVERY_NOT_STARTED;

	// To indicate for xaprepare has been called successfully or not.
	boolean m_fPrepared;

   /**
    * Create a STCXAResource object
    *
    * @param session The XASession object.
    */
	public STCXAResource( STCSession session ){

		mSession = session;
		m_fBusy = false;
		mXid = null;
		// Allocated once here and reused by every later start.
		mInternalXid = new XidImpl();

		m_iStartFlag = TMNOFLAGS;
		m_iEndFlag = TMNOFLAGS;

		m_RecoveryState = RECOVERY_NOT_STARTED;
		m_fPrepared = false;
	}	   

	/**
	* Commit a distributed transaction. 
	*
	* @param xid     the transaction to be committed
	* @param onePhase true if it is one phase transaction, false otherwise
	* @exception XAException 	The resource is closed, the xid does not match
	*							the started or a recovered xid, the transaction
	*							was ended with TMFAIL or TMSUSPEND, or the
	*							commit failed.
   */

   public synchronized void commit(Xid xid, boolean onePhase) throws XAException {

   	if (Trace.isTraceOn()) {
         Trace.printTrace( Trace.MS_SEVERITY_INFO, true,  "STCXAResource", "commit", 
            " sessionkey=" + (mSession != null ? mSession.sessionKey_ : "null") + 
			", xid=" + STCXAResource.toHexXid(xid) + ", onePhase=" + onePhase + ", begins.");
      }

	// mSession must not be null, since closed_ is read from it directly.
	if (mSession.closed_)
		throw new XAException("XAResource not available (closed)");

	STCServerSessionMgr ssm = mSession.getServerSession();

	boolean fArrayCommit = false;

   	// A commit is for either the branch started here (mXid) or one returned by an earlier
   	// recover() (mXidArray).
   	if (mXid != null && xid != null && compareXid(xid)){
   		// Branches ended with TMFAIL or TMSUSPEND are refused; a branch ended with TMSUCCESS, or
   		// never ended, goes on.
   		if( m_iEndFlag == TMFAIL )
   			throw new XAException("Rollback only for this transaction.");
   		else if( m_iEndFlag == TMSUSPEND)
   			throw new XAException("Start again with flag resume only.");
		try{
			// The path depends on m_fPrepared, not on onePhase: a prepared branch uses xacommit,
			// an unprepared one uses a plain commit.
			if( m_fPrepared ){	// If xaprepare has been called
				// With a server session manager the last acked sequence numbers go along and the
				// local sent list is cleared; without one the protocol object commits by session
				// key.
				if(ssm != null){
					ssm.xacommit(xid,mSession.getLastAckedSequenceNumbers());
					mSession.clearSentMessages();
				}else{
					mSession.protocol_.xacommit(mSession.sessionKey_, xid);
				}
			}
     
			else{				// If xaprepare hasn't been called.
				// Call commit() instead of xacommit()
				if(ssm != null){
					ssm.commit(mSession.getLastAckedSequenceNumbers());
					mSession.clearSentMessages();
				}else{
					mSession.protocol_.commit(mSession.sessionKey_);
				}
			}
			// Runs only for the started branch, never for a recovered one.
			mSession.commitComplete();
		}catch(JMSException je){
			throw new XAException(je.toString());
		}
   	}
   	else if( matchXidArray(xid) ) {
		try{			
	        	if(ssm != null){
			   	ssm.xacommit(xid,mSession.getLastAckedSequenceNumbers());
				mSession.clearSentMessages();
			   }
			else
				mSession.protocol_.xacommit(mSession.sessionKey_, xid);
			}catch(JMSException je){
				throw new XAException(je.toString());
			}
		fArrayCommit = true;
		return;
   	}
	else
		throw new XAException("XAResource did not start, passed in xid is null, or passed in argument not matched with start xid");

	// If array commit, return right away
	if( fArrayCommit ){
		if (Trace.isTraceOn()) {
			Trace.printTrace( Trace.MS_SEVERITY_INFO, true,  "STCXAResource", "commit", 
				", sessionkey=" + (mSession != null ? mSession.sessionKey_ : "null") + 
				", ends with matching xid array.");
		}
		return;
	}
		
	// Restore to initial state
	mXid = null;
	m_iStartFlag = TMNOFLAGS;
	m_iEndFlag = TMNOFLAGS;
	// Committing also closes any open recovery scan, so the next recover must begin with
	// TMSTARTRSCAN.
	m_RecoveryState = RECOVERY_NOT_STARTED;
	m_fPrepared = false;

	if (Trace.isTraceOn()) {
		Trace.printTrace( Trace.MS_SEVERITY_INFO, true,  "STCXAResource", "commit", 
			", sessionkey=" + (mSession != null ? mSession.sessionKey_ : "null") + ", ends.");
	}
}


/**
 * Ends the work performed on behalf of a transaction branch.
 *
 * @param xid     A global transaction identifier that is the same as the id
 *                used previously in the start method.
 *
 * @param flags   One of TMSUSPEND, TMFAIL, or TMSUCCESS.
 *
 * @exception XAException  The resource is closed, no transaction was started,
 *                         the xid does not match, or the flag is not valid.
 * @see      STCXAResource#start
 */   
   public synchronized void end(Xid xid, int flags) 
                         throws XAException 
   {
   	// Print debug msg
	if (Trace.isTraceOn()) {
         Trace.printTrace( Trace.MS_SEVERITY_INFO, true,  "STCXAResource", "end", 
            " sessionkey=" + (mSession != null ? mSession.sessionKey_ : "null") + 
			", xid=" + STCXAResource.toHexXid(xid) + ", flag=" + flags + ", begins.");
      }	   

	// Is xa session available?
	if (mSession.closed_)
		throw new XAException("XAResource not available (closed)");

	// Does xa exists (xa started)?
	if(mXid == null)
		throw new XAException("XAResource did not start");

	// Is xid valid?
	if (xid == null)
		throw new XAException("Passed in xid is null");
		
	// Only the branch that start recorded can be ended; the match is on format id and both byte
	// arrays, not on object identity. The stored flag is later read by start, prepare and commit.
	if (! compareXid (xid))
		throw new XAException("Passed in argument not matched with start xid");

	// Right flag?
	if( ! (flags == TMSUSPEND || flags == TMFAIL || flags == TMSUCCESS ))
		throw new XAException("End flag not qualified");

	// Save flag for later use
	m_iEndFlag = flags;

	// Print debug msg.
	if (Trace.isTraceOn()) {
         Trace.printTrace( Trace.MS_SEVERITY_INFO, true,  "STCXAResource", "end", 
            ", sessionkey=" + (mSession != null ? mSession.sessionKey_ : "null") + ", ends.");
      }	   
   }

   
  /**
    * Not supported.
    *
    * @param xid The XID of the transaction branch.
    *
    * @exception XAException Always thrown.
    */
   public synchronized void forget(Xid xid)
          throws XAException 
   {
		throw new XAException( "Not implemented.");
   }


   /**
    * Returns the time out value associated with the Resource
    *
    * @exception XAException The resource is closed.
    */  
   public int getTransactionTimeout() throws XAException {

   	// Is the resource available?
   	if (mSession.closed_)
		throw new XAException("XAResource not available (closed)");

	// Returns DEFAULT_TIMEOUT, 5, until setTransactionTimeout stores another value.
	return m_iTimeout;
   }


   /**
	* The Transaction Manager uses this method to determine if mulitple
	* XAResources come from the same resource manager.
    *
    * @param xares the resource to compare with
	* @return true if it is the same RM instance, false otherwise
	* @exception XAException The resource is closed.
    */
   public boolean isSameRM(XAResource xares) throws XAException {

   	// Is the resource available?
   	if (mSession.closed_)
		throw new XAException("XAResource not available (closed)");
		
	// STCXAResource does not override equals, so this is true only for the same object and each
	// session's resource counts as a separate RM.
	if( this.equals(xares))
		return true;
	else
		return false;
   }

	
   /**
	* Asks this resource manager to prepare the given transaction branch
	* for commit.
    *
    * @param xid   the transaction for preparation
	* @return XA_OK
	* @exception XAException The resource is closed, the xid does not match
	*							the started xid, the transaction was not ended
	*							or was ended with TMFAIL or TMSUSPEND, or the
	*							prepare failed.
    */
   public synchronized int prepare(Xid xid) throws XAException {

   	// Print debug msg
	if (Trace.isTraceOn()) {
         Trace.printTrace( Trace.MS_SEVERITY_INFO, true,  "STCXAResource", "prepare", 
            " sessionkey=" + (mSession != null ? mSession.sessionKey_ : "null") + 
			", xid=" + STCXAResource.toHexXid(xid) + ", begins.");
      }
	if (mSession.closed_)
		throw new XAException("XAResource not available (closed)");

   	// Needs the started branch ended with TMSUCCESS; TMNOFLAGS here means end was never called.
   	if (mXid != null && xid != null && compareXid(xid)){
   		if( m_iEndFlag == TMFAIL )
   			throw new XAException("Rollback only.");
   		else if( m_iEndFlag == TMSUSPEND)
			throw new XAException("Start again with flag resume only.");
		else if( m_iEndFlag == TMNOFLAGS)
			throw new XAException("No end for this transaction.");
		
		STCServerSessionMgr ssm = mSession.getServerSession();

		if(ssm != null){
                   try{
			   	ssm.xaprepare(xid,mSession.getLastAckedSequenceNumbers());
		      }catch(JMSException je){
			   	 throw new XAException(je.toString());
		      }
		} else
			try{
				mSession.protocol_.xaprepare(mSession.sessionKey_, xid);
			}catch(JMSException je){
				throw new XAException(je.toString());
			}

		// Mark that xaprepare has been called successfully.
		m_fPrepared = true;

		// Print debug msg
		if (Trace.isTraceOn()) {
         	     Trace.printTrace( Trace.MS_SEVERITY_INFO, true,  "STCXAResource", "prepare", 
            	", sessionkey=" + (mSession != null ? mSession.sessionKey_ : "null") + ", ends.");
      		}
		// Always XA_OK, never XA_RDONLY, so the transaction manager always follows with commit or
		// rollback, which now take the xacommit or xarollback path.
		return (XA_OK);
	}
	else
		throw new XAException("XAResource did not start, passed in xid is null, or passed in argument not matched with start xid");
   }


   /**
	* Gets a list of prepared transaction branches. Transaction Manager will
	* call this method during recovery to get prepared transactions and to
	* rollback.
    *
    * @param flag either TMSTARTRSCAN, TMENDRSCAN, or TMNOFLAGS
	* @return A Xid array currently prepared for this resource manager
	* @exception XAException The resource is closed, the flag is not valid
	*							for the current scan state, or recovery failed.
    */
   public synchronized Xid[] recover(int flag)
                             throws XAException 
   {
   	// Print debug msg
	if (Trace.isTraceOn()) {
         Trace.printTrace( Trace.MS_SEVERITY_INFO, true,  "STCXAResource", "recover", 
            " sessionkey=" + (mSession != null ? mSession.sessionKey_ : "null") + ", flag=" + flag + ", begins.");
      }
      
   	if (mSession.closed_)
		throw new XAException("XAResource not available (closed)");

	// Recover() for this xa resouce hasn't been called.
	if( m_RecoveryState == RECOVERY_NOT_STARTED ){
		// With no scan open, TMSTARTRSCAN opens one and TMSTARTRSCAN|TMENDRSCAN scans in a single
		// call; any other flag, TMNOFLAGS included, is rejected.
		if ( flag == TMSTARTRSCAN ){
			// Set recover flag to RECOVERY_STARTED.
			m_RecoveryState = RECOVERY_STARTED;			
		}else if( flag == (TMSTARTRSCAN | TMENDRSCAN)) {
			// Whole scan in a single call.
			m_RecoveryState = RECOVERY_NOT_STARTED;
		} else
			// Invalid state.
			throw new XAException("Invalid state");
	}
	// Recover() for this xa resouce has been called before.
	else if( m_RecoveryState == RECOVERY_STARTED ){
		// Inside an open scan, TMENDRSCAN and TMNOFLAGS return an empty array without asking the
		// server, because the call that opened the scan already fetched the whole list.
		if( flag == TMENDRSCAN ){
			// Recover this xa resouce.
			m_RecoveryState = RECOVERY_NOT_STARTED;
			return (new Xid[0]);
		}else if( flag == (TMSTARTRSCAN | TMENDRSCAN)){
			// Recover this xa resouce.
			m_RecoveryState = RECOVERY_NOT_STARTED;
		}else if( flag == TMSTARTRSCAN ){
			// Recover this xa resouce again.
			m_RecoveryState = RECOVERY_STARTED;
		}else if( flag == TMNOFLAGS ){
			// Recover this xa resouce again.
			m_RecoveryState = RECOVERY_STARTED;
			return (new Xid[0]);
		}else{ // Invalid flag.
			// An unknown flag also closes the scan, so the next call has to start a new one.
			m_RecoveryState = RECOVERY_NOT_STARTED;
			throw new XAException("Invalid flag.");
		}
	}
	else
		throw new XAException("recover called with invalid flag");

	// Get the Xid
	STCServerSessionMgr ssm = mSession.getServerSession();
	if(ssm != null)
	{
		try{
			// mXidArray is replaced on every fetch; commit and rollback match recovered xids only
			// against the latest list.
			mXidArray = ssm.xarecover();
                        StringBuffer sb = new StringBuffer();
			if(mXidArray.length > 0){
			for( int i=0; i < mXidArray.length; i++){
				sb.append(mXidArray[i].toString()+", ");
			}

			}

			return(mXidArray);
		}catch(JMSException je){
			throw new XAException( je.toString());
		}
	}
	else{
		try{
			mXidArray=mSession.protocol_.xarecover(mSession.sessionKey_);
			StringBuffer sb = new StringBuffer();

			if(mXidArray.length > 0){
			for( int i=0; i < mXidArray.length; i++){
				sb.append(mXidArray[i].toString()+", ");
			}
			}
			if (Trace.isTraceOn()) {
                                Trace.printTrace( Trace.MS_SEVERITY_INFO, true,  "STCXAResource", "recover", 
                                    ", sessionkey=" + (mSession != null ? mSession.sessionKey_ : "null") + 
				", xids=" + sb.toString() + ", ends.");
                        }

			return(mXidArray);
		}catch(JMSException je){
			throw new XAException(je.toString());
		}
	}
   }


   /**
    * Rollback the work done on behalf of a transaction branch.
    *
    * @param xid the transaction to be rolled back
	* @exception XAException The resource is closed, the xid does not match
	*							the started or a recovered xid, or the rollback
	*							failed.
    */
   public synchronized void rollback(Xid xid) throws XAException {

    if (Trace.isTraceOn()) {
         Trace.printTrace( Trace.MS_SEVERITY_INFO, true,  "STCXAResource", "rollback", 
            " sessionkey=" + (mSession != null ? mSession.sessionKey_ : "null") + 
		", xid=" + STCXAResource.toHexXid(xid) +", begins.");
      }
   	
	
	if (mSession.closed_)
		throw new XAException("XAResource not available (closed)");

	// Set flag to denote if array or non-array rollback is going to be performed
	boolean fArrayRollback = false;

	// Not the started xid: only a recovered xid may be rolled back.
   	if (mXid == null || xid == null || ! compareXid (xid))
	{
		// A recovered xid can be rolled back even while a different branch is started here, and
		// that branch's state is left alone.
		if( matchXidArray(xid) ) {
			fArrayRollback = true;
		}
		else
			throw new XAException("XAResource did not start, passed in xid is null, or passed in argument not matched with start xid");
   	}

	STCServerSessionMgr ssm = mSession.getServerSession();
	if(ssm != null)
	{
		try{
                        LinkedList sentMessages = mSession.getLastAckedSequenceNumbers();
			// An unprepared started branch is undone on the client by moving back the last message
			// and clearing the sent list, with no server call; prepared or recovered branches need
			// the server's xarollback.
			if (!m_fPrepared  && !fArrayRollback)
			{
				// Just roll back locally.
				mSession.moveBackLastMessage();
				mSession.clearSentMessages();
			}
			else{
				ssm.xarollback( xid, sentMessages);
				mSession.clearSentMessages();
			}
		}
		catch(JMSException je){
			throw new XAException( je.toString());
		}
	}
	else{
		try{
                        STCMessageConsumer consumer;
            	    	// Every consumer's in-rollback count is raised before the protocol call,
            	    	// so it stays raised even if that call throws.
            	    	for(Iterator iter = mSession.consumers_.values().iterator(); iter.hasNext();)
                	{
                	    	consumer = (STCMessageConsumer) iter.next();
                	    	consumer.incrementInRollbackCount();
                	}
                	if (!m_fPrepared && !fArrayRollback)
				mSession.protocol_.rollback(mSession.sessionKey_);
			else{
				mSession.protocol_.xarollback(mSession.sessionKey_, xid);
			}
			// rollbackComplete runs only on the protocol path, not after the server session
			// manager path.
			mSession.rollbackComplete();
		}
		catch(JMSException je){
			throw new XAException( je.toString());
		}
	}
	
	// If array rollback operation, quit from here directly.
   	if( fArrayRollback ){
		if (Trace.isTraceOn()) {
	            Trace.printTrace( Trace.MS_SEVERITY_INFO, true,  "STCXAResource", "rollback", 
			", sessionkey=" + (mSession != null ? mSession.sessionKey_ : "null") + 
			", ends with matching xid array.");
      		}
		return;
	}
	
	// Restore to initial state
	mXid = null;
	m_iStartFlag = TMNOFLAGS;
	m_iEndFlag = TMNOFLAGS;
	// As in commit, this also closes any open recovery scan.
	m_RecoveryState = RECOVERY_NOT_STARTED;
	m_fPrepared = false;

	if (Trace.isTraceOn()) {
         Trace.printTrace( Trace.MS_SEVERITY_INFO, true,  "STCXAResource", "rollback", 
            ", sessionkey=" + (mSession != null ? mSession.sessionKey_ : "null") + ", ends.");
      }
   }


   /**
    * Sets the time out value associated with the Resource
    *
    * @param iTimeout the timeout in seconds; 0 selects the default
	* @return always false
	* @exception XAException The resource is closed.
    */   
   public boolean setTransactionTimeout(int iTimeout)	throws XAException
   {
   	if (mSession.closed_)
		throw new XAException("XAResource not available (closed)");

	// A value of 0 resets the timeout to DEFAULT_TIMEOUT, 5 seconds; any other value, negative
	// ones included, is stored as given.
	if(iTimeout == 0)
		m_iTimeout = DEFAULT_TIMEOUT;		// If iTimeout == 0, set default value into member data.
	else
		m_iTimeout = iTimeout;			// Seconds	   
   	return false;
   }


   /**
   * Start work on behalf of a transaction branch.
    *
    * @param xid     the global transaction identifier to be associated 
	*                 with the resource
	 * @param flags   one of TMNOFLAGS, TMRESUME, or TMJOIN
	* @exception XAException The resource is closed, the xid is null, another
	*							xid is still active, or the flag does not fit
	*							the state of the started xid.
    */
		public synchronized void start(Xid xid, int flags)	throws XAException 
		 {
		    	if (Trace.isTraceOn()) {
			    	Trace.printTrace( Trace.MS_SEVERITY_INFO, true,  "STCXAResource", "start", 
					" sessionkey=" + (mSession != null ? mSession.sessionKey_ : "null") + 
					", xid=" + STCXAResource.toHexXid(xid) + ", flag=" + flags + ", begins.");
			}
			
			if (mSession.closed_)
				throw new XAException("XAResource not available (closed)");

			// Is xid valid?
			if( xid == null)
				throw new XAException("Passed in xid is null");

			// Can we start this transcation?
			if( mXid != null){
				// See if the argument xid is the same xid.
				if ( ! (compareXid (xid)))
					throw new XAException("Previous xid not commit or rollback");

				// Argument xid is valid, need to see if it's the same as previous xid.
				if( m_iEndFlag == TMFAIL || m_iEndFlag == TMSUCCESS)
					throw new XAException("End has been called already, and no more start again");
				else if( m_iEndFlag == TMSUSPEND ){
					// Is this resume mode?
					if( flags != TMRESUME)
						throw new XAException("Flag is not TMRESUME for this suspend xid");
				}
				else{
					// Has been called start without end!
					if( flags != TMJOIN)
						throw new XAException("Wrong flag for a started xid");
				}
			}
			// Reached with no active branch, whatever the flags, or with the same xid after the
			// resume or join check above.
			m_iStartFlag = flags;
			m_fBusy = true;
			// The caller's format id, global id and qualifier go into the reused mInternalXid, so
			// mXid never refers to the caller's object.
			copyToXidImpl(mInternalXid, xid );
			// Save in local copy

			mXid = mInternalXid;
			if (Trace.isTraceOn()) {
			    	Trace.printTrace( Trace.MS_SEVERITY_INFO, true,  "STCXAResource", "start", 
					", sessionkey=" + (mSession != null ? mSession.sessionKey_ : "null") + 
					", xid=" + mXid.toString() + ", ends.");
				}
		 }


	/**
	 * mXid must be non-null here; every caller checks that first. Xid objects of different classes
	 * match when all three fields are equal.
	 */
	boolean compareXid( Xid Xidb){

		if( compareBytes(Xidb.getBranchQualifier(), mXid.getBranchQualifier())
			&& (Xidb.getFormatId() == mXid.getFormatId() )
			&& compareBytes(Xidb.getGlobalTransactionId(),mXid.getGlobalTransactionId()) )
		{
			return true;
		}else{
			System.out.print( "Pass-in Xid BranchQualifier: ");
			for( int i=0; i<Xidb.getBranchQualifier().length; i++)
				System.out.print( Xidb.getBranchQualifier()[i]);
			System.out.println( );
			System.out.println( "Resource Xid BranchQualifier: " );
			for( int i=0; i<mXid.getBranchQualifier().length; i++)
				System.out.print( mXid.getBranchQualifier()[i]);
			System.out.println( );
			System.out.println( "Pass-in Xid FormatId: " + Xidb.getFormatId());
			System.out.println( "Resouce Xid FormatId: " + mXid.getFormatId());
			System.out.println( "Pass-in Xid GlobalTransactionId: ");
			for( int i=0; i<Xidb.getGlobalTransactionId().length; i++)
				System.out.print( Xidb.getGlobalTransactionId()[i]);
			System.out.println( );
			System.out.println( "Resource Xid GlobalTransactionId: ");
			for( int i=0; i<mXid.getGlobalTransactionId().length; i++)
				System.out.print( mXid.getGlobalTransactionId()[i]);
			System.out.println( );
			return false;
		}
	}

	/**
	 * A null on either side counts as unequal, and so does any difference in length: {1,2} matches
	 * {1,2} but not {1,2,0}.
	 */
	boolean compareBytes( byte []a, byte []b){

		if( a == null || b == null )
			return false;

		if( a.length != b.length )
			return false;

		for( int i=0; i<a.length;i++){
			if( a[i]!= b[i])
				return false;
		}
		return true;
	}

	/**
	 * While mXidArray is null, before any recover() has run, nothing matches. Otherwise the match
	 * is field by field, as in compareXid.
	 */
	boolean matchXidArray( Xid xid)
	{
		// Is this xid a null?
		if( xid == null )
			return false;

		// If array is not null, see if the argument xid matches one of the Xid from the array.
		if( mXidArray != null )
		{
			for( int i=0; i< mXidArray.length; i++)
			{
				if( compareBytes(xid.getBranchQualifier(), mXidArray[i].getBranchQualifier())
					&& (xid.getFormatId() == mXidArray[i].getFormatId() )
					&& compareBytes(xid.getGlobalTransactionId(),mXidArray[i].getGlobalTransactionId()) )
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * All three identifying fields of dst are overwritten, so nothing of the previous branch's
	 * identity remains.
	 */
	static void copyToXidImpl( XidImpl dst, Xid src ){

		dst.setBranchQualifier(src.getBranchQualifier());
		dst.setFormatId(src.getFormatId());
		dst.setGlobalTransactionId(src.getGlobalTransactionId());
	}

	/**
	 * Gives "xid:<formatId>:<gtrid>:<bqual>" with two uppercase hex digits per byte; format 1,
	 * gtrid {0x0A} and bqual {0xFF} give "xid:1:0A:FF".
	 */
	public static String toHexXid(Xid xid) {
	    StringBuffer buff = new StringBuffer();
	    buff.append("xid:");
	    buff.append(xid.getFormatId());
	    buff.append(":");
	    byte[] bs = xid.getGlobalTransactionId();
	    for (int i=0; i<bs.length; i++) {
		byte b = bs[i];
		// The shift keeps the sign of negative bytes, but hexChar keeps only the low four bits, so
		// 0xF0 (-16) still prints as "F0".
		buff.append(hexChar(b >> 4));
		buff.append(hexChar(b));
	    }
	    buff.append(":");
	    bs = xid.getBranchQualifier();
	    for (int i=0; i<bs.length; i++) {
		byte b = bs[i];
		buff.append(hexChar(b >> 4));
		buff.append(hexChar(b));
	    }
	    return buff.toString();
	}

	static final char hexChar(int b) {
	    // Only the low four bits are used, so any int maps to one of the sixteen characters.
	    return "0123456789ABCDEF".charAt(b & 15);
	}

}
