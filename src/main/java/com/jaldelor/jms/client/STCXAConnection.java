package com.jaldelor.jms.client;

import javax.jms.XAConnection;

/**
 *  XAConnection for JMS
 */
public class STCXAConnection implements XAConnection{
}
