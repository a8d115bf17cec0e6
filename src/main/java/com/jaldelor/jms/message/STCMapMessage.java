/*
 * Implements a JMS map message whose body is a table of names to typed values, built on
 * STCMessage. Setters box primitives, or keep a String or byte[] as given, and refuse to write
 * while the message is read-only. Getters look a name up and convert the stored value by a fixed
 * scheme of widening and string parsing, and throw MessageFormatException when no conversion
 * applies. pushToStream writes the base message data and then the table, and getFromStream reads
 * them back in that same order, so the two methods and length must change together.
 */
package com.jaldelor.jms.message;

import com.jaldelor.jms.common.ErrorCode;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;

public class STCMapMessage extends STCMessage implements MapMessage {

   static final int BODY_HEADER_LEN = 4;
   /**
    * Maps each name to a Boolean, Byte, Short, Character, Integer, Long, Float, Double, String or
    * byte[] when filled through the setters. After getFromStream it holds whatever
    * getObjectFromStream returned. Hashtable rejects null keys and values with
    * NullPointerException.
    */
   private Hashtable mMapTable;
   
   /**
    * A message built this way starts read-only, so every setter throws until clearBody runs or the
    * boolean constructor is given false.
    */
   public STCMapMessage(){
      super();
      mMyName = "STCMapMessage";
      mMapTable = new Hashtable();
      m_blReadOnly = true;
   }
   
   // Read-only?
   public STCMapMessage(boolean pReadOnly){
      this();
      m_blReadOnly = pReadOnly;
   }

   /**
    * Clearing the body also makes the message writable, which is how a received read-only message
    * can be reused for new values.
    */
   public void clearBody(){
      m_blReadOnly = false;
      mMapTable.clear();
   }
   
   //Override to take Map into account
   public long length(){
      // Adds the size of the map, as measured by getPropertiesLength, to the base length. It has
      // to stay in step with what pushToStream writes for the table.
      long liLen = super.length();
      liLen += getPropertiesLength(mMapTable);
      return liLen;
   }
   
   /**
    * The base message data goes first and the map last, matching the order getFromStream reads.
    */
   public void pushToStream(DataOutput pDataOutput) throws IOException{
      super.pushToStream(pDataOutput);

      //write map
      STCMessage.pushPropertiesToStream(pDataOutput, mMapTable);
   }

   public void getFromStream(DataInput pDataInput) throws IOException{
      super.getFromStream(pDataInput);

      String mapKey;
      Object mapVal;
      int liLen;

      // The table is read as an int entry count followed by that many key/value pairs. A count of
      // 0 leaves the table as it was. Entries are added without clearing the table first, so a key
      // read later replaces an earlier equal key.
      liLen = pDataInput.readInt();
      for (int i = 0; i < liLen; ++i){
         mapKey = STCMessage.getCharStringFromStream(pDataInput, this);
         mapVal = STCMessage.getObjectFromStream(pDataInput, this);
         mMapTable.put(mapKey, mapVal);
      }
   }

   /**
    * Converts Boolean directly and a String through Boolean.valueOf, which gives true only for
    * "true" in any case: "yes" gives false. A missing name throws JMSException, and any other
    * stored type throws MessageFormatException.
    */
   public boolean getBoolean(String pName)
   throws JMSException {
      Object mapValue;

      mapValue = mMapTable.get(pName);
      if(mapValue == null){
         throw new JMSException("No matched name in STCMapMessage", ErrorCode.JE_CODE_E_NULL_POINTER);
      }

      if(mapValue instanceof Boolean){
         return ( (Boolean) mapValue).booleanValue();
      }
      if(mapValue instanceof String){
         return Boolean.valueOf( (String) mapValue).booleanValue();
      }

      throw new MessageFormatException(
         "Type error encountered when tried to get boolean type in STCMapMessage", ErrorCode.JE_CODE_E_FORMAT);

   }

   /**
    * Accepts only a Byte or a String holding a decimal byte. For example "300" is out of range, so
    * Byte.valueOf throws NumberFormatException, which is rethrown as MessageFormatException with
    * its text prepended.
    */
   public byte getByte(String pName)
   throws JMSException {
      Object mapValue;

      mapValue = mMapTable.get(pName);
      if(mapValue == null){
         throw new JMSException("No matched name in STCMapMessage", ErrorCode.JE_CODE_E_NULL_POINTER);
      }

      if(mapValue instanceof Byte){
         return ( (Byte) mapValue).byteValue();
      }
      if(mapValue instanceof String){
         try{
            return Byte.valueOf( (String) mapValue).byteValue();

         }
         catch(NumberFormatException ne){
            throw new MessageFormatException(ne.toString()
               + " Cannot decode String to Byte in STCMapMessage", ErrorCode.JE_CODE_E_FORMAT);
         }
      }

      throw new MessageFormatException(
         "Type error encountered when tried to get byte type in STCMapMessage", ErrorCode.JE_CODE_E_FORMAT);
   }

   public short getShort(String pName)
   throws JMSException {
      Object mapValue;

      mapValue = mMapTable.get(pName);
      if(mapValue == null){
         throw new JMSException("No matched name in STCMapMessage", ErrorCode.JE_CODE_E_NULL_POINTER);
      }

      if(mapValue instanceof Short){
         return ( (Short) mapValue).shortValue();
      }
      // A Byte widens to short by calling getByte, which looks the name up again and returns the
      // same value. For example a stored Byte of -5 yields -5.
      if(mapValue instanceof Byte){
         return getByte(pName);
      }
      if(mapValue instanceof String){
         try{
            return Short.valueOf( (String) mapValue).shortValue();

         }
         catch(NumberFormatException ne){
            throw new MessageFormatException(ne.toString()
               + " Cannot decode String to Short in STCMapMessage", ErrorCode.JE_CODE_E_FORMAT);
         }
      }

      throw new MessageFormatException(
         "Type error encountered when tried to read short type in STCMapMessage", ErrorCode.JE_CODE_E_FORMAT);
   }

   /**
    * Only a stored Character is accepted. A String, even one of length one, is refused.
    */
   public char getChar(String pName)
   throws JMSException {
      Object mapValue;

      mapValue = mMapTable.get(pName);
      if(mapValue == null){
         throw new JMSException("No matched name in STCMapMessage", ErrorCode.JE_CODE_E_NULL_POINTER);
      }

      if(mapValue instanceof Character){
         return ( (Character) mapValue).charValue();
      }

      throw new MessageFormatException(
         "Type error encountered when tried to read character type in STCMapMessage", ErrorCode.JE_CODE_E_FORMAT);
   }

   /**
    * Widens Byte and Short through their own getters and parses a String. A stored Long or Float
    * is refused, so no value is ever narrowed.
    */
   public int getInt(String pName)
   throws JMSException {
      Object mapValue;

      mapValue = mMapTable.get(pName);
      if(mapValue == null){
         throw new JMSException("No matched name in STCMapMessage", ErrorCode.JE_CODE_E_NULL_POINTER);
      }

      if(mapValue instanceof Integer){
         return ( (Integer) mapValue).intValue();
      }
      if(mapValue instanceof Byte){
         return getByte(pName);
      }
      if(mapValue instanceof Short){
         return getShort(pName);
      }
      if(mapValue instanceof String){
         try{
            return Integer.valueOf( (String) mapValue).intValue();

         }
         catch(NumberFormatException ne){
            throw new MessageFormatException(ne.toString()
               + " Cannot decode String to Integer in STCMapMessage", ErrorCode.JE_CODE_E_FORMAT);
         }
      }

      throw new MessageFormatException(
         "Type error encountered when tried to read integer type in STCMapMessage", ErrorCode.JE_CODE_E_FORMAT);
   }

   /**
    * Accepts every integral type up to int by calling the matching getter, plus a parsed String.
    */
   public long getLong(String pName)
   throws JMSException {
      Object mapValue;

      mapValue = mMapTable.get(pName);
      if(mapValue == null){
         throw new JMSException("No matched name in STCMapMessage", ErrorCode.JE_CODE_E_NULL_POINTER);
      }

      if(mapValue instanceof Long){
         return ( (Long) mapValue).longValue();
      }
      if(mapValue instanceof Byte){
         return getByte(pName);
      }
      if(mapValue instanceof Short){
         return getShort(pName);
      }
      if(mapValue instanceof Integer){
         return getInt(pName);
      }
      if(mapValue instanceof String){
         try{
            return Long.valueOf( (String) mapValue).longValue();

         }
         catch(NumberFormatException ne){
            throw new MessageFormatException(ne.toString()
               + " Cannot decode String to Long in STCMapMessage", ErrorCode.JE_CODE_E_FORMAT);
         }
      }

      throw new MessageFormatException(
         "Type error encountered when tried to read long type in STCMapMessage", ErrorCode.JE_CODE_E_FORMAT);
   }

   /**
    * Only a Float or a parseable String is accepted. A stored Double is refused, so precision is
    * never lost.
    */
   public float getFloat(String pName)
   throws JMSException {
      Object mapValue;

      mapValue = mMapTable.get(pName);
      if(mapValue == null){
         throw new JMSException("No matched name in STCMapMessage", ErrorCode.JE_CODE_E_NULL_POINTER);
      }

      if(mapValue instanceof Float){
         return ( (Float) mapValue).floatValue();
      }
      if(mapValue instanceof String){
         try{
            return Float.valueOf( (String) mapValue).floatValue();

         }
         catch(NumberFormatException ne){
            throw new MessageFormatException(ne.toString()
               + " Cannot decode String to float in STCMapMessage", ErrorCode.JE_CODE_E_FORMAT);
         }
      }

      throw new MessageFormatException(
         "Type error encountered when tried to read float type in STCMapMessage", ErrorCode.JE_CODE_E_FORMAT);
   }

   public double getDouble(String pName)
   throws JMSException {
      Object mapValue;

      mapValue = mMapTable.get(pName);
      if(mapValue == null){
         throw new JMSException("No matched name in STCMapMessage", ErrorCode.JE_CODE_E_NULL_POINTER);
      }

      if(mapValue instanceof Double){
         return ( (Double) mapValue).doubleValue();
      }
      // A Float widens to double through getFloat. For example 0.1f returns the double nearest
      // that float (about 0.10000000149), not 0.1.
      if(mapValue instanceof Float){
         return getFloat(pName);
      }
      if(mapValue instanceof String){
         try{
            return Double.valueOf( (String) mapValue).doubleValue();

         }
         catch(NumberFormatException ne){
            throw new MessageFormatException(ne.toString()
               + " Cannot decode String to double in STCMapMessage", ErrorCode.JE_CODE_E_FORMAT);
         }
      }

      throw new MessageFormatException(
         "Type error encountered when tried to read double type in STCMapMessage", ErrorCode.JE_CODE_E_FORMAT);
   }

   public String getString(String pName)
   throws JMSException {
      Object mapValue;

      mapValue = mMapTable.get(pName);
      // Unlike the numeric getters, a missing name returns null here instead of throwing.
      if(mapValue == null){
         return (String) mapValue;
      }

      // Every wrapper type is rendered with its toString. A stored byte[] matches none of these
      // branches and reaches the MessageFormatException at the end.
      if(mapValue instanceof String){
         return (String) mapValue;
      }
      if(mapValue instanceof Boolean){
         return ( (Boolean) mapValue).toString();
      }
      if(mapValue instanceof Byte){
         return ( (Byte) mapValue).toString();
      }
      if(mapValue instanceof Short){
         return ( (Short) mapValue).toString();
      }
      if(mapValue instanceof Character){
         return ( (Character) mapValue).toString();
      }
      if(mapValue instanceof Integer){
         return ( (Integer) mapValue).toString();
      }
      if(mapValue instanceof Float){
         return ( (Float) mapValue).toString();
      }
      if(mapValue instanceof Double){
         return ( (Double) mapValue).toString();
      }
      if(mapValue instanceof Long){
         return ( (Long) mapValue).toString();
      }

      throw new MessageFormatException(
         "Type error encountered when tried to read String type in STCMapMessage", ErrorCode.JE_CODE_E_FORMAT);
   }

   public byte[] getBytes(String pName)
   throws JMSException {
      Object mapValue;

      mapValue = mMapTable.get(pName);
      // A missing name returns null. A stored array is returned as the same object, not a copy, so
      // changes made by the caller alter the message body.
      if(mapValue == null){
         return (byte[]) mapValue;
      }

      if(mapValue instanceof byte[]){
         return (byte[]) mapValue;
      }

      throw new MessageFormatException(
         "Type error encountered when tried to read byte[] type in STCMapMessage", ErrorCode.JE_CODE_E_FORMAT);
   }

   public Object getObject(String pName)
   throws JMSException {
      // Returns the stored object itself, or null for a missing name, with no conversion or type
      // check.
      return mMapTable.get(pName);
   }

   public Enumeration getMapNames()
   throws JMSException {
      // Enumerates the Hashtable's keys. Their order is not defined.
      return mMapTable.keys();
   }

   public void setBoolean(String pName, boolean pValue)
   throws JMSException {
      // Every setter checks the read-only flag before touching the table. A put replaces any
      // earlier value under the same name, whatever its type, and the stored type then decides
      // which getters succeed.
      if(m_blReadOnly){
         throw new MessageNotWriteableException(
            "STCMapMessage is read-only, cannot write name/boolean", ErrorCode.JE_CODE_E_NOTWRITEABLE);
      }

      mMapTable.put(pName, new Boolean(pValue));
   }

   public void setByte(String pName, byte pValue)
   throws JMSException {
      if(m_blReadOnly){
         throw new MessageNotWriteableException(
            "STCMapMessage is read-only, cannot write name/byte", ErrorCode.JE_CODE_E_NOTWRITEABLE);
      }

      mMapTable.put(pName, new Byte(pValue));
   }

   public void setShort(String pName, short pValue)
   throws JMSException {
      if(m_blReadOnly){
         throw new MessageNotWriteableException(
            "STCMapMessage is read-only, cannot write name/short", ErrorCode.JE_CODE_E_NOTWRITEABLE);
      }

      mMapTable.put(pName, new Short(pValue));
   }

   public void setChar(String pName, char pValue)
   throws JMSException {
      if(m_blReadOnly){
         throw new MessageNotWriteableException(
            "STCMapMessage is read-only, cannot write name/character", ErrorCode.JE_CODE_E_NOTWRITEABLE);
      }

      mMapTable.put(pName, new Character(pValue));
   }

   public void setInt(String pName, int pValue)
   throws JMSException {
      if(m_blReadOnly){
         throw new MessageNotWriteableException(
            "STCMapMessage is read-only, cannot write name/integer", ErrorCode.JE_CODE_E_NOTWRITEABLE);
      }

      mMapTable.put(pName, new Integer(pValue));
   }

   public void setLong(String pName, long pValue)
   throws JMSException {
      if(m_blReadOnly){
         throw new MessageNotWriteableException(
            "STCMapMessage is read-only, cannot write name/long", ErrorCode.JE_CODE_E_NOTWRITEABLE);
      }

      mMapTable.put(pName, new Long(pValue));
   }

   public void setFloat(String pName, float pValue)
   throws JMSException {
      if(m_blReadOnly){
         throw new MessageNotWriteableException(
            "STCMapMessage is read-only, cannot write name/float", ErrorCode.JE_CODE_E_NOTWRITEABLE);
      }

      mMapTable.put(pName, new Float(pValue));
   }

   public void setDouble(String pName, double pValue)
   throws JMSException {
      if(m_blReadOnly){
         throw new MessageNotWriteableException(
            "STCMapMessage is read-only, cannot write name/double", ErrorCode.JE_CODE_E_NOTWRITEABLE);
      }

      mMapTable.put(pName, new Double(pValue));
   }

   public void setString(String pName, String pValue)
   throws JMSException {
      if(m_blReadOnly){
         throw new MessageNotWriteableException(
            "STCMapMessage is read-only, cannot write name/String", ErrorCode.JE_CODE_E_NOTWRITEABLE);
      }

      // The String is stored as given. A null value makes Hashtable.put throw
      // NullPointerException.
      mMapTable.put(pName, pValue);
   }

   public void setBytes(String pName, byte[] pValue)
   throws JMSException {
      if(m_blReadOnly){
         throw new MessageNotWriteableException(
            "STCMapMessage is read-only, cannot write name/byte[]", ErrorCode.JE_CODE_E_NOTWRITEABLE);
      }

      // Stores the caller's array itself, so later changes to that array show in the message. The
      // ranged overload below copies instead.
      mMapTable.put(pName, pValue);
   }

   public void setBytes(String pName, byte[] pValue, int pOffset, int pLength)
   throws JMSException {
      if(m_blReadOnly){
         throw new MessageNotWriteableException(
            "STCMapMessage is read-only, cannot write name/byte[] with offset and length",
            ErrorCode.JE_CODE_E_NOTWRITEABLE);
      }

      byte[] toPut;

      // For example, an array of length 10 with offset 4 and length 6 passes, since 10 is not less
      // than 10, and elements 4 through 9 are copied.
      if(pValue.length < pOffset + pLength){
         throw new MessageFormatException(
            "Byte array size is not large enough for offset + length in STCMapMessage", ErrorCode.JE_CODE_E_FORMAT);
      }

      // Copies the range into a new array of exactly pLength bytes, so later changes to the
      // caller's array do not reach the stored value.
      toPut = new byte[pLength];

      for(int i = 0; i < pLength; ++i){
         toPut[i] = pValue[pOffset + i];
      }
      mMapTable.put(pName, toPut);
   }

   public void setObject(String pName, Object pValue)
   throws JMSException {
      if(m_blReadOnly){
         throw new MessageNotWriteableException(
            "STCMapMessage is read-only, cannot write Object", ErrorCode.JE_CODE_E_NOTWRITEABLE);
      }

      // Dispatches on the runtime type to the matching typed setter, so values stored through this
      // method follow the same rules as values set directly. Any other type, and a null value,
      // which matches no instanceof test, ends in MessageFormatException.
      if(pValue instanceof Boolean){
         setBoolean(pName, ( (Boolean) pValue).booleanValue());
      }
      else if(pValue instanceof Byte){
         setByte(pName, ( (Byte) pValue).byteValue());
      }
      else if(pValue instanceof Short){
         setShort(pName, ( (Short) pValue).shortValue());
      }
      else if(pValue instanceof Character){
         setChar(pName, ( (Character) pValue).charValue());
      }
      else if(pValue instanceof Integer){
         setInt(pName, ( (Integer) pValue).intValue());
      }
      else if(pValue instanceof Long){
         setLong(pName, ( (Long) pValue).longValue());
      }
      else if(pValue instanceof Float){
         setFloat(pName, ( (Float) pValue).floatValue());
      }
      else if(pValue instanceof Double){
         setDouble(pName, ( (Double) pValue).doubleValue());
      }
      else if(pValue instanceof String){
         setString(pName, (String) pValue);
      }
      else if(pValue instanceof byte[]){
         setBytes(pName, (byte[]) pValue);
      }
      else{
         throw new MessageFormatException(
            "Tried to write an object other than primitive wrappers in STCMapMessage", ErrorCode.JE_CODE_E_FORMAT);
      }
   }

   public boolean itemExists(String pName)
   throws JMSException {
      // Reports whether the name is present, whatever the type of its value. A null name makes
      // containsKey throw NullPointerException.
      return mMapTable.containsKey(pName);
   }
}
