/*
 * Records DataOutput writes as a list of big-endian byte chunks instead of streaming them. A
 * running byte count means a message's length is known before writeTo replays the chunks, in
 * insertion order, to an OutputStream or DataOutput. Primitive writes allocate a fresh array per
 * call, while the two byte-array writes keep the caller's array by reference. Float and double
 * bits come from methods looked up reflectively in the static block, with a non-raw fallback.
 */
package com.jaldelor.jms.sockets;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class STCDataOutput  implements DataOutput
{
	/**
	 * Scratch buffer reused by writeUTF through mStringStream. It is reset on each call, so its
	 * contents only matter within one writeUTF.
	 */
	ByteArrayOutputStream mByteArray = new ByteArrayOutputStream();
	DataOutput mStringStream = new DataOutputStream(mByteArray);		
	List mList = new ArrayList();
	long mTotalLen = 0;

	/**
	 * If the reflected method exists, its result is used. If it is absent, or invoking it throws,
	 * NaN raises IOException and any other value goes through floatToIntBits.
	 */
	private static int floatToRawIntBits(float arg) throws IOException
	{
    Object [] params = new Object[1];
		try
		{        
			if (mFloatToRawIntBits != null)
      {
        params[0] = new Float(arg);
				return ((Integer)mFloatToRawIntBits.invoke(null, params)).intValue();
      }
    }      
    catch(Exception ee)
    {
			if (Float.isNaN(arg) == true)
				throw new IOException("The float value is NaN:" + arg);
			else
				return Float.floatToIntBits(arg);
		}
    
		if (Float.isNaN(arg) == true)
			throw new IOException("The float value is NaN:" + arg);
		else
			return Float.floatToIntBits(arg);
	}

  private static long doubleToRawLongBits(double arg) throws IOException
	{
    Object [] params = new Object[1];

		try
		{        
			if (mDoubleToRawLongBits != null)
      {
        params[0] = new Double(arg);
				return ((Long)mDoubleToRawLongBits.invoke(null, params)).longValue();
      }
    }      
    catch(Exception ee)
    {
			if (Double.isNaN(arg) == true)
				throw new IOException("The double value is NaN:" + arg);
			else
				return Double.doubleToLongBits(arg);
		}
    
		if (Double.isNaN(arg) == true)
			throw new IOException("The Double value is NaN:" + arg);
		else
			return Double.doubleToLongBits(arg);
	}

	/**
	 * These fields are declared after the helpers that use them, but static initializers run in
	 * textual order, so these null assignments happen before the static block fills them.
	 */
	static Method mFloatToRawIntBits = null;
  static Method mDoubleToRawLongBits = null;

	// Look up the raw bit conversion methods reflectively; they are left null if unavailable.
	static
	{
		Class [] params = new Class [1];
		try
		{
			params[0] = Float.class;
			mFloatToRawIntBits = Float.class.getMethod("floatToRawIntBits", params);
		}
		catch (NoSuchMethodException nsme){}
		catch (SecurityException sex){}
    
    try
		{
			params[0] = Double.class;
			mDoubleToRawLongBits = Double.class.getMethod("doubleToRawLongBits", params);
		}
		catch (NoSuchMethodException nsme){}
		catch (SecurityException sex){}
	}
  
  public long getLength()
  {
    return mTotalLen;
  }

	/**
	 * Only a reference to b is stored, so the caller must not change that range until writeTo has
	 * run. The count grows by len, not by b.length.
	 */
	public void write(byte[] b, int off, int len) throws IOException
	{
		mList.add(new STCBytes(b, off, len));
		mTotalLen += len;
	}
	
	public void writeFloat(float v) throws IOException
  {
		byte [] buf = new byte[4];
    
    // Bytes are laid out most significant first; for example, 1.0f has bits 0x3F800000 and becomes
    // 3F 80 00 00.
    int iv = floatToRawIntBits(v);

    buf[0]   = (byte)(iv >> 24);
    buf[1]   = (byte)(iv >> 16);
    buf[2]  = (byte)(iv >> 8);
    buf[3]  = (byte)iv;  
		mList.add(buf);
		mTotalLen += 4;
  }
	
	public void write(int v) throws IOException
	{
		writeByte(v);
	}
	
	public void writeShort(int v) throws IOException
  {
		byte [] buf = new byte[2];
		
		buf[0] = (byte)(v >> 8);
		buf[1] = (byte)v;
		mList.add(buf);
		mTotalLen += 2;
  }
	
	public void writeBytes(String s) throws IOException
  {
		// Network is unaware of encoding, network to network.
		byte [] bytes = s.getBytes("ISO-8859-1");
		mList.add(bytes);
		mTotalLen += bytes.length;
  }
	
	public void writeChar(int v) throws IOException
  {
		byte [] buf = new byte[2];
		
		buf[0] = (byte)(v >> 8);
		buf[1] = (byte)v;
		mList.add(buf);
		mTotalLen += 2;
  }
	
	public void writeByte(int v) throws IOException
  {
		byte [] buf = new byte[1];		
		buf[0] = (byte)v;
		mList.add(buf);
		++mTotalLen;
  }
	
	public void writeBoolean(boolean v) throws IOException
  {
		byte [] buf = new byte[1];		
		if (v)
			buf[0] = 1;
		else
			buf[0] = 0;		
		mList.add(buf);
		++mTotalLen;
  }
	
	public void writeLong(long v) throws IOException
  {
		byte [] buf= new byte[8];
		
		buf[0] = (byte)(v >> 56);
		buf[1] = (byte)(v >> 48);
		buf[2] = (byte)(v >> 40);
		buf[3] = (byte)(v >> 32);
		buf[4] = (byte)(v >> 24);
		buf[5] = (byte)(v >> 16);
		buf[6] = (byte)(v >> 8);
		buf[7] = (byte)v;  
		mList.add(buf);
		mTotalLen += 8;
  }
	
	/**
	 * writeUTF on a DataOutputStream prefixes a two-byte length, so "abc" adds five bytes.
	 * toByteArray returns a copy, which lets the buffer be reset on the next call.
	 */
	public void writeUTF(String str) throws IOException
  {
		mByteArray.reset();
		mStringStream.writeUTF(str);
		byte [] bytes = mByteArray.toByteArray();
		mList.add(bytes);
		mTotalLen += mByteArray.size();
  }
	
	public void writeInt(int v) throws IOException
  {
		byte [] buf = new byte[4];

    buf[0]   = (byte)(v >> 24);
    buf[1]   = (byte)(v >> 16);
    buf[2]  = (byte)(v >> 8);
    buf[3]  = (byte)v;  
		mList.add(buf);
		mTotalLen += 4;
  }
	
	public void writeChars(String s) throws IOException
  {
		throw new IOException("Not implemented");
  }
	
	/**
	 * As with the offset form, the array is kept by reference rather than copied.
	 */
	public void write(byte[] b) throws IOException
	{
		mList.add(b);
		mTotalLen += b.length;
	}
	
	public void writeDouble(double v) throws IOException
  {
		byte [] buf = new byte[8];
		
    long lv = doubleToRawLongBits(v);

    buf[0]   = (byte)(lv >> 56);
    buf[1]   = (byte)(lv >> 48);
    buf[2]  = (byte)(lv >> 40);
    buf[3]  = (byte)(lv >> 32); 
    buf[4]  = (byte)(lv >> 24);
    buf[5]  = (byte)(lv >> 16);
    buf[6]  = (byte)(lv >> 8);
    buf[7]  = (byte)lv;  
		mList.add(buf);
		mTotalLen += 8;
  }
	
	/**
	 * Does not clear the list, so calling it twice sends the same bytes twice. Each entry is
	 * either a whole array or an STCBytes slice.
	 */
	public void writeTo(OutputStream out) throws IOException
	{
		for(int ii = 0; ii < mList.size(); ii++)
		{
			Object oo = null;
			if ((oo = mList.get(ii)) instanceof byte[])
				out.write((byte[])oo);
			else
			{
				STCBytes stcb = (STCBytes)oo;
				out.write(stcb.mBytes, stcb.mOffset, stcb.mLen);
			}
		}		
	}
	
	public void writeTo(DataOutput out) throws IOException
	{
		for(int ii = 0; ii < mList.size(); ii++)
		{
			Object oo = null;
			if ((oo = mList.get(ii)) instanceof byte[])
				out.write((byte[])oo);
			else
			{
				STCBytes stcb = (STCBytes)oo;
				out.write(stcb.mBytes, stcb.mOffset, stcb.mLen);
			}
		}				
	}
	
	/**
	 * Holds a slice of a caller's array for the offset form of write.
	 */
	class STCBytes
	{
		byte [] mBytes;
		int mOffset;
		int mLen;
		
		STCBytes(byte[] b, int off, int len)
		{
			mBytes = b;
			mOffset = off;
			mLen = len;
		}
	}

}
