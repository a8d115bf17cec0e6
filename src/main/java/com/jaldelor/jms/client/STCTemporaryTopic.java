/*
 * A topic for temporary use that counts its users and can be deleted only through the connection
 * that created it.
 */
package com.jaldelor.jms.client;

import com.jaldelor.jms.util.Trace;

import javax.jms.JMSException;
import javax.jms.TemporaryTopic;

public class STCTemporaryTopic extends STCTopic implements TemporaryTopic
{

    /**
     * isUsed is true only while the counter is above zero; the counter is not bounded, so extra
     * decrements make it negative.
     */
    int m_usedCounter = 0;

    STCConnection m_connection = null;

    /**
     * With no connection set, delete always throws.
     */
    public STCTemporaryTopic(String name)
    {
        super(name);
    }

    public STCTemporaryTopic(String name, STCConnection con)
    {
        super(name);
        m_connection = con;
    }

    void incrementUsedCounter()
    {
        m_usedCounter++;
    }

    void decrementUsedCounter()
    {
        m_usedCounter--;
    }

    boolean isUsed()
    {
        if (m_usedCounter > 0)
        {
            return true;
        } else
        {
            return false;
        }
    }

    public void delete() throws JMSException
    {
        if (m_connection == null)
        {
            throw new JMSException("This connection didn't create this "
                    + "TemporaryTopoic and cannot delete it.");
        }
        // The closed check comes before the consumer check, so on a closed connection delete
        // returns even while consumers remain.
        if (m_connection.isClosed())
        {
            // If the connection is already closed, this becomes a no op.
            return;
        }
        // Deletion is refused while the connection reports a consumer on this topic.
        if (m_connection.getMessageConsumer(this) != null)
        {
            throw new JMSException("The TemporaryTopic, " + mName
                    + ", still being used.");
        }
        if (Trace.isTraceOn())
        {
            Trace.printTrace(Trace.MS_SEVERITY_INFO, true, "STCTemporaryTopic", "delete",
                    " topicname=" + getTopicName() + ", is deleting STCTemporaryTopic.");
        }
        m_connection.deleteTemporaryDestination(this);
    }
}
