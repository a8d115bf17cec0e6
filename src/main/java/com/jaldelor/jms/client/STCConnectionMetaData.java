package com.jaldelor.jms.client;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.ConnectionMetaData;
import javax.jms.JMSException;

/**
 * The Connection Metadata object is used to obtain the version of 
 * this JMS vendor. It contains methods that return a wide range of information 
 * about the JMS implementation. Included in the information, are the version
 * of JMS and the optional JMS properties and their values supported by the
 * implementation.
 * 
 */
public class STCConnectionMetaData implements ConnectionMetaData {
	
	/**
	 * The integers give only 1 and 0; the third part of "1.0.2" exists only in the string.
	 */
	private static final int JMS_MAJOR_VERSION = 1;	// JMS Major version #.
	private static final int JMS_MINOR_VERSION = 0;	// JMS Minor version #.
	private static final String JMS_VERSION = "1.0.2";
	
	/**
	 * The same split applies here: 4 and 5 as integers, the full "4.5.2" only as the string.
	 */
	private static final int SBC_MAJOR_VERSION = 4;		// SBC Major version #.
	private static final int SBC_MINOR_VERSION = 5;		// SBC Minor version #.
	private static final String SBC_VERSION = "4.5.2";	// SBC Provider Version
	private static final String JMS_PROVIDER_NAME = "JaldeLor Technology Corp.";
	
	// HashTable to place the JMS_SBC supported JMSX Properties
	private static Hashtable SBC_XPROPERTIES = null;

	static {
		// Maps each supported JMSX property name to its short key, for example JMSXGroupID to
		// XGID. The table is filled once here and only read afterwards.
		SBC_XPROPERTIES = new Hashtable();
		SBC_XPROPERTIES.put("XHostname", "XHN");
		SBC_XPROPERTIES.put("JMSXDeliveryCount", "XDC");
		SBC_XPROPERTIES.put("JMSXGroupID", "XGID");
		SBC_XPROPERTIES.put("JMSXGroupSeq", "XGS");
	}

	
	/**
	 * Constructor
	 */
	STCConnectionMetaData(){}

	/**
	 * Get the JMS version.
	 * 
	 * @return a <CODE>String</CODE> representing the "1.0.2"
	 * @exception JMSException
	 *                	if a <CODE>JMSException</CODE> occurs.
	 */
	
	public String getJMSVersion() throws JMSException {
		return JMS_VERSION;	// JMS version 1.0.2 Number
	}		
	
	/**
	 * Get the JMS major version number.
	 * 
	 * @return the JMS major version number
	 * @exception JMSException
	 *                	if a <CODE>JMSException</CODE> occurs.
	 */

	public int getJMSMajorVersion() throws JMSException {
		return JMS_MAJOR_VERSION;	// JMS version 1.0.2 Major Number
	}
	
	/**
	 * Get the JMS minor version number.
	 * 
	 * @return the JMS minor version number
	 * @exception JMSException
	 *                if a <CODE>JMSException</CODE> occurs.
	 */
	
	public int getJMSMinorVersion() throws JMSException {
		return JMS_MINOR_VERSION;	// JMS version 1.0.2 Minor Number
	}
	
	/**
	 * Get the name of this JMS provider.
	 * 
	 * @return the name of the JMS provider
	 * @exception JMSException
	 *                if a <CODE>JMSException</CODE> occurs.
	 */
	
	public String getJMSProviderName() throws JMSException {
		return JMS_PROVIDER_NAME;
	}
	
	/**
	 * Get the product version for this vendor.
	 * 
	 * @return a <CODE>String</CODE> representing the JMS provider version
	 * @exception JMSException
	 *                if a <CODE>JMSException</CODE> occurs.
	 */
	
	public String getProviderVersion() throws JMSException {
		return SBC_VERSION;	// Provider version 4.5.2 Number
	}
	
	/**
	 * Get the JaldeLor major version.
	 * 
	 * @return the provider major version
	 * @exception JMSException
	 *                if a <CODE>JMSException</CODE> occurs.
	 */
	
	public int getProviderMajorVersion() throws JMSException {
		return SBC_MAJOR_VERSION;	// Provider version 4.5.2 Major Number
	}
	
	/**
	 * Get the JaldeLor Technology minor version.
	 * 
	 * @return the provider minor version
	 * @exception JMSException
	 *                if a <CODE>JMSException</CODE> occurs.
	 */
	
	public int getProviderMinorVersion() throws JMSException {
		return SBC_MINOR_VERSION;	// Provider version 4.5.2 Minor Number
	}
	
	/**
	 * Get an enumeration of the JMSX property names.
	 * 
	 * @return an <CODE>Enumeration</CODE> of JMSX property names
	 * @exception JMSException
	 *                if a <CODE>JMSException</CODE> occurs.
	 */
	
	public Enumeration getJMSXPropertyNames() throws JMSException {
		// The table's keys are the names, returned in no fixed order.
		return SBC_XPROPERTIES.keys();
	}
	
	
	/**
	 * Get the JMSX property key of the property name.
	 * 
	 * @return a <CODE>String</CODE> representing a key for the name
	 *                                                            
	 */
	public String getJMSXPropertyKey(String name){
	
		// Unknown names give null. A null name throws NullPointerException from Hashtable.get.
		return (String)SBC_XPROPERTIES.get(name);
	}
}
