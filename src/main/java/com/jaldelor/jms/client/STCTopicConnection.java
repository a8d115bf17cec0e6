/*
 * Creates sessions and connection consumers for publish/subscribe on a connection whose setup and
 * closed_ flag come from STCConnection. Every creating method first checks closed_, so nothing is
 * built once the connection is closed. createConnectionConsumer hands off to
 * createDurableConnectionConsumer with a null subscription name, so both paths build an
 * STCConnectionConsumer. The JMS 1.1 methods createSession and
 * createConnectionConsumer(Destination) forward to the topic versions.
 */
package com.jaldelor.jms.client;

import com.jaldelor.jms.util.Trace;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

/**
 * An STCTopicConnection object is a client's active connection to its JMS
 * provider. It will typically allocate provider resources outside the jvm.
 * 
 * <P>
 * It differs from a QueueConnection in that it supports pub/sub and Queue
 * messaging.
 */
public class STCTopicConnection extends STCConnection implements
		TopicConnection {

	/**
	 * Takes no connection id, factory or credentials; any state comes only from the superclass
	 * no-argument constructor.
	 */
	protected STCTopicConnection() {

	}

	/**
	 * Create an STCTopicConnection
	 * 
	 * 
	 * @param connectionId
	 * @param factory
	 * @param username
	 * @param password
	 * @throws JMSException
	 */
	protected STCTopicConnection(String connectionId,
			STCConnectionFactory factory, String username, String password)
			throws JMSException {
		// STCConnection stores the id, factory and credentials; nothing topic-specific is set
		// here.
		super(connectionId, factory, username, password);

	}

	public TopicSession createTopicSession(boolean transacted,
			int acknowledgeMode) throws JMSException {
		// Rejects use after close with IllegalStateException before any session object is built.
		if (closed_) {
			throw new javax.jms.IllegalStateException("TopicConnection closed");
		}

		STCTopicSession topicSession = new STCTopicSession(this, transacted,
				acknowledgeMode);

		// The null test on topicSession only guards the trace text; after the constructor returns
		// it is never null.
		if(Trace.isTraceOn()){
			Trace.printTrace(Trace.MS_SEVERITY_INFO, true, "STCTopicConnection",
					"createTopicSession", " sessionkey="+ (topicSession != null ? topicSession.sessionKey_ : "null")+ " transacted="+ transacted+ " acknowledgemode="+ acknowledgeMode+ ", created STCTopicSession.");
		}
		return topicSession;
	}

	public ConnectionConsumer createConnectionConsumer(Topic topic,
			String messageSelector, ServerSessionPool sessionPool, int maxMsgs)
			throws JMSException {

		if (closed_) {
			throw new javax.jms.IllegalStateException("TopicConnection closed");
		}

		// The subscription name passed on is null, and the closed check runs a second time inside
		// the callee.
		return this.createDurableConnectionConsumer(topic, null,
				messageSelector, sessionPool, maxMsgs);
	}

	public ConnectionConsumer createDurableConnectionConsumer(Topic topic,
			String subscriptionName, String messageSelector,
			ServerSessionPool sessionPool, int maxMsgs) throws JMSException {

		if (closed_) {
			throw new javax.jms.IllegalStateException("TopicConnection closed");
		}

		// The cast to STCTopic throws ClassCastException for a Topic from another provider.
		STCConnectionConsumer cc = new STCConnectionConsumer(this,
				subscriptionName, (STCTopic) topic, messageSelector,
				sessionPool, maxMsgs);

		return cc;
	}

	// JMS 1.1
	public javax.jms.Session createSession(boolean transacted, int acknowledgeMode) throws JMSException { return createTopicSession(transacted, acknowledgeMode); }
	/**
	 * A Destination that is not a Topic fails the cast with ClassCastException.
	 */
	public ConnectionConsumer createConnectionConsumer(javax.jms.Destination destination, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException { return createConnectionConsumer((Topic) destination, messageSelector, sessionPool, maxMessages); }
}
