/*
 * Loads proxy configuration from XML: ManagerSettings for the upstream connection from the first
 * ManagerClient element, and one ProxyUser per ProxyUser element, kept by username in users. Each
 * user may carry Accept elements parsed into Acceptable entries, each a host with an optional
 * netmask that match tests client addresses against. ProxyUser.setXMLSettings puts the user into
 * the enclosing settings' users map itself, so the outer loop only logs. Parsing errors are logged
 * and reported by returning false.
 */
package com.evdelix.orderlycalls.asterisk.manager;

import com.evdelix.orderlycalls.base.Settings;
import com.evdelix.orderlycalls.io.ServerSettings;

import gnu.trove.map.hash.THashMap;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ProxySettings extends ServerSettings
{
	static Logger log = Logger.getLogger("ProxySettings");

	/**
	 * Filled by ProxyUser.setXMLSettings; a second user with the same username replaces the first.
	 */
	THashMap<String, ProxyUser> users = new THashMap<String, ProxyUser>();

	ManagerSettings ms;
	
	public class Acceptable extends Settings
	{
		private InetAddress host, netmask;

		/**
		 * Addresses as big-endian ints; computed on the first match call and then reused.
		 */
		private int hostInt, networkInt, netmaskInt;

		boolean gotInts = false;

		public Acceptable()
		{
			try
			{
				// Default all-ones mask, so an entry with no netmask matches its host address
				// exactly.
				netmask = InetAddress.getByName("255.255.255.255");
			}
			catch (Exception e)
			{}
		}

		public boolean matches(InetAddress candidate)
		{
			// Computed only once: after the first match, later setHost or setNetmask calls are not
			// reflected because gotInts stays true.
			if (!gotInts)
			{
				hostInt = ipAddressToInt(host);
				netmaskInt = ipAddressToInt(netmask);
				networkInt = hostInt & netmaskInt;
				gotInts = true;
			}
			int candInt = ipAddressToInt(candidate);
			if ((candInt & netmaskInt) == networkInt)
				return true;
			return false;
		}

		private int ipAddressToInt(InetAddress ipAddress)
		{
			// getInt reads the first four bytes in big-endian order, which is the whole address
			// for IPv4; for a 16-byte IPv6 address only the first four bytes count.
			return ByteBuffer.wrap(ipAddress.getAddress()).getInt();
		}

		public boolean setXMLSettings(Element xmlSettings)
		{
			super.setXMLSettings(xmlSettings);
			String host = null, netmask = null;
			try
			{
				host = xmlSettings.getAttribute("host");
				if (host == null || "".equals(host))
					throw new NullPointerException("No host in Accept " + xmlSettings);
				InetAddress acceptAddress = InetAddress.getByName(host);
				setHost(acceptAddress);
			}
			catch (Exception e)
			{
				ProxySettings.log.warning("Could not parse host " + host);
				// Returning false makes ProxyUser leave this entry out of its acceptable list.
				return false;
			}
			netmask = xmlSettings.getAttribute("netmask");
			// A missing or empty netmask keeps the default; an unparsable one is logged, but the
			// entry is still accepted with the default mask.
			if (netmask == null || "".equals(netmask))
				return true;
			try
			{
				InetAddress netmaskAddr = InetAddress.getByName(netmask);
				setNetmask(netmaskAddr);
			}
			catch (Exception e)
			{
				ProxySettings.log.warning("Could not parse netmask " + netmask);
			}
			return true;
		}

		/**
		 * @return the host
		 */
		public InetAddress getHost()
		{
			return host;
		}

		/**
		 * @param host
		 *            the host to set
		 */
		public void setHost(InetAddress host)
		{
			this.host = host;
		}

		/**
		 * @return the netmask
		 */
		public InetAddress getNetmask()
		{
			return netmask;
		}

		/**
		 * @param netmask
		 *            the netmask to set
		 */
		public void setNetmask(InetAddress netmask)
		{
			this.netmask = netmask;
		}
	}

	public class ProxyUser extends Settings
	{
		String username, password, host;

		/**
		 * Stays null when the user has no Accept elements; otherwise it holds only the entries
		 * that parsed.
		 */
		ArrayList acceptable;
		
		int port = 5048;
		
		String key;
		
		boolean useSSL = false;
		
		public boolean setXMLSettings(Element xmlSettings)
		{
			super.setXMLSettings(xmlSettings);
			try
			{
				username = xmlSettings.getAttribute("username");
				password = xmlSettings.getAttribute("password");
				host = xmlSettings.getAttribute("host");
				// An empty host attribute is stored as null.
				if(host != null && "".equals(host))
					host = null;
				String portStr = xmlSettings.getAttribute("port");
				if(portStr != null && !"".equals(portStr))
					port = Integer.parseInt(portStr);
				String useSSLStr = xmlSettings.getAttribute("useSSL");
				if(useSSLStr != null && !"".equals(useSSLStr))
					useSSL = Boolean.parseBoolean(useSSLStr);
				key = xmlSettings.getAttribute("key");
				// getElementsByTagName searches all descendants, not only direct children.
				NodeList acceptNodes = xmlSettings.getElementsByTagName("Accept");
				int length = acceptNodes.getLength();
				if (length > 0)
					acceptable = new ArrayList<Acceptable>();
				for (int i = 0; i < length; i++)
				{
					Element acceptNode = (Element) acceptNodes.item(i);
					Acceptable accept = new Acceptable();
					if (accept.setXMLSettings(acceptNode))
						acceptable.add(accept);
				}
			}
			catch (Exception e)
			{
				ProxySettings.log.log(Level.WARNING, "Error while parsing ProxyUser Settings: ", e);
				return false;
			}
			// Registers the user in the enclosing ProxySettings under its username; this is the
			// only place users is filled during parsing.
			ProxySettings.this.users.put(username, this);
			return true;
		}

		/**
		 * @return the username
		 */
		public String getUsername()
		{
			return username;
		}

		/**
		 * @param username
		 *            the username to set
		 */
		public void setUsername(String username)
		{
			this.username = username;
		}

		/**
		 * @return the password
		 */
		public String getPassword()
		{
			return password;
		}

		/**
		 * @param password
		 *            the password to set
		 */
		public void setPassword(String password)
		{
			this.password = password;
		}

		/**
		 * @return the acceptable
		 */
		public ArrayList getAcceptable()
		{
			return acceptable;
		}

		/**
		 * @param acceptable
		 *            the acceptable to set
		 */
		public void setAcceptable(ArrayList acceptable)
		{
			this.acceptable = acceptable;
		}

		/**
		 * @return the host
		 */
		public String getHost()
		{
			return host;
		}

		/**
		 * @param host
		 *            the host to set
		 */
		public void setHost(String host)
		{
			this.host = host;
		}

		/**
		 * @return the port
		 */
		public int getPort()
		{
			return port;
		}

		/**
		 * @param port the port to set
		 */
		public void setPort(int port)
		{
			this.port = port;
		}

		/**
		 * @return the key
		 */
		public String getKey()
		{
			return key;
		}

		/**
		 * @param key the key to set
		 */
		public void setKey(String key)
		{
			this.key = key;
		}

		/**
		 * @return the useSSL
		 */
		public boolean useSSL()
		{
			return useSSL;
		}

		/**
		 * @param useSSL the useSSL to set
		 */
		public void setUseSSL(boolean useSSL)
		{
			this.useSSL = useSSL;
		}
		public String toString()
		{
			return getUsername()+":"+getPassword()+":"+getKey()+":"+getHost()+":"+getPort();
		}

	}

	public boolean setXMLSettings(Element xmlSettings)
	{
		super.setXMLSettings(xmlSettings);
		try
		{
			log.info("XMLSettings: "+xmlSettings);

			NodeList clientNodes = xmlSettings.getElementsByTagName("ManagerClient");
			// Only the first ManagerClient element is used; with none, item(0) is null and that
			// null is passed to ms.setXMLSettings.
			Element clientNode = (Element) clientNodes.item(0);
			log.info("ClientNode: "+clientNode);
			this.ms = new ManagerSettings();
			ms.setXMLSettings(clientNode);
			
			NodeList userNodes = xmlSettings.getElementsByTagName("ProxyUser");
			int length = userNodes.getLength();
			for (int i = 0; i < length; i++)
			{
				Element userNode = (Element) userNodes.item(i);
				ProxyUser user = new ProxyUser();
				// Nothing is stored here; a true result only means the user already registered
				// itself.
				if (user.setXMLSettings(userNode))
				{
					log.info("Got user " + user.username);

				}
			}
		}
		catch (Exception e)
		{
			// Any exception returns false; users registered before the failure stay in users.
			log.log(Level.WARNING, "Error while gettting class for Server (" + getName() + "): ", e);
			return false;
		}

		return true;
	}

	public THashMap<String, ProxyUser> getUsers()
	{
		return users;
	}

	public void setUsers(THashMap<String, ProxyUser> users)
	{
		this.users = users;
	}

	/**
	 * @return the ms
	 */
	public ManagerSettings getManagerSettings()
	{
		return ms;
	}

	/**
	 * @param ms the ms to set
	 */
	public void setManagerSettings(ManagerSettings ms)
	{
		this.ms = ms;
	}
}
