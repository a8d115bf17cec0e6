/*
 * Implements the protocol manager over sockets: each JMS session gets its own SessionSocket,
 * stored in a map under a generated key, and later calls look the socket up by that key and pass
 * the work to it. The constructor loads a ConnectionManager by class name, by default
 * ThreadPerConnectionMgr, and may also set the static retry settings on STCSocket. setConnection
 * must run before registerSession, because new sockets take their host, port and topic flag from
 * the connection. Consumer sockets are handed to the connection manager, which delivers their
 * messages and is started, stopped and closed through this class. Most delegating methods pass a
 * JMSException whose linked cause is an IOException to the manager's handleException before
 * throwing it again.
 */
package com.jaldelor.jms.sockets;

import com.jaldelor.jms.client.ProtocolMessageListener;
import com.jaldelor.jms.client.ProtocolMgr;
import com.jaldelor.jms.client.STCConnection;
import com.jaldelor.jms.client.STCDestination;
import com.jaldelor.jms.client.STCMessageConsumer;
import com.jaldelor.jms.client.STCMessageProducer;
import com.jaldelor.jms.client.STCSession;
import com.jaldelor.jms.client.STCTopicSubscriber;
import com.jaldelor.jms.message.STCMessage;
import com.jaldelor.jms.util.IdGenerator;
import com.jaldelor.jms.util.Trace;

import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TopicConnection;
import javax.jms.TopicSubscriber;
import javax.transaction.xa.Xid;

public class SocketProtocolMgr implements ProtocolMgr {
   /**
    * Set by setConnection and read by registerSession for host and port; if it is still null
    * there, registerSession fails with a NullPointerException.
    */
   private STCConnection connection_ = null;
   /**
    * Guarded by synchronizing on the map itself; keys come from IdGenerator.uid and values are
    * SessionSocket instances.
    */
   private HashMap sessionSockets_ = null; // map of session sockets for this connection
   private int nextSessionId_ = 0;
   /**
    * Built by reflection in the constructor; error paths cast it to BaseConnectionMgr, so a
    * configured class must extend that as well as implement ConnectionManager.
    */
   private ConnectionManager connMgr_ = null;
   /**
    * True only when the connection is a TopicConnection; passed to every new SessionSocket.
    */
   private boolean isTopic_;
   /**
    * The first session socket registered; it is kept for the life of this manager,
    * unregisterSession never closes it, close() does, and deleteTemporaryDestination sends through
    * it.
    */
   private SessionSocket connectionSocket_ = null;
   /**
    * Id of the first session socket; stays 0 until a session has been registered.
    */
   private long connectionId_ = 0;

	/**
	 * Constructor
	 */
	public SocketProtocolMgr() throws JMSException {
		// With no properties the default manager class is used and the STCSocket retry settings
		// are left as they are.
		this(null);
	}

	/**
	 * Constructor
	 */
	public SocketProtocolMgr(Properties props) 
		throws JMSException 
	{
		sessionSockets_ = new HashMap();
		
		String connMgrClass = "com.jaldelor.jms.sockets.ThreadPerConnectionMgr";
	
		if (props != null) { 
			// see if the user wants to override the connectionmanager
			String clsName = props.getProperty("com.jaldelor.jms.sockets.ConnectionManager.class");
			if (clsName != null) { 
				connMgrClass = clsName;
			}

			// see if the user wants to configure the retry limit for creating sockets
			String retryCount = props.getProperty("com.jaldelor.jms.sockets.RetryCount");
			if (retryCount != null) { 
				// These are static fields, so the values apply to every STCSocket in the JVM, not
				// only this connection; a malformed number throws NumberFormatException here,
				// outside the try below, so it is not wrapped in a JMSException.
				STCSocket.RETRY_COUNT = Integer.parseInt( retryCount );
			}
			String retryInterval = props.getProperty("com.jaldelor.jms.sockets.RetryInterval");
			if (retryInterval != null) { 
				STCSocket.RETRY_INTERVAL = Long.parseLong( retryInterval );
			}
		}
		
		try { 
			// The class needs a public constructor that takes a Properties, and props is passed
			// even when it is null.
			Class cl = Class.forName( connMgrClass );
			Object[] constructorParams = new Object[] { props };
			Class[] constructorClasses = new Class[] { Properties.class };
			connMgr_ = 
				(ConnectionManager)(cl.getConstructor(constructorClasses).newInstance(constructorParams));
		}
		catch (Exception e) { 
			// Any reflective failure, such as a missing class, no matching constructor, a throwing
			// constructor or a failed cast, ends up as a JMSException with the original linked.
			JMSException jmsE = new JMSException( e.toString() );
			jmsE.setLinkedException( e );
			throw jmsE;
		}

	}


	public void setConnection(STCConnection con) throws JMSException { 
		connection_ = con;
		if (connection_ instanceof TopicConnection) 
		  isTopic_ = true;
		else 
           isTopic_ = false;
	}

	public boolean getIsTopic(){
		return isTopic_;
	}
	/**
	 * create a socket for this session
	 */
	public String registerSession( STCSession session ) 
		throws JMSException 
	{
		SessionSocket sessionSocket = null;
		String sessionKey = null;
		// Becomes true only after the socket is stored, so the finally block closes a half-built
		// socket on any failure, including the IOException path below.
		boolean clean = false;
		try { 
			sessionSocket = new SessionSocket( connection_.getHost(), 
                                               connection_.getPort(), 
                                               session.getTransacted(),
                                               isTopic_
                                             );
			sessionSocket.setConnection( connection_ );
			// put in map under a fresh key
			sessionKey = IdGenerator.uid();
			synchronized( sessionSockets_ ) { 
				sessionSockets_.put( sessionKey, sessionSocket );
			}
			// Only the first successful registration sets the connection socket and id; later
			// sessions leave them alone.
			if (null == connectionSocket_) {
				connectionId_ = sessionSocket.getId();
				connectionSocket_ = sessionSocket;
			}
			clean = true;
		}
		catch ( IOException ioe ) { 
			JMSException jmse = new JMSException("Could not create session, connection may be dropped");
			jmse.setLinkedException( ioe );
			((BaseConnectionMgr)connMgr_).handleException( jmse );
			throw jmse;
		}
		finally { 
			// if something went wrong try to close the socket
			if ((!clean) && (null != sessionSocket)) { 
				try { 
					sessionSocket.close();
				} 
				catch (Exception e2){};
			}
		}

		if (Trace.isTraceOn())
		Trace.printTrace(Trace.MS_SEVERITY_INFO,
			true, 
			"SocketProtocolMgr", 
			"registerSession", 
			", sessionid=" + ((sessionSocket != null) ? Long.toString(sessionSocket.sessionId_) : "null") + ", sessionkey=" + sessionKey + ", ends." );
		return sessionKey;
	}
	
	/**
	 * creates a consumer socket in the given session and hands it to the connection manager
	 */
	public String registerConsumer( STCMessageConsumer consumer,
		                        ProtocolMessageListener pmListener,
                                        String sessionKey
                                      ) throws JMSException
	{
		// An unknown session key throws before any socket work is done.
		SessionSocket sessionSocket = getSessionSocket( sessionKey );
		String consumerKey = null;
		ConsumerSocket consumerSocket = null;
		try { 
			String durableName = null;
			// Only topic subscribers supply a durable name; other consumers pass null.
			if (consumer instanceof TopicSubscriber) { 
				// subscriber
				durableName = ((STCTopicSubscriber)consumer).getDurableName();
			}
			consumerKey = sessionSocket.createConsumerSocket( consumer.getDestination(), 
					                                   consumer.getMessageSelector(), 
					                                   durableName,
											           pmListener
					                                );
			consumerSocket = sessionSocket.getConsumerSocket( consumerKey );
			// The consumer key is both the manager's handle and the key that unregisterConsumer
			// later removes; with ThreadPerConnectionMgr this call starts a delivery thread for
			// the socket.
			connMgr_.addConnection( consumerKey, consumerSocket );
		}
		catch ( IOException ioe ) { 
			JMSException jmse = new JMSException("Could not create consumer, connection may be dropped");
			jmse.setLinkedException( ioe );
			((BaseConnectionMgr)connMgr_).handleException( jmse );
			throw jmse;
		}
		if (Trace.isTraceOn())
		Trace.printTrace(Trace.MS_SEVERITY_INFO,
			true, 
			"SocketProtocolMgr", 
			"registerConsumer", 
			", sessionid=" + ((sessionSocket != null) ? Long.toString(sessionSocket.sessionId_) : "null") + ", mcid=" + ((consumerSocket != null) ? Long.toString(consumerSocket.pubSubId_) : "null") + ", mckey=" + consumerKey + ", ends." );
		return consumerKey;
	}

	/**
	 * returns the session socket with the given id
	 */
	public SessionSocket getSessionSocket(String sessionKey)
		throws JMSException 
	{
		SessionSocket sessionSocket = null;
		synchronized( sessionSockets_ ) { 
			sessionSocket = (SessionSocket)sessionSockets_.get( sessionKey );
		}
		// This JMSException has no linked IOException, so callers that test the link do not report
		// a missing key to handleException.
		if (null == sessionSocket) {
			throw new JMSException( "Cannot find session socket for id=" + sessionKey);
		}
		return sessionSocket;
	}

	public ConsumerSocket getConsumerSocket( String sessionKey, String msgConsumerKey )
		throws JMSException 
	{
		// Same lookup as getSessionSocket, done inline, then the consumer socket is fetched by its
		// key.
		SessionSocket sessionSocket = null;
		synchronized( sessionSockets_ ) { 
			sessionSocket = (SessionSocket)sessionSockets_.get( sessionKey );
		}
		if (null == sessionSocket) {
			throw new JMSException( "Cannot find session socket for id=" + sessionKey);
		}
		return sessionSocket.getConsumerSocket( msgConsumerKey );
	}
	
	public String registerProducer( STCMessageProducer producer,
			                        String sessionKey 
			                      ) throws JMSException
	{
                SessionSocket sessionSocket = getSessionSocket( sessionKey );
		String producerKey = null;
                try { 
                        // Producer sockets are not handed to the connection manager; they only
                        // send.
                        producerKey = sessionSocket.createProducerSocket( producer.getDestination() );
                        
                }
                catch (IOException ioe) {
						JMSException jmse = new JMSException("Could not create producer, connection may be dropped");
						jmse.setLinkedException( ioe );
						((BaseConnectionMgr)connMgr_).handleException( jmse );
						throw jmse;
                }
		
		return producerKey;                    
	}


	public void unregisterSession( String sessionKey )
		throws JMSException 
	{
		SessionSocket sessionSocket = null;
		synchronized( sessionSockets_ ) {
			// The entry is removed before closing, so the key no longer resolves even if the close
			// throws.
			sessionSocket = (SessionSocket)sessionSockets_.remove( sessionKey );
		}
		if (null != sessionSocket) {
			// The connection socket stays open because connection-level operations still use it;
			// close() shuts it.
			if (!sessionSocket.equals(connectionSocket_))
				try { 
					sessionSocket.close();
				}
				catch ( IOException ioe ) { 
					JMSException jmse = new JMSException("Could not close session, connection may be dropped");
					jmse.setLinkedException( ioe );
					((BaseConnectionMgr)connMgr_).handleException( jmse );
					throw jmse;
				}
		}
	}
	
	public void unregisterConsumer( String sessionKey, String consumerKey )
		throws JMSException 
	{
		// tell connection manager to not maintain the socket anymore
		try { 
			// The manager drops its entry before the session socket removes the consumer, so this
			// happens even when the session key turns out to be unknown.
			connMgr_.removeConnection( consumerKey );

			// then unregister 
			SessionSocket sessionSocket = getSessionSocket( sessionKey );
			sessionSocket.removeConsumerSocket( consumerKey );
		}
		catch ( JMSException jmsE ) { 
				// A linked IOException marks a connection failure and is reported to the manager;
				// any other JMSException is only rethrown. The same rule is used by the delegating
				// methods below.
				Exception linkedException = jmsE.getLinkedException();
				if (linkedException != null &&
				    linkedException instanceof java.io.IOException) { 

					((BaseConnectionMgr)connMgr_).handleException( jmsE );
				}
				throw jmsE;
    	}

	}

	public void unregisterProducer( String sessionKey, String producerKey )
		throws JMSException 
	{
		try { 
			SessionSocket sessionSocket = getSessionSocket( sessionKey );
			sessionSocket.removeProducerSocket( producerKey );
		}
		catch ( JMSException jmsE ) {
				Exception linkedException = jmsE.getLinkedException();
				if (linkedException != null &&
				    linkedException instanceof java.io.IOException) { 

					((BaseConnectionMgr)connMgr_).handleException( jmsE );
				}
				throw jmsE;
    	}


	}

	public void setMessageListener( MessageListener msgListener,  
			                        String sessionKey,
			                        String msgConsumerKey
			                       ) throws JMSException
	{
		SessionSocket sessionSocket = getSessionSocket( sessionKey );
		// Failures here are thrown straight to the caller without being reported to the manager.
		sessionSocket.setMessageListener( msgListener, msgConsumerKey );
	}

	public void publish( STCMessage msg, String sessionKey, String producerKey )
		throws JMSException
	{
		try { 
			SessionSocket sessionSocket = getSessionSocket( sessionKey );	
			sessionSocket.publish( msg, producerKey );
		}catch ( JMSException jmsE ) {
				Exception linkedException = jmsE.getLinkedException();
				if (linkedException != null &&
				    linkedException instanceof java.io.IOException) { 

					((BaseConnectionMgr)connMgr_).handleException( jmsE );
				}
				throw jmsE;
    	}

	}

	public Message receive( String sessionKey, 
		                           String msgConsumerKey, 
		                           long timeout 
		                          ) throws JMSException
	{
		try { 	SessionSocket sessionSocket = getSessionSocket( sessionKey );	
			// The timeout is passed through unchanged to the session socket's receive.
			return sessionSocket.receive( msgConsumerKey, timeout );
			}catch ( JMSException jmsE ) {
				Exception linkedException = jmsE.getLinkedException();
				if (linkedException != null &&
				    linkedException instanceof java.io.IOException) { 

					((BaseConnectionMgr)connMgr_).handleException( jmsE );
				}
				throw jmsE;
    	}

	}

	public void acknowledge( STCMessage message, String sessionKey ) 
		throws JMSException
	{
		try { 
			SessionSocket sessionSocket = getSessionSocket( sessionKey );
			sessionSocket.acknowledge( message );
		}catch ( JMSException jmsE ) {
				Exception linkedException = jmsE.getLinkedException();
				if (linkedException != null &&
				    linkedException instanceof java.io.IOException) { 

					((BaseConnectionMgr)connMgr_).handleException( jmsE );
				}
				throw jmsE;
    	}

	}

	public void commit( String sessionKey ) throws JMSException
	{
		try { 
			SessionSocket sessionSocket = getSessionSocket( sessionKey );
			sessionSocket.commit();
		}
		catch ( JMSException jmsE ) {
				Exception linkedException = jmsE.getLinkedException();
				if (linkedException != null &&
				    linkedException instanceof java.io.IOException) { 

					((BaseConnectionMgr)connMgr_).handleException( jmsE );
				}
				throw jmsE;
    	}

	}


	public void rollback( String sessionKey ) throws JMSException 
	{
		try { 
			SessionSocket sessionSocket = getSessionSocket( sessionKey );
			sessionSocket.rollback();
		}
		catch ( JMSException jmsE ) {
				Exception linkedException = jmsE.getLinkedException();
				if (linkedException != null &&
				    linkedException instanceof java.io.IOException) { 

					((BaseConnectionMgr)connMgr_).handleException( jmsE );
				}
				throw jmsE;
    	}

	}

	public void unsubscribe( String sessionKey, String subscriptionKey ) throws JMSException
	{
		try { 
			SessionSocket sessionSocket = getSessionSocket( sessionKey );
			sessionSocket.unsubscribe( subscriptionKey );
		}
		catch ( JMSException jmsE ) {
				Exception linkedException = jmsE.getLinkedException();
				if (linkedException != null &&
				    linkedException instanceof java.io.IOException) { 

					((BaseConnectionMgr)connMgr_).handleException( jmsE );
				}
				throw jmsE;
    	}

	}

	public void recover( String sessionKey ) throws JMSException
	{
		try { 
			SessionSocket sessionSocket = getSessionSocket( sessionKey );
			sessionSocket.recover();
		}
		catch ( JMSException jmsE ) {
				Exception linkedException = jmsE.getLinkedException();
				if (linkedException != null &&
				    linkedException instanceof java.io.IOException) { 

					((BaseConnectionMgr)connMgr_).handleException( jmsE );
				}
				throw jmsE;
    	}

	}

	public synchronized void start() throws JMSException 
	{
		// Synchronized so that start and stop reach the connection manager one at a time.
		connMgr_.start();
	}
	
	public synchronized void stop() throws JMSException 
	{
		connMgr_.stop();
	}

	public void close() throws JMSException 
	{
		// An IOException from closing the connection socket is ignored so the manager is still
		// closed.
		if (connectionSocket_ != null)
			try { 
				connectionSocket_.close();
			}
			catch( IOException ioe ) {} // do nothing

		connMgr_.close();
	}




/*************************  Xa Connection Manager *************************/

	public void xacommit( String sessionKey, Xid xid ) throws JMSException {
		try { 
			SessionSocket sessionSocket = getSessionSocket( sessionKey );
			sessionSocket.xacommit( xid );
		}
		catch ( JMSException jmsE ) {
				Exception linkedException = jmsE.getLinkedException();
				if (linkedException != null &&
				    linkedException instanceof java.io.IOException) { 

					((BaseConnectionMgr)connMgr_).handleException( jmsE );
				}
				throw jmsE;
    	}
	}

	public void xarollback( String sessionKey, Xid xid ) throws JMSException {
		try { 
			SessionSocket sessionSocket = getSessionSocket( sessionKey );
			sessionSocket.xarollback( xid );
		}
		catch ( JMSException jmsE ) {
				Exception linkedException = jmsE.getLinkedException();
				if (linkedException != null &&
				    linkedException instanceof java.io.IOException) { 

					((BaseConnectionMgr)connMgr_).handleException( jmsE );
				}
				throw jmsE;
    	}

	}

	public Xid[] xarecover( String sessionKey ) throws JMSException {
		try { 
			SessionSocket sessionSocket = getSessionSocket( sessionKey );
			// Returns whatever Xid array the session socket's xarecover gives back.
			return sessionSocket.xarecover();
		}
		catch ( JMSException jmsE ) {
				Exception linkedException = jmsE.getLinkedException();
				if (linkedException != null &&
				    linkedException instanceof java.io.IOException) { 

					((BaseConnectionMgr)connMgr_).handleException( jmsE );
				}
				throw jmsE;
    	}
	}

	public int xaprepare( String sessionKey, Xid xid ) throws JMSException {
		try { 
			SessionSocket sessionSocket = getSessionSocket( sessionKey );
			// The int result comes from the session socket's xaprepare and is returned unchanged.
			return sessionSocket.xaprepare( xid );
		}
		catch ( JMSException jmsE ) {
				Exception linkedException = jmsE.getLinkedException();
				if (linkedException != null &&
				    linkedException instanceof java.io.IOException) { 

					((BaseConnectionMgr)connMgr_).handleException( jmsE );
				}
				throw jmsE;
    	}

	}

	public long getSessionId( String sessionKey ) throws JMSException {
		SessionSocket sessionSocket = getSessionSocket( sessionKey );
		// For the first session registered, this equals getConnectionId.
		return sessionSocket.getId();
	}

	public long getConsumerId( String sessionKey, String msgConsumerKey ) throws JMSException {
		SessionSocket sessionSocket = getSessionSocket( sessionKey );
		// Fetches the consumer socket from its session by key and returns that socket's id.
		ConsumerSocket consumerSocket = sessionSocket.getConsumerSocket( msgConsumerKey );
		return consumerSocket.getId();
	}

	public void setExceptionListener(ExceptionListener eListener) throws JMSException {
		connMgr_.setExceptionListener( eListener );
	}

	/**
	 * Returns 0 until a session has been registered.
	 */
	public long getConnectionId() {
		return connectionId_;
	}

	public void deleteTemporaryDestination(STCDestination destination) throws JMSException {
		// Needs at least one registered session; before that connectionSocket_ is null and this
		// throws NullPointerException.
		connectionSocket_.deleteTemporaryDestination( destination );
	}

	public void changeDestination(String sessionKey, String subscriptionKey, STCDestination toDestination)
			throws JMSException {
		SessionSocket sessionSocket = getSessionSocket( sessionKey );
		// Errors here are thrown straight to the caller without the IOException check used
		// elsewhere.
		sessionSocket.changeDestination( subscriptionKey, toDestination );
	}

	public void createServerSession(String sessionKey, long mainSessionId, long consumerId) throws JMSException {		
		SessionSocket sessionSocket = getSessionSocket( sessionKey );
		// Both ids are handed to the session socket as given; no lookup or check is done here.
		sessionSocket.createServerSession( mainSessionId, consumerId );
	}
/*************************  Xa Connection Manager END *************************/		
}
