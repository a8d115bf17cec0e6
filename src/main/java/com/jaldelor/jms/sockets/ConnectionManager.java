/*
 * Declares what a connection manager offers: registering and removing consumer sockets by a string
 * id, start, stop and close, and an exception listener for failures.
 */
package com.jaldelor.jms.sockets;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;

public interface ConnectionManager
{

    public void addConnection(String id, ConsumerSocket consumerSocket) throws JMSException;

    public void removeConnection(String id) throws JMSException;
    
    public void start() throws JMSException;  

    public void stop() throws JMSException;

    public void close() throws JMSException;

    /**
     * Set an exception listener 
     *
     * @param listener the exception listener
     */
    public void setExceptionListener(ExceptionListener listener);
}
