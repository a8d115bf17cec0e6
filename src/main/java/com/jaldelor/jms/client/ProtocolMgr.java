/*
 * Defines the protocol layer that a connection delegates to. Sessions, consumers and producers are
 * registered first, and each register call returns a String id. Later calls name the object by
 * those ids, and a consumer is named by both its session id and its consumer id. The interface
 * also covers messaging, local transactions, XA operations on Xid values, connection start, stop
 * and close, and access to session and consumer sockets.
 */
package com.jaldelor.jms.client;

import com.jaldelor.jms.message.STCMessage;
import com.jaldelor.jms.sockets.ConsumerSocket;
import com.jaldelor.jms.sockets.SessionSocket;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.transaction.xa.Xid;

public interface ProtocolMgr {
  public void setConnection(STCConnection connection)  throws JMSException;
  public String registerSession(STCSession jmsSession) throws JMSException;
  /**
   * Takes the session id that registerSession returned. The listener given here is a
   * ProtocolMessageListener, separate from the JMS MessageListener set through setMessageListener.
   */
  public String registerConsumer(STCMessageConsumer consumer, ProtocolMessageListener listener, String sessionId)
  throws JMSException;
  public String registerProducer(STCMessageProducer producer, String sessionId)
  throws JMSException;
  public void unregisterSession(String sessionId) throws JMSException;
  public void unregisterConsumer(String sessionId, String consumerId) throws JMSException;
  public void unregisterProducer(String sessionId, String producerId) throws JMSException;

  public void setMessageListener(MessageListener listener, String sessionId, String consumerId)
  throws JMSException;

  public void publish(STCMessage message, String sessionId, String producerId) throws JMSException;
  public Message receive(String sessionId, String consumerId, long timeout) throws JMSException;

  public void acknowledge(STCMessage message, String sessionId) throws JMSException;
  public void unsubscribe(String sessionId, String consumerId)
  throws JMSException;

  public void commit(java.lang.String sessionId) throws JMSException;
  public void rollback(java.lang.String sessionId) throws JMSException;
  public void recover(java.lang.String sessionId) throws JMSException;

  public void start() throws JMSException;
  public void stop() throws JMSException;
  public void close() throws JMSException;
  
  public void xacommit(String sessionId, Xid xid)
  throws JMSException;
  public void xarollback(String sessionId, Xid xid)
  throws JMSException;
  public Xid[] xarecover(String sessionId)
  throws JMSException;
  /**
   * Returns an int result for preparing that Xid; xarecover returns an array of Xid values for the
   * session.
   */
  public int xaprepare(String sessionId, Xid xid)
  throws JMSException;
  
  /**
   * Maps a String session id to a long. getConsumerId maps a session id and a consumer name to a
   * long in the same way, and createServerSession takes such long ids.
   */
  public long getSessionId(String sessionId) throws JMSException;

  public void setExceptionListener(ExceptionListener listener) throws JMSException;
  
  public long getConnectionId();
  
  public void deleteTemporaryDestination(STCDestination destination) throws JMSException;
  
  public void changeDestination(
		  String sessionId, 
		  String consumerId, 
		  STCDestination dest)
  throws JMSException;
  
  public long getConsumerId(
		  String sessionId, 
		  String consumerName)
  throws JMSException;

  public void createServerSession(String sessionId, long mainSessionId, long consumerId) throws JMSException;
  
  public SessionSocket getSessionSocket(String sessionId) throws JMSException;
  public ConsumerSocket getConsumerSocket(String sessionId, String consumerId) throws JMSException;
}
