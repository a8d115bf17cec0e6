package com.sun.messaging.jmq.jmsspi;

import javax.jms.Message;

/**
 * STAND-IN for another container's server session hooks, which STCSession looks up by name and
 * calls around each delivery to a server session that implements them.
 */
public interface ServerSession {
    void beforeMessageDelivery(Message message);

    void afterMessageDelivery(Message message);

    void destroy();
}
