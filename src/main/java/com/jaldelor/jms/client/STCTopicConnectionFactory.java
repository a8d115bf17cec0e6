/*
 * Produces STCTopicConnection objects, each built with a fresh IdGenerator.uid() id and a
 * reference to this factory. Host, port and properties go straight to STCConnectionFactory through
 * the constructors. The no-credential path passes null for both username and password, and the JMS
 * 1.1 createConnection overloads forward to the topic methods.
 */
package com.jaldelor.jms.client;

import com.jaldelor.jms.util.IdGenerator;
import com.jaldelor.jms.util.Trace;

import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;

/**
 * 
 * An STCTopicConnectionFactory is used to create STCTopicConnection. It
 * differs from a QueueConnectionFactory in that it creates
 * STCTopicConnection(s).
 */
public class STCTopicConnectionFactory extends STCConnectionFactory implements
		TopicConnectionFactory

{
	/**
	 * Relies on whatever defaults the STCConnectionFactory no-argument constructor sets.
	 */
	public STCTopicConnectionFactory() throws JMSException {

	}

	public STCTopicConnectionFactory(Properties properties) throws JMSException {
		super(properties);
	}

	public STCTopicConnectionFactory(String host) throws JMSException {
		super(host);
	}

	public STCTopicConnectionFactory(String host, int port) throws JMSException {
		super(host, port);
	}

	/**
	 * Create an STCTopicConnection with the default user identity.
	 * 
	 */
	public TopicConnection createTopicConnection() throws JMSException {
		
		if(Trace.isTraceOn()){
			Trace.printTrace(Trace.MS_SEVERITY_INFO, true, "STCTopicConnectionFactory", 
					"createTopicConnection()", 
					" host="+ host_+ ", bindport="+port_ + ", is called.");
		}
		// Null username and password stand for the default user identity.
		return new STCTopicConnection(IdGenerator.uid(), this, null, null);
	}

	/**
	 * Create an STCTopicConnection with specified user identity.
	 * 
	 */
	public TopicConnection createTopicConnection(String userName,
			String userPassword) throws JMSException {
		
		// Only the username is traced; the password is left out of the log line.
		if(Trace.isTraceOn()){
			Trace.printTrace(Trace.MS_SEVERITY_INFO, true, "STCTopicConnectionFactory",
					"createTopicConnection(username, password)", " " +
					"host="+ host_+ ", bindport="+port_+ ", username="+ userName+ ", is called.");
		}

		return new STCTopicConnection(IdGenerator.uid(), this, userName,
				userPassword);
	}

	// JMS 1.1
	public javax.jms.Connection createConnection() throws JMSException { return createTopicConnection(); }
	/**
	 * Returns the same STCTopicConnection as createTopicConnection, typed as a plain Connection.
	 */
	public javax.jms.Connection createConnection(String userName, String password) throws JMSException { return createTopicConnection(userName, password); }
}
