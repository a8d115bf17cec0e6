/*
 * Error codes for the client, each held as a hexadecimal string and named by the kind of failure,
 * covering memory, sockets, format, state, destinations, selectors, security and XA. The values
 * form one unbroken run from 0x80040300 to 0x80040314.
 */
package com.jaldelor.jms.common;

/**
 * The interface holds only constants, and a class that implements it can use these names without
 * qualification.
 */
public interface ErrorCode {

	public static final String JE_CODE_E_GENERAL                  		= "0x80040300";
	public static final String JE_CODE_E_REALLOC       				= "0x80040301";
	public static final String JE_CODE_E_MALLOC        				= "0x80040302";
	public static final String JE_CODE_E_CONNECTION    				= "0x80040303";
	public static final String JE_CODE_E_CREATION      				= "0x80040304";
	public static final String JE_CODE_E_CLOSED_SOCKET 				= "0x80040305";
	public static final String JE_CODE_E_EOF           				= "0x80040306";
	public static final String JE_CODE_E_NOTREADABLE   				= "0x80040307";
	public static final String JE_CODE_E_NOTWRITEABLE  				= "0x80040308";
	public static final String JE_CODE_E_FORMAT            			= "0x80040309";
	/**
	 * Hex digits above nine are written in uppercase, so code compared with equals must match this
	 * exact text.
	 */
	public static final String JE_CODE_E_ROLLBACK     				= "0x8004030A";
	public static final String JE_CODE_E_STATE         				= "0x8004030B";
	public static final String JE_CODE_E_DESTINATION   				= "0x8004030C";
	public static final String JE_CODE_E_NOTIMPL       				= "0x8004030D";	
	public static final String JE_CODE_E_INDEX_OUT_OF_BOUNDS		= "0x8004030E";	
	public static final String JE_CODE_E_NULL_POINTER				= "0x8004030F";
	public static final String JE_CODE_E_INVLD_CLIENT_ID			= "0x80040310";
	public static final String JE_CODE_E_INVLD_SELECTOR				= "0x80040311";
	public static final String JE_CODE_E_JMS_SECURITY               = "0x80040312";
	public static final String JE_CODE_E_RESOURCE_ALLOC             = "0x80040313";
	/**
	 * This is the last code in the run; the next free value after it is 0x80040315.
	 */
	public static final String JE_CODE_E_XA_IN_PROGRESS             = "0x80040314";
}
