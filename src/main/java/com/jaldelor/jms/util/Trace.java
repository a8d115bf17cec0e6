/*
 * Writes trace messages, built from an application name, class, method, severity and text, to up
 * to three places: an optional collaboration runtime found by reflection, a log file, and standard
 * output. The static initializer looks up the runtime's trace method and enabled flag. begin opens
 * the file and sets stdout, printTrace routes each message, and end closes both. All routing state
 * sits in static fields. checkIsTraceOn must run after any of the three sources changes so that
 * isTraceOn stays current.
 */
package com.jaldelor.jms.util;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;

/**
 * Every member is static, so all callers share one trace configuration and one log file.
 */
public class Trace {
    public static final int MS_SEVERITY_INFO = 0;
    public static final int MS_SEVERITY_WARN = 1;
    public static final int MS_SEVERITY_ERROR = 2;
    public static final int MS_SEVERITY_FATAL = 3;
    public static final int MS_SEVERITY_MEMORY = 4;
    public static final int MS_SEVERITY_PERF = 5;

    /**
     * These short aliases are the constants that printSeverity's switch cases match on.
     */
    public final static int I = MS_SEVERITY_INFO;
    final static int W = MS_SEVERITY_WARN;
    public final static int E = MS_SEVERITY_ERROR;
    public final static int F = MS_SEVERITY_FATAL;
    public final static int M = MS_SEVERITY_MEMORY;
    final static int P = MS_SEVERITY_PERF;

    /**
     * Prefixes every file and stdout line; begin replaces it only when given a non-null name.
     */
    static String mAppName = "";

    /**
     * Lowest severity written to file or stdout; the collaboration trace ignores this threshold.
     */
    static int m_iSeverity = I;
    static PrintWriter mWriter;
    static boolean m_blOptionsTouched;
    static boolean m_blEnableFile = false;
    static boolean m_blEnableMemory;
    static boolean m_blEnablePerformance;
    static boolean m_blEnableStdout = false;
    static boolean m_blEnableVerbose = true;
    static boolean m_blFileExist = false;

    /**
     * Cached OR of the runtime, stdout and file flags; checkIsTraceOn refreshes it.
     */
    static boolean mIsTraceOn = false;

    static Trace mSingularInstance;

    /**
     * Lets end return at once when begin has not run since the last end.
     */
    static boolean mIsBegin = false;

    /**
     * Stays null when the runtime class cannot be loaded, which later calls use to skip
     * reflection.
     */
    private static Class mEGateClass = null;
    private static Method mCollabTrace = null;
    private static boolean mIsEGateTrace = false;

    // Hook into the e*Gate collaboration trace when that runtime is on the classpath.
    static  {
        // Locals let the finally block set all three fields even when lookup fails part way; if
        // the class loads but collabTrace is missing, mEGateClass is set and mCollabTrace stays
        // null.
        Class eGateClass = null;
        Method collabTraceMethod = null;
        boolean isEGateTrace = false;
        try {
            eGateClass = Class.forName("com.stc.common.collabService.EGate");
            if (eGateClass != null) {
                collabTraceMethod = eGateClass.getMethod("collabTrace", new Class[] { String.class });
                Method isEnabled;
                isEnabled = eGateClass.getMethod("isTracelnEnabled", new Class[]{});
                if (isEnabled != null) {
                    // Invoked with a null receiver, so the flag comes from a static method; its
                    // Boolean result is unboxed.
                    isEGateTrace = ((Boolean) isEnabled.invoke(null, new Object[]{})).booleanValue();
                }
            }
        }catch(NoSuchMethodException ex){
        } catch (ClassNotFoundException e) {
        } catch (LinkageError e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
        finally {
            Trace.mIsEGateTrace = isEGateTrace;
            Trace.mEGateClass = eGateClass;
            Trace.mCollabTrace = collabTraceMethod;
            // Recomputes the combined flag so isTraceOn matches the lookup made at class load.
            Trace.checkIsTraceOn();
        }
    }

    public static void checkIsTraceOn() {
        mIsTraceOn = (mIsEGateTrace || m_blEnableStdout || m_blEnableFile);
    }

    /**
     * Overrides the runtime's own flag, so printTrace starts or stops forwarding regardless of
     * what the runtime reports.
     */
    public static void forceEGateTrace(boolean enable) {
        mIsEGateTrace = enable;
        checkIsTraceOn();
    }

    public static boolean isTraceOn() {
        return mIsTraceOn;
    }

    /**
     * Re-reads the runtime's enabled flag, which may have changed since class load; with no
     * runtime class it only recomputes mIsTraceOn.
     */
    public static void initialize() {
        try {
            if (mEGateClass != null) {
                Method isEnabled;
                isEnabled = mEGateClass.getMethod("isTracelnEnabled", new Class[]{});
                if (isEnabled != null) {
                    mIsEGateTrace = ((Boolean) isEnabled.invoke(null, new Object[]{})).booleanValue();
                }
            }
        }catch(NoSuchMethodException ex){
        } catch (LinkageError e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
        finally {
            checkIsTraceOn();
        }
    }


    public synchronized static void begin(String pAppName, String pFileName) {
        begin(pAppName, pFileName, false);
    }

    /**
     * Sets up file and stdout tracing, and checkIsTraceOn runs in finally so the combined flag is
     * refreshed even if setup throws.
     */
    public synchronized static void begin(String pAppName, String pFileName, boolean pEnableStdOut) {
        mIsBegin = true;
        try{
            if (pAppName != null)
                mAppName = pAppName;

	        Date sDate = new Date();

            try{
                // Opens a file only when file tracing is off, so a second begin keeps the first
                // writer; FileOutputStream(String) truncates an existing file.
                if (!m_blEnableFile && (pFileName != null)) {
                    mWriter = new PrintWriter(new BufferedWriter(
                            new OutputStreamWriter(new FileOutputStream(pFileName))));
                    m_blFileExist = true;
                    mWriter.println(
                            "----------------------------------------------------------------------");
                    mWriter.println(
                            "Log file opened by application, " + mAppName
                                    + ", on " + sDate);
                    setEnableFile(true);
                }
            }
            catch (FileNotFoundException fnf) {
                // When the file can't be opened, file tracing stays off but stdout setup still
                // goes ahead.
                System.err.println("Trace (begin) Error:" + fnf);
                System.err.println("Trace (begin) File trace is disabled.");
            }

            // The start banner prints only when stdout goes from off to on.
            if (!m_blEnableStdout && pEnableStdOut) {
                System.out.println("Logging started by application, " + mAppName + ", on " + sDate);
            }
            // Runs every time, so calling begin with false turns stdout tracing off.
            setEnableStdout(pEnableStdOut);
        }
        finally{
            checkIsTraceOn();
        }
    }

    public synchronized static void end() {
        if(!mIsBegin) return;
	    Date sDate = new Date();
    	
    	// Closes the file only when file tracing is on, then clears the flag so later messages
    	// skip the file.
    	if (m_blEnableFile) {
	        mWriter.println("Log file closed by application, " + mAppName + ", on " + sDate);
    		mWriter.close();
    		m_blFileExist = false;
    		setEnableFile(false);
    	}
    	
    	if (m_blEnableStdout) {
	        System.out.println("Logging stopped by application, " + mAppName + ", on " + sDate);
    		setEnableStdout(false);
    	}
    	mIsBegin = false;
    }
    
    public synchronized static void printTrace(int sSeverity, boolean blVerbose, String pClassName, String pMethodName, String pMessage) {
    	// The collaboration trace gets every message as "Class (method) text", before the
    	// severity, verbose and threshold checks.
    	if (mIsEGateTrace) {
            try{
                    StringBuffer buffer = new StringBuffer(pClassName).append(" (").append(pMethodName);
                    buffer.append(") ").append(pMessage);
                    if(mCollabTrace != null){
                        Object[] oargs = new Object[] { buffer.toString()};
                        mCollabTrace.invoke(null, oargs);
                    }
	        } catch (IllegalAccessException e) {
	            // ignored
	        } catch (InvocationTargetException e) {
                // ignored
            }
        }

	    // PERF (5) and higher stop here, so they reach only the collaboration trace.
	    if (sSeverity > MS_SEVERITY_MEMORY)
	    	return;
	    if (!m_blEnableFile && !m_blEnableStdout)
	    	return;
	    	
		Date sDate = new Date();
        StringBuffer buffer = new StringBuffer(mAppName).append(" (").append(pClassName).append(".");
        // With app "App", class "Foo", method "bar" and severity E, the output is "App (Foo.bar):
        // <date>: " then a newline and "E: text".
        buffer.append(pMethodName).append("): ").append(sDate).append(": \n");
        buffer.append(printSeverity(sSeverity)).append(": ").append(pMessage);

        // A verbose message is dropped unless verbose output is enabled; non-verbose messages
        // always pass this gate.
        if (!blVerbose || m_blEnableVerbose) {
        	// With threshold W (1), an I (0) message is filtered out and an E (2) message is
        	// written.
        	if (m_blEnableFile && (sSeverity >= m_iSeverity)){
            	printFile(buffer.toString());
           }

            if(m_blEnableStdout && sSeverity >= m_iSeverity){
				printStdout(buffer.toString());
			}
		}
	}

	/**
	 * Formats the same layout that printTrace builds, and flushes after each line.
	 */
	static void printFile(String pClassName, String pMethodName, String pMessage, Date sDate, int sSeverity) {
        synchronized(Trace.mWriter) {
            mWriter.println(mAppName + " (" + pClassName + "." + pMethodName + "): " + sDate + ": \n" 
                + printSeverity(sSeverity) + ": " + pMessage);
            mWriter.flush();
        }
    }

    static void printFile(String message) {
        // Locks the writer so concurrent lines don't interleave; flushing each line gets it to
        // disk even if end is never called.
        synchronized(Trace.mWriter) {
            mWriter.println(message);
            mWriter.flush();
        }
    }

    
    
	static void printStdout(String pClassName,String pMethodName,String pMessage,
    	Date sDate, int sSeverity) {
    	synchronized(System.out) {
    		System.out.println(mAppName + " (" + pClassName + "." + pMethodName + 
    			"): " + sDate + ": \n"
    			+ printSeverity(sSeverity) + ": " + pMessage);
    	}
    }

	static void printStdout(String message) {
		synchronized(System.out) {
			System.out.println(message);
		}
	}    
	
    /**
     * Maps a severity to its one-letter tag; values outside 0 to 5, such as 7, give "Unknown".
     */
    static String printSeverity(int sSeverity) {
        switch(sSeverity) {
            case I:
                return "I";
            case W:
                return "W";
            case E:
                return "E";
            case F:
                return "F";
            case M:
                return "M";
            case P:
                return "P";
            default:
                return "Unknown";
        }
    }

    /**
     * No range check: with 5, printTrace drops severities above 4 and the threshold drops the
     * rest, so file and stdout get nothing.
     */
    public static void setSeverity(int sSeverity) {
		m_iSeverity = sSeverity;
	}

	/**
	 * Recomputes the combined flag because the file is one of its three sources.
	 */
	static void setEnableFile(boolean pEnable) {
		m_blEnableFile = pEnable;
        checkIsTraceOn();
	}

	static void setEnableMemory(boolean pEnable) {
		m_blEnableMemory = pEnable;
	}

	static void setEnablePerformance(boolean pEnable) {
		m_blEnablePerformance = pEnable;
	}

	/**
	 * Public so callers can switch stdout on or off without begin; the combined flag is refreshed.
	 */
	public static void setEnableStdout(boolean pEnable){
		m_blEnableStdout = pEnable;
        checkIsTraceOn();
	}

	/**
	 * Read by printTrace to decide whether messages flagged verbose are written.
	 */
	static void setEnableVerbose(boolean pEnable) {
		m_blEnableVerbose = pEnable;
	}

	public static boolean getEnablePerformance(){
    	return m_blEnablePerformance;
    }

    public static boolean getEnableVerbose() {
        return m_blEnableVerbose;
    }
}
