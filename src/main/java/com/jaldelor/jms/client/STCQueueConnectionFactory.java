/*
 * Factory that creates STCQueueConnection objects from the host, port or properties held by
 * STCConnectionFactory. Each connection gets a new id from IdGenerator.uid(). The JMS 1.1
 * createConnection methods delegate here, so they also return queue connections.
 */
package com.jaldelor.jms.client;

import com.jaldelor.jms.util.IdGenerator;
import com.jaldelor.jms.util.Trace;

import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;

public class STCQueueConnectionFactory extends STCConnectionFactory implements QueueConnectionFactory {

    public STCQueueConnectionFactory() throws JMSException {
    }    
    
    public STCQueueConnectionFactory(String host) throws JMSException {
        super(host);
    }
    
    public STCQueueConnectionFactory(Properties properties) throws JMSException {
        super(properties);
    }
    
    public STCQueueConnectionFactory(String host, int port) throws JMSException {
        super(host, port);
    }
    
    /**
     * @category CONNECTION FACTORY METHODS
     */
    
    public QueueConnection createQueueConnection() 
			throws JMSException {
	        // The trace records host and port only, as no credentials are given to this overload.
	        if(Trace.isTraceOn()){
				Trace.printTrace(Trace.MS_SEVERITY_INFO, 
								true, 
								"STCQueueConnectionFactory",
								"createQueueConnection()",
								" host="+host_+", bindport="+port_+", is called."); 
			}
		// Username and password are passed as null when the caller supplies none.
		return new STCQueueConnection(IdGenerator.uid(), this, null, null);
	}


    public QueueConnection createQueueConnection(java.lang.String username, java.lang.String password) 
			throws JMSException {
	    // The username is traced but the password is left out of the trace text.
	    if(Trace.isTraceOn()){
			Trace.printTrace(Trace.MS_SEVERITY_INFO, 
							true, 
							"STCQueueConnectionFactory",
							"createQueueConnection(username, password)",
							" host="+host_+", bindport="+port_+", username="+username+", is called."); 
		}
		return new STCQueueConnection(IdGenerator.uid(), this, username, password);
}

    // JMS 1.1
    public javax.jms.Connection createConnection() throws JMSException { return createQueueConnection(); }
    /**
     * Delegates to the credentialed overload, so the generic JMS 1.1 call also yields an
     * STCQueueConnection.
     */
    public javax.jms.Connection createConnection(String userName, String password) throws JMSException { return createQueueConnection(userName, password); }
}
