/*
 * Wraps a DataInput so multi-byte numbers can be read in either byte order. When m_fBigEndian is
 * true, every read delegates directly. When it is false, the char, short, int, long, float and
 * double reads build their values from little-endian bytes through the swap helpers. All other
 * reads ignore the setting and delegate unchanged.
 */
package com.jaldelor.jms.sockets;

import java.io.DataInput;
import java.io.IOException;

/**
	A wrapper around the Java DataInput class that can use little Endian rather than big Endian 
  for readChar, readShort, readInt, readLong, readFloat, readDouble,
  via the setBigEndian() method.
*/

public class STCDataInputStream implements DataInput
{
	boolean m_fBigEndian = true;
	DataInput mDin;

	public STCDataInputStream(DataInput din)
	{
		mDin = din;
	}

	/**
	 * Can be toggled between reads. It has no effect on readUnsignedShort, which stays big-endian.
	 */
	public void setBigEndian(boolean fBig)
	{
		m_fBigEndian = fBig;
	}

  public boolean getBigEndian()
  {
    return m_fBigEndian;
  }

	public char readChar() throws IOException
	{
		if (m_fBigEndian)
			return mDin.readChar();
		else
			return (char)swap2Bytes();
	}

	public short readShort() throws IOException	
	{
		if (m_fBigEndian)
			return mDin.readShort();
		else
			return swap2Bytes();
	}

	public int readInt() throws IOException
	{
		if (m_fBigEndian)
			return mDin.readInt();
		else
			return swap4Bytes();
	}

	public long readLong() throws IOException
	{
		if (m_fBigEndian)
			return mDin.readLong();
		else
			return swap8Bytes();
	}

	public float readFloat() throws IOException
	{
		// The four bytes are reordered first and then reinterpreted as float bits, so a
		// little-endian float decodes without any arithmetic conversion.
		if (m_fBigEndian)
			return mDin.readFloat();
		else
			return Float.intBitsToFloat(swap4Bytes());
	}

	public double readDouble() throws IOException
	{
		if (m_fBigEndian)
			return mDin.readDouble();
		else
			return Double.longBitsToDouble(swap8Bytes());
	}

	public boolean readBoolean() throws IOException
	{
    return mDin.readBoolean();
	}

	public byte readByte() throws IOException
	{
    return mDin.readByte();
	}

	public void readFully(byte []b) throws IOException
	{
		mDin.readFully(b);
	}

	public void readFully(byte []b, int off, int len) throws IOException
	{
		mDin.readFully(b, off, len);
	}

	public String readLine() throws IOException
	{
		// network to java don't care about encoding.
		return mDin.readLine();
	}

	public int readUnsignedByte() throws IOException
	{
		return mDin.readUnsignedByte();
	}

	public int readUnsignedShort() throws IOException
	{
		return mDin.readUnsignedShort();
	}

	public String readUTF() throws IOException
	{
		return mDin.readUTF();
	}
	
	public int skipBytes(int len) throws IOException
	{
		return mDin.skipBytes(len);
	}

	/**
	 * Reads two bytes and builds the value from the last byte down to the first, so bytes 0x34,
	 * 0x12 give 0x1234. Masking with 0xFF stops a negative byte from sign-extending into the
	 * higher bits.
	 */
	short swap2Bytes() throws IOException
	{
		short val = 0;
		byte buf[] = new byte[2];
		mDin.readFully(buf);

		for(int ii = buf.length - 1; ii >= 0; ii--)
		{
			if (ii != buf.length - 1)
				val <<= 8;
			val |= (buf[ii] & 0xFF);
		}

		return val;
	}

	int swap4Bytes() throws IOException
	{
		int val = 0;
		byte buf[] = new byte[4];
		mDin.readFully(buf);

		for(int ii = buf.length - 1; ii >= 0; ii--)
		{
			if (ii != buf.length - 1)
				val <<= 8;
			val |= (buf[ii] & 0xFF);
		}

		return val;
	}

	/**
	 * Uses the same loop as swap4Bytes on a long. After eight steps, the first byte read lands in
	 * the lowest eight bits.
	 */
	long swap8Bytes() throws IOException
	{
		long val = 0;
		byte buf[] = new byte[8];
		mDin.readFully(buf);

		for(int ii = buf.length - 1; ii >= 0; ii--)
		{
			if (ii != buf.length - 1)
				val <<= 8;
			val |= (buf[ii] & 0xFF);
		}

		return val;
	}

}
