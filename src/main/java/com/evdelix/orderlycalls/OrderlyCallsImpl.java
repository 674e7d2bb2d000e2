/*
 * Holds the registry behind the OrderlyCalls front: name-keyed maps of settings and services, the
 * tag-to-definition table read from configuration, and servlet contexts by name. Stream
 * initialisation parses XML into a DOM and records each DefineService as a definition. It then
 * turns each element under Services into a Settings object and passes this call's
 * settings-to-definition map to the map-based init. That init loads each service class by
 * reflection and calls its static getInstance(settings, false). The maps keep insertion order so
 * shutdown can stop services in reverse creation order, and lookups restart any service that
 * reports it is not running.
 */
package com.evdelix.orderlycalls;

import com.evdelix.orderlycalls.base.Definition;
import com.evdelix.orderlycalls.base.Service;
import com.evdelix.orderlycalls.base.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OrderlyCallsImpl {

  public static Logger log = Logger.getLogger("com.evdelix.orderlycalls.OrderlyCalls");

  /**
   * Keyed by settings name. Entries are added as soon as XML settings are read, before the
   * matching service is created.
   */
  LinkedHashMap settingsMap = new LinkedHashMap();

  LinkedHashMap servicesMap = new LinkedHashMap();

  /**
   * This table persists across init calls, so tags defined by an earlier configuration stay
   * usable, and a repeated tag replaces the older definition.
   */
  LinkedHashMap definitionsByTagName = new LinkedHashMap();

  /**
   * Keyed by the Settings objects themselves, so lookups here depend on that class's equals and
   * hashCode.
   */
  LinkedHashMap definitionsBySettings = new LinkedHashMap();

 /**
  * Keyed by each context's getServletContextName().
  */
 LinkedHashMap<String,ServletContext> contextsByName = new LinkedHashMap<String,ServletContext>();

  public Service[] init(String path)
  {
    File f = new File(path);
    return init(f);
  }
  public Service[] init(File f)
  {
    log.info("Initialising from file " + f.getAbsolutePath());
    // A missing file is reported by a null return rather than an exception, so callers must check
    // for it.
    if (!f.exists()) {
      log.severe("Unable to find configuration file.");
      return null;
    }
    try {
      InputStream is = new FileInputStream(f);
      try {
        // The finally block closes the stream whether init returns normally, returns null or
        // throws.
        return init(is);
      } finally {
        try { is.close(); } catch (Exception ignore) { }
      }
    } catch (Exception e) {
      log.log(Level.SEVERE, "Unable to open configuration file.", e);
      return null;
      }
  }
  public Service[] init(InputStream is) {
    return init(is, null, false);
  }
  /**
   * A null loader means Class.forName resolves classes through this class's own loader.
   */
  public Service[] init(InputStream is, ClassLoader loader, boolean reuse)
  {
    log.info("Initialising from " + is + " Loader " + loader);

    StreamSource ss = new StreamSource(is);

    DOMResult result = new DOMResult();

    LinkedHashMap thisDefinitionsBySettings = new LinkedHashMap();

    try {
      // An identity Transformer copies the parsed input into a DOM tree; a parse failure returns
      // null before any registry state changes.
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.transform(ss, result);
    } catch (Exception e) {
      log.log(Level.SEVERE, "Unable to parse configuration file:", e);
      return null;
    }

    Document doc = (Document) result.getNode();

    Element root = doc.getDocumentElement();

    if (!root.getTagName().equals("OrderlyCalls")) {
      log.severe("Not an OrderlyCalls XML configuration file.");
      return null;
    }

    String levelStr = root.getAttribute("logLevel");
    // getAttribute returns "" when the attribute is absent, so only a non-empty logLevel changes
    // levels. It is applied before definitions are read, so the rest of this init already logs at
    // that level.
    if (levelStr != null && levelStr.length() > 0) { setLogLevel(levelStr); }
    
    // read definitions
    NodeList definitionsList = root.getElementsByTagName("Definitions");
    // getElementsByTagName searches all descendants, so a nested Definitions element also counts
    // toward this limit.
    if (definitionsList.getLength()!=1) {
      log.severe("Config file must have one and only one Definitions tag.");
      return null;
    }
    Element definitionsTag = (Element) definitionsList.item(0);
    NodeList definitions = definitionsTag.getElementsByTagName("DefineService");
    int length = definitions.getLength();
    for (int i=0;i<length;i++) {
      Element definitionNode = (Element) definitions.item(i);
      String tag = definitionNode.getAttribute("tag");
      Definition definition =
	new Definition(
		       tag,
		       definitionNode.getAttribute("class"),
		       definitionNode.getAttribute("settings")
		       );
      // This write goes to the shared table, not to a per-call copy, so later init calls also see
      // these definitions.
      definitionsByTagName.put(tag, definition);
    }
    
    // read services
    NodeList servicesList = root.getElementsByTagName("Services");
    if (servicesList.getLength()!=1) {
      log.severe("Config file must have one and only one Services tag.");
      return null;
    }
    Element services = (Element) servicesList.item(0);
    // getChildNodes also returns text and comment nodes, which the instanceof Element check skips.
    // Only direct children of Services are used.
    servicesList = services.getChildNodes();
    length = servicesList.getLength();
    
    for (int i=0;i<length;i++) {
      Node item = servicesList.item(i);
      if (item instanceof Element) {
	Element tag = (Element) item;
	// The element name picks the definition; for example, a <Mailer> child needs a DefineService
	// with tag="Mailer".
	Definition definition = (Definition) definitionsByTagName.get(tag.getTagName());
	if (definition==null) {
	  log.severe("No definition for service " + tag.getTagName());
	  continue;
	}
	Settings settings = null;
	try {
	  Class settingsClass;
	  if (loader == null) {
	    settingsClass = Class.forName(definition.getSettingsName());
	  } else {
	    settingsClass = Class.forName(definition.getSettingsName(), true, loader);
	  }
	  settings = (Settings) settingsClass.newInstance();
	  settings.setClassLoader(loader);
	} catch (Exception e) {
	  log.log(Level.SEVERE, "Could not instantiate settings class " + definition.getSettingsName(), e);
	  continue;
	}
	
	// When setXMLSettings returns false, the element is dropped without a log message: no settings
	// are stored and no service is created.
	if (settings.setXMLSettings(tag)) { 
	  // A later element with the same settings name replaces the earlier entry.
	  settingsMap.put(settings.getName(), settings);
	  definitionsBySettings.put(settings, definition);
	  thisDefinitionsBySettings.put(settings, definition);
	}
      }
    }

    // Only the settings read in this call go on to service creation, so services from earlier
    // configurations are not built again.
    return init(thisDefinitionsBySettings, loader, reuse);
  }
  // eg Level.INFO
  public void setLogLevel(Level level) {
    // The level is set on the root logger, on this class's logger and on every root handler, so
    // messages at the new level actually reach output. Handlers on other loggers keep their
    // levels.
    Logger tlog = Logger.getLogger("");
    tlog.setLevel(level);
    log.setLevel(level);

    Handler[] handlers = tlog.getHandlers();
    for  (int i = 0; i < handlers.length; i++) {
      Handler handler = handlers[i];
      handler.setLevel(level);
    }

  }

  public void setLogLevel(String levelStr) {
    setLogLevel(Level.parse(levelStr));
  }

  
  
  public Service[] init(HashMap definitionsBySettings) {
    return init(definitionsBySettings, null, false);
  }

  public synchronized Service[] init(HashMap definitionsBySettings, ClassLoader loader, boolean reuse){

    Iterator i = definitionsBySettings.keySet().iterator();
    ArrayList servicesCreated = new ArrayList();
    while (i.hasNext()) {
      Settings settings = (Settings) i.next();
      Definition definition = (Definition) definitionsBySettings.get(settings);
      // A registered but stopped service is restarted by this lookup before it is reused or shut
      // down.
      Service service = getService(settings.getName());

      // reuse an existing service, or shut it down
      if (service != null) {
	// With reuse, the existing service is returned as it is and the new settings are not applied
	// to it.
	if (reuse) {
	  servicesCreated.add(service);
	  continue;
	} else {
	  // removeService also drops this name from settingsMap, including settings the stream init
	  // has just stored. addService puts them back only if the new service is created.
	  removeService(service);
	}
      }

      if ((settings!=null)&&(definition!=null)) {
	try {
	  Class serviceClass;
	  if (loader == null) {
	    serviceClass = Class.forName(definition.getClassName());
	  } else {
	    serviceClass = Class.forName(definition.getClassName(), true, loader);
	  }

	  Service created = createService(serviceClass, settings);
	  // A failed creation is logged and left out, so the returned array can be shorter than the
	  // input map.
	  if (created != null) { servicesCreated.add(created); }
	} catch (Exception e) {
	  log.log(Level.SEVERE, "Error while initialising Service:" + settings.getName(), e);
	}
      }
    }
    // The array follows the iteration order of the given map, which is document order on the
    // stream path.
    Service[] ret = new Service[servicesCreated.size()];
    i = servicesCreated.iterator();
    int j = 0;
    while (i.hasNext()) {
      ret[j] = (Service) i.next(); j++;
    }
    return ret;
  }

  /**
   * getMethod matches parameter types exactly, so the service class needs a public static
   * getInstance whose first parameter is the settings object's runtime class and whose second is
   * boolean. Any failure, including a null result reaching addService, is logged and returns null.
   */
  public synchronized Service createService(Class serviceClass, Settings settings) {
    Boolean falsy = new Boolean(false);
    try {
      Method method =
	serviceClass.getMethod("getInstance",
			       new Class[] {settings.getClass(), boolean.class});
      
      Service service = (Service)
	method.invoke(null,
		      new Object[] {settings, falsy});
      // The service is registered under its own settings' name, taken from service.getSettings().
      addService(service);
      return service;
    } catch (Exception e) {
      log.log(Level.SEVERE, "Error while initialising Service:" + settings.getName(), e);
      return null;
    }
  }

  public void addService(Service service)
  {
    Settings settings = service.getSettings();
    servicesMap.put(settings.getName(), service);
    settingsMap.put(settings.getName(), settings);
  }

  public void removeService(Service service)
  {
    // If shutdown throws, the exception leaves this method before the maps are updated, so the
    // service stays registered.
    service.shutdown();
    Settings settings = service.getSettings();
    servicesMap.remove(settings.getName());
    settingsMap.remove(settings.getName());
  }

  LinkedList reverse(Collection input){
    Iterator i = input.iterator();
    LinkedList reversed = new LinkedList();
    // addFirst puts each element in front of the ones already added, so the list comes out in
    // reverse order.
    while (i.hasNext()) { reversed.addFirst( i.next()); }
    return reversed;
  }

 public void shutdown()
 {
   // shut down in the opposite order that we created them in
   Iterator it = reverse(servicesMap.values()).iterator();
   while (it.hasNext()) {
     Service service = (Service) it.next();
     try {
       service.shutdown();
     } catch (Exception e) {
       log.log(Level.WARNING, "Error while shutting down Service " + service, e);
     }
   }
 }

 /**
  * This returns the live map, so changes by a caller affect the registry directly.
  */
 public HashMap getServicesMap() { return servicesMap; }

 public HashMap getSettingsMap() { return settingsMap; }

  public Service getService(String name) {
    Service s = (Service) servicesMap.get(name);
    // auto restart
    if ((s!=null)&&(!s.isRunning())) { s.init(); }
    return s;
  }

  public Object getService(Class serviceClass) {
   Service ret = null;
   ArrayList services = new ArrayList();
    Iterator it = servicesMap.values().iterator();
    while (it.hasNext()) {
      Object cand = it.next();
      if (serviceClass.isInstance(cand)) {
        ret = (Service) cand;
        if (!ret.isRunning()) { ret.init(); }
	services.add(ret);
	// continue adding all in
      }
    }
    // The result is null for no match, the Service for one match, or an ArrayList of all matches,
    // each restarted if it was stopped.
    if (services.size() > 1) {
      // several matches: return them all as a list
      return services;
    } else {
      return ret;
    }
  }

  public Settings getSettings(String name) {
    return (Settings) settingsMap.get(name);
  }

  public void setServletContext(ServletContext context) {
    log.info("Storing servlet context for " + context.getServletContextName());
    contextsByName.put(context.getServletContextName(), context);
  }

  public ServletContext getServletContext(String name) {
   if (name == null) { return null; }
   // The exact name is tried first, then the lowercased name, so "MyApp" can find a context stored
   // as "myapp". Stored keys are never lowercased.
   if (contextsByName.get(name) != null) { return (ServletContext) contextsByName.get(name); }
   return (ServletContext) contextsByName.get(name.toLowerCase());
  }


}
