package com.jaldelor.jms.sockets;

import com.jaldelor.jms.client.STCDestination;
import com.jaldelor.jms.common.ErrorCode;
import com.jaldelor.jms.message.STCMessage;
import com.jaldelor.jms.util.Trace;

import java.io.IOException;
import java.net.SocketException;
import java.util.Random;

import javax.jms.DeliveryMode;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

/**
 * Producer side of a session socket. The constructor registers the producer with the server. Each
 * publish then sends one data message to destination_, stamped with a message ID and this socket's
 * next publish sequence number.
 */
class ProducerSocket extends STCSocket 
{
	STCDestination destination_ = null;
	long sessionId_ = 0;
  int serverPid_ = 0; 
  String serverHostName_ = null;

	long pubSubId_ = 0;   // Subscriber ID or Message producer ID depending on type of socket.
  long sequenceNumber_ = 1;
  boolean dirty_ = false;
  boolean closeWaitCommit_ = false;


	ProducerSocket(
          String host, int port,
          long sessionId, int serverPid, String serverHostName,
          long pubSubId,
          STCDestination dest, boolean isTopic)
			throws IOException, SocketException, JMSException
	{ 
		super(host,port);

		if (Trace.isTraceOn())
			Trace.printTrace(Trace.MS_SEVERITY_INFO, true, "ProducerSocket", "<init>", " sessionid=" + sessionId + ", mpid=" + pubSubId + ", begins after connected.");

		destination_ = dest;
		sessionId_   = sessionId;
    serverPid_   = serverPid;
    serverHostName_ = serverHostName;
		pubSubId_    = pubSubId;
    isTopic_     = isTopic;

		// The same registration message is resent on every retry.
		PublishIMessage pubit = new PublishIMessage(destination_, sessionId_, pubSubId_, isTopic_);

    int timeOutCount = 0;
    AcknowledgeIMessage ackit;
    // Loop if producer creation is timed out in case the server is busy doing recovery.
    while (true)
    {
		  writeIMessage(pubit);
		  ackit = (AcknowledgeIMessage)readIMessage(IMessage.ACKNOWLEDGE);
		  if (ackit.m_blStatus)
        return;  // Return normally
      // Only SERVER_RECOVERING is retried. Any other failure leaves the loop and is mapped to an
      // exception below.
      if (ackit.m_byErrorCode != AcknowledgeIMessage.SERVER_RECOVERING)
        break;
      // Allows at most 11 attempts and 10 sleeps of 20s, so about 200s pass before giving up.
      if (timeOutCount >= 10)
        throw new JMSException("Producer creation timed out while server is recovering", ErrorCode.JE_CODE_E_CREATION);

      // Timed out because server is busy doing recovery. Wait for 20s and then try again.
			try{ Thread.sleep(20000); }
			catch(InterruptedException ie){
				// An interrupt ends the retries and stays set on the thread.
				Thread.currentThread().interrupt();
				throw new JMSException("Producer creation interrupted while server is recovering", ErrorCode.JE_CODE_E_CREATION);
			}
      ++timeOutCount;
    }

		// Creating a producer to an invalid destination throws InvalidDestinationException.
		if (ackit.m_byErrorCode == AcknowledgeIMessage.INVALID_DESTINATION)
			throw new InvalidDestinationException("Cannot create producer for invalid destination");
    else
      // Err if server failed to create the producer.
			throw new JMSException("Cannot create producer socket", ErrorCode.JE_CODE_E_CREATION);
	}

	// Package level
	long getId() 
	{ 
		return pubSubId_;
	}

  /**
   * Not synchronized itself, because only publish calls it and publish holds the lock.
   * Post-increment means the first message gets 1.
   */
  private long getNextSequenceNumber()
  {
    return sequenceNumber_++;
  }

  // Package level
  synchronized long getLastSequenceNumber()
  {
    // Returns the number given to the latest publish, or 0 before any publish.
    return sequenceNumber_ - 1;
  }

	// Package level
	synchronized void publish(STCMessage msg, boolean blNoWait) 
		throws JMSException
	{
		// Some enforcement of the API spec.
		if (!((STCDestination)msg.getJMSDestination()).getName().equals(destination_.getName()))
			throw new JMSException("Message destination and socket destination do not match");

    // Update the JMSMessageID of the outgoing message.
    setMessageID(msg);
		try
		{
			// Form a data message.
			DataIMessage dataMsgout = new DataIMessage();
			Envelope envelope = dataMsgout.getEnvelope();

      // The number is taken before the write, so a failed write still advances the counter.
      envelope.m_lPublishSequenceNumber = getNextSequenceNumber();
			// Envelope persistence: include msg delivery mode in data msg
			if (msg.getJMSDeliveryMode() == DeliveryMode.PERSISTENT)
				envelope.m_bPersistent = 1;
			else
				envelope.m_bPersistent = 0;

			// Other envelope params
			envelope.m_lExpiration = msg.getJMSExpiration();
			envelope.m_lTimestamp = msg.getJMSTimestamp();

			writeIMessage(dataMsgout, msg);

      // If the topic is a reply temp destination, or if it is not a non-blocking send, expect a reply from the server.
      if (destination_.isExistingTempDest() || blNoWait == false)
      {
        AcknowledgeIMessage ackit = (AcknowledgeIMessage)readIMessage(IMessage.ACKNOWLEDGE);
        if (!ackit.m_blStatus)
        {
          // Send/publish failed. Set exception type based on error code.
          if (ackit.m_byErrorCode == AcknowledgeIMessage.INVALID_DESTINATION)
            throw new InvalidDestinationException("Publish/send to invalid destination");
          else
            throw new JMSException("Publish/send failed", ErrorCode.JE_CODE_E_GENERAL);
        }
      }

      // Reached only after the write, and the ack when one was awaited, succeed. Callers clear it
      // through setDirty.
      dirty_ = true;
		} 
		catch(IOException ioe) 
		{
			JMSException jmse = new JMSException("Connection dropped", ErrorCode.JE_CODE_E_CONNECTION);
			jmse.setLinkedException(ioe);
			throw jmse;
		}
	} 

  /**
   * One generator is shared by every producer socket and is locked while drawing.
   */
  static Random random = new Random();

  /** The format of the message id is 
  * ID:rrrrrrrr:ssssssss:pppppppp:host:tttttttt
  * where rrrrrrrr is a random 32bits integer in hex,
  * ssssssss is the session id in hex,
  * pppppppp is the server process id in hex,
  * host is the server hostname,
  * tttttttt is the current time in milliseconds in hex.
  **/
  private void setMessageID(STCMessage msg)
  {
    StringBuffer sb = new StringBuffer("ID:");
    synchronized (random)
    {
      // toHexString drops leading zeros, so field widths vary. A session id of 26 gives "1a", not
      // "0000001a".
      sb.append(Integer.toHexString(random.nextInt()));
    }
    sb.append(":").append(Long.toHexString(sessionId_));
    sb.append(":").append(Integer.toHexString(serverPid_));
    sb.append(":").append(serverHostName_);
    sb.append(":").append(Long.toHexString(System.currentTimeMillis()));
    try
    {
      msg.setJMSMessageID(sb.toString());
    }
    catch (JMSException jmsEx)
    { 
    }  
  }

  void setDirty(boolean b){ dirty_ = b; }
  boolean isDirty() { return dirty_; }

  void setCloseWaitCommit(boolean b) { closeWaitCommit_ = b; }
  boolean isCloseWaitCommit() { return closeWaitCommit_; }

  public void changeDestination(STCDestination newDest) throws JMSException
  {
    // Destinations are compared by name only.
    if (newDest.getName().equals(destination_.getName()))
      return;  // Nothing to do because it's the same destination.
    try
    {
      // Only call this before publish/send. No need to wait for ACK.
      PublishIMessage pubit = new PublishIMessage(newDest, sessionId_, pubSubId_, isTopic_);
      // No ack is read here. destination_ changes only if this write did not throw.
      writeIMessage(pubit);
    }
    catch (IOException ioe)
    {
      JMSException jmse = new JMSException("Connection dropped", ErrorCode.JE_CODE_E_CONNECTION);
      jmse.setLinkedException(ioe);
      throw jmse;
    }
    destination_ = newDest;  // Successfully changed. Set the new destination.
  }

}
