package com.jaldelor.jms.sockets;

import com.jaldelor.jms.client.ProtocolMessageListener;
import com.jaldelor.jms.client.STCDestination;
import com.jaldelor.jms.client.STCSession;
import com.jaldelor.jms.common.ErrorCode;
import com.jaldelor.jms.message.STCMessage;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;

import javax.jms.JMSException;

/**
 * Queue-side consumer socket. deliverMessage reads one data message per call and passes it to
 * listener_.
 */
class ReceiverSocket extends ConsumerSocket
{
	public ReceiverSocket(
          String host, int port,
          long sessionId,
          ProtocolMessageListener listener,
          String listenerTag,
          long pubSubId,
          STCDestination dest, String messageSelector,
          String subName, boolean isTopic) 
	throws IOException, SocketException, JMSException
	{
    super(host, port, 
      sessionId, 
      listener, listenerTag, 
      pubSubId,
      dest, messageSelector, 
      subName, isTopic);
	}

	/**
	 * Returns true after a delivery, which may be an empty message. Returns false if the socket is
	 * not live or no data arrived within timeout. A timeout of 0 waits without limit, as
	 * setSoTimeout(0) does.
	 */
	boolean deliverMessage(int timeout) throws JMSException, InterruptedException
	{
		if (timeout < 0)
			throw new JMSException("Timeout in deliverMessage must be >= 0.");

		// Check socket validity.
		if (!isLive())
			return false;

		try {

			socket_.setSoTimeout(timeout);  // Needed from time to time for correct exit from thread.

      // If a JMS message listener is set.
      if (jmsMessageListener_ != null)
        receive(1L);

      // Fetched once by listener tag. This assumes listener_ is an STCSession.
      if (consumer_ == null)
			  consumer_= ((STCSession)listener_).getConsumer(listenerTag_);

			DataIMessage dataIMsg = (DataIMessage)readIMessage(IMessage.DATA);
      if (dataIMsg == null)
        throw new JMSException("Failure to read message in consumer socket stream.", ErrorCode.JE_CODE_E_FORMAT);

			Envelope recvedEnvelope = dataIMsg.getEnvelope();
      // To be sure we don't make some other tests on sequenceNumber in different threads, grab the lock.
			synchronized(this) { sequenceNumber_ = recvedEnvelope.m_lSequenceNumber; }
      consumer_.setOnDelivery(true);
			STCMessage msg;
			// ROLLBACK_MARKER and NULL_MESSAGE carry no body. The first leaves the request open; the
			// second ends it.
			if (sequenceNumber_ == STCSession.ROLLBACK_MARKER)
			{
			  // The server sent no message; deliver an empty one.
			  msg = new STCMessage();
			}
      else if (sequenceNumber_ == STCSession.NULL_MESSAGE)
      {
        // The server sent no message; deliver an empty one and end the request.
			  msg = new STCMessage();
        setInRequest(false);
      }
			else
			{
        // A real message: read the body from the stream.
        msg =  dataIMsg.getMessageFromStream(dis_);
        setInRequest(false);
			}

      msg.setSequenceNumber(sequenceNumber_);
      msg.setConsumerId(listenerTag_);

			// onMessage may throw, so the finally block also clears the on-delivery flag.
			listener_.onMessage(msg);  // Client can set the dirty flag(s).
			consumer_.setOnDelivery(false);
			return true;
		}
		catch (InterruptedException ie)
		{
			throw ie;
		}
		catch(InterruptedIOException ioe)
		{
			// No data right now
			return false;
		}
		catch(IOException ioe)
		{
			JMSException jmse = new JMSException("Connection dropped", ErrorCode.JE_CODE_E_CONNECTION);
			jmse.setLinkedException(ioe);
			throw jmse;
		}
		finally
		{
			if (consumer_ != null)
        consumer_.setOnDelivery(false);
		}
	}	

}
