package com.jaldelor.jms.util;

import java.rmi.server.UID;

public class IdGenerator {
	/**
	 * generate universally unique ids
	 * @return the unique id in string format
	 */
	public static String uid() {
		// A java.rmi.server.UID is unique only on the host that generated it.
		return new UID().toString() ;
	}
}
