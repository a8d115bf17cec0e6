/*
 * XAConnectionFactory type on top of STCConnectionFactory; both createXAConnection overloads throw
 * a JMSException reading "Not implemented", whatever credentials are given.
 */
package com.jaldelor.jms.client;

import javax.jms.JMSException;
import javax.jms.XAConnection;
import javax.jms.XAConnectionFactory;

/**
 *  XAConnectionFactory for JMS.
 */
public class STCXAConnectionFactory extends STCConnectionFactory implements XAConnectionFactory {
	public XAConnection createXAConnection() throws JMSException { throw new JMSException("Not implemented"); }
	public XAConnection createXAConnection(String userName, String password) throws JMSException { throw new JMSException("Not implemented"); }
}
