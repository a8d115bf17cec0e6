/*
 * Option whose following argument CmdLine stores unchanged in mValue. When the keyword is the last
 * argument, mValue is set to null, and it also stays null when the option is absent.
 */
package com.jaldelor.jms.util;

public class	CmdArgString	extends CmdArg {
	String mValue ;
	
	public CmdArgString(char cId, String keyword, String valueName, String description, boolean required) {
		super(cId, keyword, valueName, description, required) ;
	}
	
	public CmdArgString(String keyword, String valueName, String description, boolean required) {
		super((char)0, keyword, valueName, description, required) ;
	}
	
	public CmdArgString(String keyword, String valueName, String description) {
		super(keyword, valueName, description) ;
	}

	public String	getValue() { return mValue ; }
}
