package com.jaldelor.jms.client;

import com.jaldelor.jms.util.Trace;

import javax.jms.JMSException;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueSession;

/**
 * The <CODE>STCXAQueueConnection</CODE> class 
 * implements the <CODE>javax.jms.XAQueueConnection</CODE> interface.
 * <P> 
 * @see         com.jaldelor.jms.client.STCQueueConnection
 * @see         com.jaldelor.jms.client.STCXAQueueConnectionFactory
 */
public class STCXAQueueConnection 
   extends STCQueueConnection 
   implements XAQueueConnection
{
   // Constructor
   STCXAQueueConnection ( String connectionKey,
      STCConnectionFactory factory,
      String username,
      String password  ) throws JMSException
   {
      super( connectionKey, factory, username, password );
   }


   /**
    * Create an XAQueueSession.
    *
    * @return A new STCXAQueueSession object
    *
    * @exception JMSException General exception.
    */
   public XAQueueSession createXAQueueSession () throws JMSException 
   {
      // A closed connection refuses new sessions with the JMS IllegalStateException rather than a
      // general JMSException.
      if (closed_)
         throw new javax.jms.IllegalStateException( "XAQueueConnection closed");

      // Every session from this connection is built transacted with AUTO_ACKNOWLEDGE, whatever
      // the caller asked for, and work on it is finished through its XAResource.
      STCXAQueueSession theSession = new STCXAQueueSession( this, true, Session.AUTO_ACKNOWLEDGE );

      if (Trace.isTraceOn()) {
         Trace.printTrace( Trace.MS_SEVERITY_INFO, true,  "STCXAQueueConnection", "createXAQueueSession", 
            " sessionKey=" + (theSession != null ? theSession.sessionKey_ : "null") + ", created STCXAQueueSession.");
      }

      return theSession;
   }


   /**
    * Create a Queue session. Both arguments are ignored; an XA session
    * is always created.
    *
    * @param isTransacted ignored
    * @param ack
    *              ignored
    * @return A new STCXAQueueSession object
    *
    * @exception JMSException General exception.
    * @see javax.jms.Session
    */
   public QueueSession createQueueSession( boolean isTransacted, 
      int ack ) throws JMSException 
   {
      if (closed_)
         throw new javax.jms.IllegalStateException( "XAQueueConnection closed");

      // The arguments never reach the session, so the caller always gets an XA session, whose
      // commit and rollback throw.
      return (QueueSession)createXAQueueSession();
   }

   // JMS 1.1
   public javax.jms.XASession createXASession() throws JMSException { return createXAQueueSession(); }
}
