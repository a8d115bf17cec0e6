package com.jaldelor.jms.client;

import com.jaldelor.jms.util.IdGenerator;
import com.jaldelor.jms.util.Trace;

import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.XATopicConnection;
import javax.jms.XATopicConnectionFactory;

/**
 * Factory for XA topic connections. Host and port handling comes from the superclass constructors,
 * which these constructors only forward to.
 */
public class STCXATopicConnectionFactory extends STCTopicConnectionFactory implements XATopicConnectionFactory {

	//////////////////////////////////////////////////////////////////
	//////////////////////////// public ///////////////////////////
	//////////////////////////////////////////////////////////////////

	/**
	 * construct an STCXATopicConnectionFactory.
	 */
	public STCXATopicConnectionFactory() throws JMSException {
		super();
	}

	/**
	 * construct with a set of connection properties.
	 * 
	 * @param props
	 *            a set of key-value pairs to store connection parameters
	 */
	public STCXATopicConnectionFactory(Properties props) throws JMSException {
		super(props);
	}

	/**
	 * "sss[:pppp]" is the format, where [] is optional.
	 * 
	 * @param sss
	 *            host with an optional port
	 */
	public STCXATopicConnectionFactory(String sss) throws JMSException {
		super(sss);
	}

	/**
	 * Create Connection Factory instance with hostname and bindport provided.
	 * 
	 * @param host
	 *            specify a hostname or IP addr
	 * @param bindport
	 *            specify a port number
	 */
	public STCXATopicConnectionFactory(String host, int bindport) throws JMSException {
		super(host, bindport);
	}

	/**
	 * create an JMS topic connection for a distributed transaction (without user credentials).
	 * 
	 * @return XATopicConnection to the STC Service
	 * @exception JMSException
	 *                if connection fails
	 */
	public XATopicConnection createXATopicConnection() throws JMSException {
		if (Trace.isTraceOn()) {
			Trace.printTrace(Trace.MS_SEVERITY_INFO, true, "STCXATopicConnectionFactory", "createXATopicConnection", " host="
					+ host_ + ", bindport=" + port_ + ", is called.");
		}
		// Null username and password pass an unauthenticated request to the connection. Each call
		// draws a fresh id from IdGenerator, so two connections from one factory never share the
		// same uid argument.
		return new STCXATopicConnection(IdGenerator.uid(), this, null, null);
	}

	/**
	 * create a JMS topic connection with user credentials, for distributed transaction.
	 */
	public XATopicConnection createXATopicConnection(String username, String passwd) throws JMSException {
		if (Trace.isTraceOn()) {
			Trace.printTrace(Trace.MS_SEVERITY_INFO, true, "STCXATopicConnectionFactory", "createXATopicConnection", " host="
					+ host_ + ", bindport=" + port_ + ", username=" + username + ", is called.");
		}
		// Credentials are passed through unchecked. Only the username goes into the trace line, so
		// the password is kept out of trace output.
		return new STCXATopicConnection(IdGenerator.uid(), this, username, passwd);
	}

	// JMS 1.1
	public javax.jms.XAConnection createXAConnection() throws JMSException { return createXATopicConnection(); }
	public javax.jms.XAConnection createXAConnection(String userName, String password) throws JMSException { return createXATopicConnection(userName, password); }
}
