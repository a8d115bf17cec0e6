/*
 * Option that takes no value: setValue sets m_fValue to true when the flag appears and does not
 * consume the following argument, and usage shows it without a value name.
 */
package com.jaldelor.jms.util;

public class	CmdArgBoolean	extends CmdArg {
	boolean m_fValue ;
	
	public CmdArgBoolean(char cId, String keyword, String valueName, String description, boolean required) {
		super(cId, keyword, valueName, description, required) ;
	}
	
	public CmdArgBoolean(String keyword, String valueName, String description, boolean required) {
		super((char)0, keyword, valueName, description, required) ;
	}
	
	public CmdArgBoolean(String keyword, String valueName, String description) {
		super(keyword, valueName, description) ;
	}

	public boolean	getValue() { return m_fValue ; }
}
