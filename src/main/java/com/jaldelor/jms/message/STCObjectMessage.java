/*
 * Carries a JMS object message body as the Java-serialized bytes of one Serializable. The bytes
 * are kept in a buffer whose first m_iSize bytes are valid. setObject serializes into the buffer,
 * pushToStream and getFromStream move those bytes after the base message data, and getObject
 * deserializes them while resolving only classes that pass isTrusted.
 */
package com.jaldelor.jms.message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.StringTokenizer;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;
import javax.jms.ObjectMessage;

public class STCObjectMessage extends STCMessage implements ObjectMessage {

   /**
    * m_byBytes is the buffer, m_iSize counts its valid bytes and m_iArraySize is its capacity. The
    * buffer starts at INCREMENT_SIZE bytes with a size of 0.
    */
   byte[] m_byBytes;
   int m_iSize = 0;
   int m_iArraySize;
   static final int INCREMENT_SIZE = 512;

   /**
    * System property listing, comma separated, the packages besides java.lang, java.util and
    * java.math whose classes getObject reads. A class of any other package is refused.
    */
   public static final String TRUSTED_PACKAGES = "com.jaldelor.jms.message.STCObjectMessage.TrustedPackages";

   public STCObjectMessage(){
      m_iArraySize = INCREMENT_SIZE;
      m_byBytes = new byte[m_iArraySize];
      m_blReadOnly = true;
      mMyName = "STCObjectMessage";
   }

   // Read-only?
   public STCObjectMessage(boolean pReadOnly){
      this();
      m_blReadOnly = pReadOnly;
   }

   public void pushToStream(DataOutput pDataOutput) throws IOException{
      super.pushToStream(pDataOutput);

      // Writes a boolean, then the byte count, then only the valid bytes, so unused capacity is
      // never sent. getFromStream expects exactly this layout.
      pDataOutput.writeBoolean(true);
      pDataOutput.writeInt(m_iSize);
      pDataOutput.write(m_byBytes, 0, m_iSize);
   }

   public void getFromStream(DataInput pDataInput) throws IOException{
      super.getFromStream(pDataInput);

      // The boolean is read only to keep the stream aligned, and its value is ignored. The buffer
      // is then sized exactly to the count read, so capacity equals size afterwards.
      pDataInput.readBoolean();
      m_iArraySize = m_iSize = pDataInput.readInt();
      m_byBytes = new byte[m_iArraySize];
      pDataInput.readFully(m_byBytes);
   }

   public void setObject(Serializable pSerializable)
                         throws JMSException {
      if(m_blReadOnly){
         throw new MessageNotWriteableException("Message is read only");
      }

      // Once the object is serialized, the buffer is replaced by an array of exactly the
      // serialized length. A failure while writing is rethrown as MessageFormatException, with the
      // cause linked.
      clearBody();

      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ObjectOutputStream oos;
      try{
         oos = new ObjectOutputStream(bos);
         oos.writeObject(pSerializable);
         oos.flush();
      }
      catch(Exception e){
         MessageFormatException mfe = new MessageFormatException(e.toString());
         mfe.setLinkedException(e);
         throw mfe;
      }
      m_byBytes = bos.toByteArray();
      m_iSize = m_iArraySize = m_byBytes.length;
      try {
        bos.close();
      } catch (Exception e) { }
   }

   public Serializable getObject() throws JMSException{
      // No object was set: the body is empty.
      if (m_iSize == 0) return null;
      ByteArrayInputStream bis = new ByteArrayInputStream(m_byBytes);
      ObjectInputStream ois;
      Serializable lsToReturn = null;

      try{
         ois = new ObjectInputStream(bis) {
            protected Class resolveClass(ObjectStreamClass desc)
                  throws IOException, ClassNotFoundException {
               // resolveClass runs for each class descriptor in the stream, so every class in the
               // object graph has to pass isTrusted before it is loaded. A refused class surfaces
               // as MessageFormatException, with the InvalidClassException linked.
               if (!isTrusted(desc.getName())) {
                  throw new InvalidClassException(desc.getName(), "package not listed in " + TRUSTED_PACKAGES);
               }
               return super.resolveClass(desc);
            }
         };
         lsToReturn = (Serializable)ois.readObject();
      }
      catch(Exception e){
         MessageFormatException mfe = new MessageFormatException(e.toString());
         mfe.setLinkedException(e);
         throw mfe;
      }
      try {
        bis.close();
      } catch (Exception e) { }

      return lsToReturn;
   }

   /**
    * True for a class of a trusted package, or an array of such classes or of a primitive type.
    */
   static boolean isTrusted(String pClassName){
      // The pattern strips any leading '[' characters, an optional 'L', and a trailing ';'. For
      // example "[Ljava.lang.String;" becomes "java.lang.String", and "[[I" becomes "I".
      String lsName = pClassName.replaceAll("^\\[+L?|;$", "");
      // A one-letter remainder from a name that began with '[' is a primitive array, such as "[B",
      // and is accepted.
      if (lsName.length() == 1 && pClassName.charAt(0) == '[') return true;
      StringTokenizer lst = new StringTokenizer("java.lang,java.util,java.math," + System.getProperty(TRUSTED_PACKAGES, ""), ",");
      while (lst.hasMoreTokens()) {
         // Appending "." makes each entry match whole package prefixes only. For example
         // "java.util" accepts "java.util.ArrayList" but not a class of a package named
         // "java.utilx".
         if (lsName.startsWith(lst.nextToken().trim() + ".")) return true;
      }
      return false;
   }
}
