package com.jaldelor.jms.message;

import com.jaldelor.jms.common.ErrorCode;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.MessageNotWriteableException;
import javax.jms.TextMessage;

/**
 *  The <CODE>STCTextMessage</CODE> message type is used for sending a message that contains a
 *  <CODE>String</CODE>.
 *  It inherits <CODE>STCMessage</CODE> and adds a text message body.
 *
 */
public class STCTextMessage extends STCMessage implements TextMessage
{
  static final int TEXT_LEN = 4;

  /**
   * null until setText is called, and again after clearBody().
   */
  String mText;


  public
  STCTextMessage()
  {
    mMyName = "STCTextMessage";
  }


  /**
   *  Internal (non-standard) constructor used to set
   *  the m_blReadOnly field.
   */
  public
  STCTextMessage(boolean blReadOnly)
  {
    this();
    m_blReadOnly = blReadOnly;
  }


  /**
   *  Sets the string containing this message's data.
   */
  public void
  setText(String st)
    throws JMSException
  {
    if (m_blReadOnly)
      throw new MessageNotWriteableException("STCTextMessage is read-only, cannot write text", ErrorCode.JE_CODE_E_NOTWRITEABLE);

    // null is accepted and stored as given.
    mText = st;
  }


  /**
   *  Returns the string containing this message's data.
   *  Returns null if <code>setText()</code> has not been called, or you have called <code>clearBody</code>
   */
  public String
  getText()
    throws JMSException
  {
    // There is no mode check, so the text can be read while writable too.
    return mText;
  }


  /**
   *  Push this object to the DataOutput.
   *  This method is called internally, and should be ignored by the client.
   */
  public void
  pushToStream(DataOutput doOut)
    throws IOException
  {
    super.pushToStream(doOut);

    // The text follows the header; getFromStream reads it back in the same order.
    STCMessage.pushBigSizeString(doOut, mText);
  }


  /**
   *  Add in <code>TEXT_LEN</code> and mText.length*2.  This is not exact size due
   *  to encoding of the String.
   */
  public long
  length()
  {
    // A rough estimate: "abc" adds 4 + 3*2 = 10 to the header length.
    if (mText != null)
      return super.length() + TEXT_LEN + mText.length()*2;
    else
      return super.length() + TEXT_LEN;
  }


  /**
   *  Puts the message body in its initial write-only state.
   *  Set m_blReadOnly to false and mText to null.
   */
  public void
  clearBody()
    throws JMSException
  {
    m_blReadOnly = false;
    mText = null;
  }


  /**
   *  Pull this object from the DataInput.
   *  This method is called internally, and should be ignored by the client.
   */
  public void
  getFromStream(DataInput diIn)
    throws IOException
  {
    super.getFromStream(diIn);

    mText = STCMessage.getBigSizeString(diIn);

    // A received message stays read-only until clearBody().
    m_blReadOnly = true;
  }

}
