/*
 * Holds the fixed client version, major 4, minor 5, point 3 and build 100, and returns each part
 * through a static getter.
 */
package com.jaldelor.jms.sockets;

public class STCVersion
{
	private static final byte majorVersion = 4;
	private static final byte minorVersion = 5;
	private static final byte pointVersion = 3;
	private static final short build = 100;
	
	public static final short getBuild()
	{
		return STCVersion.build;
	}

	public static final byte getMajorVersion()
	{
		return STCVersion.majorVersion;
	}
	public static final byte getMinorVersion()
	{
		return STCVersion.minorVersion;
	}
	public static final byte getPointVersion()
	{
		return STCVersion.pointVersion;
	}
}
