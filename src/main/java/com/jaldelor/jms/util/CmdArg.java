/*
 * Describes one command-line argument for CmdLine: a one-letter id, a keyword, the value name and
 * description shown in usage, and whether it is required, plus two flags that CmdLine's parsing
 * sets. Required arguments are positional: CmdLine fills them from arguments without a leading
 * dash and prints only their value name. Optional ones are named by '-keyword' or '-id'. The
 * constants supply keywords (_OPT), value names (_OPT_VALUE) and descriptions (_DESC) for building
 * these arguments.
 */
package com.jaldelor.jms.util;

public abstract class CmdArg {
	/**
	 * Matched only by a two-character argument such as '-p', where CmdLine compares the second
	 * character to this id. Every two-character dashed argument goes to this comparison, so a
	 * one-letter keyword is reached only through this id.
	 */
	char	m_cId ;
	String	mKeyword ;
	String	mValueName ;
	String  mDescription ;
	boolean	m_fRequired ;
	/**
	 * Set by CmdLine.setValue once a value was stored, so it stays false when the argument is
	 * absent from the command line.
	 */
	boolean	m_fValued ;
	/**
	 * Set by parseArgs when the argument is matched. Matched arguments are skipped afterwards, so
	 * a second occurrence finds no match and ends in usage.
	 */
	boolean	m_fSpecified ;

	/**
	 * Keywords are compared with the argument minus its first dash, so this value, which already
	 * starts with one, must be typed as '--version'.
	 */
	public static final String	VERSION_OPT = "-version" ;
	public static final String	VERSION_OPT_DESC = "show version" ;	
	public static final String	DEFAULTPORT_OPT = "defaultport" ;
	/**
	 * The leading space is printed too, giving two spaces between keyword and value name in usage,
	 * as in '[-defaultport  defaultport-offset]'.
	 */
	public static final String	DEFAULTPORT_OPT_VALUE = " defaultport-offset" ;
	public static final String	DEFAULTPORT_OPT_DESC	= "specifies default server port number" ;	
	public static final String	PORT_OPT = "port" ;
	public static final String	PORT_OPT_VALUE = "port" ;
	public static final String	PORT_OPT_DESC	= "specifies server port number" ;	
	public static final String	HOSTNAME_OPT = "host" ;
	public static final String	HOSTNAME_OPT_VALUE = "host-name" ;
	public static final String	HOSTNAME_OPT_DESC	= "specifies host name" ;	
	public static final String	CONFIG_OPT = "config" ;
	public static final String	CONFIG_OPT_VALUE = "config-file" ;
	public static final String	CONFIG_OPT_DESC 	= "specifies configuration file" ;
	public static final String	TOPIC_OPT = "topic" ;
	public static final String	TOPIC_OPT_VALUE = "topic-name" ;
	public static final String	TOPIC_OPT_DESC	= "topic name" ;
	public static final String	MESSAGE_COUNT_OPT = "count" ;
	public static final String	MESSAGE_COUNT_OPT_VALUE = "message-count" ;
	public static final String	MESSAGE_COUNT_OPT_DESC	= "number of messages" ;
	public static final String	MESSAGE_SIZE_OPT = "size" ;	
	public static final String	MESSAGE_SIZE_OPT_VALUE = "message-size" ;
	public static final String	MESSAGE_SIZE_OPT_DESC	= "size of each message" ;
	public static final String	SUBSCRIBER_OPT = "subscriber" ;
	public static final String	SUBSCRIBER_OPT_VALUE = "subscriber-name" ;
	public static final String	SUBSCRIBER_OPT_DESC	= "subscriber name" ;
	public static final String	SHUTDOWN_OPT = "shutdown" ;
	public static final String	SHUTDOWN_OPT_DESC	= "shutdown server" ;
	public static final String	PUB_COUNT_OPT = "pubcount" ;
	public static final String	PUB_COUNT_OPT_VALUE = "pub-count" ;
	public static final String	PUB_COUNT_OPT_DESC	= "number of publishers" ;
	public static final String	SUB_COUNT_OPT = "subcount" ;
	public static final String	SUB_COUNT_OPT_VALUE = "sub-count" ;
	public static final String	SUB_COUNT_OPT_DESC	= "number of subscribers" ;
	/**
	 * Constants with only a value name and a description fit required arguments, for which CmdLine
	 * prints just the value name in usage.
	 */
	public static final String	PN_OPT_VALUE 	= "p|n" ;
	public static final String	PN_OPT_DESC		= "p == persistent, n == non-persistent" ;	
	public static final String	SM_OPT_VALUE 	= "s|m" ;
	public static final String	SM_OPT_DESC	 	= "s == single topic, m == multiple topics" ;
	public static final String	COMMIT_INTERVAL_OPT = "commitinterval" ;
	public static final String	COMMIT_INTERVAL_OPT_VALUE = "commit-interval" ;
	public static final String	COMMIT_INTERVAL_OPT_DESC	= "number of messages between each commit" ;
	public static final String	AUTOMATIC_TEST_OPT	= "automatic" ;
	public static final String	AUTOMATIC_TEST_OPT_DESC	= "specifies automatic test" ;	
	public static final String	USERNAME_OPT_VALUE = "username" ;
	public static final String	USERNAME_OPT_DESC = "user name" ;
	public static final String	PASSWORD_OPT_VALUE = "password" ;	
	public static final String	PASSWORD_OPT_DESC = "password" ;
	public static final String	TRANSACTED_OPT = "transacted" ;
	public static final String	TRANSACTED_OPT_DESC = "specifies transacted session" ;	
	public static final String	SERVER_VERSION_OPT = "msversion" ;
	public static final String	SERVER_VERSION_OPT_DESC = "get server version" ;	
	public static final String	VERBOSE_OPT = "verbose" ;
	public static final String	VERBOSE_OPT_DESC = "verbose mode" ;	
	public static final String	CLIENT_OPT = "client" ;
	public static final String	CLIENT_OPT_VALUE = "client-id" ;
	public static final String	CLIENT_OPT_DESC = "client id" ;	
	public static final String	DELETE_OPT = "delete" ;
	public static final String	DELETE_OPT_DESC = "delete flag" ;	
	public static final String	STATUS_OPT = "status" ;
	public static final String	STATUS_OPT_DESC = "get server status" ;

	public static final String	TOPIC_LIST_OPT = "topiclist" ;
	public static final String	TOPIC_LIST_DESC = "display topic list" ;
	public static final String	SUB_LIST_FOR_TOPIC_OPT = "sublistfortopic" ;
	public static final String	SUB_LIST_FOR_TOPIC_OPT_VALUE = "topic-name" ;
	public static final String	SUB_LIST_FOR_TOPIC_OPT_DESC = "display subscriber list under the topic" ;
	public static final String	SUB_LIST_ALL_OPT = "sublistall" ;
	public static final String	SUB_LIST_ALL_OPT_DESC	= "display subscriber list under all topics" ;
	public static final String	TOPIC_STAT_OPT = "topicstat" ;
	public static final String	TOPIC_STAT_OPT_VALUE = "topic-name" ;
	public static final String	TOPIC_STAT_OPT_DESC = "display topic statistics under the topic" ;

	public static final String	ROLLBACK_COUNT_OPT_VALUE = "rollback-number" ;
	public static final String	ROLLBACK_COUNT_OPT_DESC	= "number of times to be rollback" ;

	public static final String	ASYNCH_OPT = "asynch" ;
	public static final String	ASYNCH_OPT_DESC	= "asynchronous receive mode" ;


	/**
	 * An optional argument must have a keyword, since CmdLine names it only by id or keyword and
	 * prints it as '-' plus the keyword. A required one may leave the keyword null because it is
	 * matched by position.
	 */
	public CmdArg(char cId, String keyword, String valueName, String description, boolean required) {
		if (!required && keyword == null) {
			throw	new NullPointerException("Keyword cannot be null if required is false") ;
		}
		m_cId = cId ;
		mKeyword = keyword ;
		mValueName = valueName ;
		mDescription = description ;
		m_fRequired = required ;
		m_fValued = false ;
		m_fSpecified = false ;
	}	

	/**
	 * Builds an optional argument with id 0, so it is matched by its keyword alone.
	 */
	public CmdArg(String keyword, String valueName, String description) {
		if (keyword == null) {
			throw	new NullPointerException("Keyword cannot be null if required is false") ;
		}
		m_cId = 0 ;
		mKeyword = keyword ;
		mValueName = valueName ;
		mDescription = description ;
		m_fRequired = false ;
		m_fValued = false ;
		m_fSpecified = false ;
	}	

	public boolean isValue() { return m_fValued ; }
}
