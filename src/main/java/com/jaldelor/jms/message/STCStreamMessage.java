package com.jaldelor.jms.message;

import com.jaldelor.jms.common.ErrorCode;
import com.jaldelor.jms.sockets.STCDataOutput;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;
import javax.jms.StreamMessage;

/**
 *  The <CODE>STCStreamMessage</CODE> is a message whose body contains a stream of
 *  primitive values in the form of a list.  Stream messages support read/write methods
 *  for the Java primitive datatypes, <code>byte[]</code> and String.
 *
 *  The elements of the message are recorded as the type that is written.  The user can not
 *	see or manipulate the internal list of primitive value objects.
 */
public class STCStreamMessage extends STCMessage implements StreamMessage
{
  static final int BODY_HEADER_LEN  = 0;
  /**
   * Tag bytes that precede each value in the serialized body. pushBodyToStream and getFromStream
   * must use the same numbers, and SENTINEL ends the body.
   */
  static final int BOOL             = 1;
  static final int BYTE             = 2;
  static final int CHAR             = 3;
  static final int SHORT            = 4;
  static final int INT              = 5;
  static final int LONG             = 6;
  static final int FLOAT            = 7;
  static final int DOUBLE           = 8;
  static final int STRING           = 9;
  static final int OBJECT           = 10;
  static final int BYTES            = 11;
  static final int SENTINEL         = 12;
  static final int NULL             = 13;

  /**
   * Index of the last field read or written. -1 means before the first field, and every read
   * compares it with mStreamList.size().
   */
  int          m_iIndex;
  /**
   * Offset into the current byte[] field while readBytes hands it out over several calls.
   */
  int          m_iBytesIndex;
  /**
   * True while a byte[] field has been only partly returned. All typed reads refuse to run until
   * readBytes finishes the field or reset() clears it.
   */
  boolean      m_blInReadBytes;
  ArrayList    mStreamList;

  public
  STCStreamMessage()
  {
    mMyName = "STCStreamMessage";
    mStreamList = new ArrayList(10);
    m_iIndex = -1;
    // A message built this way starts read-only, so write calls throw until clearBody() or the
    // boolean constructor makes it writable.
    m_blReadOnly = true;
  }


  /**
   *  Internal (non-standard) constructor used to set
   *  the m_blReadOnly field.
   */
  public
  STCStreamMessage(boolean blReadOnly)
  {
    this();
    m_blReadOnly = blReadOnly;
  }


  /**
   *  Clears out the message body.  Clearing a message's body does not clear its header values or properties.
   *  The method <code>clearBody</code> puts the message body in its initial write-only state.
   */
  public void
  clearBody()
    throws JMSException
  {
    // Back to -1 so that later writes again leave m_iIndex on the last entry.
    m_iIndex = -1;
    mStreamList.clear();
    m_blReadOnly = false;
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

    // Always true here; getFromStream reads this flag and does not use its value.
    doOut.writeBoolean(true);
    // The body is serialized into a buffer first because its byte length must precede it on the
    // stream.
    STCDataOutput stcdoTemp = new STCDataOutput();
    pushBodyToStream(stcdoTemp);
    doOut.writeInt((int)stcdoTemp.getLength());
    stcdoTemp.writeTo(doOut);

    // Pushing freezes the body. m_iIndex is not rewound, so reads start only after reset().
    m_blReadOnly = true;
  }


  /**
   * Writes each field as a one-byte tag plus the value in DataOutput (big-endian) form, then
   * SENTINEL. For example, writeInt(7) then writeBoolean(true) gives 5 + 2 + 1 = 8 bytes. A null
   * entry writes the NULL tag alone.
   */
  void
  pushBodyToStream(DataOutput doOut)
    throws IOException
  {
    int n;
    for (n=0; n<mStreamList.size(); n++)
    {
      Object oVal = mStreamList.get(n);

      if (oVal instanceof Boolean)
      {
        doOut.write(BOOL);
        doOut.writeBoolean(((Boolean)oVal).booleanValue());
      }
      else if (oVal instanceof Byte)
      {
        doOut.write(BYTE);
        doOut.writeByte(((Byte)oVal).byteValue());
      }
      else if (oVal instanceof Character)
      {
        doOut.write(CHAR);
        doOut.writeChar(((Character)oVal).charValue());
      }
      else if (oVal instanceof Short)
      {
        doOut.write(SHORT);
        doOut.writeShort(((Short)oVal).shortValue());
      }
      else if (oVal instanceof Integer)
      {
        doOut.write(INT);
        doOut.writeInt(((Integer)oVal).intValue());
      }
      else if (oVal instanceof Long)
      {
        doOut.write(LONG);
        doOut.writeLong(((Long)oVal).longValue());
      }
      else if (oVal instanceof Float)
      {
        doOut.write(FLOAT);
        doOut.writeFloat(((Float)oVal).floatValue());
      }
      else if (oVal instanceof Double)
      {
        doOut.write(DOUBLE);
        doOut.writeDouble(((Double)oVal).doubleValue());
      }
      else if (oVal instanceof String)
      {
        doOut.write(STRING);
        // writeUTF stores a 2-byte length plus modified UTF-8, and throws UTFDataFormatException
        // past 65535 encoded bytes.
        doOut.writeUTF((String)oVal);
      }
      else if (oVal instanceof byte[])
      {
        doOut.write(BYTES);
        // The 4-byte count lets the reader size the array before reading its contents.
        doOut.writeInt(((byte[])oVal).length);
        doOut.write((byte[])oVal);
      }
      else if (oVal == null)
        doOut.write(NULL);
    }
    // getFromStream keeps reading fields until it meets this byte.
    doOut.writeByte(SENTINEL);
  }


  /**
   *  Header length plus body length; each body entry has a byte for type plus the type size.
   */
  public long
  length()
  {
    return super.length() + bodyLength();
  }



  /**
   * Estimated serialized size of the body; typeLength decides the size of each value.
   */
  long
  bodyLength()
  {
    // The starting 5 equals the boolean flag (1 byte) plus the int length (4 bytes) that
    // pushToStream writes ahead of the body.
    long n = 0, lSize = 5;

    for (n=0; n<mStreamList.size(); n++)
      lSize += 1 + typeLength(mStreamList.get((int)n));	// type flag plus size

    return lSize;
  }


  /**
   *  Pull this object from the DataInput.
   *  This method is called internally, and should be ignored by the client.
   */
  public void
  getFromStream(DataInput diIn)
    throws IOException
  {
    // Fields must be read in exactly the order pushToStream wrote them.
    super.getFromStream(diIn);

    diIn.readBoolean();
    long lBodyLen = diIn.readInt();
    long lTotal = lBodyLen;

    byte bt;
    // A stream that ends before SENTINEL makes readByte throw EOFException. Decoded entries are
    // appended to whatever mStreamList already holds.
    while ((bt = diIn.readByte()) != SENTINEL)
    {
      --lTotal;

      switch(bt)
      {
        case BOOL:
          mStreamList.add(new Boolean(diIn.readBoolean()));
          --lTotal;
          break;
        case BYTE:
          mStreamList.add(new Byte(diIn.readByte()));
          --lTotal;
          break;
        case CHAR:
          mStreamList.add(new Character(diIn.readChar()));
          lTotal -= 2;
          break;
        case SHORT:
          mStreamList.add(new Short(diIn.readShort()));
          lTotal -= 2;
          break;
        case INT:
          mStreamList.add(new Integer(diIn.readInt()));
          lTotal -= 4;
          break;
        case LONG:
          mStreamList.add(new Long(diIn.readLong()));
          lTotal -= 8;
          break;
        case FLOAT:
          mStreamList.add(new Float(diIn.readFloat()));
          lTotal -= 4;
          break;
        case DOUBLE:
          mStreamList.add(new Double(diIn.readDouble()));
          lTotal -= 8;
          break;
        case STRING:
          lTotal -= 4;
          // readUTF consumes its own 2-byte length prefix.
          mStreamList.add(diIn.readUTF());
          break;
        case BYTES:
          int     iBytesLen = diIn.readInt();
          // The count comes from the wire. Rejecting negative values, and any value longer than
          // the whole body, avoids NegativeArraySizeException and oversized allocations from
          // corrupt input.
          if (iBytesLen < 0 || iBytesLen > lBodyLen)
            throw new IOException("Invalid byte[] length " + iBytesLen + " in STCStreamMessage");
          byte    bAry[] = new byte[iBytesLen];
          lTotal -= 4;
          diIn.readFully(bAry);
          lTotal -= bAry.length;
          mStreamList.add(bAry);
          break;
        case NULL:
          mStreamList.add(null);
          break;
      }
    }
  }


  /**
   *  A <code>String</code> value is converted with <code>Boolean.valueOf(string)</code>.
   *
   *  See the JMS documentation - The Special Case of Text
   *  See 'master table' in JMS docs for conversions.
   */
  public boolean
  readBoolean()
    throws JMSException
  {
    // The checks run in this order: write-only mode, then end of stream, then an unfinished byte[]
    // field. Every typed read below opens with the same checks.
    if (!m_blReadOnly)
      throw new MessageNotReadableException("STCStreamMessage in write-only, cannot read boolean", ErrorCode.JE_CODE_E_NOTREADABLE);
    // There is no next field when m_iIndex+1 >= size. With 3 fields and m_iIndex 2, 2 > 1 gives
    // EOF; with an empty list and m_iIndex -1, -1 > -2 gives EOF.
    if (m_iIndex > mStreamList.size()-2)
      throw new MessageEOFException("STCStreamMessage is EOF", ErrorCode.JE_CODE_E_EOF);
    if (m_blInReadBytes)
      throw new MessageFormatException("Reading of bytes field was not completed in STCStreamMessage", ErrorCode.JE_CODE_E_FORMAT);

    // Advance first. Each failing branch steps back, so a MessageFormatException leaves the field
    // unread and another read method can try it, as JMS requires.
    ++m_iIndex;
    Object oTemp = mStreamList.get(m_iIndex);
    // Only a Boolean or a String is accepted. A String gives true only for "true" in any letter
    // case; every other text gives false.
    if (oTemp instanceof Boolean)
      return ((Boolean)oTemp).booleanValue();
    // the 'master table' says that the String type supports this
    else if (oTemp instanceof String)
      return Boolean.valueOf((String)oTemp).booleanValue();
    else
    {
      --m_iIndex;
      throw new MessageFormatException("Type error encountered when tried to read boolean type in STCStreamMessage", ErrorCode.JE_CODE_E_FORMAT);
    }
  }


  /**
   *  See the JMS documentation - The Special Case of Text
   *  See 'master table' in JMS docs for conversions.
   */
  public byte
  readByte()
    throws JMSException
  {
    if (!m_blReadOnly)
      throw new MessageNotReadableException("STCStreamMessage in write-only, cannot read byte.", ErrorCode.JE_CODE_E_NOTREADABLE);
    if (m_iIndex > mStreamList.size()-2)
      throw new MessageEOFException("STCStreamMessage is EOF", ErrorCode.JE_CODE_E_EOF);
    if (m_blInReadBytes)
      throw new MessageFormatException("Reading of bytes field was not completed in STCStreamMessage", ErrorCode.JE_CODE_E_FORMAT);

    ++m_iIndex;
    Object oTemp = mStreamList.get(m_iIndex);
    if (oTemp instanceof Byte)
      return ((Byte)oTemp).byteValue();
    // the 'master table' says that the String type supports this
    else if (oTemp instanceof String)
    {
      // A String is parsed. Text that is not a number or lies outside -128..127 raises
      // NumberFormatException, which becomes MessageFormatException with the field left unread.
      try
      {
        return Byte.valueOf((String)oTemp).byteValue();
      }
      catch (NumberFormatException e)
      {
        --m_iIndex;
        throw new MessageFormatException(e.toString()+" Cannot decode String to Byte in STCStreamMessage", ErrorCode.JE_CODE_E_FORMAT);
      }
    }
    else
    {
      --m_iIndex;
      throw new MessageFormatException("Type error encountered when tried to read byte type in STCStreamMessage", ErrorCode.JE_CODE_E_FORMAT);
    }
  }


  /**
   *  See the JMS documentation - The Special Case of Text
   *  See 'master table' in JMS docs for conversions.
   */
  public short
  readShort()
    throws JMSException
  {
    if (!m_blReadOnly)
      throw new MessageNotReadableException("STCStreamMessage in write-only, cannot read short.", ErrorCode.JE_CODE_E_NOTREADABLE);
    if (m_iIndex > mStreamList.size()-2)
      throw new MessageEOFException("STCStreamMessage is EOF", ErrorCode.JE_CODE_E_EOF);
    if (m_blInReadBytes)
      throw new MessageFormatException("Reading of bytes field was not completed in STCStreamMessage", ErrorCode.JE_CODE_E_FORMAT);

    ++m_iIndex;
    Object oTemp = mStreamList.get(m_iIndex);
    if (oTemp instanceof Short)
      return ((Short)oTemp).shortValue();
    else if (oTemp instanceof Byte)
    {
      // Step back and let readByte consume the field, so its checks and index handling apply; the
      // byte is then widened to short.
      --m_iIndex;
      return readByte();
    }
    // the 'master table' says that the String type supports this
    else if (oTemp instanceof String)
    {
      try
      {
        return Short.valueOf((String)oTemp).shortValue();
      }
      catch (NumberFormatException e)
      {
        --m_iIndex;
        throw new MessageFormatException(e.toString()+" Cannot decode String to Short in STCStreamMessage", ErrorCode.JE_CODE_E_FORMAT);
      }
    }
    else
    {
      --m_iIndex;
      throw new MessageFormatException("Type error encountered when tried to read short type in STCStreamMessage", ErrorCode.JE_CODE_E_FORMAT);
    }
  }


  /**
   *  See the JMS documentation - The Special Case of Text
   *  See 'master table' in JMS docs for conversions.
   */
  public char
  readChar()
    throws JMSException
  {
    if (!m_blReadOnly)
      throw new MessageNotReadableException("STCStreamMessage in write-only, cannot read character.", ErrorCode.JE_CODE_E_NOTREADABLE);
    if (m_iIndex > mStreamList.size()-2)
      throw new MessageEOFException("STCStreamMessage is EOF", ErrorCode.JE_CODE_E_EOF);
    if (m_blInReadBytes)
      throw new MessageFormatException("Reading of bytes field was not completed in STCStreamMessage", ErrorCode.JE_CODE_E_FORMAT);

    ++m_iIndex;
    Object oTemp = mStreamList.get(m_iIndex);
    // Only a Character converts to char; even a one-character String is a type error.
    if (oTemp instanceof Character)
      return ((Character)oTemp).charValue();
    else
    {
      --m_iIndex;
      throw new MessageFormatException("Type error encountered when tried to read character type in STCStreamMessage", ErrorCode.JE_CODE_E_FORMAT);
    }
  }


  /**
   *  See the JMS documentation - The Special Case of Text
   *  See 'master table' in JMS docs for conversions.
   */
  public int
  readInt()
    throws JMSException
  {
    if (!m_blReadOnly)
      throw new MessageNotReadableException("STCStreamMessage in write-only, cannot read integer", ErrorCode.JE_CODE_E_NOTREADABLE);
    if (m_iIndex > mStreamList.size()-2)
      throw new MessageEOFException("STCStreamMessage is EOF", ErrorCode.JE_CODE_E_EOF);
    if (m_blInReadBytes)
      throw new MessageFormatException("Reading of bytes field was not completed in STCStreamMessage", ErrorCode.JE_CODE_E_FORMAT);

    ++m_iIndex;
    Object oTemp = mStreamList.get(m_iIndex);
    if (oTemp instanceof Integer)
      return ((Integer)oTemp).intValue();
    else if (oTemp instanceof Byte)
    {
      // Narrower types widen by stepping back and delegating to their own reader.
      --m_iIndex;
      return readByte();
    }
    else if (oTemp instanceof Short)
    {
      --m_iIndex;
      return readShort();
    }
    // the 'master table' says that the String type supports this
    else if (oTemp instanceof String)
    {
      try
      {
        return Integer.valueOf((String)oTemp).intValue();
      }
      catch (NumberFormatException e)
      {
        --m_iIndex;
        throw new MessageFormatException(e.toString()+" Cannot decode String to Integer in STCStreamMessage", ErrorCode.JE_CODE_E_FORMAT);
      }
    }
    else
    {
      --m_iIndex;
      throw new MessageFormatException("Type error encountered when tried to read integer type in STCStreamMessage", ErrorCode.JE_CODE_E_FORMAT);
    }
  }


  /**
   *  See the JMS documentation - The Special Case of Text
   *  See 'master table' in JMS docs for conversions.
   */
  public long
  readLong()
    throws JMSException
  {
    if (!m_blReadOnly)
      throw new MessageNotReadableException("STCStreamMessage in write-only, cannot read long", ErrorCode.JE_CODE_E_NOTREADABLE);
    if (m_iIndex > mStreamList.size()-2)
      throw new MessageEOFException("STCStreamMessage is EOF", ErrorCode.JE_CODE_E_EOF);
    if (m_blInReadBytes)
      throw new MessageFormatException("Reading of bytes field was not completed in STCStreamMessage", ErrorCode.JE_CODE_E_FORMAT);

    ++m_iIndex;
    Object oTemp = mStreamList.get(m_iIndex);
    if (oTemp instanceof Long)
      return ((Long)oTemp).longValue();
    else if (oTemp instanceof Byte)
    {
      --m_iIndex;
      return readByte();
    }
    else if (oTemp instanceof Short)
    {
      --m_iIndex;
      return readShort();
    }
    else if (oTemp instanceof Integer)
    {
      --m_iIndex;
      return readInt();
    }
    // the 'master table' says that the String type supports this
    else if (oTemp instanceof String)
    {
      try
      {
        return Long.valueOf((String)oTemp).longValue();
      }
      catch (NumberFormatException e)
      {
        --m_iIndex;
        throw new MessageFormatException(e.toString()+" Cannot decode String to Long in STCStreamMessage", ErrorCode.JE_CODE_E_FORMAT);
      }
    }
    else
    {
      --m_iIndex;
      throw new MessageFormatException("Type error encountered when tried to read long type in STCStreamMessage", ErrorCode.JE_CODE_E_FORMAT);
    }
  }


  /**
   *  See the JMS documentation - The Special Case of Text
   *  See 'master table' in JMS docs for conversions.
   */
  public float
  readFloat()
    throws JMSException
  {
    if (!m_blReadOnly)
      throw new MessageNotReadableException("STCStreamMessage in write-only, cannot read float", ErrorCode.JE_CODE_E_NOTREADABLE);
    if (m_iIndex > mStreamList.size()-2)
      throw new MessageEOFException("STCStreamMessage is EOF", ErrorCode.JE_CODE_E_EOF);
    if (m_blInReadBytes)
      throw new MessageFormatException("Reading of bytes field was not completed in STCStreamMessage", ErrorCode.JE_CODE_E_FORMAT);

    ++m_iIndex;
    Object oTemp = mStreamList.get(m_iIndex);
    if (oTemp instanceof Float)
      return ((Float)oTemp).floatValue();
    // the 'master table' says that the String type supports this
    else if (oTemp instanceof String)
    {
      try
      {
        return Float.valueOf((String)oTemp).floatValue();
      }
      catch (NumberFormatException e)
      {
        --m_iIndex;
        throw new MessageFormatException(e.toString()+" Cannot decode String to float in STCStreamMessage", ErrorCode.JE_CODE_E_FORMAT);
      }
    }
    else
    {
      --m_iIndex;
      throw new MessageFormatException("Type error encountered when tried to read float type in STCStreamMessage", ErrorCode.JE_CODE_E_FORMAT);
    }
  }


  /**
   *  See the JMS documentation - The Special Case of Text
   *  See 'master table' in JMS docs for conversions.
   */
  public double
  readDouble()
    throws JMSException
  {
    if (!m_blReadOnly)
      throw new MessageNotReadableException("STCStreamMessage in write-only, cannot read double", ErrorCode.JE_CODE_E_NOTREADABLE);
    if (m_iIndex > mStreamList.size()-2)
      throw new MessageEOFException("STCStreamMessage is EOF", ErrorCode.JE_CODE_E_EOF);
    if (m_blInReadBytes)
      throw new MessageFormatException("Reading of bytes field was not completed in STCStreamMessage", ErrorCode.JE_CODE_E_FORMAT);

    ++m_iIndex;
    Object oTemp = mStreamList.get(m_iIndex);
    if (oTemp instanceof Double)
      return ((Double)oTemp).doubleValue();
    else if (oTemp instanceof Float)
    {
      // A Float widens to double through readFloat.
      --m_iIndex;
      return readFloat();
    }
    // the 'master table' says that the String type supports this
    else if (oTemp instanceof String)
    {
      try
      {
        return Double.valueOf((String)oTemp).doubleValue();
      }
      catch (NumberFormatException e)
      {
        --m_iIndex;
        throw new MessageFormatException(e.toString()+" Cannot decode String to double in STCStreamMessage", ErrorCode.JE_CODE_E_FORMAT);
      }
    }
    else
    {
      --m_iIndex;
      throw new MessageFormatException("Type error encountered when tried to read double type in STCStreamMessage", ErrorCode.JE_CODE_E_FORMAT);
    }
  }


  /**
   *  See the JMS documentation - The Special Case of Text
   *  See 'master table' in JMS docs for conversions.
   */
  public String
  readString()
    throws JMSException
  {
    if (!m_blReadOnly)
      throw new MessageNotReadableException("STCStreamMessage in write-only, cannot read String", ErrorCode.JE_CODE_E_NOTREADABLE);
    if (m_iIndex > mStreamList.size()-2)
      throw new MessageEOFException("STCStreamMessage is EOF", ErrorCode.JE_CODE_E_EOF);
    if (m_blInReadBytes)
      throw new MessageFormatException("Reading of bytes field was not completed in STCStreamMessage", ErrorCode.JE_CODE_E_FORMAT);

    ++m_iIndex;
    // Every primitive wrapper converts via toString. A byte[] or a null entry is a type error.
    Object oTemp = mStreamList.get(m_iIndex);
    if (oTemp instanceof String)
      return (String)oTemp;
    else if (oTemp instanceof Boolean)
      return ((Boolean)oTemp).toString();
    else if (oTemp instanceof Byte)
      return ((Byte)oTemp).toString();
    else if (oTemp instanceof Short)
      return ((Short)oTemp).toString();
    else if (oTemp instanceof Character)
      return ((Character)oTemp).toString();
    else if (oTemp instanceof Integer)
      return ((Integer)oTemp).toString();
    else if (oTemp instanceof Float)
      return ((Float)oTemp).toString();
    else if (oTemp instanceof Double)
      return ((Double)oTemp).toString();
    else if (oTemp instanceof Long)
      return ((Long)oTemp).toString();
    else
    {
      --m_iIndex;
      throw new MessageFormatException("Type error encountered when tried to read String type in STCStreamMessage", ErrorCode.JE_CODE_E_FORMAT);
    }
  }


  /**
   *  Reads the next <code>byte[]</code> field, possibly over several calls.
   *
   *  <P>The return value of <code>-1</code> indicates a <code>null</code> field, or that
   *  the field was completely read by the previous calls.
   *
   *  <P>The return value of <code>0</code> indicates a zero-length byte array.
   */
  public int
  readBytes(byte[] bAry)
    throws JMSException
  {
    if (!m_blReadOnly)
      throw new MessageNotReadableException("STCStreamMessage in write-only, cannot read byte[]", ErrorCode.JE_CODE_E_NOTREADABLE);
    // While a byte[] field is in progress, m_iIndex already points at it, so the end-of-stream
    // test applies only when starting a new field.
    if (!m_blInReadBytes && m_iIndex > mStreamList.size()-2)
      throw new MessageEOFException("STCStreamMessage is EOF", ErrorCode.JE_CODE_E_EOF);

    // if bytes from previous were not completely read
    byte bGetReturn[];
    if (!m_blInReadBytes)
    {
      ++m_iIndex;
      Object oTemp = mStreamList.get(m_iIndex);
      // A null entry consumes the field and returns -1.
      if (oTemp == null)
        return -1;
      else if (oTemp instanceof byte[])
        bGetReturn = (byte[])oTemp;
      else
      {
        --m_iIndex;
        throw new MessageFormatException("Type error encountered when tried to read byte[] type in STCStreamMessage", ErrorCode.JE_CODE_E_FORMAT);
      }
      // An empty array returns 0 and leaves m_blInReadBytes false, so the next call moves to the
      // next field.
      if (bGetReturn.length == 0)
        return 0;
      else
        m_iBytesIndex = 0;
    }
    else
    {
      bGetReturn = (byte[])mStreamList.get(m_iIndex);
      // Reached when the previous call filled the caller's buffer with exactly the last bytes;
      // this call reports the end.
      if (m_iBytesIndex == bGetReturn.length)	// read was completed last time
      {
        m_blInReadBytes = false;
        return -1;
      }
    }
    // either m_iBytesIndex == 0 or m_iBytesIndex != bGetReturn.length

    int iLeftToRead;
    // With a 10-byte field and a 4-byte buffer, the calls return 4, 4, then 2 with the flag
    // cleared, and the next call reads the next field. With an 8-byte field they return 4, 4, then
    // -1, because an exact fit keeps the flag set.
    if (bAry.length > bGetReturn.length-m_iBytesIndex)
    {
      iLeftToRead = bGetReturn.length-m_iBytesIndex;
      m_blInReadBytes = false;
    }
    else // (bAry.length <= bGetReturn.length-m_iBytesIndex)
    {
      iLeftToRead = bAry.length;
      m_blInReadBytes = true;
    }

    int n;
    for (n=0; n<iLeftToRead; n++)
      bAry[n] = bGetReturn[m_iBytesIndex+n];

    m_iBytesIndex += iLeftToRead;
    return iLeftToRead;
  }


  /**
   *  Returns the next field as it is stored, without conversion.
   */
  public Object
  readObject()
    throws JMSException
  {
    if (!m_blReadOnly)
      throw new MessageNotReadableException("STCStreamMessage in write-only, cannot read Object", ErrorCode.JE_CODE_E_NOTREADABLE);
    // The stored object is returned as is, so a byte[] comes back as the same array the message
    // holds, and a null entry comes back as null.
    if (m_iIndex > mStreamList.size()-2)
      throw new MessageEOFException("STCStreamMessage is EOF", ErrorCode.JE_CODE_E_EOF);
    if (m_blInReadBytes)
      throw new MessageFormatException("Reading of bytes field was not completed in STCStreamMessage", ErrorCode.JE_CODE_E_FORMAT);
    ++m_iIndex;
    return mStreamList.get(m_iIndex);
  }


  /**
   *  Methods for writing Java primitive types; each appends one field to the stream.
   */
  public void
  writeBoolean(boolean b)
    throws JMSException
  {
    if (m_blReadOnly)
      throw new MessageNotWriteableException("STCStreamMessage is read-only, cannot write boolean", ErrorCode.JE_CODE_E_NOTWRITEABLE);

    mStreamList.add(new Boolean(b));
    // Keeps m_iIndex on the last entry written; reset() rewinds it to -1 before reading.
    ++m_iIndex;
  }


  public void
  writeByte(byte b)
    throws JMSException
  {
    if (m_blReadOnly)
      throw new MessageNotWriteableException("STCStreamMessage is read-only, cannot write byte", ErrorCode.JE_CODE_E_NOTWRITEABLE);

    mStreamList.add(new Byte(b));
    ++m_iIndex;
  }


  public void
  writeShort(short s)
    throws JMSException
  {
    if (m_blReadOnly)
      throw new MessageNotWriteableException("STCStreamMessage is read-only, cannot write short", ErrorCode.JE_CODE_E_NOTWRITEABLE);

    mStreamList.add(new Short(s));
    ++m_iIndex;
  }


  public void
  writeChar(char c)
    throws JMSException
  {
    if (m_blReadOnly)
      throw new MessageNotWriteableException("STCStreamMessage is read-only, cannot write character", ErrorCode.JE_CODE_E_NOTWRITEABLE);

    mStreamList.add(new Character(c));
    ++m_iIndex;
  }


  public void
  writeInt(int i)
    throws JMSException
  {
    if (m_blReadOnly)
      throw new MessageNotWriteableException("STCStreamMessage is read-only, cannot write integer", ErrorCode.JE_CODE_E_NOTWRITEABLE);

    mStreamList.add(new Integer(i));
    ++m_iIndex;
  }


  public void
  writeLong(long l)
    throws JMSException
  {
    if (m_blReadOnly)
      throw new MessageNotWriteableException("STCStreamMessage is read-only, cannot write long", ErrorCode.JE_CODE_E_NOTWRITEABLE);

    mStreamList.add(new Long(l));
    ++m_iIndex;
  }


  public void
  writeFloat(float f)
    throws JMSException
  {
    if (m_blReadOnly)
      throw new MessageNotWriteableException("STCStreamMessage is read-only, cannot write float", ErrorCode.JE_CODE_E_NOTWRITEABLE);

    mStreamList.add(new Float(f));
    ++m_iIndex;
  }


  public void
  writeDouble(double d)
    throws JMSException
  {
    if (m_blReadOnly)
      throw new MessageNotWriteableException("STCStreamMessage is read-only, cannot write double", ErrorCode.JE_CODE_E_NOTWRITEABLE);

    mStreamList.add(new Double(d));
    ++m_iIndex;
  }


  public void
  writeString(String s)
    throws JMSException
  {
    if (m_blReadOnly)
      throw new MessageNotWriteableException("STCStreamMessage is read-only, cannot write String", ErrorCode.JE_CODE_E_NOTWRITEABLE);

    // null is accepted and stored, and pushBodyToStream writes it as a NULL tag.
    mStreamList.add(s);
    ++m_iIndex;
  }


  /**
   *  The array is stored by reference, not copied into the message.
   *  For that reason, the client should not change elements after a <code>writeBytes()</code> call.
   */
  public void
  writeBytes(byte[] b)
    throws JMSException
  {
    if (m_blReadOnly)
      throw new MessageNotWriteableException("STCStreamMessage is read-only, cannot write byte[]", ErrorCode.JE_CODE_E_NOTWRITEABLE);

    // The caller's array itself is stored. A null array becomes a null entry, which readBytes
    // returns as -1.
    mStreamList.add(b);
    ++m_iIndex;
  }


  /**
   *  Copies <code>iLen</code> bytes starting at <code>iOffset</code> into a new array
   *  and appends it to the stream.
   */
  public void
  writeBytes(byte[] b, int iOffset, int iLen)
    throws JMSException
  {
    if (m_blReadOnly)
      throw new MessageNotWriteableException("STCStreamMessage is read-only, cannot write byte[] with offset and length", ErrorCode.JE_CODE_E_NOTWRITEABLE);
    // A null array throws NullPointerException here. For example, length 10 with offset 6 and
    // length 5 needs 11 bytes and is rejected.
    if (b.length < iOffset+iLen)
      throw new MessageFormatException("Size of byte array is not large enough in STCStreamMessage", ErrorCode.JE_CODE_E_FORMAT);

    // Copied, so later changes to the caller's array do not reach the message.
    byte bTemp[] = new byte[iLen];
    int n;
    for (n=0; n<iLen; n++)
      bTemp[n] = b[iOffset+n];

    mStreamList.add(bTemp);
    ++m_iIndex;
  }


  /**
   *  Use the Object methods that match the Java primitive wrapper classes.
   *  If the type of the Object is wrong, throw <code>MessageFormatException</code>.
   */
  public void
  writeObject(Object o)
    throws JMSException
  {
    // Checked here too, so a read-only message reports MessageNotWriteableException even for an
    // unsupported type.
    if (m_blReadOnly)
      throw new MessageNotWriteableException("STCStreamMessage is read-only, cannot write Object", ErrorCode.JE_CODE_E_NOTWRITEABLE);

    // Each wrapper goes through its typed writer, so the stored entry keeps its exact type. null
    // and any other class are rejected.
    if (o instanceof Boolean)
      writeBoolean(((Boolean)o).booleanValue());
    else if (o instanceof Byte)
      writeByte(((Byte)o).byteValue());
    else if (o instanceof Short)
      writeShort(((Short)o).shortValue());
    else if (o instanceof Character)
      writeChar(((Character)o).charValue());
    else if (o instanceof Integer)
      writeInt(((Integer)o).intValue());
    else if (o instanceof Long)
      writeLong(((Long)o).longValue());
    else if (o instanceof Float)
      writeFloat(((Float)o).floatValue());
    else if (o instanceof Double)
      writeDouble(((Double)o).doubleValue());
    else if (o instanceof String)
      writeString((String)o);
    else if (o instanceof byte[])
      writeBytes((byte[])o);
    else
      throw new MessageFormatException("Tried to write an object other than primitive wrappers in STCStreamMessage", ErrorCode.JE_CODE_E_FORMAT);
  }


  /**
   *  Puts the message in read-only mode and rewinds to the beginning of the stream.
   */
  public void
  reset()
    throws JMSException
  {
    // Clearing the partial byte[] state lets typed reads proceed after a half-finished readBytes.
    m_blReadOnly = true;
    m_blInReadBytes = false;
    m_iBytesIndex = 0;
    // -1 makes the next read return the first field.
    m_iIndex = -1;
  }

}
