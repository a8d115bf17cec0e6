/*
 * Option whose following argument CmdLine parses with Integer.parseInt into m_iValue. A
 * non-numeric value prints usage and exits, and the value stays 0 when the option is absent.
 */
package com.jaldelor.jms.util;

public class	CmdArgInt	extends CmdArg {
	int m_iValue ;
	
	public CmdArgInt(char cId, String keyword, String valueName, String description, boolean required) {
		super(cId, keyword, valueName, description, required) ;
	}
	
	public CmdArgInt(String keyword, String valueName, String description, boolean required) {
		super((char)0, keyword, valueName, description, required) ;
	}
	
	public CmdArgInt(String keyword, String valueName, String description) {
		super(keyword, valueName, description) ;
	}

	public int	getValue() { return m_iValue ; }
}
