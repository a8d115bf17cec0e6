/*
 * Builds topics, subscribers, publishers and temporary topics for one session, after checking the
 * inherited closed_ flag. Durable unsubscription depends on closedDurables_: when a durable
 * STCTopicSubscriber closes, it adds itself through addClosedDurables. unsubscribe then finds it
 * there by durable name, asks protocol_ to unsubscribe its consumer id, and removes the entry. As
 * a result, unsubscribe only succeeds for a durable subscriber that has already been closed in
 * this same session. The queue-only JMS 1.1 methods always throw IllegalStateException.
 */
package com.jaldelor.jms.client;

import com.jaldelor.jms.common.ErrorCode;
import com.jaldelor.jms.message.STCMessage;
import com.jaldelor.jms.util.Trace;

import java.util.HashMap;
import java.util.Iterator;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * Session for topic messages. 
 */
public class STCTopicSession extends STCSession implements TopicSession {
	/**
	 * Maps consumerId_ to a closed durable STCTopicSubscriber; each access locks on the map
	 * itself.
	 */
	private HashMap closedDurables_ = new HashMap();

	// ============================================================
	// Constructors
	// ============================================================

	STCTopicSession(STCConnection connection, boolean transacted,
			int acknowledgeMode) throws JMSException {

		// Connection, transaction flag and acknowledge mode are all kept by STCSession.
		super(connection, transacted, acknowledgeMode);
	}

	// ============================================================
	// TopicSession methods
	// ============================================================

	public Topic createTopic(String topicName) throws JMSException {
		if (closed_) {
			throw new javax.jms.IllegalStateException("TopicSession closed");
		}
		// Null or empty names are refused; for example "" produces the message "Invalid topic
		// name: []".
		if (null == topicName  || 0 >= topicName.length())
			throw new JMSException("Invalid topic name: [" + topicName + "]");

		/* If the passed-in topicName starts with temp marker,
		 * it refers to an existing temporary topic.
		 */
		if (topicName.startsWith(STCMessage.TEMP_MARKER)) {
			// A name starting with TEMP_MARKER is wrapped as an STCTemporaryTopic flagged as
			// existing, and no connection is attached, unlike createTemporaryTopic.
			STCTemporaryTopic temp = new STCTemporaryTopic(topicName);
			temp.setExistingTempDest(true);

			return temp;
		} else
			return new STCTopic(topicName);
	}

	/**
	 * Create a non-durable consumer for the specified topic.
	 * 
	 * @return An STCTopicSubscriber.
	 * @exception JMSException Thrown due to some internal error.
	 * @see javax.jms.TopicSession#createSubscriber(javax.jms.Topic)
	 */
	public TopicSubscriber createSubscriber(Topic topic) throws JMSException {
		if (closed_) {
			throw new javax.jms.IllegalStateException("TopicSession closed");
		}

		// A null durable name makes the subscriber non-durable, because isDurable needs a
		// non-empty name. The cast rejects non-STCTopic topics.
		STCTopicSubscriber subscriber = new STCTopicSubscriber((STCTopic) topic, null,
				null, false, this);

		if (Trace.isTraceOn()) {
			Trace.printTrace(Trace.MS_SEVERITY_INFO, true, "STCTopicSession", 
					"createSubscriber",
					" sessionKey="+ sessionKey_+ ", topicname="+ (topic != null ? topic.getTopicName() : "null")+
					", tsid="+ subscriber.consumerId_+ ", created STCTopicSubscriber.");
		}

		return subscriber;
	}

	public TopicSubscriber createSubscriber(Topic topic, String messageSelector,
			boolean noLocal) throws JMSException {
		
		if (closed_) {
			throw new javax.jms.IllegalStateException("TopicSession closed");
		}

		// Same as the simple form, but the selector and noLocal are passed through.
		STCTopicSubscriber subscriber = new STCTopicSubscriber((STCTopic) topic, null,
				messageSelector, noLocal, this);

		if (Trace.isTraceOn()) {
			Trace.printTrace(Trace.MS_SEVERITY_INFO, true, "STCTopicSession", 
					"createSubscriber",
					" sessionKey="+ sessionKey_+ ", topicname="+ (topic != null ? topic.getTopicName() : "null")+
					", messageselector="+ messageSelector+ ", nolocal="+ noLocal+
					", tsid="+ subscriber.consumerId_+ ", created STCTopicSubscriber.");
		}

		return subscriber;
	}

	public TopicSubscriber createDurableSubscriber(Topic topic, String name)
			throws JMSException {
		
		if (closed_) {
			throw new javax.jms.IllegalStateException("TopicSession closed");
		}

		// Temporary topics are refused here only; createSubscriber accepts them.
		if (topic instanceof TemporaryTopic) {
			throw new InvalidDestinationException(
					"Cannot subscribe TemporaryTopic for durable subscriber");
		}

		// An empty name gets past this method but yields a subscriber whose isDurable is false, so
		// its close will not register it for unsubscribe.
		STCTopicSubscriber subscriber = new STCTopicSubscriber((STCTopic) topic, name,
				null, false, this);

		if (Trace.isTraceOn()) {
			Trace.printTrace(Trace.MS_SEVERITY_INFO, true, 
					"STCTopicSession", "createDurableSubscriber",
					" sessionKey="+ sessionKey_+ ", topicname="+ (topic != null ? topic.getTopicName() : "null")+
					", durablename="+ name
					+ ", tsid="+ subscriber.consumerId_
					+ ", created STCTopicSubscriber.");
		}

		return subscriber;
	}

	public TopicSubscriber createDurableSubscriber(Topic topic, String name,
			String messageSelector, boolean noLocal) throws JMSException {
		// Same checks as the two-argument form, with the selector and noLocal also passed on.
		if (closed_)
			throw new javax.jms.IllegalStateException("TopicSession closed");

		if (topic instanceof TemporaryTopic) {
			throw new InvalidDestinationException(
					"Cannot subscribe TemporaryTopic for durable subscriber");
		}

		STCTopicSubscriber subscriber = new STCTopicSubscriber((STCTopic) topic, name,
				messageSelector, noLocal, this);

		if (Trace.isTraceOn()) {
			Trace.printTrace(Trace.MS_SEVERITY_INFO, true, "STCTopicSession",
					"createDurableSubscriber",
					" sessionKey="+ sessionKey_+ ", topicname="+ (topic != null ? topic.getTopicName() : "null")
					+ ", durablename="+ name+ ", messageselector="+ messageSelector+ ", nolocal="
					+ noLocal+ ", tsid="+ subscriber.consumerId_+ ", created STCTopicSubscriber.");
		}

		return subscriber;
	}

	public TopicPublisher createPublisher(Topic topic) throws JMSException {
		if (closed_)
			throw new javax.jms.IllegalStateException("TopicSession closed");

		// The cast to STCTopic fails for topics from other providers.
		STCTopicPublisher publisher = new STCTopicPublisher((STCTopic) topic, this);

		if (Trace.isTraceOn()) {
			Trace.printTrace(Trace.MS_SEVERITY_INFO, true, "STCTopicSession",
					"createPublisher", " sessionKey="+ sessionKey_+ ", topicname="
					+ (topic != null ? topic.getTopicName() : "null")
					+ ", tpid="+ publisher.producerId_
					+ ", created STCTopicPublisher.");
		}

		return publisher;
	}
	
	public TemporaryTopic createTemporaryTopic() throws JMSException {
        // Unlike the other methods, this one attaches ErrorCode.JE_CODE_E_STATE to the exception.
        if(this.closed_)
            throw new javax.jms.IllegalStateException("TopicSession is no longer connected to the server.", ErrorCode.JE_CODE_E_STATE);

        // The name joins the current millis, the protocol connection id and the connection's
        // counter, as in STCTemporaryTopic.<millis>.<connectionId>.<counter>.
        String name = "STCTemporaryTopic." + System.currentTimeMillis() +
			          "." + this.protocol_.getConnectionId() + "." + this.connection_.getTemporaryCounter();
        
        // The connection is passed in here, unlike the name-only constructor used by createTopic.
        STCTemporaryTopic topic = new STCTemporaryTopic(name, this.connection_);

        return topic;
    }

	public void unsubscribe(String durableName) throws JMSException {
		// Tracing runs before the checks, so rejected calls are logged as well.
		if (Trace.isTraceOn()) {
			Trace.printTrace(Trace.MS_SEVERITY_INFO, true, "STCTopicSession",
					"unsubscribe", " sessionKey="+ sessionKey_
					+ ", durablename="+ durableName+ ", is called.");
		}

		if (closed_) {
			throw new javax.jms.IllegalStateException("TopicSession closed");
		}

		if (durableName == null) {
			throw new InvalidDestinationException("Subscription name is null",
					ErrorCode.JE_CODE_E_DESTINATION);
		}

		try {
			STCMessageConsumer consumer = null;

			// Look up the durable subscriber among the closed ones.
			synchronized (closedDurables_) {
				// Searching while holding the lock keeps addClosedDurables and
				// removeClosedDurables from changing the map in the middle of the loop.
				for (Iterator itr = closedDurables_.values().iterator(); itr.hasNext();) {
					STCMessageConsumer x = (STCMessageConsumer) itr.next();

					if (x instanceof STCTopicSubscriber) {
						STCTopicSubscriber ts = (STCTopicSubscriber) x;

						// isDurable is tested first, so getDurableName is non-null at equals. The
						// first match wins, so one call unsubscribes at most one entry.
						if (ts.isDurable() && ts.getDurableName().equals(durableName)) {
							consumer = ts;
							break;
						}
					}
				}
			}

			// An open durable subscriber with this name is not in the map, so it also ends up
			// here.
			if (null == consumer) {
				
				throw new InvalidDestinationException("Closed durable subscriber '" +
						durableName + "' not found");
			}

			// If the server call throws, the entry stays in the map and the call can be retried.
			protocol_.unsubscribe(sessionKey_, consumer.consumerId_);

			removeClosedDurables((STCTopicSubscriber) consumer);
		} catch (JMSException jex) {
			
			// JMSExceptions, including the not-found case above, pass through unchanged.
			throw jex;
		} catch (Exception ex) {
			
			// Any other failure is wrapped, keeping the cause as the linked exception.
			JMSException jex = new JMSException(ex.toString());
			jex.setLinkedException(ex);
			throw jex;
		}
	}

	protected void addClosedDurables(STCTopicSubscriber sub) {
		synchronized (closedDurables_) {
			// Keyed by consumerId_, so adding the same subscriber again replaces its entry instead
			// of duplicating it.
			closedDurables_.put(sub.consumerId_, sub);
		}
	}

	protected void removeClosedDurables(STCTopicSubscriber sub) {
		synchronized (closedDurables_) {
			closedDurables_.remove(sub.consumerId_);
		}
	}

	// JMS 1.1
	public javax.jms.MessageProducer createProducer(javax.jms.Destination destination) throws JMSException { return createPublisher((Topic) destination); }
	public javax.jms.MessageConsumer createConsumer(javax.jms.Destination destination) throws JMSException { return createSubscriber((Topic) destination); }
	/**
	 * noLocal defaults to false when no flag is given.
	 */
	public javax.jms.MessageConsumer createConsumer(javax.jms.Destination destination, String messageSelector) throws JMSException { return createSubscriber((Topic) destination, messageSelector, false); }
	public javax.jms.MessageConsumer createConsumer(javax.jms.Destination destination, String messageSelector, boolean noLocal) throws JMSException { return createSubscriber((Topic) destination, messageSelector, noLocal); }
	/**
	 * Each queue-only method below throws IllegalStateException without touching the session.
	 */
	public javax.jms.Queue createQueue(String queueName) throws JMSException { throw new javax.jms.IllegalStateException("createQueue is not available on a TopicSession"); }
	public javax.jms.QueueBrowser createBrowser(javax.jms.Queue queue) throws JMSException { throw new javax.jms.IllegalStateException("createBrowser is not available on a TopicSession"); }
	public javax.jms.QueueBrowser createBrowser(javax.jms.Queue queue, String messageSelector) throws JMSException { throw new javax.jms.IllegalStateException("createBrowser is not available on a TopicSession"); }
	public javax.jms.TemporaryQueue createTemporaryQueue() throws JMSException { throw new javax.jms.IllegalStateException("createTemporaryQueue is not available on a TopicSession"); }
}
