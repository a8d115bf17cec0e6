package com.jaldelor.jms.client;

import com.jaldelor.jms.util.IdGenerator;
import com.jaldelor.jms.util.Trace;

import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.XAConnectionFactory;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueConnectionFactory;

/**
 * The <CODE>STCXAQueueConnectionFactory</CODE> class 
 * implements the 
 * <CODE>javax.jms.XAQueueConnectionFactory</CODE> interface 
 * and the <CODE>XAConnectionFactory</CODE> interface.
 * <P>
 * The connectivity such as STC server host name and port
 * number information is handled by this object.
 * <P>
 *
 * @see         com.jaldelor.jms.client.STCQueueConnectionFactory
 */
public class STCXAQueueConnectionFactory 
   extends STCQueueConnectionFactory 
   implements XAQueueConnectionFactory,
              XAConnectionFactory
{   

   /**
    * The Constructor.
    *
    * @exception JMSException General exception.
    *
    */   
   public STCXAQueueConnectionFactory ()
      throws JMSException
   {
   }

   /**
    * The Constructor using host and port.
    *
    * @exception JMSException General exception.
    *
    */   
   public STCXAQueueConnectionFactory ( String host, int port )
      throws JMSException
   {
      // Host and port handling stays in STCQueueConnectionFactory; this class only changes the
      // kind of connection that is created.
      super(  host, port );
   }

   /**
    * The Constructor using host only.
    *
    * @exception JMSException General exception.
    *
    */   
   public STCXAQueueConnectionFactory ( String host )
      throws JMSException
   {
      super( host );
   }


   /**
    * The Constructor using a set of properties.
    *
    * @exception JMSException General exception.
    *
    */   
   public STCXAQueueConnectionFactory ( Properties props )
      throws JMSException
   {
      super( props );
   }

   /**
    * Creates a connection with default user identity.
    * 
    * @return A new STCXAQueueConnection object.
    *
    * @exception JMSException General exception
    *
    * @see  javax.jms.XAQueueConnection
    */
   public XAQueueConnection createXAQueueConnection () throws JMSException 
   {
      // Tracing is checked first so the message string is only built when tracing is on.
      if (Trace.isTraceOn()) {
         Trace.printTrace( Trace.MS_SEVERITY_INFO, true,  "STCXAQueueConnectionFactory", "createXAQueueConnection", 
            " host=" + host_ + ", bindport=" + port_ + ", is called.");
      }

      // Each call gets a fresh connection key from IdGenerator.uid(), and null username and
      // password are passed on as the default identity.
      return new STCXAQueueConnection( IdGenerator.uid(), this, null, null );
   }

   /**
    * Creates an XAQueueConnection with the given user identity.
    * 
    * @return A new XAQueueConnection
    *
    * @exception JMSException General exception
    *
    * @see  javax.jms.XAConnectionFactory
    */
   public XAQueueConnection createXAQueueConnection( String username, String password) throws JMSException {

      if (Trace.isTraceOn()) {
         Trace.printTrace( Trace.MS_SEVERITY_INFO, true,  "STCXAQueueConnectionFactory", "createXAQueueConnection", 
            " host=" + host_ + ", bindport=" + port_ + ", username=" + username + ", is called.");
      }

      // Same as the default-identity form but with the given credentials; the trace above shows
      // the username and never the password.
      return new STCXAQueueConnection( IdGenerator.uid(), this, username, password );
   }

   // JMS 1.1
   public javax.jms.XAConnection createXAConnection() throws JMSException { return createXAQueueConnection(); }
   public javax.jms.XAConnection createXAConnection(String userName, String password) throws JMSException { return createXAQueueConnection(userName, password); }
}
