package com.jaldelor.jms.client;

import com.jaldelor.jms.util.Trace;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TopicSession;
import javax.jms.XATopicConnection;
import javax.jms.XATopicSession;

/**
 * Connection whose every session, including one asked for through the plain topic-session call, is
 * created as an XA session.
 */
public class STCXATopicConnection extends STCTopicConnection implements XATopicConnection {

	//////////////////////////////////////////////////////////////////
	//////////////////////////// protected, and package ///////////////
	//////////////////////////////////////////////////////////////////

	STCXATopicConnection() {
	}

	STCXATopicConnection(String uid, STCConnectionFactory ssf, String username, String password) throws JMSException {
		super(uid, ssf, username, password);
	}

	//////////////////////////////////////////////////////////////////
	//////////////////////////// public ///////////////////////////
	//////////////////////////////////////////////////////////////////

	/**
	 * create a session (for a distributed transaction).
	 * 
	 * @exception JMSException
	 *                if fails to create a session. This method should be called by a distributed transaction manager.
	 */
	public XATopicSession createXATopicSession() throws JMSException {
		if (Trace.isTraceOn()) {
			Trace.printTrace(Trace.MS_SEVERITY_INFO, true, "STCXATopicConnection", "createXATopicSession", " connection="
					+ toString() + ", begins.");
		}
		if (closed_) {
			throw new javax.jms.IllegalStateException("XATopicConnection closed");
		}
		// The session is always built as transacted with AUTO_ACKNOWLEDGE, so no caller choice of
		// these settings reaches an XA session.
		STCXATopicSession session = new STCXATopicSession(this, true, Session.AUTO_ACKNOWLEDGE);
		return session;
	}

	/**
	 * create a session.
	 * 
	 * @param transacted
	 *            = ignore the parameter
	 * @param acknowledgeMode
	 *            = ignore the parameter
	 * @return the session created by ourselves
	 * @exception JMSException
	 *                if we fail to create a session
	 */
	public TopicSession createTopicSession(boolean transacted, int acknowledgeMode) throws JMSException {
		if (Trace.isTraceOn()) {
			Trace.printTrace(Trace.MS_SEVERITY_INFO, true, "STCXATopicConnection", "createTopicSession", " connection="
					+ toString() + ", begins.");
		}
		if (closed_) {
			throw new javax.jms.IllegalStateException("XATopicConnection closed");
		}
		// Both arguments are ignored and an XA session is returned as a TopicSession. A caller
		// asking for a non-transacted session still gets one whose getTransacted() returns true.
		return (TopicSession) createXATopicSession();
	}

	// JMS 1.1
	public javax.jms.XASession createXASession() throws JMSException { return createXATopicSession(); }
}
