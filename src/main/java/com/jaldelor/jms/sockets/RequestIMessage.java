/*
 * Carries a REQUEST envelope followed by one int mode taken from the constants below.
 */
package com.jaldelor.jms.sockets;

import java.io.DataOutputStream;
import java.io.IOException;

public class RequestIMessage extends IMessage
{
  public static final int PUSH = 0;  // Push mode.
  public static final int PULL = 1;  // Pull mode.
  public static final int NOWAIT = 2;  // No wait.
  public static final int CCPUSH = 3;

  int mMode;

  public RequestIMessage(int mode)
  {
    mEnvelope.m_bType = REQUEST;
    mMode = mode;
  }

  public int getMode() { return mMode; }

  void pushToStream(DataOutputStream dos) throws IOException
  {
    // The length is fixed because the body is always just the four-byte mode after the envelope.
    mEnvelope.m_lLength = 84;
    pushEnvelope(dos);
    dos.writeInt(mMode);
  }


}
