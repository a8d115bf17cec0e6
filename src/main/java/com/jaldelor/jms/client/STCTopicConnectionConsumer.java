package com.jaldelor.jms.client;

import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;

/**
 * TopicConnectionConsumer provider.
 */
public class STCTopicConnectionConsumer extends STCConnectionConsumer {

    //-------------------------------------------------------------------------
    // Members
    //-------------------------------------------------------------------------

    protected STCTopicSubscriber consumer_ = null;
    protected STCTopicSession session_ = null;
    protected String subscriptionName_ = null;

    //-------------------------------------------------------------------------
    // Constructors and Methods
    //-------------------------------------------------------------------------

    /**
     * Creates a consumer on its own non-transacted session; a durable
     * subscriber is used when a subscription name is given.
     */
    STCTopicConnectionConsumer(
                      STCTopicConnection connection,
                      String subscriptionName,
                      STCTopic topic,
                      String messageSelector,
                      ServerSessionPool sessionPool,
                      int maxMessages
                      ) throws JMSException {
        super(topic, messageSelector, sessionPool, maxMessages);

        subscriptionName_ = subscriptionName;

        // The session is created here and owned only by this consumer, so close() closes it.
        // AUTO_ACKNOWLEDGE on a non-transacted session acknowledges each message once it is
        // delivered.
        session_ = (STCTopicSession) connection.createTopicSession(
                                                               false,
                                                               Session.AUTO_ACKNOWLEDGE
                                                               );

        // A null name selects a non-durable subscriber. noLocal is false either way, so messages
        // published on this connection are still delivered. This object then becomes the
        // subscriber's listener.
        // If the subscriber cannot be made, the session is closed, as no caller gets it.
        try {
            if (subscriptionName_ == null) {
                consumer_ = (STCTopicSubscriber) session_.createSubscriber(topic, messageSelector, false);
            }
            else {
                consumer_ = (STCTopicSubscriber) session_.createDurableSubscriber(topic, subscriptionName_, messageSelector, false);
            }
        } catch (JMSException e) {
            session_.close();
            throw e;
        }
        ((STCMessageConsumer) consumer_).setMessageListener(this);
    }

    /**
     * Closes this message consumer.
     */
    public void close() throws JMSException {
        ((STCSession) session_).close();
        // Closing the session first also closes consumer_, which stops delivery to this listener
        // before the base class closes.
        super.close();
    }
}
