package com.jaldelor.jms.message;

import com.jaldelor.jms.client.STCConnectionMetaData;
import com.jaldelor.jms.client.STCDestination;
import com.jaldelor.jms.client.STCQueue;
import com.jaldelor.jms.client.STCSession;
import com.jaldelor.jms.client.STCTemporaryQueue;
import com.jaldelor.jms.client.STCTemporaryTopic;
import com.jaldelor.jms.client.STCTopic;
import com.jaldelor.jms.common.ErrorCode;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.Topic;

/**
 * Base JMS message with headers and properties but no body. Headers live in mJMSTable under
 * two-letter keys, plus any mapped JMSX keys. User properties live in mUserTable. Most unset
 * headers read back as fixed defaults.
 */
public class STCMessage implements Message
{
    // local static variables used to calculate the size of primitive types
    public static final int LONG_SIZE = 8;
    
    public static final int INT_SIZE = 4;
    
    public static final int SHORT_SIZE = 2;
    
    public static final int BOOLEAN_SIZE = 1;
    
    public static final int BYTE_SIZE = 1;
    
    public static final int FLOAT_SIZE = 4;
    
    public static final int DOUBLE_SIZE = 8;
    
    public static final int CHAR_SIZE = 2;
    
    boolean m_blReadOnly;
    
    boolean m_blIs4Char;

    //** Consumer ID for this consumer....
    private String m_consumerId = null;
    
    //** Session for this message, used so when acknowledging, 
    //** if the session is closed, can throw exception   
    private STCSession m_session = null;
    
    private STCConnectionMetaData connectionMetaData = null;
    
    //** Sequence number of this message
    private long m_sequenceNumber = 0;
    
    //** Keys of the JMS header properties.
    static final String CORRELATION_ID = "CI";
    static final String DELIVERY_MODE = "DM";
    static final String EXPIRATION = "EX";
    static final String MESSAGE_ID = "MI";
    static final String PRIORITY = "PR";
    static final String REDELIVERED = "RD";
    static final String REPLYTO = "RT";
    static final String TIMESTAMP = "TS";
    static final String TYPE = "TY";  
    static final String DESTINATION = "DN";
    
    //** Values returned when the corresponding header is not set.
    static final String CORRELATION_ID_VALUE = "DCI";
    static final String MESSAGE_ID_VALUE = "DMI";
    static final boolean REDELIVERED_VALUE = false;
    static final String TYPE_VALUE = "DTY";
    
    private  static char TOPIC_MARKER       = 'T';
    private  static char QUEUE_MARKER       = 'Q';
    public   static String TEMP_MARKER       = "STCTemporary";
    
    private boolean mJMSExpirationSet = false;
    
    /** Construct an empty STCMessage.
      */
    public STCMessage() 
    {
        
    }
    
    /** Construct an empty STCMessage with the given read-only state.
      */
    public STCMessage(boolean readOnly) 
    {
        m_blReadOnly = readOnly;
    }
     
    /** Hashtable used for storing all JMS properties internally.
      */
    private Hashtable mJMSTable 	= new Hashtable(10);
    
    public Hashtable getJMSProperties()
    {
    	// Returns the live table, so changes made through it skip the read-only check.
    	return mJMSTable;
    }
    
    public boolean getJMSExpirationSet()
    {
    	return mJMSExpirationSet;
    }
    
    /** Hashtable used for storing user-defined properties internally.
      */
    private Hashtable mUserTable 	= new Hashtable(3);
    
    public Hashtable getUserProperties()
    {
    	// Returns the live table, so changes made through it skip the read-only check.
    	return mUserTable;
    }
    
    public long getSequenceNumber()
    {    
        return m_sequenceNumber;
    }

    public void setSequenceNumber(long sequenceNumber)
    {
        m_sequenceNumber = sequenceNumber;
    }
    
    public void setConsumerId(String id)
    {
        m_consumerId = id;
    }
    
    public String getConsumerId()
    {
        return m_consumerId;
    }
    
    public void setSession(STCSession session)
    throws JMSException
    {
        m_session = session;
        // session must be non-null. Every typed property getter and setter reads
        // connectionMetaData, which is only assigned here, so setSession must run before them.
        connectionMetaData = (STCConnectionMetaData) m_session.getConnection().getMetaData();
    }
    
    /*
     * Message Header Access Methods
     */
    
    /**
     * This returns the value of the JMSMessageID Header field.
     */
    public java.lang.String getJMSMessageID() throws JMSException {
        String value = (String)mJMSTable.get(MESSAGE_ID);
        return (value != null) ? value : MESSAGE_ID_VALUE;
    }
    
    /**
     * API for assigning a JMSMessageID Header field value.
     */
    public void setJMSMessageID(java.lang.String id) throws JMSException {
    	// A null id reaches Hashtable.put, which throws NullPointerException.
    	mJMSTable.put(MESSAGE_ID, id);
    }
    
    /**
     * API for returning the JMSTimestamp's Header field value.
     */
    public long getJMSTimestamp() throws JMSException {
        Long value = (Long)mJMSTable.get(TIMESTAMP);
        // Unlike the other header getters, an unset timestamp has no default and throws.
        if (value != null) return value.longValue();
        throw new JMSException("Timestamp not set");
    }
    
    /**
     * API for assigning a JMSTimestamp Header field value.
     */
    public void setJMSTimestamp(long timestamp) throws JMSException {
    	mJMSTable.put(TIMESTAMP, new Long(timestamp));
    }
   
    
    /**
     * This is equivalent to getJMSCorrelationID() but returns the field in the 
     * bytes' form.
     */
    public byte[] getJMSCorrelationIDAsBytes() throws JMSException 
    {
        // getBytes and new String(byte[]) both use the platform default charset, so bytes
        // round-trip only under the same charset.
        return getJMSCorrelationID().getBytes();
    }
    
    /**
     * This is equivalent to setJMSCorrelationID(String correlationID);
     */
    public void setJMSCorrelationIDAsBytes(byte[] correlationID) throws JMSException
    {
        setJMSCorrelationID(new String(correlationID));   
    }
    
    /**
     * This sets a String set by an application which is used to link messages
     * together in interactions that involve:  conversations, or linking 
     * responses to prior requests.  
     */
    public void setJMSCorrelationID(java.lang.String correlationID)
        throws JMSException
    {
        // A null id is ignored and any earlier value is kept. Once set, the value cannot return to
        // the default "DCI".
        if (correlationID != null) mJMSTable.put(CORRELATION_ID, correlationID);
    }
    
    /**
     * This returns a String value of a Correlation ID associated with a message.
     */
    public java.lang.String getJMSCorrelationID() 
        throws JMSException
    {
        String corrId = (String) mJMSTable.get(CORRELATION_ID);
        return (corrId == null) ? CORRELATION_ID_VALUE : corrId;
    }
    
    /**
     * This returns a Destination object that represents the destination where the 
     * reply to the current message is to be sent or null if it is determined that
     * a reply was not expected.
     */
    public javax.jms.Destination getJMSReplyTo()
        throws JMSException
    {
        String dnName = (String) mJMSTable.get(REPLYTO);
        
        if (dnName == null) return null;
        
        // The stored value is a one-char marker followed by the name. 'T' means topic and any
        // other marker means queue. setJMSReplyTo always prepends a marker, so values it stores
        // are never empty.
        if (dnName.charAt(0) == TOPIC_MARKER) {
            // A name starting with "STCTemporary" right after the marker is rebuilt as a temporary
            // destination flagged as already existing.
            if (dnName.startsWith(TEMP_MARKER, 1))
            {
                STCTemporaryTopic tempTopic =  new STCTemporaryTopic(dnName.substring(1));
                tempTopic.setExistingTempDest(true);
                return tempTopic;
            }
            else 
                return new STCTopic(dnName.substring(1));
        } else {
            if (dnName.startsWith(TEMP_MARKER, 1))
            {
                STCTemporaryQueue tempQueue = new STCTemporaryQueue(dnName.substring(1));
                tempQueue.setExistingTempDest(true);
                return tempQueue;
            }
            else
                return new STCQueue(dnName.substring(1));
        }
    }
    
    /**
     * This method sets the location where reply messages are sent to.
     */
    public void setJMSReplyTo(javax.jms.Destination replyTo)
                                                      throws JMSException
    {
        // null clears the header. Anything else that is not a Topic is cast to Queue, so
        // replyTo must be one of the two.
        if (replyTo == null) {
            mJMSTable.remove(REPLYTO);
        } else if (replyTo instanceof javax.jms.Topic) {
            mJMSTable.put(REPLYTO, String.valueOf(TOPIC_MARKER) 
                                    + ((Topic) replyTo).getTopicName());
        } else {
            mJMSTable.put(REPLYTO, String.valueOf(QUEUE_MARKER) 
                            + ((Queue) replyTo).getQueueName());
        } 	
    }
    
    /**
     * This returns a Destination object that represents the destination to which the
     * currrent message is sent.
     */
    public javax.jms.Destination getJMSDestination() throws JMSException {
        String value = (String) mJMSTable.get(DESTINATION);
        // The stored value is a one-char marker, as setJMSDestination writes it, then the name.
        if (value == null) return null;
        return (value.charAt(0) == TOPIC_MARKER) ? (Destination) new STCTopic(value.substring(1))
                                                 : (Destination) new STCQueue(value.substring(1));
    }
     
    /**
     * This sets the destination object for this message.
     */
    public void setJMSDestination(javax.jms.Destination destination)
        throws JMSException
    {
        // destination must be an STCDestination, or the cast fails.
        mJMSTable.put(DESTINATION, ((destination instanceof Topic) ? TOPIC_MARKER : QUEUE_MARKER)
                                    + ((STCDestination) destination).getName());	
    }
    
    /**
     * This returns the value of the jmsDeliveryMode Header field.
     * Internally 1 stands for persistent and 0 for non-persistent.
     */
    public int getJMSDeliveryMode() 
        throws JMSException
     {
 	  Integer _mode = (Integer) mJMSTable.get(DELIVERY_MODE);
 	  // The table holds 1 for persistent and 0 otherwise. Unset reads as DEFAULT_DELIVERY_MODE,
 	  // which is 2, the same value as DeliveryMode.PERSISTENT.
 	  return (_mode == null) ? DEFAULT_DELIVERY_MODE : 
 	       ((_mode.intValue() == 1) ? DeliveryMode.PERSISTENT :
 		  DeliveryMode.NON_PERSISTENT);
     } 
    
    /**
     * This API has the same effects as setting the delivery mode via the Header field of a
     * jmsMessage.
     */
     public void setJMSDeliveryMode(int deliveryMode)
 	    throws JMSException
     {
 	  // Making sure only the two valids modes are used for JMS....
 	  int mode = (deliveryMode == DeliveryMode.PERSISTENT) ? 1 : 0; 
 	  // Every value other than PERSISTENT, including invalid ones, is stored as 0 and read back as
 	  // NON_PERSISTENT.
 	  mJMSTable.put(DELIVERY_MODE, new Integer(mode));
     } 
    
    /**
     * This returns the value of the JMSRedelivered Header field.
     */
    public boolean getJMSRedelivered()
        throws JMSException
    {
        Boolean _value = (Boolean) mJMSTable.get(REDELIVERED);
        return (_value == null) ? REDELIVERED_VALUE : _value.booleanValue();
    }
  
    /**
     * This API sets the value of the JMSRedelivered Header field.
     */
    public void setJMSRedelivered(boolean newState)
    	throws JMSException
    {
    	mJMSTable.put(REDELIVERED, new Boolean(newState));
    }
    
    /**
     * This returns the value of the JMSType Header field.
     */
    public java.lang.String getJMSType()
        throws JMSException
    {
        String value = (String) mJMSTable.get(TYPE);
        return (value == null) ? TYPE_VALUE : value;
    }
    
    /**
     * This API assigns the value of the JMSType Header field.
     */
    public void setJMSType(java.lang.String type)
        throws JMSException
    {
        // A null type is ignored and any earlier value is kept.
        if (type != null) mJMSTable.put(TYPE, type);
    }
    
    /**
     * This returns the value of the JMSExpiration Header field.
     */
    public long getJMSExpiration()
        throws JMSException
    {
        Long _value = (Long) mJMSTable.get(EXPIRATION);
        return (_value == null) ? DEFAULT_TIME_TO_LIVE : _value.longValue();
    }
    
    /**
     * This API assigns the value of the JMSExpiration Header field.
     */
    public void setJMSExpiration(long expiration)
        throws JMSException
    {
    	// Only this public setter raises the flag. setInternalJMSExpiration stores the same value
    	// but leaves getJMSExpirationSet() unchanged.
    	mJMSExpirationSet = true;
    	mJMSTable.put(EXPIRATION, new Long(expiration));
    }
    
    /**
     * Stores the expiration without raising mJMSExpirationSet.
     */
    public void setInternalJMSExpiration(long expiration)
    {
    	mJMSTable.put(EXPIRATION, new Long(expiration));
    }
    
    /**
     * These hide the like-named constants of javax.jms.Message and carry the same values. They are
     * persistent delivery, priority 4, and a time-to-live of 0 meaning no expiry.
     */
    static final int DEFAULT_DELIVERY_MODE = 2;
    
    // Specifies that specific Priority as seen by JMS...
    static final int DEFAULT_PRIORITY = 4;
    
    static final long DEFAULT_TIME_TO_LIVE = 0L;
  
    /**
     * This returns the value of the JMSPriority Header field.
     */
    public int getJMSPriority()
        throws JMSException
    {
        Integer _value = (Integer) mJMSTable.get(PRIORITY);
        return (_value == null) ? DEFAULT_PRIORITY : _value.intValue();
    }
    
    /**
     * This method sets this message's priority to the indicated value.
     */
    public void setJMSPriority(int priority)
        throws JMSException
    {
        mJMSTable.put(PRIORITY, new Integer(priority));	
    }
    
    /*
     * Message Properties Access Methods
     */
    
    /**
     * This clears the property of a message without having to clear the body.
     */
    public void clearProperties() 
        throws JMSException
    {
    	mUserTable.clear();
    	// Clearing properties also makes the message writable again, so properties can be set on
    	// it afterwards.
    	m_blReadOnly = false;
    }

    
    /**
     * This API determines whether a property of this message exists or not...
     */
    public boolean propertyExists(java.lang.String name) 
        throws JMSException
    {
    	return mUserTable.containsKey(name);
    }
    
    /**
     * This API is used to access a Boolean property from this message.
     */
	public boolean getBooleanProperty(java.lang.String name)
        throws JMSException
    {
		// JMSX names map to a key in the header table; every other name is a user property. A
		// missing value throws JMSException here, while the numeric getters throw
		// NullPointerException and getStringProperty returns null.
		String jmsxKey = connectionMetaData.getJMSXPropertyKey(name);
		Object value = null;
		if (jmsxKey != null) value = mJMSTable.get(jmsxKey);
		else
			value = mUserTable.get(name);
		
		// Strings convert with Boolean.valueOf: "true" in any case gives true and every other
		// string false, so that branch never throws.
		if (value == null) throw new JMSException("No matched name in STCMessage for "+name);
		else if ( value instanceof Boolean )
    		return ((Boolean)value).booleanValue();
    	else if ( value instanceof String )
			return Boolean.valueOf((String)value).booleanValue();
    	else throw new MessageFormatException(
					"Type error encountered when tried to get boolean type in STCMessage",
					ErrorCode.JE_CODE_E_FORMAT);
    }
    
    /**
     * This API is used to access a Byte property from this message.
     */
    public byte getByteProperty(java.lang.String name)
        throws JMSException
    {
		String jmsxKey = connectionMetaData.getJMSXPropertyKey(name);
		Object value = null;
		if (jmsxKey != null) value = mJMSTable.get(jmsxKey);
		else
			value = mUserTable.get(name);
		
		if (value == null) throw new JMSException("No matched name in STCMessage for "+name);
		else if (value instanceof Byte ) return ((Byte)value).byteValue();
		else if ( value instanceof String )
		{
	    	try
	    	{
	    		return Byte.valueOf((String)value).byteValue();
	    	}
	    	catch (NumberFormatException ex)
	    	{
	    		throw new MessageFormatException(ex.toString() +
					" Cannot decode String to Byte in STCMessage",
					ErrorCode.JE_CODE_E_FORMAT);
	    	}
		}
		else throw new MessageFormatException(
					"Type error encountered when tried to get byte type in STCMessage",
					ErrorCode.JE_CODE_E_FORMAT);
    }
    
    /**
     * This API is used to access a Short property from this message.
     */
    public short getShortProperty(java.lang.String name)
        throws JMSException
    {
		String jmsxKey = connectionMetaData.getJMSXPropertyKey(name);
		Object value = null;
		if (jmsxKey != null) value = mJMSTable.get(jmsxKey);
		else
			value = mUserTable.get(name);
		
		// Accepts Short and widens Byte; Integer, Long, floating and Boolean values fail with
		// MessageFormatException.
		if (value == null) throw new NullPointerException("No matched name in STCMessage");
		else if ( value instanceof Short ) return ((Short)value).shortValue();
		else if ( value instanceof Byte )
			return getByteProperty(name);
		else if ( value instanceof String )
		{
	    	try
	    	{
	    		return Short.valueOf((String)value).shortValue();
	    	}
	    	catch (NumberFormatException ex)
	    	{
	    		throw new MessageFormatException(ex.toString() +
					" Cannot decode String to Short in STCMessage",
					ErrorCode.JE_CODE_E_FORMAT);
	    	}
		}
		else throw new MessageFormatException(
			"Type error encountered when tried to read short type in STCMessage",
			ErrorCode.JE_CODE_E_FORMAT);

    }
    
    /**
     * This API is used to access an Int property from this message.
     */
    public int getIntProperty(java.lang.String name)
        throws JMSException
    {
		Object value = null;
		String jmsxKey = connectionMetaData.getJMSXPropertyKey(name);
		if (jmsxKey != null) value = mJMSTable.get(jmsxKey);
		else
			value = mUserTable.get(name);
		
		// Integer, Byte and Short widen to int. The widening calls look the name up again through
		// the narrower getter.
		if (value == null) throw new NullPointerException("No matched name in STCMessage");
		else if ( value instanceof Integer ) return ((Integer)value).intValue();
		else if ( value instanceof Byte )
			return getByteProperty(name);
		else if ( value instanceof Short )
			return getShortProperty(name);
		else if ( value instanceof String )
		{
	    	try
	    	{
	    		return Integer.valueOf((String)value).intValue();
	    	}
	    	catch (NumberFormatException ex)
	    	{
	    		throw new MessageFormatException(ex.toString() +
					" Cannot decode String to Integer in STCMessage",
					ErrorCode.JE_CODE_E_FORMAT);
	    	}
		}
		else throw new MessageFormatException(
			"Type error encountered when tried to read integer type in STCMessage",
			ErrorCode.JE_CODE_E_FORMAT);

    }
    
    /**
     * This API is used to access a Long property from this message.
     */
    public long getLongProperty(java.lang.String name)
        throws JMSException
    {
		String jmsxKey = connectionMetaData.getJMSXPropertyKey(name);
		Object value = null;
		if (jmsxKey != null) value = mJMSTable.get(jmsxKey);
		else
			value = mUserTable.get(name);
		
		// Accepts Long and widens Byte, Short and Integer; floating values fail.
		if (value == null) throw new NullPointerException("No matched name in STCMessage");
		else if ( value instanceof Long ) return ((Long)value).longValue();
		else if ( value instanceof Byte )
			return getByteProperty(name);
		else if ( value instanceof Short )
			return getShortProperty(name);
		else if ( value instanceof Integer )
			return getIntProperty(name);
		else if ( value instanceof String )
		{
	    	try
	    	{
	    		return Long.valueOf((String)value).longValue();
	    	}
	    	catch (NumberFormatException ex)
	    	{
	    		throw new MessageFormatException(ex.toString() +
					" Cannot decode String to Long in STCMessage",
					ErrorCode.JE_CODE_E_FORMAT);
	    	}
		}
		else throw new MessageFormatException(
			"Type error encountered when tried to read long type in STCMessage",
			ErrorCode.JE_CODE_E_FORMAT);

    }
    
    /**
     * This API is used to access a Float property from this message.
     */ 
    public float getFloatProperty(java.lang.String name)
        throws JMSException
    {
		String jmsxKey = connectionMetaData.getJMSXPropertyKey(name);
		Object value = null;
		if (jmsxKey != null) value = mJMSTable.get(jmsxKey);
		else
			value = mUserTable.get(name);
		
		// Only Float or a parsable String is accepted; integer types are not widened to float.
		if (value == null) throw new NullPointerException("No matched name in STCMessage");
		else if ( value instanceof Float ) return ((Float)value).floatValue();
		else if ( value instanceof String )
		{
	    	try
	    	{
	    		return Float.valueOf((String)value).floatValue();
	    	}
	    	catch (NumberFormatException ex)
	    	{
	    		throw new MessageFormatException(ex.toString() +
					" Cannot decode String to float in STCMessage",
					ErrorCode.JE_CODE_E_FORMAT);
	    	}
		}
		else throw new MessageFormatException(
					"Type error encountered when tried to read float type in STCMessage",
					ErrorCode.JE_CODE_E_FORMAT);
		
    }
    
    /**
     * This API is used to access a Double property from this message.
     */
    public double getDoubleProperty(java.lang.String name)
        throws JMSException
    {
		String jmsxKey = connectionMetaData.getJMSXPropertyKey(name);
		Object value = null;
		if (jmsxKey != null) value = mJMSTable.get(jmsxKey);
		else
			value = mUserTable.get(name);
		
		// Float widens to double; integer types are not accepted.
		if (value == null) throw new NullPointerException("No matched name in STCMessage");
		else if ( value instanceof Double ) return ((Double)value).doubleValue();
		else if ( value instanceof Float )
			return getFloatProperty(name);
		else if ( value instanceof String )
		{
	    	try
	    	{
	    		return Double.valueOf((String)value).doubleValue();
	    	}
	    	catch (NumberFormatException ex)
	    	{
	    		throw new MessageFormatException(ex.toString() +
					" Cannot decode String to double in STCMessage",
					ErrorCode.JE_CODE_E_FORMAT);
	    	}
		}
		else throw new MessageFormatException(
					"Type error encountered when tried to read double type in STCMessage",
					ErrorCode.JE_CODE_E_FORMAT);
		
    }
    
    /**
     * This API is used to access a String property from this message.
     */
    public java.lang.String getStringProperty(java.lang.String name)
        throws JMSException
    {
		String jmsxKey = connectionMetaData.getJMSXPropertyKey(name);
		Object value = null;
		if (jmsxKey != null) value = mJMSTable.get(jmsxKey);
		else
			value = mUserTable.get(name);
		
		// A missing property returns null instead of throwing. Every stored wrapper type and
		// Character converts through toString.
		if (value == null) return null;
		else if ( value instanceof String ) return (String)value;
		else if ( value instanceof Boolean )
			return ((Boolean)value).toString();
		else if ( value instanceof Byte )
			return ((Byte)value).toString();
		else if ( value instanceof Short )
			return ((Short)value).toString();
		else if ( value instanceof Character )
			return ((Character)value).toString();
		else if ( value instanceof Integer )
			return ((Integer)value).toString();
		else if ( value instanceof Float )
			return ((Float)value).toString();
		else if ( value instanceof Double )
			return ((Double)value).toString();
		else if ( value instanceof Long )
			return ((Long)value).toString();
        else throw new MessageFormatException(
				"Type error encountered when tried to read String type in STCMessage",
				ErrorCode.JE_CODE_E_FORMAT);

    }

    /**
     * This API is used to access an Object property from this message.
     */
    public java.lang.Object getObjectProperty(java.lang.String name)
        throws JMSException
    {
        // Reads only the user table, so values stored under JMSX keys are not visible here, nor in
        // getPropertyNames or propertyExists.
        return mUserTable.get(name);
    }
   
    /**
     * This is a utility method used to retrieve all of the names of properties
     * from this message.
     */
    public java.util.Enumeration getPropertyNames()
        throws JMSException
    {
        return mUserTable.keys();
    }
    
   
    /**
     * This API sets a Boolean property in this message.
     */
    public void setBooleanProperty(java.lang.String name, boolean value)
        throws JMSException
    {
		if (m_blReadOnly) {
            throw new MessageNotWriteableException
            ("STCMessage in read-only, cannot write boolean",
            		ErrorCode.JE_CODE_E_NOTWRITEABLE);
        }
		
    	String jmsxKey = connectionMetaData.getJMSXPropertyKey(name);
    	// JMSX names are stored in the header table under their mapped key, not under the name
    	// given.
    	if (jmsxKey != null) mJMSTable.put(jmsxKey,new Boolean(value));
    	else
        	mUserTable.put(name,new Boolean(value));		
    }
    
    /**
     * This API sets a Byte property in this message.
     */
    public void setByteProperty(java.lang.String name, byte value)
        throws JMSException
    {
		if (m_blReadOnly) {
            throw new MessageNotWriteableException
            ("STCMessage in read-only, cannot write byte",
            		ErrorCode.JE_CODE_E_NOTWRITEABLE);
        }
		
    	String jmsxKey = connectionMetaData.getJMSXPropertyKey(name);
    	if (jmsxKey != null) mJMSTable.put(jmsxKey,new Byte(value));
    	else
        	mUserTable.put(name,new Byte(value));		
    }
    
    /**
     * This API sets a Short property in this message.
     */
    public void setShortProperty(java.lang.String name, short value)
        throws JMSException
    {
		if (m_blReadOnly) {
            throw new MessageNotWriteableException
            ("STCMessage in read-only, cannot write short",
            		ErrorCode.JE_CODE_E_NOTWRITEABLE);
        }
		
    	String jmsxKey = connectionMetaData.getJMSXPropertyKey(name);
    	if (jmsxKey != null) mJMSTable.put(jmsxKey,new Short(value));
    	else
        	mUserTable.put(name,new Short(value));
    }
    
    /**
     * This API sets an Int property in this message.
     */
    public void setIntProperty(java.lang.String name, int value)
        throws JMSException
    {
		if (m_blReadOnly) {
            throw new MessageNotWriteableException
            ("STCMessage in read-only, cannot write integer",
            		ErrorCode.JE_CODE_E_NOTWRITEABLE);
        }
		
    	String jmsxKey = connectionMetaData.getJMSXPropertyKey(name);
    	if (jmsxKey != null) mJMSTable.put(jmsxKey,new Integer(value));
    	else
        	mUserTable.put(name,new Integer(value));
    }
    
    /**
     * This API sets a Long property in this message.
     */
    public void setLongProperty(java.lang.String name, long value)
        throws JMSException
    {
		if (m_blReadOnly) {
            throw new MessageNotWriteableException
            ("STCMessage in read-only, cannot write long",
            		ErrorCode.JE_CODE_E_NOTWRITEABLE);
        }
		
    	String jmsxKey = connectionMetaData.getJMSXPropertyKey(name);
    	if (jmsxKey != null) mJMSTable.put(jmsxKey,new Long(value));
    	else
        	mUserTable.put(name,new Long(value));
    }

    /**
     * This API sets a Float property in this message.
     */
    public void setFloatProperty(java.lang.String name, float value)
        throws JMSException
    {
		if (m_blReadOnly) {
            throw new MessageNotWriteableException
            ("STCMessage in read-only, cannot write float",
            		ErrorCode.JE_CODE_E_NOTWRITEABLE);
        }
		
    	String jmsxKey = connectionMetaData.getJMSXPropertyKey(name);
    	if (jmsxKey != null) mJMSTable.put(jmsxKey,new Float(value));
    	else
        	mUserTable.put(name,new Float(value));
    }
    
    /**
     * This API sets a Double property in this message.
     */
    public void setDoubleProperty(java.lang.String name, double value)
        throws JMSException
    {
		if (m_blReadOnly) {
            throw new MessageNotWriteableException
            ("STCMessage in read-only, cannot write double",
            		ErrorCode.JE_CODE_E_NOTWRITEABLE);
        }
		
    	String jmsxKey = connectionMetaData.getJMSXPropertyKey(name);
    	if (jmsxKey != null) mJMSTable.put(jmsxKey,new Double(value));
    	else
        	mUserTable.put(name,new Double(value));
    }
    
    /**
     * This API sets a String property in this message.
     */
    public void setStringProperty(java.lang.String name, java.lang.String value)
        throws JMSException
    {
		if (m_blReadOnly) {
            throw new MessageNotWriteableException
            ("STCMessage in read-only, cannot write String",
            		ErrorCode.JE_CODE_E_NOTWRITEABLE);
        }
		
    	String jmsxKey = connectionMetaData.getJMSXPropertyKey(name);
    	// A null value reaches Hashtable.put, which throws NullPointerException.
    	if (jmsxKey != null) mJMSTable.put(jmsxKey,value);
    	else
        	mUserTable.put(name,value);
    }
    
    /**
     * This API sets a Java object property in this message.
     */
    public void setObjectProperty(java.lang.String name, java.lang.Object value)
        throws JMSException
    {
        // Read-only is checked here and again in the typed setter it dispatches to. Only the
        // primitive wrappers and String are accepted; anything else, including Character and null,
        // fails with MessageFormatException.
        if (m_blReadOnly) {
            throw new MessageNotWriteableException
            ("STCMessage in read-only, cannot write Object",
            		ErrorCode.JE_CODE_E_NOTWRITEABLE);
        }
    	
        // Blocking anything other than Java primitive wrappers...
    	if (value instanceof Boolean ) setBooleanProperty(name, ((Boolean)value).booleanValue());
    	else if (value instanceof Byte)   setByteProperty(name, ((Byte)value).byteValue());
    	else if (value instanceof Short) setShortProperty(name, ((Short)value).shortValue());
    	else if (value instanceof Integer) setIntProperty(name, ((Integer)value).intValue());
    	else if (value instanceof Long) setLongProperty(name, ((Long)value).longValue());
    	else if (value instanceof Float) setFloatProperty(name, ((Float)value).floatValue());
    	else if (value instanceof Double) setDoubleProperty(name, ((Double)value).doubleValue());
    	else if (value instanceof String) setStringProperty(name, (String)value);
    	else throw new MessageFormatException(
				"Tried to write an object other than primitive wrappers in STCMapMessage",
        			ErrorCode.JE_CODE_E_FORMAT);
    }
    
    /*
     * Message Interfaces 
     */
    
    /**
     * This API acknowledges that the current message (and all messages received in
     * this session) should be considered consumed.  This is only functional when
     * the session has been configured with CLIENT_ACKNOWLEDGEMENT mode.
     */
    public void acknowledge() throws JMSException 
    {    	
        // Without a session set through setSession, acknowledging throws.
        if (m_session == null) {
    	    throw new JMSException("Can only acknowledge a received message." , ErrorCode.JE_CODE_E_GENERAL);
        }
        
        if (m_session.isClosed()) {
            throw new javax.jms.IllegalStateException("Session closed") ;
        } 
        
        // In any mode other than CLIENT_ACKNOWLEDGE the call returns without doing anything.
        if (m_session.getAckMode() != Session.CLIENT_ACKNOWLEDGE) {
            return;
        }
        
        m_session.acknowledge(this,true);
    
    }
    
    /**
     * A plain STCMessage has no body, so there is nothing to clear.
     */
    public void clearBody() 
        throws JMSException
    {
        
    }

    int m_iJMSSize = 0;
    int m_iUserSize = 0;
    
    static final int HEADER_LEN = 4;
    
    static final String JMS_NAME = "JMSProperties";
    static final String USER_NAME = "MessageProperties";
    
    public void pushToStream(DataOutput s)
    throws IOException
    {
        
    }
    
    boolean m_blBigEndian = true;
    
    String mMyName = "STCMessage";
    
    public void pushClassname(DataOutput s)
    throws IOException
    {
        // The length is the char count, and writeBytes writes only the low byte of each char. So
        // mMyName must use single-byte characters to be read back by getStringFromStream.
        s.writeInt(mMyName.length());
        s.writeBytes(mMyName);
    }
    
    public void pushJMSProperties(DataOutput s)
    throws IOException
    {
         s.writeInt(JMS_NAME.length());
	     s.writeBytes(JMS_NAME);
	     pushPropertiesToStream(s, mJMSTable);
    }
    
    public void pushUserProperties(DataOutput s)
    throws IOException
    {
        s.writeInt(USER_NAME.length());
	    s.writeBytes(USER_NAME);
	    pushPropertiesToStream(s, mUserTable);
    }
    
    /**
     * writeUTF accepts at most 65535 encoded bytes, and a char takes at most 3 bytes. So (65536 -
     * 1) / 3 = 21845 chars always fit in one writeUTF call.
     */
    static final int UTFMINMAX = ((1 << 16) - 1) / 3;
    
    static final void pushPropertiesToStream(DataOutput s, Hashtable props) 
    throws IOException
    {
        s.writeInt(props.size());
        if (props.size() == 0) return;
        Enumeration names = props.keys();
        // keys() and elements() of a Hashtable walk the same buckets in the same order, so the
        // n-th name pairs with the n-th value. This holds only while the table is not changed
        // during the loop.
        Enumeration vals = props.elements();
        while (names.hasMoreElements()) {
            String name = (String)names.nextElement();
            Object o =  vals.nextElement();
	        s.writeUTF(name);
            pushPropertyValueToStream(s, o);
        }
    }
  
    // Writes a type tag followed by the value
    static final void pushPropertyValueToStream(DataOutput s, Object o) 
    throws IOException
    {
        if (o instanceof Boolean) {
            s.writeInt(1);
	        s.writeBoolean(((Boolean)o).booleanValue());
        } 
        else if (o instanceof Byte) { 
            s.writeInt(2);
 	        s.writeByte(((Byte)o).byteValue()); 
        } 
        else if (o instanceof Short) {
            s.writeInt(3);
	        s.writeShort(((Short)o).shortValue()); 
        } 
        else if (o instanceof Integer) { 
            s.writeInt(4);
	        s.writeInt(((Integer)o).intValue()); 
        }
        else if (o instanceof Long) {
            // Long is always written with tag 12; getObjectFromStream reads both 5 and 12 as Long.
            s.writeInt(12);
	        s.writeLong(((Long)o).longValue());
        } 
        else if (o instanceof Float) { 
            s.writeInt(6);
            s.writeFloat(((Float)o).floatValue()); 
        } 
        else if (o instanceof Double) {
            s.writeInt(7);
	        s.writeDouble(((Double)o).doubleValue());
        } 
        else if (o instanceof String) {
     	    s.writeInt(8);
	        s.writeUTF((String)o);
        }
        else if (o instanceof byte[]) { 
            s.writeInt(10);
         	s.writeInt(((byte[])o).length);
            s.write((byte[])o);
        }	
        else if (o instanceof Character) {
            s.writeInt(11);
            s.writeChar(((Character)o).charValue());
        }
        else {
            // Tag 9 carries no payload; the reader turns it, like any unknown tag, into null.
            s.writeInt(9);
        }
    }

    public void getFromStream(DataInput s)
    throws IOException
    {
        
	    // Reads the section label and discards it unchecked. The stream must hold the JMS section
	    // then the user section, as pushJMSProperties and pushUserProperties write them.
	    getStringFromStream(s);
	    int len = s.readInt();
	    for (int i=0; i< len; i++) {
	        String thisName = getCharStringFromStream(s, this);
		    Object o = getObjectFromStream(s, this);
			// A null value from tag 9 or an unknown tag makes Hashtable.put throw
			// NullPointerException, ending the read. Decoded values go in without any read-only
			// check.
			mJMSTable.put(thisName, o);
		}
	
	    // Label of the user section, also discarded unchecked.
	    getStringFromStream(s);
        len = s.readInt();
        for (int i=0; i<len; i++) {
            String thisName = getCharStringFromStream(s, this);
        	Object o = getObjectFromStream(s, this);
        	mUserTable.put(thisName, o);
        } 
    }
   
    public int getJMSLength() 
    {
        // With an empty table: 4 + 13 ("JMSProperties") + 4 = 21.
        return HEADER_LEN + JMS_NAME.length() + getPropertiesLength(mJMSTable);
    }
    
    public int getUserLength() {
        // With an empty table: 4 + 17 ("MessageProperties") + 4 = 25.
        return HEADER_LEN + USER_NAME.length() + getPropertiesLength(mUserTable);
    }

    public static final int getPropertiesLength(Hashtable props) {
        // 4 bytes for the entry count. Example: one entry "PR" mapped to an Integer gives 4 + (4 +
        // 2*2 + 4 + 4) = 20.
        int len = 4;
        if (props.size() == 0) return len;
        Enumeration names = props.keys();
        // Same pairing rule as pushPropertiesToStream: the two enumerations stay aligned only
        // while the table is unchanged.
        Enumeration vals = props.elements();
        while (names.hasMoreElements()) {
            // Each entry adds 4, then two per name char, then 4 for the type tag, then typeLength
            // of the value. Names count two bytes per char however writeUTF encodes them.
            len += 4;
            Object o = vals.nextElement();
            String name = (String)names.nextElement();
            len += name.length() * 2;
            len += 4;
            len += typeLength(o);
        }
        return len;
    }
     
    public static final int typeLength(Object o) {
         if (o instanceof Boolean) return BOOLEAN_SIZE; 
         else if (o instanceof Byte) return BYTE_SIZE;
         else if (o instanceof Short) return SHORT_SIZE;
         else if (o instanceof Character) return CHAR_SIZE;
         else if (o instanceof Integer) return INT_SIZE;
         else if (o instanceof Long) return LONG_SIZE;
         else if (o instanceof Float) return FLOAT_SIZE;
         else if (o instanceof Double) return DOUBLE_SIZE;
         else if (o instanceof String) {
             // A String counts 4 plus two per char, so "abc" counts 10.
             int len = 4;
    	     len += ((String)o).length() * 2;
    	     return len;
         }
         else if (o instanceof byte[]) {
             // A byte[] counts the 4-byte length prefix plus the bytes, as tag 10 writes them.
             int len = 4;
		     len += ((byte[])o).length;
             return len;
          }
         // Any other value, including tag 9 values, adds nothing beyond its tag.
         return 0;
    }
    
    public long length() {
       // A message with no properties gives 14 + 21 + 25 = 60.
       return headerLength() + getJMSLength() + getUserLength();
    }
   
    public int headerLength() {
        // 4 for the length int plus one per char: 4 + 10 = 14 for "STCMessage".
        return (HEADER_LEN + mMyName.length());
    }

    public static final String getCharStringFromStream(DataInput s, STCMessage m)
    throws IOException
    {
	    return s.readUTF();
    }
    
    public static final String getStringFromStream(DataInput s)
    throws IOException
    {
        StringBuffer sb = new StringBuffer();
        int len = s.readInt();
        for (int i=0; i<len; i++) {
	        // Each byte is widened to a char, so labels and names written with writeBytes
	        // round-trip only for characters 0 to 127.
	        sb = sb.append((char)s.readByte());
	    }
	    return sb.toString();
    }
    
    // Reads a type tag and the value that follows; unknown tags give null
    public static final Object getObjectFromStream(DataInput s, STCMessage m)
    throws IOException
    {
	    int i = s.readInt();
        // Tag 9 and unknown tags leave ret null, and nothing after the tag is consumed.
        Object ret=null;
	    switch (i) {
           case 1: 
		        ret = new Boolean(s.readBoolean());
		        break;
	
           case 2: 
		        ret = new Byte(s.readByte());
			    break;
			
           case 3: 
		        ret = new Short(s.readShort());
			    break;

           case 4: 
		        ret =  new Integer(s.readInt());
			    break;
			
           case 5:
           case 12:
			    ret =  new Long(s.readLong());
 			    break;
	
           case 6: 
                ret = new Float(s.readFloat());
		        break;

        case 7: 
            ret = new Double(s.readDouble());
            break;

        case 8: 
            ret = getCharStringFromStream(s,m);
            break;
            
        case 10: 
            // The length int comes straight from the stream and is checked inside readByteArray.
            ret = readByteArray(s, s.readInt());
		    break;

        case 11:
            ret = new Character(s.readChar());
            break;

        default:
            break;
	    }
	    return ret;
    }

    // Reads len bytes, growing the buffer only as data actually arrives
    private static byte[] readByteArray(DataInput s, int len)
    throws IOException
    {
        // A negative length from the stream is rejected before anything is allocated.
        if (len < 0) {
            throw new IOException("Invalid byte array length: " + len);
        }
        // The buffer is capped at 8192 bytes, so a large length read from the stream is not
        // allocated up front. Memory grows only as readFully delivers bytes, and a short stream
        // ends with EOFException.
        int bufSize = Math.min(len, 8192);
        ByteArrayOutputStream out = new ByteArrayOutputStream(bufSize);
        byte[] buf = new byte[bufSize];
        int remaining = len;
        while (remaining > 0) {
            int n = Math.min(remaining, buf.length);
            s.readFully(buf, 0, n);
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    static final void pushBigSizeString(DataOutput s, String ss) 
    throws IOException
    {
	    if (ss == null) {
	        s.writeInt(0);
		    return;
	    }
	    
	    // figure out the number of chunks of the given string
	    int chunks = ss.length() / UTFMINMAX + 1;
        // The chunk count is length / 21845 + 1, so an exact multiple gets a trailing empty chunk.
        // 0 chars gives 1 chunk, and 21845 chars gives 2 chunks with the second empty. Null writes
        // 0 chunks, which keeps null apart from the empty string.
        s.writeInt(chunks);
        for (int i=0; i<chunks; i++) {
	        String stmp = null;
		    int start = i * UTFMINMAX;
		    if (i < (chunks -1)) {
                stmp = ss.substring(start, start + UTFMINMAX);
		    }
		    else {
                stmp = ss.substring(start, ss.length());
		    }
		    s.writeUTF(stmp);
		}
	}
			  
    static final String getBigSizeString(DataInput s) 
    throws IOException
    {
        int chunks = s.readInt();
	    // Zero chunks stands for a null string; an empty string was written as one empty chunk.
	    if (chunks == 0) return null;
	    // A negative count is rejected rather than treated as no chunks.
	    if (chunks < 0) {
	        throw new IOException("Invalid chunk count: " + chunks);
	    }
	    StringBuffer sb = new StringBuffer(); 
	    for (int i=0; i<chunks; i++) {
	        String st = s.readUTF();
		    sb = sb.append(st);
		}
		return sb.toString();
	}
	    
    public void showProperties() {
        showProperties(mJMSTable);
        showProperties(mUserTable);
    }
    
	public void showProperties(Hashtable props) {
        Enumeration names = props.keys();
        Enumeration vals = props.elements();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            Object o =  vals.nextElement();
            if (o instanceof Boolean)
	            System.out.println("    name: " + name + ", value: " +
                    ((Boolean)o).booleanValue());
            else if (o instanceof Byte)
        	    System.out.println("    name: " + name + ", value: " +
		            ((Byte)o).byteValue());
            else if (o instanceof Short)
        	    System.out.println("    name: " + name + ", value: " +
		            ((Short)o).shortValue());
            else if (o instanceof Integer)
	            System.out.println("    name: " + name + ", value: " +
		            ((Integer)o).intValue());
            else if (o instanceof Long)
		        System.out.println("    name: " + name + ", value: " +
		            ((Long)o).longValue());
		    else if (o instanceof Float)
		        System.out.println("    name: " + name + ", value: " +
		            ((Float)o).floatValue());
	        else if (o instanceof Double)
		        System.out.println("    name: " + name + ", value: " +
                ((Double)o).doubleValue());
	        else if (o instanceof String)
		        System.out.println("    name: " + name + ", value: " +
                ((String)o));
            else if (o instanceof Character)
		        System.out.println("    name: " + name + ", value: "  +
		        ((Character)o).charValue());
        }
    }
    
    /**
     * Makes the message writable no matter how it was constructed.
     */
    public void setReadWrite() 
    throws JMSException
    {
        m_blReadOnly = false;
    }

}
