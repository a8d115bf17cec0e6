/*
 * Queue connection factory whose createQueueConnection overloads both return an
 * STCXAQueueConnection, each with a fresh IdGenerator.uid() id and this factory. Host, port and
 * properties are forwarded unchanged to STCXAQueueConnectionFactory. Tracing, when on, records the
 * host, port and username but never the password.
 */
package com.jaldelor.jms.client;

import com.jaldelor.jms.util.IdGenerator;
import com.jaldelor.jms.util.Trace;

import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.QueueConnection;

public class STCWLMDBXAQueueConnectionFactory extends
		STCXAQueueConnectionFactory {
	/**
	 * Leaves configuration to the superclass no-argument constructor.
	 */
	public STCWLMDBXAQueueConnectionFactory() throws JMSException {
	}

	public STCWLMDBXAQueueConnectionFactory(Properties properties)
			throws JMSException {
		super(properties);
	}

	public STCWLMDBXAQueueConnectionFactory(String host) throws JMSException {
		super(host);
	}

	public STCWLMDBXAQueueConnectionFactory(String host, int port)
			throws JMSException {
		super(host, port);
	}

	/**
	 * Create an STCXAQueueConnection with the default user identity.
	 * 
	 * @return An STCXAQueueConnection
	 */
	public QueueConnection createQueueConnection() throws JMSException {
		if (Trace.isTraceOn()) {
			
			Trace.printTrace(Trace.MS_SEVERITY_INFO, true,
					"STCWLMDBXAQueueConnectionFactory", "createQueueConnection()", 
					" host="+ this.host_ + ", bindport="+this.port_+ ", is called.");
		}

		// Null username and password stand for the default identity; the declared return type
		// hides the XA class from callers.
		return new STCXAQueueConnection(IdGenerator.uid(), this, null, null);
	}

	/**
	 * Create an STCXAQueueConnection with specified user identity.
	 * 
	 * @return An STCXAQueueConnection
	 */
	public QueueConnection createQueueConnection(String userName,
			String userPassword) throws JMSException {
		if (Trace.isTraceOn()) {
			
			// The password is not included in the trace line.
			Trace.printTrace(Trace.MS_SEVERITY_INFO, true,
					"STCWLMDBXAQueueConnectionFactory",
					"createQueueConnection(username, password)", 
					" host="+this.host_ + ", bindport="+this.port_+ ", username="+ userName +", is called.");
		}
		// The caller's credentials go unchanged to the STCXAQueueConnection constructor.
		return new STCXAQueueConnection(IdGenerator.uid(), this, userName,
				userPassword);
	}
}
