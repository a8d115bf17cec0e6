/*
 * A topic destination identified only by its name, which getTopicName and toString both return
 * unchanged.
 */
package com.jaldelor.jms.client;

import javax.jms.JMSException;
import javax.jms.Topic;

public class STCTopic extends STCDestination implements Topic
{
    public STCTopic()
    {
    }

    public STCTopic(String name)
    {
        mName = name;
    }

    public String getTopicName() throws JMSException
    {
        return mName;
    }

    public String toString()
    {
        return mName;
    }
}
