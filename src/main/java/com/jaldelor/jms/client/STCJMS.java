package com.jaldelor.jms.client;

/**
 * Provider specific names
 */
public final class STCJMS {
	/**
	 * Property keys related to eGate message server
	 */
	public interface eGate {
		/**
		 * eGate message server name (Message_Service.Name)
		 */
		String Name = "Message_Service.Name";

		/**
		 * eGate message server host name (Message_Service.Host_Name)
		 */
		String Host = "Message_Service.Host_Name";

		/**
		 * eGate message server port number (Message_Service.Port_Number)
		 */
		String Port = "Message_Service.Port_Number";

		/**
		 * Maximum message cache size (Message_Service.Maximum_Message_Cache_Size)
		 */
		String MaxCache = "Message_Service.Maximum_Message_Cache_Size";

		/**
		 * Ping Interval (Message_Service.Ping_Interval)
		 */
		String PingInterval = "Message_Service.Ping_Interval";
	}

	/**
	 * Property keys related to Trace
	 */
	public interface Trace {

		/**
		 * Property key of applcation ForceEGateTrace (com.jaldelor.jms.Trace.ForceEGateTrace).
		 * 
		 * This property is meant for using eGate Trace.
		 */
		String ForceEGateTrace = "com.jaldelor.jms.Trace.ForceEGateTrace";

		/**
		 * Property key of applcation IsStdout (com.jaldelor.jms.Trace.IsStdout).
		 * 
		 * This property is meant for using stdout Trace.
		 */
		String IsStdout = "com.jaldelor.jms.Trace.IsStdout";

		/**
		 * Property key of trace output file name (com.jaldelor.jms.Trace.OutputFilename)
		 */
		String OutputFilename = "com.jaldelor.jms.Trace.OutputFilename";

		/**
		 * Property key of applcation name (com.jaldelor.jms.Trace.ApplicationName)
		 */
		String AppName = "com.jaldelor.jms.Trace.ApplicationName";
	}

	/**
	 * Property keys related to message cache
	 */
	public interface MessageCache {
		/**
		 * Property key of message Cache buffer(com.jaldelor.jms.cache.BufferSize)
		 */
		String BufferSize = "com.jaldelor.jms.cache.BufferSize";
	}

	/**
	 * Property keys related to the protocol manager
	 */
	public interface ProtocolMgr {
		/**
		 * Property key of the protocol manager.
		 */
		String Key = "com.jaldelor.jms.ProtocolMgr";

		/**
		 * Property key of the socket protocol manager.
		 */
		String Sockets = "com.jaldelor.jms.sockets.SocketProtocolMgr";

		/**
		 * Number of retries if connection object is not available
		 */
		String RetryCount = "com.jaldelor.jms.sockets.RetryCount";

		/**
		 * Interval of retry if connection object is not available
		 */
		String RetryInterval = "com.jaldelor.jms.sockets.RetryInterval";

		/**
		 * Property key of application host.
		 * 
		 * Socket protocol manager uses this.
		 */
		String Host = "com.jaldelor.jms.sockets.ServerHost";

		/**
		 * Property key of applcation port.
		 * 
		 * Socket protocol manager uses this.
		 */
		String Port = "com.jaldelor.jms.sockets.ServerPort";
	}

	/**
	 * Property keys related to connection manager
	 */
	public interface ConnectionMgr {
		/**
		 * Property key of connection manager policy.
		 */
		String Policy = "com.jaldelor.jms.sockets.ConnectionManager.class";
		/**
		 * One session will use a single connection.
		 */
		String ThreadPerConnectionClass =
			"com.jaldelor.jms.sockets.ThreadPerConnectionMgr";
		/**
		 * Multiple sessions will share a connection, multiple
		 * connections will be automatically created/destroyed based
		 * on given policies.
		 */
		String ConnectionMuxClass =
			"com.jaldelor.jms.sockets.MuxConnectionMgr";
	}

	/**
	 * Property keys related to connection multiplexing
	 */
	public interface ConnectionMux {
		/**
		 * These are lookup keys only; no defaults or units are defined here. Renaming a string
		 * breaks existing property files, because the string itself is what gets matched.
		 */
		String MaxPoolSize =
			"com.jaldelor.jms.sockets.MuxConnMgr.max_pool_size";
		/**
		 * Lower bound paired with MaxPoolSize above.
		 */
		String MinPoolSize =
			"com.jaldelor.jms.sockets.MuxConnMgr.min_pool_size";
		/**
		 * Key string only; the value's unit is not fixed here.
		 */
		String KeepAliveTime =
			"com.jaldelor.jms.sockets.MuxConnMgr.keep_alive_time";
		/**
		 * Separate from the messagesInMemory argument that STCConnectionConsumer takes as
		 * maxMessages_.
		 */
		String MaxMessages =
			"com.jaldelor.jms.sockets.MuxConnMgr.max_messages";
		/**
		 * The constant is MaxBusyTime, but the stored key ends in max_run_time; files must use the
		 * key string.
		 */
		String MaxBusyTime =
			"com.jaldelor.jms.sockets.MuxConnMgr.max_run_time";
		/**
		 * The key suffix follows the constant name, unlike MaxBusyTime.
		 */
		String MaxIdleTime =
			"com.jaldelor.jms.sockets.MuxConnMgr.max_idle_time";
	}

	/**
	 * JMS message property keys related to Journal
	 */
	public interface Journal {
		/**
		 * The optional property key to specify how long a message can
		 * stay in the journal.
		 */
		String JOURNAL_TIMETOLIVE = "JTTL";
	}
}
