/*
 * A topic session for distributed transactions, where commits and rollbacks are driven from
 * outside through an XA resource rather than by the session itself. Building the session sets the
 * inherited XA flag, and getXAResource hands a transaction manager the single resource created
 * with the session. Local commit and rollback are refused after the closed check, and
 * getTransacted reports true whenever the session is open. getTopicSession and getSession return
 * this same object.
 */
package com.jaldelor.jms.client;

import com.jaldelor.jms.util.Trace;

import javax.jms.JMSException;
import javax.jms.TopicSession;
import javax.jms.TransactionInProgressException;
import javax.jms.XATopicSession;
import javax.transaction.xa.XAResource;

public class STCXATopicSession extends STCTopicSession implements XATopicSession {

	//////////////////////////////////////////////////////////////////
	//////////////////////////// protected, and package ///////////////
	//////////////////////////////////////////////////////////////////
	STCXAResource mXAResource = new STCXAResource(this);

	/**
	 * The connection calls this with transacted true and AUTO_ACKNOWLEDGE, and the inherited mIsXa
	 * flag is set only after the superclass constructor has finished.
	 */
	STCXATopicSession(STCConnection conn, boolean transacted, int acknowledgeMode) throws JMSException {
		super(conn, transacted, acknowledgeMode);
		mIsXa = true;
		if (Trace.isTraceOn()) {
			Trace.printTrace(Trace.MS_SEVERITY_INFO, true, "STCXATopicSession", "<init>", ", sessionkey=" + sessionKey_
					+ ", ends.");
		}
	}

	//////////////////////////////////////////////////////////////////
	//////////////////////////// public ///////////////////////////
	//////////////////////////////////////////////////////////////////

	// return the XA Resource to a transaction manager
	public XAResource getXAResource() {
		if (Trace.isTraceOn()) {
			Trace.printTrace(Trace.MS_SEVERITY_INFO, true, "STCXATopicSession", "getXAResource", ", sessionkey=" + sessionKey_
					+ ", ends before return.");
		}
		// Every call returns the same resource instance, built when the field was initialized and
		// bound to this session.
		return mXAResource;
	}

	public boolean getTransacted() throws JMSException {
		if (closed_) {
			throw new javax.jms.IllegalStateException("XATopicSession closed");
		}
		return true;
	}

	// only useful for the basic, local Session
	public void commit() throws JMSException {
		if (closed_) {
			throw new javax.jms.IllegalStateException("XATopicSession closed");
		}
		// This throws even on an open session, so callers must end work through the XA resource
		// instead of calling commit.
		throw new TransactionInProgressException("Commit should not be called for an XASession object");
	}

	// only useful for the basic, local Session
	public void rollback() throws JMSException {
		if (closed_) {
			throw new javax.jms.IllegalStateException("XATopicSession closed");
		}
		// As with commit, an open session still refuses, leaving rollback to the transaction
		// manager through the XA resource.
		throw new TransactionInProgressException("Rollback should not be called for an XASession object");
	}

	public TopicSession getTopicSession() throws JMSException {
		if (closed_) {
			throw new javax.jms.IllegalStateException("XATopicSession closed");
		}
		if (Trace.isTraceOn()) {
			Trace.printTrace(Trace.MS_SEVERITY_INFO, true, "STCXATopicSession", "getTopicSession", ", sessionkey=" + sessionKey_
					+ ", ends.");
		}
		// The session serves as its own TopicSession view, so no wrapper or new session is
		// created.
		return this;
	}

	// JMS 1.1
	public javax.jms.Session getSession() throws JMSException { return getTopicSession(); }
}
