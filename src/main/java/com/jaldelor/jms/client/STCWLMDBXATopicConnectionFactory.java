/*
 * Topic connection factory whose createTopicConnection overloads both return an
 * STCXATopicConnection, each with a fresh IdGenerator.uid() id and this factory. Host, port and
 * properties pass unchanged to STCXATopicConnectionFactory. Trace entries are labelled
 * STCWLMDBTopicConnectionFactory rather than the class name, so search logs by that label.
 */
package com.jaldelor.jms.client;

import com.jaldelor.jms.util.IdGenerator;
import com.jaldelor.jms.util.Trace;

import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.TopicConnection;

public class STCWLMDBXATopicConnectionFactory extends
		STCXATopicConnectionFactory {
	/**
	 * Configuration comes only from the superclass no-argument constructor.
	 */
	public STCWLMDBXATopicConnectionFactory() throws JMSException {
	}

	public STCWLMDBXATopicConnectionFactory(Properties properties)
			throws JMSException {
		super(properties);
	}

	public STCWLMDBXATopicConnectionFactory(String host) throws JMSException {
		super(host);
	}

	public STCWLMDBXATopicConnectionFactory(String host, int port)
			throws JMSException {
		super(host, port);
	}

	/**
	 * Create an STCXATopicConnection with the default user identity.
	 * 
	 * @return An STCXATopicConnection
	 */
	public TopicConnection createTopicConnection() throws JMSException {
		if (Trace.isTraceOn()) {
			
			Trace.printTrace(Trace.MS_SEVERITY_INFO, true,
					"STCWLMDBTopicConnectionFactory", "createTopicConnection()", 
					" host="+ this.host_+ ", bindport="+ this.port_+ ", is called.");
		}

		// Null credentials select the default identity; callers see only the TopicConnection type.
		return new STCXATopicConnection(IdGenerator.uid(), this, null, null);
	}

	/**
	 * Create an STCXATopicConnection with specified user identity.
	 * 
	 * @return An STCXATopicConnection
	 */
	public TopicConnection createTopicConnection(String userName, String userPassword)
			throws JMSException {
		if (Trace.isTraceOn()) {
			
			// Only the username is logged, never the password.
			Trace.printTrace(Trace.MS_SEVERITY_INFO, true,
					"STCWLMDBTopicConnectionFactory", 
					"createTopicConnection(username, password)", 
					" host="+ this.host_ + ", bindport="+this.port_+ ", username="+ userName +
					", is called.");
		}

		// The caller's credentials are passed straight to STCXATopicConnection.
		return new STCXATopicConnection(IdGenerator.uid(), this, userName,
				userPassword);
	}

}
