/*
 * Base for connection managers that holds the exception listener. handleException passes failures
 * to that listener on a separate daemon thread and wraps non-JMS exceptions first. addConnection
 * is a no-op here, and the remaining ConnectionManager methods are left to subclasses.
 */
package com.jaldelor.jms.sockets;

import com.jaldelor.jms.util.Trace;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;

public abstract class BaseConnectionMgr implements ConnectionManager
{	  
    protected ExceptionListener exceptionListener_ = null;
  
    public void setExceptionListener(ExceptionListener listener) 
    {
        exceptionListener_ = listener;
    }

    Exception _jmsException = null;
    protected synchronized void handleException(Exception e) {
    	
    	// The thread copies this field when it is constructed, inside this synchronized method, so
    	// a later call that overwrites _jmsException cannot change what an earlier thread reports.
    	_jmsException = e;
    	Thread thread = new Thread() { 
    		Exception jmsException = _jmsException;
    		public void run() {
    			try {
    				if (Trace.isTraceOn()) {
    					Trace.printTrace(Trace.MS_SEVERITY_ERROR, true, "BaseConnectionMgr", "handleException", 
    							" exception="+jmsException.toString()+", exceptionlistener="+
    							((exceptionListener_ != null) ? "exists" : "null")+", is called.");
    				}
    				if (exceptionListener_ != null) {
    					JMSException jmse = null;
    					if (jmsException instanceof JMSException) {
    						jmse = (JMSException)jmsException;
    					} else {
    						// The original exception stays reachable as the linked exception.
    						jmse = new JMSException(jmsException.toString());
    						jmse.setLinkedException(jmsException);
    					}
    					exceptionListener_.onException(jmse); 
    				}
    			} catch (Throwable te) {
    				// Anything the listener throws is only traced, and the thread then ends.
    				if (Trace.isTraceOn()) {
    					Trace.printTrace(Trace.MS_SEVERITY_ERROR, true, "BaseConnectionMgr", "handleException", 
    							" exception="+jmsException.toString()+", exceptionlistener="+
    							((exceptionListener_ != null) ? "exists" : "null")+", is called.");
    				}
    				
    			} 
    		}  
    	};
    	// A daemon thread does not keep the JVM running while the listener works.
    	thread.setDaemon(true);
    	thread.start();
    	
	}
    
    public void addConnection(String channel, ConsumerSocket consumerSocket) throws JMSException {
    }
}
