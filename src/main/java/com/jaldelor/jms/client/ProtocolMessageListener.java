/*
 * Callback that receives STCMessage objects and may throw InterruptedException.
 */
package com.jaldelor.jms.client;

import com.jaldelor.jms.message.STCMessage;

public interface ProtocolMessageListener {

  abstract public void onMessage(STCMessage message)
	throws InterruptedException;
  
}
