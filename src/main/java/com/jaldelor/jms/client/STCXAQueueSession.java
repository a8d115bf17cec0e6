package com.jaldelor.jms.client;

import com.jaldelor.jms.util.Trace;

import javax.jms.JMSException;
import javax.jms.QueueSession;
import javax.jms.TransactionInProgressException;
import javax.jms.XAQueueSession;
import javax.transaction.xa.XAResource;

/**
 * The <CODE>STCXAQueueSession</CODE> class 
 * implements the <CODE>javax.jms.XAQueueSession</CODE> interface.
 * <P>
 * An STCXAQueueConnection produces an STCXAQueueSession object.
 * <P>
 *
 * @see         com.jaldelor.jms.client.STCQueueSession
 */
public class STCXAQueueSession 
   extends STCQueueSession 
   implements XAQueueSession
{   

   // Constructor
   STCXAQueueSession ( 
      STCConnection connection,
      boolean transacted,
      int acknowledgeMode ) throws JMSException
   {
      // Field initializers run after this call returns, so mXAResource is bound to this session
      // before mIsXa is set.
      super( connection, transacted, acknowledgeMode);
      // Set only once the superclass constructor has returned, so code run inside that constructor
      // does not see it.
      mIsXa = true;
   }


   // The XAResource object for this session.
   STCXAResource mXAResource = new STCXAResource(this);

   /**
    * Get a XA resource
    */
   public XAResource getXAResource() {
      if (Trace.isTraceOn()) {
         Trace.printTrace( Trace.MS_SEVERITY_INFO, true,  "STCXAQueueSession", "getXAResource", 
            " sessionkey=" + sessionKey_ + ", is called.");
      }

      // The same resource object is returned for the whole life of the session, so every
      // enlistment of this session shares its branch state.
      return mXAResource;
   }

   /**
    * Get transaction flag
    *
    * @exception JMSException General exception.
    */
   public boolean getTransacted() throws JMSException
   {
      if (closed_)
         throw new javax.jms.IllegalStateException( "XAQueueSession closed");

      // this method doesn't apply to XA session per se.
      return (true);
   }


   /**
    * Commit the session
    *
    * @exception JMSException General exception.
    */
   public void commit() throws JMSException 
   {
      // A local commit is always refused on an open session; the transaction is finished through
      // the XAResource instead.
      if (closed_)
         throw new javax.jms.IllegalStateException( "XAQueueSession closed");

      // commit() should not be used by XASession
      throw new TransactionInProgressException( "Commit should not be called for an XASession object");
   }


   /**
    * Rollback the session
    *
    * @exception JMSException General exception.
    */
   public void rollback() throws JMSException 
   {
      if (closed_)
         throw new javax.jms.IllegalStateException( "XAQueueSession closed");

      // rollback() should not be used by XASession.
      throw new TransactionInProgressException( "Rollback should not be called for an XASession object");
   }

   /**
    * Get the Queue session
    *
    * @return A STCXAQueueSession object.
    *
    * @exception JMSException General exception.
    */
   public QueueSession getQueueSession() throws JMSException 
   {
      if (Trace.isTraceOn()) {
         Trace.printTrace( Trace.MS_SEVERITY_INFO, true,  "STCXAQueueSession", "getQueueSession", 
            " sessionkey=" + sessionKey_ + ", is called.");
      }

      if (closed_)
         throw new javax.jms.IllegalStateException( "XAQueueSession closed");

      // Returns this same object, so the queue session view shares its state and XAResource with
      // the XA session.
      return this;
   }

   // JMS 1.1
   public javax.jms.Session getSession() throws JMSException { return getQueueSession(); }
}
