/*
 * A named JMS destination that can be bound in JNDI. getReference serializes the whole object into
 * a BinaryRefAddr stored under "STCDestination" and names this class as the factory.
 * getObjectInstance reads those bytes back, accepting only String and STCDestination types.
 * Equality and the hash code depend only on the name.
 */
package com.jaldelor.jms.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;

import javax.jms.Destination;
import javax.naming.BinaryRefAddr;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.spi.ObjectFactory;

public class STCDestination implements 
	Destination, 
	Serializable,
	Referenceable,
	ObjectFactory {
	String mName;
	/**
	 * Not compared by equals or used by hashCode.
	 */
	boolean mExistingTempDest = false;

	public STCDestination() {
		super();
	}

	public STCDestination(String name) {
		super();
		mName = name;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}

	public void setExistingTempDest(boolean tempDest) {
		mExistingTempDest = tempDest;
	}

	public boolean isExistingTempDest() {
		return mExistingTempDest;
	}

	/* Implement ObjectFactory interface */
	static final String refAddType_ = "STCDestination";

	/**
	 * Returns the deserialized destination, a new object rather than this factory instance; any
	 * argument that is not a Reference gives null.
	 */
	public Object getObjectInstance(Object obj, Name name, Context ctx, Hashtable env)
			throws Exception {
		if (obj instanceof Reference) {
			Reference ref = (Reference) obj;
			RefAddr refAdd = ref.get(refAddType_);

			byte[] stream = (byte[]) refAdd.getContent();
			ByteArrayInputStream bais = new ByteArrayInputStream(stream);
			ObjectInputStream ois = new ObjectInputStream(bais) {
				protected Class resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					Class c = super.resolveClass(desc);
					// Allows String for mName plus STCDestination or any subclass; any other class
					// in the stream aborts with InvalidClassException.
					if (c != String.class && !STCDestination.class.isAssignableFrom(c)) {
						throw new InvalidClassException(desc.getName(),
								"unexpected class in destination reference");
					}
					return c;
				}
			};

			return ois.readObject();
		}
		else {
			return null;
		}
	}

	/*  Implement javax.naming.Referenceable interface  */
	public Reference getReference() throws NamingException {
		Reference ref = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);

			// Writes the complete object, so subclass fields are included in the reference bytes.
			oos.writeObject(this);

			byte[] stream = baos.toByteArray();
			RefAddr addr = new BinaryRefAddr(refAddType_, stream);
			String className = this.getClass().getName();
			// The class name serves as both the reference type and the factory, so this same class
			// rebuilds the object.
			ref = new Reference(className, addr, className, null);
		} catch (IOException ioe) {
			// On an IOException the stack trace is printed and a null reference is returned.
			ioe.printStackTrace();
		}
		return ref;
	}

	/**
	 * Destinations with the same name are equal. A null mName throws NullPointerException.
	 */
	public boolean equals(STCDestination dest) {
		// Neither the runtime subclass nor mExistingTempDest is compared.
		return mName.equals(dest.getName());
	}

	public boolean equals(Object obj) {
		// The instanceof test makes null and other types compare as false before the typed
		// overload is called.
		return (obj instanceof STCDestination) && equals((STCDestination) obj);
	}

	public int hashCode() {
		// A null name hashes to 0, and equal names give equal hashes, which keeps hashCode
		// consistent with equals.
		return (mName == null) ? 0 : mName.hashCode();
	}

}
