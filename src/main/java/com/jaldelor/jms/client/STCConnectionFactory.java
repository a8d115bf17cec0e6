package com.jaldelor.jms.client;

import com.jaldelor.jms.util.Trace;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.Hashtable;
import java.util.Properties;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.naming.BinaryRefAddr;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.spi.ObjectFactory;

/**
 * Holds host, port, protocol manager class and properties. It also acts as its own JNDI
 * ObjectFactory, storing its state as serialized bytes in a BinaryRefAddr.
 */
public class STCConnectionFactory implements
		ConnectionFactory,
 		Serializable, Referenceable,
		ObjectFactory {
	/**
	 * Default host of eGate message server.
	 */
	public static final String DEFAULT_HOST = "localhost";
	/**
	 * Default port of eGate message server.
	 */
	public static final int DEFAULT_PORT = 7555;

	protected String host_ = DEFAULT_HOST;

	protected int port_ = DEFAULT_PORT;

	protected String protocolMgrClass_ = STCJMS.ProtocolMgr.Sockets;

	protected Properties protocolMgrProperties_ = null;

	/**
	 * Static, so every factory in the JVM shares it; setProperties and readObject overwrite it for
	 * all of them.
	 */
	static int m_consumerCacheSize = STCMessageConsumer.DEFAULT_BUFFER_CAPACITY;

	String messageServiceName_;

	/**
	 * Creates a ConnectionFactory with default host, port and
	 * SocketProtocolMgr Socket protocol manager uses properties:
	 * 
	 * com.jaldelor.jms.sockets.ServerHost
	 * com.jaldelor.jms.sockets.ServerPort
	 * 
	 */
	public STCConnectionFactory() {
		init(DEFAULT_HOST, DEFAULT_PORT, STCJMS.ProtocolMgr.Sockets);
	}

	/**
	 * Creates a ConnectionFactory with properties defined in the
	 * property file.
	 * 
	 * @param props
	 *            Properties
	 */
	public STCConnectionFactory(Properties props) {
		// A null Properties gives the default host, port and socket protocol manager.
		setProperties(props);
	}

	/**
	 * Creates a ConnectionFactory with given host, default port and
	 * SocketProtocolMgr Socket protocol manager uses property:
	 * 
	 * com.jaldelor.jms.sockets.ServerPort
	 * 
	 * @param host
	 *            eGate message server name
	 */
	public STCConnectionFactory(String host) {
		init(host, DEFAULT_PORT, STCJMS.ProtocolMgr.Sockets);
	}

	/**
	 * Creates a ConnectionFactory with given host, port and
	 * SocketProtocolMgr
	 * 
	 * @param host
	 *            eGate message server name
	 * @param port
	 *            eGate message server port
	 */
	public STCConnectionFactory(String host, int port) {
		init(host, port, STCJMS.ProtocolMgr.Sockets);
	}

	/**
	 * Initialize the host, port and protocol manager to use
	 * 
	 * @param host
	 *            String
	 * @param port
	 *            int
	 * @param protocolMgr
	 *            String
	 */
	public void init(String host, int port, String protocolMgr) {
		host_ = host;
		port_ = port;
		protocolMgrClass_ = protocolMgr;

		// Runs on every init, so trace settings follow protocolMgrProperties_ as it stands at that
		// moment.
		initTrace(this);
	}

	/**
	 * Initialize the host, port and protocol manager to use
	 */
	public void setProperties(Properties props) {
		if (props == null) {
			init(DEFAULT_HOST, DEFAULT_PORT, STCJMS.ProtocolMgr.Sockets);
			return;
		}

		protocolMgrProperties_ = props;

		String host;
		int port;
		String protocolMgr;
		String propValue;

		// Host order: ProtocolMgr.Host, then eGate.Host, then the ProtocolMgr.Host system
		// property, then the current host_, which is localhost on a new factory.
		if ((propValue = props.getProperty(STCJMS.ProtocolMgr.Host)) != null) {
			host = propValue;
		}
		else if ((propValue = props.getProperty(STCJMS.eGate.Host)) != null) {
			host = propValue;
		}
		else {
			try {
				propValue = System.getProperty(STCJMS.ProtocolMgr.Host);
			}
			catch (SecurityException se) {
				// system properties not readable, fall back to the default
			}
			host = (propValue != null) ? propValue : host_;
		}

		// Same order as the host. A non-numeric value throws NumberFormatException out of
		// setProperties, and so out of the Properties constructor.
		if ((propValue = props.getProperty(STCJMS.ProtocolMgr.Port)) != null) {
			port = Integer.parseInt(propValue);
		}
		else if ((propValue = props.getProperty(STCJMS.eGate.Port)) != null) {
			port = Integer.parseInt(propValue);
		}
		else {
			try {
				propValue = System.getProperty(STCJMS.ProtocolMgr.Port);
			}
			catch (SecurityException se) {
				// system properties not readable, fall back to the default
			}
			port = (propValue != null) ? Integer.parseInt(propValue) : port_;
		}

		// The protocol manager has no eGate alias, only the property and the system property.
		if ((propValue = props.getProperty(STCJMS.ProtocolMgr.Key)) != null) {
			protocolMgr = propValue;
		}
		else {
			try {
				propValue = System.getProperty(STCJMS.ProtocolMgr.Key);
			}
			catch (SecurityException se) {
				// system properties not readable, fall back to the default
			}
			protocolMgr = (propValue != null) ? propValue : protocolMgrClass_;
		}

		// Both values are static, so setting them here changes every factory and connection in
		// this JVM.
		if ((propValue = props.getProperty(STCJMS.eGate.MaxCache)) != null) {
			m_consumerCacheSize = Integer.parseInt(propValue);
		}

		if ((propValue = props.getProperty(STCJMS.eGate.PingInterval)) != null) {
			PingRunner.PING_INTERVAL = Integer.parseInt(propValue);
		}

		// From the properties, else the system property; it stays null if neither is set.
		messageServiceName_ = props.getProperty(STCJMS.eGate.Name);
		if (messageServiceName_ == null) {
			try {
				messageServiceName_ = System.getProperty(STCJMS.eGate.Name);
			}
			catch (SecurityException se) {
				// system properties not readable, leave the name unset
			}
		}

		// Runs last so that initTrace sees protocolMgrProperties_ already stored above.
		init(host, port, protocolMgr);
	}

	/**
	 * Initialize the port
	 * 
	 * @param port
	 *            the eGate message server port
	 */
	public void setPort(int port) {
		port_ = port;
	}

	/**
	 * Initialize the host
	 * 
	 * @param host
	 *            eGate message server host name
	 */
	public void setHost(String host) {
		host_ = host;
	}

	/**
	 * Initialize the protocol manager to use
	 * 
	 * @param protocolMgr
	 *            String
	 */
	public void setProtocolMgr(String protocolMgr) {
		protocolMgrClass_ = protocolMgr;
	}

	/**
	 * Initialize the protocol manager property
	 * 
	 * @param props
	 *            Properties
	 */
	public void setProtocolMgrProperties(Properties props) {
		protocolMgrProperties_ = props;
	}

	/**
	 * @return String
	 */
	public String getHost() {
		return host_;
	}

	/**
	 * @return int
	 */
	public int getPort() {
		return port_;
	}

	// Trace Methods
	/**
	 * @return String
	 */
	public String getForceEGateTrace() {
		return (protocolMgrProperties_ == null) ? null : 
			protocolMgrProperties_.getProperty(
			STCJMS.Trace.ForceEGateTrace);
	}

	/**
	 * @return String
	 */
	public String getTraceOutputFilename() {
		return (protocolMgrProperties_ == null) ? null : 
			protocolMgrProperties_.getProperty(
			STCJMS.Trace.OutputFilename);
	}

	/**
	 * @return String
	 */
	public String getTraceIsStdout() {
		return (protocolMgrProperties_ == null) ? null : 
			protocolMgrProperties_.getProperty(
			STCJMS.Trace.IsStdout);
	}

	/**
	 * @return String
	 */
	public String getTraceApplicationName() {
		return (protocolMgrProperties_ == null) ? null : 
			protocolMgrProperties_.getProperty(
			STCJMS.Trace.AppName);
	}

	/**
	 * Initialize trace
	 */
	static void initTrace(STCConnectionFactory cf) {
		// ForceEGateTrace, when present, replaces the plain initialize call. IsStdout defaults to
		// false when absent.
		String forceEGateTrace = cf.getForceEGateTrace();
		if (forceEGateTrace != null) {
			Trace.forceEGateTrace(Boolean.valueOf(forceEGateTrace));
		}
		else {
			Trace.initialize();
		}

		String isStdout = cf.getTraceIsStdout();
		if (isStdout != null) {
			Trace.begin(
				cf.getTraceApplicationName(),
				cf.getTraceOutputFilename(),
				Boolean.valueOf(isStdout).booleanValue());
		}
		else {
			Trace.begin(
				cf.getTraceApplicationName(),
				cf.getTraceOutputFilename(),
				false);
		}
	}

	/**
	 * @return String
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();

		buf.append("STCConnectionFactory: ");
		buf.append(host_);
		buf.append(':');
		buf.append(port_);

		return buf.toString();
	}

	/**
	 * Instance a protocol manager
	 */
	ProtocolMgr createProtocolMgr() throws JMSException {
		// Loads protocolMgrClass_ by name. With properties it needs a public (Properties)
		// constructor, otherwise a public no-arg one. A JMSException from the Properties
		// constructor arrives inside InvocationTargetException and is wrapped again;
		// Class.newInstance passes it through as it is.
		ProtocolMgr pmgr = null;
		try {
			Class clz = Class.forName(protocolMgrClass_);

			if (protocolMgrProperties_ != null) {
				Constructor cons = clz.getConstructor(
					new Class[] { Properties.class });

				pmgr =
					(ProtocolMgr) cons.newInstance(
						new Object[] { protocolMgrProperties_ });
			}
			else {
				pmgr = (ProtocolMgr) clz.newInstance();
			}
		}
		catch (Exception e) {
			if (e instanceof JMSException) {
				throw (JMSException) e;
			}
			else {
				JMSException jmse = new JMSException(e.toString());
				jmse.setLinkedException(e);

				throw jmse;
			}
		}
		return pmgr;
	}

	/* Implement ObjectFactory interface */
	static final String refAddType_ = "STCConnectionFactory";

	/**
	 * Fills this instance from the reference bytes and returns this, not a new object. A Reference
	 * without the refAddType_ address throws NullPointerException at getContent.
	 */
	public Object getObjectInstance(
		Object obj,
		Name name,
		Context ctx,
		Hashtable env)
		throws Exception {
		if (obj instanceof Reference) {
			Reference ref = (Reference) obj;
			RefAddr refAdd = ref.get(refAddType_);

			byte[] stream = (byte[]) refAdd.getContent();
			ByteArrayInputStream bais = new ByteArrayInputStream(stream);
			ObjectInputStream ois = new ObjectInputStream(bais) {
				// Only String, Properties and Hashtable may be resolved. Hashtable is needed
				// because Properties is read through its superclass description; any other class
				// is rejected before an instance is built.
				protected Class resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					Class c = super.resolveClass(desc);
					if (c != String.class && c != Properties.class
							&& c != Hashtable.class) {
						throw new InvalidClassException(desc.getName(),
								"unexpected class in connection factory reference");
					}
					return c;
				}
			};

			readObject(ois);

			return this;
		}
		else {
			return null;
		}
	}

	/* Implement javax.naming.Referenceable interface */
	public Reference getReference() throws NamingException {
		// Returns null if serialization fails; the IOException is only printed.
		Reference ref = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);

			writeObject(oos);

			byte[] stream = baos.toByteArray();
			RefAddr addr = new BinaryRefAddr(refAddType_, stream);
			String className = this.getClass().getName();
			// The factory class name is this class, so JNDI builds one of these and calls
			// getObjectInstance on it.
			ref = new Reference(className, addr, className, null);
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
		}
		return ref;
	}

	/**
	 * The field order must match readObject exactly: host, port, manager, properties, cache size,
	 * ping interval, name. A new field goes in both at the same position.
	 */
	private void writeObject(ObjectOutputStream s) throws IOException {
		s.writeObject(host_);
		s.writeInt(getPort());
		s.writeObject(protocolMgrClass_);
		s.writeObject(protocolMgrProperties_);
		s.writeInt(m_consumerCacheSize);
		s.writeInt(PingRunner.PING_INTERVAL);
		s.writeObject(messageServiceName_);
	}

	private void readObject(ObjectInputStream s)
		throws IOException, ClassNotFoundException {
		host_ = (String) s.readObject();
		port_ = s.readInt();
		protocolMgrClass_ = (String) s.readObject();
		protocolMgrProperties_ = (Properties) s.readObject();
		m_consumerCacheSize = s.readInt();
		// Overwrites the static ping interval for the whole JVM, the same as setProperties.
		PingRunner.PING_INTERVAL = s.readInt();
		messageServiceName_ = (String) s.readObject();
	}

	// JMS 1.1
	public javax.jms.Connection createConnection() throws JMSException { throw new JMSException("Not implemented"); }
	public javax.jms.Connection createConnection(String userName, String password) throws JMSException { throw new JMSException("Not implemented"); }
}
