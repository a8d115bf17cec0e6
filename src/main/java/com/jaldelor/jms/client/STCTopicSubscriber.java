package com.jaldelor.jms.client;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
 * An STCTopicSubscriber object is a client's interface for receiving messages
 * published to a topic.
 * 
 * <P>
 * Its name_ variable is used to determine if a TopicSubscriber is
 * durable. Its value is null or empty if it is not durable.
 */

public class STCTopicSubscriber extends STCMessageConsumer implements
		TopicSubscriber {
	String name_ = null;
	boolean noLocal_ = false;

	STCTopicSubscriber(STCTopic topic, String durableName,
			String messageSelector, boolean noLocal, STCSession session)
			throws JMSException {

		// The superclass constructor runs before name_ and noLocal_ are assigned, so it cannot see
		// either value.
		super(topic, messageSelector, session);

		this.noLocal_ = noLocal;
		this.name_ = durableName;
		// Registration happens after both fields are set, and its return value becomes this
		// subscriber's consumerId_.
		consumerId_ = session.registerMessageConsumer(this);
	}

	/**
	 * Get the topic associated with this subscriber.
	 * 
	 * @return This subscriber's topic.
	 */

	public Topic getTopic() throws JMSException {
		
		if (closed_) {
			throw new javax.jms.IllegalStateException("TopicSubscriber closed");
		}

		return (STCTopic) destination_;
	}

	/**
	 * Get the no local attribute for this subscriber.
	 * 
	 * @return true if locally published messages are being ignored.
	 */

	public boolean getNoLocal() throws JMSException {
		if (closed_) {
			throw new javax.jms.IllegalStateException("TopicSubscriber closed");
		}

		return this.noLocal_;
	}

	/**
	 * Return true if this is a persistent subscriber.
	 * 
	 * @return true if this is a persistent subscriber
	 */
	public boolean isDurable() {

		// A null or empty name counts as non-durable.
		return this.name_ != null && this.name_.length() > 0;
	}

	/**
	 * Return the durable name of this object.
	 * 
	 * @return if isDurable() == false, null or an empty name will be returned
	 */
	public String getDurableName() {

		return this.name_;
	}

	/**
	 * Synchronized together with the closed_ early return, so only the first close records the
	 * subscriber as a closed durable.
	 */
	public synchronized void close() throws JMSException {
		// closing an already closed subscriber does nothing
		if (closed_) {
			return;
		}

		super.close();

		// Recorded only after super.close() returns normally. If closing throws, unsubscribe will
		// not find this subscriber.
		if (isDurable()) {
			((STCTopicSession) session_).addClosedDurables(this);
		}
	}
}
