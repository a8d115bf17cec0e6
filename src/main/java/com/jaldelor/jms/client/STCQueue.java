/*
 * Queue destination whose name is the inherited mName; getQueueName and toString both return it,
 * which is null when built with the no-arg constructor.
 */
package com.jaldelor.jms.client;

import javax.jms.JMSException;
import javax.jms.Queue;

public class STCQueue extends STCDestination implements Queue {
    public STCQueue() {
    }    

    public STCQueue(String name) {
        mName = name;
    }    
    /**
     * @category DEST READER METHODS
     */
    public String getQueueName() throws JMSException {
        return mName;
    }     

    public String toString() {
        return mName;
    }           
}
