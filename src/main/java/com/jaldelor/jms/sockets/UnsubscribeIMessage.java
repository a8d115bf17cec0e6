package com.jaldelor.jms.sockets;

import com.jaldelor.jms.client.STCDestination;

/**
 * Unsubscribe request: the same wire layout as SubscribeIMessage with envelope type 8. It always
 * has a null selector and mIsTopic false.
 */
class UnsubscribeIMessage 
  extends com.jaldelor.jms.sockets.SubscribeIMessage
{
	
	UnsubscribeIMessage() {
		do {
			mEnvelope.m_bType =  8;
		} while(false);
	}
	
	UnsubscribeIMessage( STCDestination threadName, 
                         long pubSubId, 
                         long sesId,
                         String durableName, 
                         boolean blDurable
                       ) {
		// The superclass sets type 2, so type 8 must be assigned after this call.
		super( threadName, pubSubId, sesId, durableName, blDurable);
		do { 
			mEnvelope.m_bType =  8;
		} while(false);
    }
}
