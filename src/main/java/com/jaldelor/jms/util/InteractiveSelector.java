/*
 * Prints a title and a numbered list to standard output, then reads lines from standard input
 * until one holds a listed number. It returns the matching entry of the value table, or the number
 * itself when there is no table. With entries {10,20,30}, the input '2' gives 20.
 */
package com.jaldelor.jms.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class	InteractiveSelector {
	String[] 	mSelection ;
	String		mTitle ;
	BufferedReader mBR ;
	int[]		m_iValue ;
	boolean		m_fStringValue ;
	
	public InteractiveSelector(String title, String[] selection, int[] iValue, boolean fStringValue) {
		mTitle = title ;
		mSelection = selection ;
		mBR = new BufferedReader(new InputStreamReader(System.in)) ;
		m_iValue = iValue ;
		m_fStringValue = fStringValue ;
	}
	
	public int getSelection() {
		System.out.println("\n" + mTitle) ;
		for (int i = 0 ; i < mSelection.length ; i++) {
			System.out.println((i + 1) + ". " + mSelection[i]) ;
		}
		// The blank line appears only when a value table is given.
		if (m_iValue != null)
			System.out.println() ;
		// Reads until a listed number is given; 0 when the input ends first.
		try {
			String line ;
			while ((line = mBR.readLine()) != null) {
				try {
					int choice = Integer.parseInt(line.trim()) ;
					if (choice >= 1 && choice <= mSelection.length)
						return (m_iValue != null) ? m_iValue[choice - 1] : choice ;
				}
				catch (NumberFormatException nfe) {
				}
			}
		}
		catch (IOException ioe) {
		}
		return 0 ;
	}
}
