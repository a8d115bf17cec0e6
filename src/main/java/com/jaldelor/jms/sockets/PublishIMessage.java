/*
 * Builds the PUBLISH message that registers a producer: the constructors set the envelope type and
 * ids, and pushPubIMsgOfCreate writes the envelope and then the payload.
 */
package com.jaldelor.jms.sockets;

import com.jaldelor.jms.client.STCDestination;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.jms.JMSException;

class PublishIMessage extends IMessage
{
  STCDestination mDestination;
	long m_lSessionId;
	long m_lPubSubId;
  boolean mIsTopic;

	PublishIMessage()
	{
		mEnvelope.m_bType = PUBLISH;
	}

  PublishIMessage(STCDestination destination, long sessionId, long pubSubId, boolean isTopic)
	{
    this();
    mDestination = destination;
    m_lSessionId = sessionId;
    m_lPubSubId = pubSubId;
    mIsTopic = isTopic;
	}

	/**
	 * Needs the four-argument constructor, since mDestination is read here. The 18 fixed bytes are
	 * two longs and two booleans, and writeBytes emits one byte per char, so topicLen matches the
	 * bytes written; for example, topic "orders" gives Envelope.LENGTH + 25.
	 */
	void  pushPubIMsgOfCreate(DataOutputStream dos) throws IOException, JMSException
	{		
    int topicLen = mDestination.getName().length();
		// Store length of this message into envelope			
		// 80 + 8 (sessionid) + 8 (socket id) + 1 (isTopic) + 1 (isTempDest) + topic string + 1 (null)
		mEnvelope.m_lLength = Envelope.LENGTH + 18 + topicLen + 1;		

		// Push envelope, session id, session-level socket id
		pushEnvelope(dos);
		dos.writeLong(m_lSessionId);
		dos.writeLong(m_lPubSubId);
    dos.writeBoolean(mIsTopic);
    dos.writeBoolean(mDestination.isExistingTempDest());
    dos.writeBytes(mDestination.getName());
    dos.writeByte(0);
	}


}
