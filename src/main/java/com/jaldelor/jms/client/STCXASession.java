package com.jaldelor.jms.client;

import javax.jms.JMSException;

/**
 * The <CODE>STCXASession</CODE> class 
 * implements the <CODE>javax.jms.Session</CODE> interface.
 * <P>
 * An STCXASession provides access to a JMS provider's operation in support 
 * of point-to-point and/or publish-and-subscribe messaging.
 * <P>
 * Its <code>commit</code> and <code>rollback</code> methods do nothing. 
 *
 */
public class STCXASession 
   extends STCSession
{   

   // Constructor
   STCXASession( 
      STCConnection connection,
      boolean transacted,
      int acknowledgeMode ) throws JMSException
   {
      // transacted and acknowledgeMode are passed on unchanged, yet getTransacted below answers
      // false whatever transacted was.
      super( connection, transacted, acknowledgeMode);
   }

   /**
    * Get a boolean flag. Always false.
    *
    * @exception JMSException General exception.
    */
   public boolean getTransacted() throws JMSException
   {
      // Always false here, whereas STCXAQueueSession.getTransacted returns true.
      return (false);
   }


   /**
    * Commit the session. Does nothing.
    *
    * @exception JMSException General exception.
    */
   public void commit() throws JMSException {
   }


   /**
    * Rollback the session. Does nothing.
    *
    * @exception JMSException General exception.
    */
   public void rollback() throws JMSException {
   }
}
