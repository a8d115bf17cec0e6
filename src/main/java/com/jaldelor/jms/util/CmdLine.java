/*
 * Parses an argument array against an array of CmdArg, storing each value in its subclass and
 * marking the argument specified, and prints usage to standard output. An unmatched or repeated
 * argument, a non-numeric integer, a missing required argument or '--help' each lead to showUsage,
 * which exits the process with status 1.
 */
package com.jaldelor.jms.util;

import java.io.DataOutputStream;
import java.io.IOException;

public class	CmdLine {
	CmdArg[]	mCmdArgs ;
	String		mAppName ;
	static final String		HELP = "--help" ;
	
	public CmdLine() {}
	
	public CmdLine(String appName, CmdArg[] cmdArgs) {
		mAppName = appName ;
		mCmdArgs = cmdArgs ;
	}
	
	public void showUsage() {
		showUsage(false) ;
	}
	
	/**
	 * Writes the synopsis wrapped near 79 columns, indenting continuation lines by the width of
	 * 'Usage: <app> '. With fDetail an options table follows; otherwise errors for missing
	 * required arguments follow. Every path ends in System.exit(1).
	 */
	public void showUsage(boolean fDetail) {	
		try {		
			DataOutputStream dos = new DataOutputStream(System.out) ;		
			int iFirstSize = dos.size() ;
			dos.writeBytes("Usage: " + mAppName + " ") ;
			int iLineSize = dos.size() ;
			for (int i = 0 ; i < mCmdArgs.length ; i++) {
				// The check runs before writing and counts only the keyword and value name, not
				// the dash, brackets and spaces, so a line can end a few columns past 79.
				if (dos.size() + (mCmdArgs[i].mKeyword != null ? mCmdArgs[i].mKeyword.length() : 0)
						+ (mCmdArgs[i].mValueName != null ? mCmdArgs[i].mValueName.length() : 0) - iFirstSize
							> 79) {
					dos.writeByte('\n') ;
					iFirstSize = dos.size() ;
					for (int j = 0 ; j < iLineSize ; j++) dos.writeByte(' ') ;
				}
				if (!mCmdArgs[i].m_fRequired) {
					if (mCmdArgs[i] instanceof CmdArgBoolean) {
						dos.writeBytes("[-" + mCmdArgs[i].mKeyword + "] ") ;
					}
					else {
						dos.writeBytes("[-" + mCmdArgs[i].mKeyword + " " + mCmdArgs[i].mValueName + "] ") ;
					}
				}
				else {
					dos.writeBytes(mCmdArgs[i].mValueName + " ") ;
				}
			}
			dos.writeBytes("\n\n") ;
			if (fDetail) {
				dos.writeBytes("Options/Arguments:\n") ;
				for (int i = 0 ; i < mCmdArgs.length ; i++) {
					iFirstSize = dos.size() ;
					dos.writeBytes("       ") ;
					if (!mCmdArgs[i].m_fRequired) {
						if (mCmdArgs[i] instanceof CmdArgBoolean) {
							dos.writeBytes("-" + mCmdArgs[i].mKeyword) ;
						}
						else {
							dos.writeBytes("-" + mCmdArgs[i].mKeyword + " " + mCmdArgs[i].mValueName) ;
						}
					}
					else {
						dos.writeBytes(mCmdArgs[i].mValueName) ;
					}
					iLineSize = dos.size() ;
					// Pads descriptions to column 36: '       -port port' is 17 bytes, giving 19
					// spaces. When the text reaches 35 bytes or more, a newline is written and at
					// most one space follows.
					int iSize = 36 - (iLineSize - iFirstSize) ;
					if (iSize <= 1) dos.writeByte('\n') ;
					for (int j = 0 ; j < iSize ; j++) dos.writeByte(' ') ;
					if (mCmdArgs[i].m_fRequired) dos.writeByte('*') ;
					dos.writeBytes(mCmdArgs[i].mDescription + '\n') ;
				}
				dos.writeBytes("\n* Required\n") ;
			}
			else {
				for (int i = 0 ; i < mCmdArgs.length ; i++) {
					if (mCmdArgs[i].m_fRequired && !mCmdArgs[i].m_fSpecified) {
						dos.writeBytes("Error: " + mCmdArgs[i].mValueName + " is required\n") ;
					}
				}
			}
			dos.flush() ;
			System.exit(1) ;
		}
		catch (IOException ioe) {
			ioe.printStackTrace() ;
			System.exit(1) ;	
		}
	}
	
	/**
	 * Each argument goes to the first unspecified CmdArg that fits it: '-x' by id, '-keyword' by
	 * keyword, and a bare value to the next required argument in array order.
	 */
	public void parseArgs(String args[]) {
		int i, j ;
		for (i = 0 ; i < args.length ;) {
			if (args[i].equals(HELP)) showUsage(true) ;
			for (j = 0 ; j < mCmdArgs.length ; j++) {
				if (mCmdArgs[j].m_fSpecified) continue ;
				else if (args[i].startsWith("-") && args[i].length() == 2) {
					if (mCmdArgs[j].m_cId == args[i].charAt(1)) {
						String	nextValue  = null ;
						// The following argument is taken as the value. setValue returns false for
						// a boolean, which leaves i on that argument so it is matched on the next
						// pass.
						i++ ;
						if (i < args.length) nextValue = args[i] ;
						if (setValue(mCmdArgs[j], nextValue)) {
							i++ ;
						}
						mCmdArgs[j].m_fSpecified = true ;
						break ;
					}
				}
				else if (args[i].startsWith("-"))	{	// keyword			
					if (args[i].substring(1).equals(mCmdArgs[j].mKeyword)) {
						String nextValue = null ;
						i++ ;
						if (i < args.length) nextValue = args[i] ;
						if (setValue(mCmdArgs[j], nextValue)) i++ ;
						mCmdArgs[j].m_fSpecified = true ;
						break ;
					}
				}
				else if (mCmdArgs[j].m_fRequired == true) {	// no keyword
					if (setValue(mCmdArgs[j], args[i])) i++ ;
					mCmdArgs[j].m_fSpecified = true ;
					break ;					
				}
			}
			if (j == mCmdArgs.length) showUsage() ;
		}
		for (i = 0 ; i < mCmdArgs.length ; i++) {
			if (mCmdArgs[i].m_fRequired && !mCmdArgs[i].m_fSpecified)
				showUsage() ;
		}
	}	
	
	/**
	 * Returns whether szValue was consumed. A null szValue from a trailing keyword makes an int
	 * argument fail parsing and show usage, and leaves a string argument null.
	 */
	boolean setValue(CmdArg arg, String szValue) {
		boolean fRet = true ;
		try {
			if (arg instanceof CmdArgBoolean	) {
				fRet = false ;
				((CmdArgBoolean)arg).m_fValue = true ;
			}
			else if (		arg instanceof CmdArgInt 	) {
				((CmdArgInt)arg).m_iValue = Integer.parseInt(szValue) ;
			}
			else if (	arg instanceof CmdArgString	) {				
				((CmdArgString)arg).mValue = szValue ;
			}
			arg.m_fValued = true ;
		}
		catch (NumberFormatException nfe) {
			showUsage() ;
		}
		return fRet ;
	}
}
