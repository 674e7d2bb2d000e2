/*
 * Describes a server: the processor class to use and the addresses to listen on. setXMLSettings
 * loads the class named by processorClass, or by defaultClass when that is missing, through the
 * settings' class loader if one is set, then rebuilds the bindings from the Bind elements.
 * BindSettings is an inner class tied to the ServerSettings that creates it.
 */
package com.evdelix.orderlycalls.io;

import com.evdelix.orderlycalls.base.Settings;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ServerSettings extends Settings {

	static Logger log = Logger
			.getLogger("com.evdelix.orderlycalls.io.ServerSettings");

	/**
	 * One listening address, an SSL flag and an optional list of client addresses to accept; it
	 * must be created through an enclosing ServerSettings.
	 */
	public class BindSettings extends Settings {
		InetSocketAddress address;

		/**
		 * Null when no Accept elements are present, otherwise the resolved addresses in document
		 * order.
		 */
		ArrayList acceptable = null;

		boolean useSSL = false;

		public BindSettings() {
			ServerSettings.this.addBinding(this);
		}

		public boolean setXMLSettings(Element elt) {
			super.setXMLSettings(elt);
			try {
				int port = ServerSettings.this.defaultPort;
				String host = elt.getAttribute("host");
				// a missing attribute comes back as an empty string
				String portStr = elt.getAttribute("port");
				if (portStr != null && portStr.length() > 0) {
					port = Integer.parseInt(portStr);
				}

				// parseBoolean gives false for anything but a case-insensitive "true", including
				// an absent attribute.
				String useSSLStr = elt.getAttribute("useSSL");
				if (useSSLStr != null) {
					useSSL = Boolean.parseBoolean(useSSLStr);
				}

				// An empty host binds the wildcard address on the port.
				if ((host == null) || (host.equals(""))) {
					address = new InetSocketAddress(port);
				} else {
					address = new InetSocketAddress(host, port);
				}

				// getElementsByTagName searches all descendants, not only direct children.
				NodeList acceptNodes = elt.getElementsByTagName("Accept");
				int length = acceptNodes.getLength();
				if (length > 0) {
					acceptable = new ArrayList();
				}
				for (int i = 0; i < length; i++) {
					Element acceptNode = (Element) acceptNodes.item(i);
					// A host that cannot be resolved throws and makes the whole binding parse
					// return false.
					InetAddress acceptAddress = InetAddress
							.getByName(acceptNode.getAttribute("host"));
					acceptable.add(acceptAddress);
				}
				return true;
			} catch (Exception e) {
				ServerSettings.log.warning("Error while parsing Bind Settings: "
						+ e.getMessage());
			}
			return false;
		}

		public String getHost() {
			return address.getHostName();
		}

		public int getPort() {
			return address.getPort();
		}

		public InetSocketAddress getAddress() {
			return address;
		}

		public void setAddress(InetSocketAddress address) {
			this.address = address;
		}

		public ArrayList getAcceptableHosts() {
			return acceptable;
		}

		public String toString() {
			String ret = null;
			// The wildcard address prints as "*", giving for example "*:4573 (SSL)".
			if (getHost().equals("0.0.0.0")) {
				ret = "*:" + getPort();
			} else {
				ret = getHost() + ":" + getPort();
			}

			if (useSSL()) {
				return ret + " (SSL)";
			}
			return ret;
		}

		public boolean useSSL() {
			return useSSL;
		}

		public void setUseSSL(boolean useSSL) {
			this.useSSL = useSSL;
		}
	}

	Class defaultProcessorClass = null;

	ArrayList bindings = new ArrayList();
	int defaultPort = 4573;

	public ServerSettings() {

	}

	public void addBinding(BindSettings bs) {
		bindings.add(bs);
	}

	public boolean setXMLSettings(Element xmlSettings) {
		super.setXMLSettings(xmlSettings);
		try {
			String classStr = xmlSettings.getAttribute("processorClass");
			if (classStr == null || classStr.length() == 0) {
				classStr = xmlSettings.getAttribute("defaultClass");
			}
			log.info("Default class is " + classStr);

			// A missing or unknown class throws before bindings is replaced, so the old list
			// survives and false is returned.
			if (getClassLoader() != null) {
				setDefaultProcessorClass(Class.forName(classStr, true,
						getClassLoader()));
			} else {
				setDefaultProcessorClass(Class.forName(classStr));
			}

			NodeList bindNodes = xmlSettings.getElementsByTagName("Bind");
			int length = bindNodes.getLength();

			// each BindSettings registers itself in bindings on construction
			bindings = new ArrayList();
			for (int i = 0; i < length; i++) {
				Element bindNode = (Element) bindNodes.item(i);
				// A binding whose parse fails is dropped from the list.
				BindSettings bs = new BindSettings();
				if (!bs.setXMLSettings(bindNode)) {
					bindings.remove(bindings.size() - 1);
				}
			}
			// Without any usable Bind element a single wildcard binding on defaultPort, 4573
			// unless changed, is added.
			if (bindings.size() == 0) {
				BindSettings bs = new BindSettings();
				bs.setAddress(new java.net.InetSocketAddress(defaultPort));
			}

			return true;
		} catch (Exception e) {
			log.log(Level.WARNING,
					"Error while gettting class for Server (" + getName()
							+ "): ", e);
		}
		return false;
	}

	public ArrayList getBindings() {
		return bindings;
	}

	public void setBindings(ArrayList bindings) {
		this.bindings = bindings;
	}

	public Class getDefaultProcessorClass() {
		return defaultProcessorClass;
	}

	public void setDefaultProcessorClass(Class processorClass) {
		defaultProcessorClass = processorClass;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer("Server " + super.toString());
		sb.append(", ProcessorClass: ");
		if (defaultProcessorClass != null)
			sb.append(defaultProcessorClass.getName());
		else
			sb.append("null");
		// Each binding is printed through its own toString.
		Iterator it = bindings.iterator();
		while (it.hasNext()) {
			sb.append(", ");
			sb.append(it.next());
		}// while
		boolean first = true;
		while (it.hasNext()) {
			if (first)
				first = false;
			else
				sb.append(", ");
			sb.append(it.next());
		}
		return sb.toString();
	}
}
