/*
 * Serializes a subscribe request for a topic or queue: a fixed header of session id, pub/sub id,
 * the lengths of the destination name, durable name and selector, and durable and topic flag
 * bytes, followed by the zero-terminated strings. The body is built in an STCDataOutput first so
 * its length can go into the envelope before the envelope and then the body are written to the
 * stream.
 */
package com.jaldelor.jms.sockets;

import com.jaldelor.jms.client.STCDestination;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.jms.JMSException;

class SubscribeIMessage 
  extends IMessage
{
    long m_lSessionId;
    STCDestination mTopic;
	String mSelector;
    long m_lPubSubId;
    String mDurableName;
    boolean m_blDurable; // is durable subscriber?
    boolean mIsTopic;
    static final int PAYLOAD_LENGTH = 33;
                         

    SubscribeIMessage() {
	// Every constructor chains here, so the type is SUBSCRIBE unless a subclass changes it
	// afterwards.
	mEnvelope.m_bType = SUBSCRIBE;
    }

    SubscribeIMessage(STCDestination destination, 
                      long pubSubId, 
                      long sesId, 
                      String durableName, 
                      boolean blDurable
                     ) 
    {
		this();
        mTopic = destination;
        m_lPubSubId = pubSubId;
        m_lSessionId = sesId;
        mDurableName = durableName;
        m_blDurable = blDurable;
    }

    SubscribeIMessage(STCDestination destination, 
                      long pubSubId, 
                      long sesId, 
                      String durableName, 
                      boolean blDurable,
                      boolean isTopic
                     ) 
    {
		this();
        mTopic = destination;
        m_lPubSubId = pubSubId;
        m_lSessionId = sesId;
        mDurableName = durableName;
        m_blDurable = blDurable;
        mIsTopic = isTopic;
    }

    /**
     * The only constructor that sets a selector; the others leave it null, which is written as a
     * length of 0 with no selector string.
     */
    SubscribeIMessage(STCDestination destination,
                      long pubSubId, 
                      long sesId, 
                      String durableName,
                      boolean blDurable, 
                      String selector,
                      boolean isTopic
                      )
	{
		this();
		mTopic = destination;
		m_lPubSubId = pubSubId;
		m_lSessionId = sesId;
		mDurableName = durableName;
		m_blDurable = blDurable;
		mSelector = selector;
		mIsTopic = isTopic;
	}
	
    void pushToStream(DataOutputStream stream) 
	throws IOException, JMSException 
	{
	
	STCDataOutput output = new STCDataOutput();
	output.writeLong(m_lSessionId);
	output.writeLong(m_lPubSubId);
	output.writeLong(mTopic.getName().length());
	// The durable name's length is written even for non-durable subscribers, so mDurableName must
	// be non-null or this throws NullPointerException.
	output.writeLong(mDurableName.length());
	if ( mSelector == null ) {
	
		output.writeLong(0);
	}
	else {
		
		output.writeLong(mSelector.length());
	}
	output.writeByte( m_blDurable?1:0);
	output.writeByte( mIsTopic?1:0);
	// Each string is followed by a 0 byte; for a non-durable subscriber with no selector the body
	// ends with the destination name and its terminator.
	output.writeBytes(mTopic.getName());
	output.writeByte(0);
	// The durable name is written only when the durable flag is set, though its length is always
	// in the header.
	if ( m_blDurable ) {
	
		output.writeBytes(mDurableName);
		output.writeByte(0);
	}
    if ( mSelector != null ) {
        output.writeBytes(mSelector);
        output.writeByte(0);
    }
	
	// The envelope length counts the envelope itself plus the body built above, so it must be set
	// before pushEnvelope writes it.
	mEnvelope.m_lLength = 
		Envelope.LENGTH 
		+ output.getLength();
	
	pushEnvelope(stream);
	output.writeTo((OutputStream) stream);
    }
}
