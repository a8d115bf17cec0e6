package com.jaldelor.jms.sockets;

import com.jaldelor.jms.client.STCDestination;

/**
 * Unsubscribe request: the same wire layout as SubscribeIMessage with envelope type 8. It always
 * has a null selector and mIsTopic false.
 */
class UnsubscribeIMessage 
  extends SubscribeIMessage
{
	
	UnsubscribeIMessage() {
		mEnvelope.m_bType = UNSUBSCRIBE;
	}
	
	UnsubscribeIMessage( STCDestination destination, 
                         long pubSubId, 
                         long sesId,
                         String durableName, 
                         boolean blDurable
                       ) {
		// The superclass sets SUBSCRIBE, so UNSUBSCRIBE must be assigned after this call.
		super( destination, pubSubId, sesId, durableName, blDurable);
		mEnvelope.m_bType = UNSUBSCRIBE;
    }
}
