/*
 * Connection and login settings of a ManagerClient, plus the listener classes it instantiates on
 * init: one ManagerEventListener child element per listener, its class attribute loaded through
 * the settings' class loader when one is set.
 */
package com.evdelix.orderlycalls.asterisk.manager;

import com.evdelix.orderlycalls.base.Settings;
import com.evdelix.orderlycalls.io.ClientSettings;

import java.util.ArrayList;
import java.util.logging.Level;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ManagerSettings extends ClientSettings
{
	/**
	 * Stays empty for settings built in code.
	 */
	ArrayList managerEventListenerSettings = new ArrayList();

	/**
	 * Reads one listener element; setXMLSettings reports whether its class could be loaded.
	 */
	public class ManagerEventListenerSettings extends Settings
	{
		Class listenerClass;

		public boolean setXMLSettings(Element xmlSettings)
		{
			// The base result is not checked here, unlike in the outer setXMLSettings.
			super.setXMLSettings(xmlSettings);
			String classStr = xmlSettings.getAttribute("class");
			try
			{
				// With a class loader the class is loaded and initialised through it; without one,
				// Class.forName uses the loader of this class.
				if (getClassLoader() != null)
					listenerClass = Class.forName(classStr, true, getClassLoader());
				else
					listenerClass = Class.forName(classStr);
			}
			catch (Exception e)
			{
				// Any load failure, including an empty class attribute, is logged and reported as
				// false, and listenerClass keeps its previous value.
				log.log(Level.WARNING, "Error while getting listener class " + classStr + " for ManagerClient (" + ManagerSettings.this.getName() + "): ", e);
				return false;
			}
			return true;
		}

		public Class getListenerClass()
		{
			return listenerClass;
		}

		public void setListenerClass(Class listenerClass)
		{
			this.listenerClass = listenerClass;
		}

		public String toString()
		{
			return "Listener " + listenerClass;
		}
	}

	public ManagerSettings()
	{
	}

	public boolean setXMLSettings(Element xmlSettings)
	{
		// Base settings must parse first; on failure the listener list keeps its previous
		// contents.
		if (!super.setXMLSettings(xmlSettings))
			return false;
		// getElementsByTagName finds matching descendants at any depth, not only direct children.
		NodeList listenerNodes = xmlSettings.getElementsByTagName("ManagerEventListener");
		int length = listenerNodes.getLength();
		// Replaced rather than cleared, so a second call drops the listeners read before.
		managerEventListenerSettings = new ArrayList();
		for (int i = 0; i < length; i++)
		{
			ManagerEventListenerSettings mels = new ManagerEventListenerSettings();
			// Set before parsing, because the child loads its class inside its own setXMLSettings.
			mels.setClassLoader(getClassLoader());
			// Elements whose class fails to load are left out, and parsing still reports success.
			if (mels.setXMLSettings((Element) listenerNodes.item(i)))
				managerEventListenerSettings.add(mels);
		}
		return true;
	}

	public ArrayList getManagerEventListenerSettings()
	{
		return managerEventListenerSettings;
	}

	public void setManagerEventListenerSettings(ArrayList managerEventListenerSettings)
	{
		this.managerEventListenerSettings = managerEventListenerSettings;
	}
}
