/*
 * Client side of one broker session over its own socket. The constructor does a handshake to get a
 * session id, then creates producer and consumer sockets. These are stored in maps under generated
 * string keys, and callers pass those keys back for publish, receive, listener, acknowledge and
 * close calls. Local commit and rollback, and the XA calls through xaactions, each send one
 * message that carries every registered producer and consumer, then wait for an ACKNOWLEDGE reply.
 * On success they move consumer sequence numbers, close producers whose close was deferred and
 * clear dirty flags. A static set of durable subscription terms rejects a second durable
 * subscriber with the same name on the same destination within one session.
 */
package com.jaldelor.jms.sockets;

import com.jaldelor.jms.client.ProtocolMessageListener;
import com.jaldelor.jms.client.STCDestination;
import com.jaldelor.jms.common.ErrorCode;
import com.jaldelor.jms.message.STCMessage;
import com.jaldelor.jms.util.IdGenerator;
import com.jaldelor.jms.util.Trace;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TransactionRolledBackException;
import javax.transaction.xa.Xid;

public class SessionSocket extends STCSocket {
  /**
   * Session id from the handshake reply, where 0 means the server refused. It is passed to
   * producer and consumer sockets and to several server messages.
   */
  long sessionId_ = 0;
  /**
   * serverHostName_ and serverPid_ come from the handshake reply and are only handed on to each
   * ProducerSocket.
   */
  private String serverHostName_ = null;
  private int serverPid_ = 0;
  /**
   * One counter shared by producers and consumers of this session, so their ids never repeat
   * within it.
   */
  private long pubSubCounter_ = 0L;
  /**
   * Fixed at construction. When true, acknowledgments wait for commit and only commit and rollback
   * act. When false, only recover acts.
   */
  private boolean transacted_ = false;
  /**
   * Maps the key returned by createProducerSocket to its ProducerSocket. A transacted producer
   * closed while dirty stays here until commit, rollback or xaprepare closes it.
   */
  private HashMap producers_ = null;
  /**
   * Maps the key returned by createConsumerSocket to its ConsumerSocket; the same key is also
   * given to the consumer socket itself.
   */
  private HashMap consumers_ = null;
  /**
   * Durable consumers already removed by removeConsumerSocket, kept under their old key so
   * unsubscribe can find them. An entry leaves only on a successful unsubscribe.
   */
  private HashMap closedDurables_ = null;
  /**
   * Static, so all SessionSocket instances in the JVM share it; access is guarded by synchronizing
   * on the set. Example: host "h", port 7555, session 3, destination "T" and durable name "d" give
   * the term "h75553T:d".
   */
  private static HashSet durSubs_ = new HashSet();//host+port+sessionId+destinationName+":"+durName
  /**
   * Xid of the last successful xaprepare, cleared again by xacommit and xarollback.
   */
  private Xid xid_ = null;

  SessionSocket(String host, int port, boolean aTransaction, boolean isTopic)
    throws IOException, SocketException, JMSException {
    super(host, port);
    producers_ = new HashMap();
    consumers_ = new HashMap();
    closedDurables_ = new HashMap();
    transacted_ = aTransaction;
    isTopic_ = isTopic;
    // Handshake: sends a request with session id 0, then blocks until a SESSION reply arrives
    // whose session id, host name and pid are kept.
    writeIMessage(new SessionIMessage(0L, transacted_, isTopic_));
    SessionIMessage am = (SessionIMessage) readIMessage(IMessage.SESSION);
    sessionId_ = am.getSessionId();
    serverHostName_ = am.getHostName();
    serverPid_ = am.getPid();
    if (sessionId_ == 0) {
      throw new JMSException("Cannot create session.", ErrorCode.JE_CODE_E_CREATION);
    }
    if (Trace.isTraceOn())
      Trace.printTrace(Trace.MS_SEVERITY_INFO, true, "SessionSocket", "<init>", ", sessionid=" + sessionId_ + ", ends.");
  }

  long getId() {
    return sessionId_;
  }

  /**
   * Synchronized on this, so concurrent creations get distinct ids. Post-increment hands out 0
   * first, then 1, 2 and so on.
   */
  private synchronized long getNextPubSubId() {
    return pubSubCounter_++;
  }

  String createProducerSocket(STCDestination aDestination)
    throws IOException, SocketException, JMSException {
    // Each producer opens its own socket to the same host and port, tagged with this session's id,
    // the server pid and host name, and a fresh id.
    ProducerSocket mp = new ProducerSocket(host_, port_, sessionId_, serverPid_, serverHostName_,
      getNextPubSubId(), //mpid
      aDestination, isTopic_);
    mp.setConnection(connection_);
    // The map key is generated separately from the producer id. Callers must keep it for publish,
    // changeDestination and removeProducerSocket.
    String mpkey = IdGenerator.uid();
    synchronized (producers_) {
      producers_.put(mpkey, mp);
    }

    if (Trace.isTraceOn()) {
      Trace.printTrace(
        Trace.MS_SEVERITY_INFO,
        true,
        "SessionSocket",
        "createProducerSocket",
        ", sessionid="
          + sessionId_
          + ", mpid="
          + (mp != null ? Long.toString(mp.pubSubId_) : "null")
          + ", mpkey="
          + mpkey
          + ", ends.");
    }
    return mpkey;
  }

  /**
   * @param aDestination STCDestination
   * @throws IOException
   * @throws SocketException
   * @return String
   */
  String createConsumerSocket(
    STCDestination aDestination,
    String messageSelector,
    String aDurName,
    ProtocolMessageListener protocolMessageListener)
    throws IOException, SocketException, JMSException {

    ConsumerSocket mc = null;
    // The key is made before the socket because the consumer constructor needs it.
    String mckey = IdGenerator.uid();
    // A topic session gets a plain ConsumerSocket; any other session gets a ReceiverSocket, which
    // is stored and used as a ConsumerSocket.
    if (isTopic_) {
      mc =
        new ConsumerSocket(
          host_,
          port_,
          sessionId_,
          protocolMessageListener,
          mckey,
          getNextPubSubId(), //mcid
          aDestination,
          messageSelector,
          aDurName,
          isTopic_);
    } else {
      mc =
        new ReceiverSocket(
          host_,
          port_,
          sessionId_,
          protocolMessageListener,
          mckey,
          getNextPubSubId(), //mcid
          aDestination,
          messageSelector,
          aDurName,
          isTopic_);
    }
    // The consumer is registered before the duplicate check below, so a rejected durable consumer
    // has to be taken back out of consumers_.
    mc.setConnection(connection_);
    synchronized (consumers_) {
      consumers_.put(mckey, mc);
    }

    if (Trace.isTraceOn()) {
      Trace.printTrace(
        Trace.MS_SEVERITY_INFO,
        true,
        "SessionSocket",
        "createConsumerSocket",
        ", sessionid="
          + sessionId_
          + ", mcid="
          + (mc != null ? Long.toString(mc.pubSubId_) : "null")
          + ", after adding ConsumerSocket to consumer list.");
    }

    // check durname existence for this destinationname
    // a client is host.port.session (NOT host.port.session.monitor)
    if (aDurName != null) {
      // The term is built from the consumer's own destination and durable name. The same formula
      // in removeConsumerSocket must match it exactly, or the term is never removed.
      String durSubTerm =
        host_ + port_ + sessionId_ + mc.getDestination().getName() + ":" + mc.getDurableName();
      synchronized (durSubs_) {
        // The check and the add happen under one lock, so two threads cannot both register the
        // same term.
        if (durSubs_.contains(durSubTerm)) {
          // The consumer made above is not kept: it leaves consumers_ and is closed.
          synchronized (consumers_) {
            consumers_.remove(mckey);
          }
          // An IOException on this close is dropped so that the caller gets the
          // duplicate-subscription JMSException instead.
          try {
            mc.close();
          } catch (IOException e) {
          }
          throw new JMSException(
            "Duplicate durable subscription '"
              + aDurName
              + "'"
              + " to destination '"
              + aDestination.getName()
              + "'",
            ErrorCode.JE_CODE_E_CREATION);
        }
        else
          durSubs_.add(durSubTerm);
      }
    }

    return mckey;
  }

  void removeProducerSocket(String producerId) throws JMSException {
    ProducerSocket mp = null;
    synchronized (producers_) {
      mp = (ProducerSocket) producers_.get(producerId);
    }
    // A transacted producer with pending work is not closed now. It is only marked, stays in
    // producers_, and is closed by closeCloseWaitCommitProducers after commit, rollback or
    // xaprepare.
    if (mp != null && transacted_ && mp.isDirty()) {
      mp.setCloseWaitCommit(true);
      return;
    }

    synchronized (producers_) {
      // If the key is unknown, remove returns null and the method only traces.
      mp = (ProducerSocket) producers_.remove(producerId);
    }
    if (Trace.isTraceOn()) {
      Trace.printTrace(
        Trace.MS_SEVERITY_INFO,
        true,
        "SessionSocket",
        "removeProducerSocket",
        ", sessionid="
          + sessionId_
          + ", mpid="
          + (mp == null ? "producerId not matched" : Long.toString(mp.pubSubId_))
          + ", after removing producer socket from producer list.");
    }
    if (mp != null) {
      try {
        mp.close();
      } catch (IOException e) {
        JMSException jmse = new JMSException("Could not close producer normally.");
        jmse.setLinkedException(e);
        throw jmse;
      }
    }
  }

  void removeConsumerSocket(String consumerId) throws JMSException {
    ConsumerSocket mc = null;
    synchronized (consumers_) {
      // The consumer is removed before closing, so its key no longer resolves even if close fails.
      mc = (ConsumerSocket) consumers_.remove(consumerId);
    }

    if (mc != null) {
      //closed durable subscribers do not call unsubscribe
      //so need to remove client/durName-Pair from set
      //client==hostname+port+sessionId+dest.name+":"+dur.name
      if (mc.isDurable()) {
        String durSubTerm =
          host_ + port_ + sessionId_ + mc.getDestination().getName() + ":" + mc.getDurableName();
        synchronized (durSubs_) {
          durSubs_.remove(durSubTerm);
        }
        closedDurables_.put(consumerId, mc);
      }

      if (Trace.isTraceOn()) {
        Trace.printTrace(
          Trace.MS_SEVERITY_INFO,
          true,
          "SessionSocket",
          "removeConsumerSocket",
          ", sessionid="
            + sessionId_
            + ", mcid="
            + mc.pubSubId_
            + ", after removing consumer socket from consumer list.");
      }

      try {
        mc.close();
      } catch (IOException e) {
        JMSException jmse = new JMSException("Could not close consumer normally.");
        jmse.setLinkedException(e);
        throw jmse;
      }
    }
  }

  void publish(STCMessage message, String mpkey) throws JMSException {
    if (Trace.isTraceOn()) {
      Trace.printTrace(
        Trace.MS_SEVERITY_INFO,
        true,
        "SessionSocket",
        "publish",
        ", bindport=" + port_ + ", sessionid=" + sessionId_ + ", begins");
    }
    // An unknown mpkey throws JMSException before anything is sent. The session's transacted flag
    // travels with every publish.
    getProducerSocket(mpkey).publish(message, transacted_);
  }

  Message receive(String mckey, long timeout) throws JMSException {
    if (Trace.isTraceOn()) {
      Trace.printTrace(
        Trace.MS_SEVERITY_INFO,
        true,
        "SessionSocket",
        "receive",
        ", bindport=" + port_ + ", sessionid=" + sessionId_ + ", begins.");
    }
    ConsumerSocket mc = getConsumerSocket(mckey);
    // An unknown mckey throws in getConsumerSocket; the timeout is passed to the consumer
    // unchanged.
    return mc.receive(timeout);
  }

  synchronized void setMessageListener(MessageListener messageListener, String mckey)
    throws JMSException {
    // With a key, only that consumer changes. With a null key, every consumer registered at this
    // moment gets the listener, read from an array snapshot rather than the live map.
    if (mckey != null) {
      ConsumerSocket mc = getConsumerSocket(mckey);
      mc.setMessageListener(messageListener);
    } else {
      if (!consumers_.isEmpty()) {
        // Get all consumers.
        Object[] tempArray = consumers_.values().toArray();
        for (int i = 0; i < tempArray.length; i++) {
          ConsumerSocket tempSocket = (ConsumerSocket) (tempArray[i]);
          tempSocket.setMessageListener(messageListener);
        }
      }
    }
  }

  void createServerSession(long mainSessionId, long consumerId) throws JMSException {
    try {
      // Asks the server to tie this socket's session to mainSessionId and consumerId. Anything but
      // a positive ACKNOWLEDGE fails.
      writeIMessage(new ServerIMessage(sessionId_, mainSessionId, consumerId, true, true, true));
      AcknowledgeIMessage am = (AcknowledgeIMessage) readIMessage(IMessage.ACKNOWLEDGE);
      if (!am.m_blStatus) {
        throw new JMSException("Failed to create server session.", ErrorCode.JE_CODE_E_GENERAL);
      }
    } catch (IOException e) {
      JMSException jmse =
        new JMSException(
          "Could not create server session, connection may be dropped",
          ErrorCode.JE_CODE_E_GENERAL);
      jmse.setLinkedException(e);
      throw jmse;
    }
  }

  synchronized void unsubscribe(String consumerId) throws JMSException {
    try {
      // Only consumers closed earlier as durables are found here, so an unknown id or a still open
      // subscriber throws before any message is sent.
      ConsumerSocket socket = (ConsumerSocket) closedDurables_.get(consumerId);
      if (socket == null) {
        throw new JMSException("Could not find closed durable subscriber with id='" + consumerId + "'");
      }

      writeIMessage(
        new UnsubscribeIMessage(
          socket.destination_,
          socket.getId(),
          sessionId_,
          socket.durableName_,
          socket.isDurable()));
      AcknowledgeIMessage am = (AcknowledgeIMessage) readIMessage(IMessage.ACKNOWLEDGE);
      if (!am.m_blStatus) {
        throw new JMSException("Failed to unsubscribe.", ErrorCode.JE_CODE_E_GENERAL);
      }

      // The entry is dropped only after a positive reply, so a failed unsubscribe can be retried
      // with the same id.
      closedDurables_.remove(consumerId);

    } catch (IOException e) {
      JMSException jmse =
        new JMSException(
          "Could not unsubscribe, connection may be dropped",
          ErrorCode.JE_CODE_E_CONNECTION);
      jmse.setLinkedException(e);
      throw jmse;
    }
  }

  void acknowledge(STCMessage message, ConsumerSocket consumer) throws JMSException {
    // consumer may be null, in which case only the commit message goes out.
    if (consumer != null)
      consumer.acknowledge(message, transacted_);

    // Without a transaction, the acknowledgment is sent at once as a CommitIMessage for this
    // consumer, and no reply is read. With a transaction, it waits for commit.
    if (!transacted_) {
      try {
        writeIMessage(new CommitIMessage(), null, consumer);
      } catch (IOException e) {
        JMSException jmse =
          new JMSException("Could not acknowledge, connection may be dropped");
        jmse.setLinkedException(e);
        throw jmse;
      }
    }
  }

  void acknowledge(STCMessage message) throws JMSException {
    // The consumer is looked up from the message's consumer id; an unknown id throws before
    // anything is acknowledged.
    ConsumerSocket consumer = getConsumerSocket(message.getConsumerId());
    consumer.acknowledge(message, transacted_);
    if (!transacted_) {
      try {
        writeIMessage(new CommitIMessage(), null, consumer);
      } catch (IOException e) {
        JMSException jmse =
          new JMSException("Could not acknowledge, connection may be dropped");
        jmse.setLinkedException(e);
        throw jmse;
      }
    }
  }
  /**
   * Each map read is done under the consumers_ lock; a missing key becomes a JMSException, never a
   * null return.
   */
  public ConsumerSocket getConsumerSocket(String mckey) throws JMSException {
    ConsumerSocket mc = null;
    synchronized (consumers_) {
      mc = (ConsumerSocket) consumers_.get(mckey);
    }
    if (mc == null)
      throw new JMSException("Could not find consumer socket with id='" + mckey + "'");
    return mc;
  }
  private ProducerSocket getProducerSocket(String producerId) throws JMSException {
    ProducerSocket socket = null;
    synchronized (producers_) {
      socket = (ProducerSocket) producers_.get(producerId);
    }
    if (socket == null) {
      throw new JMSException("Could not find producer socket with id='" + producerId + "'");
    }
    return socket;
  }
  public void commit() throws JMSException {
    if (Trace.isTraceOn()) {
      Trace.printTrace(
        Trace.MS_SEVERITY_INFO,
        true,
        "SessionSocket",
        "commit",
        " bindport="
          + port_
          + ", sessionid="
          + sessionId_
          + ", tx="
          + transacted_
          + ", begins.");
    }

    // A non-transacted session returns without contacting the server.
    if (!transacted_)
      return;
    try {
      // The producer and consumer maps themselves go into one commit message covering the whole
      // session.
      writeIMessage(new CommitIMessage(), producers_, consumers_);
      AcknowledgeIMessage am = (AcknowledgeIMessage) readIMessage(IMessage.ACKNOWLEDGE);
      if (!am.m_blStatus) {
        // TransactionRolledBackException is a JMSException, not an IOException, so it escapes the
        // catch below. Sequence numbers, deferred closes and dirty flags then stay as they were.
        throw new TransactionRolledBackException("Commit failed", ErrorCode.JE_CODE_E_ROLLBACK);
      }
      // Sequence numbers are committed only after the server confirmed.
      commitSequenceNumber();

      //If close/transacted set socket.closeWaitCommit remove at commit time
      closeCloseWaitCommitProducers();

      //tx propagation
      cleanDirtyProducerSocket();

    } catch (IOException e) {
      JMSException jmse =
        new JMSException(
          "Could not commit, connection may be dropped",
          ErrorCode.JE_CODE_E_ROLLBACK);
      jmse.setLinkedException(e);
      throw jmse;
    }
  }

  /**
   * Closed producers are taken out through the iterator, so the map shrinks safely during the
   * loop. A close that fails throws at once, leaving that producer and any later ones in the map
   * for the next pass.
   */
  void closeCloseWaitCommitProducers() throws JMSException {
    //If close/transacted set socket.closeWaitCommit remove at commit time
    Iterator it = producers_.keySet().iterator();
    while (it.hasNext()) {
      try {
        String key = (String) it.next();
        ProducerSocket mp = (ProducerSocket) producers_.get(key);
        if (mp.isCloseWaitCommit()) {
          mp.close();
          it.remove();
        }
      } catch (IOException e) {
        JMSException jmse = new JMSException("Could not close producer normally.");
        jmse.setLinkedException(e);
        throw jmse;
      }
    }
  }
  
  /**
   * Clears every remaining producer's dirty flag, so a later removeProducerSocket closes it
   * immediately instead of deferring.
   */
  void cleanDirtyProducerSocket() {
    // tx propagation
    Iterator it = producers_.values().iterator();
    while (it.hasNext()) {
      ProducerSocket mp = (ProducerSocket) it.next();
      mp.setDirty(false);
    }
  }
  
  void recover() throws JMSException {//aka rollback non tx
    if (Trace.isTraceOn()) {
      Trace.printTrace(
        Trace.MS_SEVERITY_INFO,
        true,
        "SessionSocket",
        "recover",
        " bindport="
          + port_
          + ", sessionid="
          + sessionId_
          + ", tx="
          + transacted_
          + ", begins.");
    }

    if (transacted_)
      return;

    // Producers are left out (null), and no ACKNOWLEDGE is read. Sequence numbers roll back only
    // if the write succeeded.
    try {
      writeIMessage(new RollbackIMessage(), null, consumers_);
      rollbackSequenceNumber();
    } catch (IOException e) {
      JMSException jmse =
        new JMSException(
          "Could not recover, connection may be dropped",
          ErrorCode.JE_CODE_E_ROLLBACK);
      jmse.setLinkedException(e);
      throw jmse;
    }
  }

  void rollback() throws JMSException {
    if (Trace.isTraceOn()) {
      Trace.printTrace(
        Trace.MS_SEVERITY_INFO,
        true,
        "SessionSocket",
        "rollback",
        ", bindport="
          + port_
          + ", sessionid="
          + sessionId_
          + ", tx="
          + transacted_
          + ", begins.");
    }

    if (!transacted_)
      return;
    try {
      // Unlike commit, sequence numbers roll back before the request is sent. The local rollback
      // therefore holds even if the write fails or the server reports failure.
      rollbackSequenceNumber();
      writeIMessage(new RollbackIMessage(), producers_, consumers_);

      AcknowledgeIMessage am = (AcknowledgeIMessage) readIMessage(IMessage.ACKNOWLEDGE);
      if (!am.m_blStatus) {
        throw new TransactionRolledBackException("Rollback failed", ErrorCode.JE_CODE_E_ROLLBACK);
      }

      //If close/transacted set socket.closeWaitCommit remove at rollback time
      closeCloseWaitCommitProducers();

      //tx propagation
      cleanDirtyProducerSocket();

    } catch (IOException e) {
      JMSException jmse =
        new JMSException(
          "Could not rollback, connection may be dropped",
          ErrorCode.JE_CODE_E_ROLLBACK);
      jmse.setLinkedException(e);
      throw jmse;
    }
  }

  void xacommit(Xid aXid) throws JMSException {
    if (Trace.isTraceOn()) {
      Trace.printTrace(
        Trace.MS_SEVERITY_INFO,
        true,
        "SessionSocket",
        "xacommit",
        ", bindport=" + port_ + ", sessionid=" + sessionId_ + ", begins.");
    }

    // A failed commit throws here, leaving xid_ and the sequence numbers untouched. Example:
    // xaprepare(X) then xacommit(X) commits sequence numbers, but xacommit(Y) with no matching
    // prepare changes none.
    xaactions(aXid, CommitIMessage.XACOMMIT_TYPE);
    //only commit sequence numbers for the xid of the preceding xaprepare
    if (sameXid(xid_, aXid))
      commitSequenceNumber();
      
    // Cleared after any completed commit, so a later call cannot match an old prepare.
    xid_ = null;
  }

  int xaprepare(Xid aXid) throws JMSException {
    if (Trace.isTraceOn()) {
      Trace.printTrace(
        Trace.MS_SEVERITY_INFO,
        true,
        "SessionSocket",
        "xaprepare",
        ", bindport=" + port_ + ", sessionid=" + sessionId_ + ", begins.");
    }
    
    // ret is always 0 when this returns; any failure throws before the deferred closes and dirty
    // cleanup below.
    int ret = xaactions(aXid, CommitIMessage.XAPREPARE_TYPE);

    //Close-waiting-commit - remove at xa prepare time
    closeCloseWaitCommitProducers();

    //tx propagation
    cleanDirtyProducerSocket();
    
    // Stored only after the whole prepare succeeded; xacommit and xarollback compare against it.
    xid_ = aXid;
    return ret;
  }

  void xarollback(Xid aXid) throws JMSException {
    if (Trace.isTraceOn()) {
      Trace.printTrace(
        Trace.MS_SEVERITY_INFO,
        true,
        "SessionSocket",
        "xarollback",
        ", bindport=" + port_ + ", sessionid=" + sessionId_ + ", begins.");
    }

    // As in xacommit, sequence numbers roll back only for the xid of the preceding xaprepare.
    xaactions(aXid, CommitIMessage.XAROLLBACK_TYPE);
    
    //only roll back sequence numbers for the xid of the preceding xaprepare
    if (sameXid(xid_, aXid))
      rollbackSequenceNumber();
      
    // Cleared after any completed rollback, matched or not.
    xid_ = null;
  }

  /**
   * True when both name the same branch: equal format id, global transaction id and branch
   * qualifier, whether or not they are the same object. A null never matches.
   */
  static boolean sameXid(Xid a, Xid b) {
    return a != null && b != null && a.getFormatId() == b.getFormatId()
      && java.util.Arrays.equals(a.getGlobalTransactionId(), b.getGlobalTransactionId())
      && java.util.Arrays.equals(a.getBranchQualifier(), b.getBranchQualifier());
  }

  Xid[] xarecover() throws JMSException {
    if (Trace.isTraceOn()) {
      Trace.printTrace(
        Trace.MS_SEVERITY_INFO,
        true,
        "SessionSocket",
        "xarecover",
        ", bindport=" + port_ + ", sessionid=" + sessionId_ + ", begins.");
    }

    try {

      // One CommitIMessage instance is reused for every attempt. Producers, consumers and Xid are
      // all sent as null.
      CommitIMessage ci = new CommitIMessage();
      //retry while the server reports that recovery is in progress
      int tryCount = 0;
      // SERVER_RECOVERING is retried after a 20 s sleep, at most 10 times (about 200 s). The 11th
      // such reply throws. An interrupt ends the retries and stays set on the thread.
      do {
        int waitTime = 20000;
        writeIMessage(ci, null, null, null, CommitIMessage.XARECOVER_TYPE);
        AcknowledgeIMessage am = (AcknowledgeIMessage) readIMessage(IMessage.ACKNOWLEDGE);
        if (!am.m_blStatus) {
          if (am.m_byErrorCode == AcknowledgeIMessage.SERVER_RECOVERING) {
            if (tryCount >= 10)
              throw new JMSException("XA recover timed out while server is recovering", ErrorCode.JE_CODE_E_CREATION);
            
            //loop again in 20secs
            tryCount++;
            try {
              Thread.sleep(waitTime);
            } catch (InterruptedException e) {
              Thread.currentThread().interrupt();
              throw new JMSException("XA recover interrupted while server is recovering", ErrorCode.JE_CODE_E_CREATION);
            }
            continue;
          } else {
            // Any other failed status is reported at once as TransactionRolledBackException, with
            // no retry.
            throw new TransactionRolledBackException("XA recover() failed.");
          }
        }
        // The loop ends only through this return or a throw. An IOException on any attempt also
        // ends it, through the catch below.
        return am.getXidList();
      } while (true);
      
    } catch (IOException e) {
      JMSException jmse = new JMSException(
        "Could not execute xa-recover, connection may be dropped",
        ErrorCode.JE_CODE_E_ROLLBACK);
      jmse.setLinkedException(e);
      throw jmse;
    }    
  }

  /**
   * Sends the whole session's producers and consumers with the Xid and the XA type, then reads one
   * ACKNOWLEDGE. The return value is always 0.
   */
  int xaactions(Xid aXid, int aDo) throws JMSException {
    try {
      // aDo is one of the XA types of CommitIMessage
      writeIMessage(new CommitIMessage(), producers_, consumers_, aXid, aDo);
      AcknowledgeIMessage am = (AcknowledgeIMessage) readIMessage(IMessage.ACKNOWLEDGE);
      if (!am.m_blStatus) {
        // A failed status with an aDo other than prepare, commit or rollback throws nothing and
        // returns 0.
        if (aDo == CommitIMessage.XACOMMIT_TYPE) {
          throw new TransactionRolledBackException("XA commit() failed");
        } else if (aDo == CommitIMessage.XAPREPARE_TYPE) {
          throw new TransactionRolledBackException("XA prepare() failed");
        } else if (aDo == CommitIMessage.XAROLLBACK_TYPE) {
          throw new TransactionRolledBackException("XA rollback() failed");
        }
      }
    } catch (IOException e) {
      JMSException jmse =
        new JMSException(
          "Could not execute xa, connection may be dropped",
          ErrorCode.JE_CODE_E_ROLLBACK);
      jmse.setLinkedException(e);
      throw jmse;
    }

    return 0;
  }

  void commitSequenceNumber() {
    // Runs after a successful local commit, and after an xacommit whose Xid matches the prepared
    // one.
    Iterator it = consumers_.values().iterator();
    while (it.hasNext()) {
      ConsumerSocket mc = (ConsumerSocket) it.next();
      mc.commitSequenceNumber();
    }
  }

  void rollbackSequenceNumber() {
    // Runs from recover, rollback, and an xarollback whose Xid matches the prepared one.
    Iterator it = consumers_.values().iterator();
    while (it.hasNext()) {
      ConsumerSocket mc = (ConsumerSocket) it.next();
      mc.rollbackSequenceNumber();
    }
  }

  /**
   * Delete a temporary destination in the broker.
   * 
   * @param destination STCDestination
   * @throws JMSException
   */
  void deleteTemporaryDestination(STCDestination destination) throws JMSException {
    // The request is only written and no reply is read, so returning normally only means the write
    // did not fail.
    DeleteTemporaryIMessage dti =
      new DeleteTemporaryIMessage(destination, sessionId_, false);
    try {
      writeIMessage(dti);
    } catch (IOException e) {
      JMSException jmse =
        new JMSException(
          "Not able to flush socket in deleting temporary destiantion, connection could be dropped",
          ErrorCode.JE_CODE_E_CONNECTION);
      jmse.setLinkedException(e);
      throw jmse;
    }
  }

  public void close() throws JMSException, IOException {
    if (Trace.isTraceOn())
      Trace.printTrace(Trace.MS_SEVERITY_INFO, true, "SessionSocket", "close", ", sessionid=" + sessionId_ + ", begins.");

    // Closes producers first, then consumers, then the base socket. Each entry is removed before
    // it is closed. The first close that fails throws at once, so later entries stay in their maps
    // and the base socket stays open.
    Iterator it = producers_.values().iterator();
    while (it.hasNext()) {
      ProducerSocket socket = (ProducerSocket) it.next();
      it.remove();
      try {
        socket.close();
      } catch (IOException e) {
        JMSException jmse = new JMSException("Error in producer socket close.");
        jmse.setLinkedException(e);
        throw jmse;
      }
    }
    
    it = consumers_.values().iterator();
    while (it.hasNext()) {
      ConsumerSocket socket = (ConsumerSocket) it.next();
      it.remove();
      try {
        socket.close();
      } catch (IOException e) {
        JMSException jmse = new JMSException("Error in consumer socket close.");
        jmse.setLinkedException(e);
        throw jmse;
      }
    }
    
    try {
      super.close();
    } catch (IOException e) {
      JMSException jmse = new JMSException("Error in session socket close");
      jmse.setLinkedException(e);
      throw jmse;
    }
  }

  public void changeDestination(String producerId, STCDestination destination) throws JMSException {
    // An unknown producer key throws JMSException before the producer is touched.
    getProducerSocket(producerId).changeDestination(destination);
  }
  
  /**
   * @return java.io.DataOutputStream
   */
  public DataOutputStream getDataOutputStream() {
    // Returns the inherited output stream itself, so whatever a caller writes goes straight onto
    // this session's socket.
    return dos_;
  }
  /**
   * @return java.io.DataInputStream
   */
  public DataInputStream getDataInputStream() {
    // Returns the inherited input stream itself, shared with this socket's own message reads.
    return dis_;
  }
}
