package com.jaldelor.jms.message;

import com.jaldelor.jms.common.ErrorCode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

/**
 *  The <CODE>STCBytesMessage</CODE> message type carries a stream of uninterpreted bytes. It is
 *  written while writeable; reset() puts it in read mode from the first byte. A received message
 *  is in read mode.
 */
public class STCBytesMessage extends STCMessage implements BytesMessage
{
  /**
   * The body while it is written; m_byBytes holds it once reset() or getFromStream has run.
   */
  ByteArrayOutputStream mByteOut = new ByteArrayOutputStream();
  DataOutputStream mDataOut = new DataOutputStream(mByteOut);
  byte[] m_byBytes;
  DataInputStream mDataIn;


  public
  STCBytesMessage()
  {
    mMyName = "STCBytesMessage";
  }


  /**
   *  Internal (non-standard) constructor used to set
   *  the m_blReadOnly field.
   */
  public
  STCBytesMessage(boolean blReadOnly)
  {
    this();
    m_blReadOnly = blReadOnly;
  }


  byte[]
  getBody()
  {
    return (m_byBytes != null) ? m_byBytes : mByteOut.toByteArray();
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

    byte[] body = getBody();
    doOut.writeBoolean(true);
    doOut.writeInt(body.length);
    doOut.write(body, 0, body.length);
  }


  /**
   *  Pull this object from the DataInput; the message is then in read mode.
   *  This method is called internally, and should be ignored by the client.
   */
  public void
  getFromStream(DataInput diIn)
    throws IOException
  {
    super.getFromStream(diIn);

    diIn.readBoolean();
    m_byBytes = new byte[diIn.readInt()];
    diIn.readFully(m_byBytes);
    mDataIn = new DataInputStream(new ByteArrayInputStream(m_byBytes));
    m_blReadOnly = true;
  }


  /**
   *  Puts the message body in read-only mode and repositions the stream of bytes to the
   *  beginning.
   */
  public void
  reset()
    throws JMSException
  {
    m_byBytes = getBody();
    mDataIn = new DataInputStream(new ByteArrayInputStream(m_byBytes));
    m_blReadOnly = true;
  }


  /**
   *  Puts the message body in its initial write-only and empty state.
   */
  public void
  clearBody()
    throws JMSException
  {
    mByteOut = new ByteArrayOutputStream();
    mDataOut = new DataOutputStream(mByteOut);
    m_byBytes = null;
    mDataIn = null;
    m_blReadOnly = false;
  }


  public long
  getBodyLength()
    throws JMSException
  {
    checkReadable("body length");
    return m_byBytes.length;
  }


  void
  checkReadable(String what)
    throws JMSException
  {
    if (!m_blReadOnly)
      throw new MessageNotReadableException("STCBytesMessage in write-only, cannot read " + what, ErrorCode.JE_CODE_E_NOTREADABLE);
  }


  void
  checkWriteable(String what)
    throws JMSException
  {
    if (m_blReadOnly)
      throw new MessageNotWriteableException("STCBytesMessage is read-only, cannot write " + what, ErrorCode.JE_CODE_E_NOTWRITEABLE);
  }


  static JMSException
  readError(IOException e)
  {
    JMSException jmse = (e instanceof EOFException)
      ? new MessageEOFException("STCBytesMessage is EOF", ErrorCode.JE_CODE_E_EOF)
      : new JMSException(e.toString(), ErrorCode.JE_CODE_E_GENERAL);
    jmse.setLinkedException(e);
    return jmse;
  }


  static JMSException
  writeError(IOException e)
  {
    JMSException jmse = new JMSException(e.toString(), ErrorCode.JE_CODE_E_GENERAL);
    jmse.setLinkedException(e);
    return jmse;
  }


  /**
   *  Methods for reading Java primitive types from the body, in the order they were written.
   */
  public boolean
  readBoolean()
    throws JMSException
  {
    checkReadable("boolean");
    try { return mDataIn.readBoolean(); } catch (IOException e) { throw readError(e); }
  }


  public byte
  readByte()
    throws JMSException
  {
    checkReadable("byte");
    try { return mDataIn.readByte(); } catch (IOException e) { throw readError(e); }
  }


  public int
  readUnsignedByte()
    throws JMSException
  {
    checkReadable("unsigned byte");
    try { return mDataIn.readUnsignedByte(); } catch (IOException e) { throw readError(e); }
  }


  public short
  readShort()
    throws JMSException
  {
    checkReadable("short");
    try { return mDataIn.readShort(); } catch (IOException e) { throw readError(e); }
  }


  public int
  readUnsignedShort()
    throws JMSException
  {
    checkReadable("unsigned short");
    try { return mDataIn.readUnsignedShort(); } catch (IOException e) { throw readError(e); }
  }


  public char
  readChar()
    throws JMSException
  {
    checkReadable("char");
    try { return mDataIn.readChar(); } catch (IOException e) { throw readError(e); }
  }


  public int
  readInt()
    throws JMSException
  {
    checkReadable("int");
    try { return mDataIn.readInt(); } catch (IOException e) { throw readError(e); }
  }


  public long
  readLong()
    throws JMSException
  {
    checkReadable("long");
    try { return mDataIn.readLong(); } catch (IOException e) { throw readError(e); }
  }


  public float
  readFloat()
    throws JMSException
  {
    checkReadable("float");
    try { return mDataIn.readFloat(); } catch (IOException e) { throw readError(e); }
  }


  public double
  readDouble()
    throws JMSException
  {
    checkReadable("double");
    try { return mDataIn.readDouble(); } catch (IOException e) { throw readError(e); }
  }


  public String
  readUTF()
    throws JMSException
  {
    checkReadable("String");
    try { return mDataIn.readUTF(); } catch (IOException e) { throw readError(e); }
  }


  public int
  readBytes(byte[] value)
    throws JMSException
  {
    return readBytes(value, value.length);
  }


  /**
   *  Reads up to length bytes. Fewer than length means the body is used up, and the next call
   *  returns -1.
   */
  public int
  readBytes(byte[] value, int length)
    throws JMSException
  {
    checkReadable("byte[]");
    if (length < 0 || length > value.length)
      throw new IndexOutOfBoundsException("Invalid length: " + length);
    try { return mDataIn.read(value, 0, length); } catch (IOException e) { throw readError(e); }
  }


  /**
   *  Methods for writing Java primitive types to the body.
   */
  public void
  writeBoolean(boolean value)
    throws JMSException
  {
    checkWriteable("boolean");
    try { mDataOut.writeBoolean(value); } catch (IOException e) { throw writeError(e); }
  }


  public void
  writeByte(byte value)
    throws JMSException
  {
    checkWriteable("byte");
    try { mDataOut.writeByte(value); } catch (IOException e) { throw writeError(e); }
  }


  public void
  writeShort(short value)
    throws JMSException
  {
    checkWriteable("short");
    try { mDataOut.writeShort(value); } catch (IOException e) { throw writeError(e); }
  }


  public void
  writeChar(char value)
    throws JMSException
  {
    checkWriteable("char");
    try { mDataOut.writeChar(value); } catch (IOException e) { throw writeError(e); }
  }


  public void
  writeInt(int value)
    throws JMSException
  {
    checkWriteable("int");
    try { mDataOut.writeInt(value); } catch (IOException e) { throw writeError(e); }
  }


  public void
  writeLong(long value)
    throws JMSException
  {
    checkWriteable("long");
    try { mDataOut.writeLong(value); } catch (IOException e) { throw writeError(e); }
  }


  public void
  writeFloat(float value)
    throws JMSException
  {
    checkWriteable("float");
    try { mDataOut.writeFloat(value); } catch (IOException e) { throw writeError(e); }
  }


  public void
  writeDouble(double value)
    throws JMSException
  {
    checkWriteable("double");
    try { mDataOut.writeDouble(value); } catch (IOException e) { throw writeError(e); }
  }


  public void
  writeUTF(String value)
    throws JMSException
  {
    checkWriteable("String");
    try { mDataOut.writeUTF(value); } catch (IOException e) { throw writeError(e); }
  }


  public void
  writeBytes(byte[] value)
    throws JMSException
  {
    writeBytes(value, 0, value.length);
  }


  public void
  writeBytes(byte[] value, int offset, int length)
    throws JMSException
  {
    checkWriteable("byte[]");
    try { mDataOut.write(value, offset, length); } catch (IOException e) { throw writeError(e); }
  }


  /**
   *  Writes a primitive wrapper, a String or a byte[]; anything else is refused.
   */
  public void
  writeObject(Object value)
    throws JMSException
  {
    if (value == null)
      throw new NullPointerException("Cannot write a null object to STCBytesMessage");
    if (value instanceof Boolean) writeBoolean(((Boolean)value).booleanValue());
    else if (value instanceof Byte) writeByte(((Byte)value).byteValue());
    else if (value instanceof Short) writeShort(((Short)value).shortValue());
    else if (value instanceof Character) writeChar(((Character)value).charValue());
    else if (value instanceof Integer) writeInt(((Integer)value).intValue());
    else if (value instanceof Long) writeLong(((Long)value).longValue());
    else if (value instanceof Float) writeFloat(((Float)value).floatValue());
    else if (value instanceof Double) writeDouble(((Double)value).doubleValue());
    else if (value instanceof String) writeUTF((String)value);
    else if (value instanceof byte[]) writeBytes((byte[])value);
    else throw new MessageFormatException("Tried to write an object other than primitive wrappers, String or byte[] in STCBytesMessage", ErrorCode.JE_CODE_E_FORMAT);
  }
}
