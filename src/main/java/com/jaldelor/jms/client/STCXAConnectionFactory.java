package com.jaldelor.jms.client;

import javax.jms.XAConnectionFactory;

/**
 *  XAConnectionFactory for JMS.
 */
public class STCXAConnectionFactory implements XAConnectionFactory {
}
