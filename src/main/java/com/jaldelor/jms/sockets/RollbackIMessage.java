/*
 * Inherits everything from CommitIMessage and only retypes the envelope as ROLLBACK.
 */
package com.jaldelor.jms.sockets;

class RollbackIMessage extends CommitIMessage
{
  RollbackIMessage()
  {
    mEnvelope.m_bType = ROLLBACK;
  }
}
