/*
 * XAConnection type built on STCConnection, whose createXASession throws a JMSException on every
 * call instead of returning a session.
 */
package com.jaldelor.jms.client;

import javax.jms.JMSException;
import javax.jms.XAConnection;
import javax.jms.XASession;

/**
 *  XAConnection for JMS
 */
public class STCXAConnection extends STCConnection implements XAConnection{
	public XASession createXASession() throws JMSException { throw new JMSException("Not implemented"); }
}
