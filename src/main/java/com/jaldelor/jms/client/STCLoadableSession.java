package com.jaldelor.jms.client;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

/**
 * Session that can be loaded with messages separately from onMessage.
 */

public interface STCLoadableSession extends Session {
    /**
     * Takes one message per call; STCConnectionConsumer loads batches through
     * STCSession.loadMessages instead.
     */
    void loadMessage(Message m) throws JMSException;

}
