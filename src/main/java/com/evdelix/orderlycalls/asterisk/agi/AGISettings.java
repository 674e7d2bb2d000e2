/*
 * Holds an AGI server's configuration: the default processor class, the listening bindings, and
 * the named processor mappings, and fills them from an XML element. The inner BindSettings and
 * ProcessorSettings register themselves in the outer lists, so the parsers only create them and
 * let them add themselves. AGIServer reads getBindings() in init() and getProcessors() for each
 * request, looking up a processor by the normalised request path.
 */
package com.evdelix.orderlycalls.asterisk.agi;

import com.evdelix.orderlycalls.base.Settings;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AGISettings extends Settings {
    static Logger log = Logger.getLogger("com.evdelix.orderlycalls.asterisk.agi.AGISettings");

    /**
     * Used by AGIServer when the request path has no entry in processors.
     */
    Class defaultProcessorClass = null;

    /**
     * Each entry is a BindSettings; the no-argument BindSettings constructor adds to this list.
     */
    ArrayList bindings = new ArrayList();
    /**
     * Maps a processor name to its ProcessorSettings; the name must equal the request path without
     * leading or trailing slashes.
     */
    HashMap processors = new HashMap();

    /**
     * Describes one named processor mapping; successful parsing is what places it into the outer
     * processors map.
     */
    public class ProcessorSettings extends Settings {

        Class processorClass;

        public boolean setXMLSettings(Element xmlSettings) {
            super.setXMLSettings(xmlSettings);
            try {
                String classStr = xmlSettings.getAttribute("class");
                // A missing or empty class attribute falls back to the bundled example class.
                if (classStr == null || classStr.equals("")) classStr = "com.evdelix.orderlycalls.examples.OrderlyQExample";

                // The class loader set on this settings object is used when present, so processor
                // classes can come from outside the server's own class path.
                if (getClassLoader() != null){
                    setProcessorClass(Class.forName(classStr, true, getClassLoader()));
                } else {
                    setProcessorClass(Class.forName(classStr));
                }
                // Registered only after the class loads; on failure it is logged, false is
                // returned and the name stays unmapped.
                processors.put(getName(), this);
            } catch (Exception e) {
                log.log(Level.WARNING, "Error while getting class for AGIServer (" + getName() + ") with " + getClassLoader() + " : ", e);
                return false;
            }
            log.info("ProcessorXML: " + this);
            return true;
        }

        public Class getProcessorClass() {
            return processorClass;
        }

        public void setProcessorClass(Class class1) {
            processorClass = class1;
        }

        public String toString(){
            return getName() + ":" + processorClass.getName();
        }

    }

    /**
     * One listening address plus an optional list of source addresses allowed to connect.
     */
    public class BindSettings extends Settings {

        InetSocketAddress address;
        ArrayList acceptable = null;

        /**
         * Creating a BindSettings this way adds it to the outer bindings list immediately, before
         * any address is set.
         */
        public BindSettings(){
            addBinding(this);
        }

        /**
         * This form sets only the address and leaves the outer bindings list unchanged.
         */
        public BindSettings(String host, int port){
            setAddress(new InetSocketAddress(host, port));
        }

        public boolean setXMLSettings(Element xmlSettings) {
            super.setXMLSettings(xmlSettings);

            try {
                // Port defaults to 4573 when the attribute is missing or empty; a non-numeric port
                // makes this method return false.
                int port = 4573;
                String host = xmlSettings.getAttribute("host");
                String portStr = xmlSettings.getAttribute("port");

                if (portStr != null && !portStr.equals("")) {
                    port = Integer.parseInt(portStr);
                }

                // Without a host the address is the wildcard, e.g. port="5000" and no host gives
                // all interfaces on 5000.
                if (host != null && !host.equals("")){
                    address = new InetSocketAddress(host, port);
                } else {
                    address = new InetSocketAddress(port);
                }


                // Accept elements anywhere below this Bind element are used; with none, acceptable
                // stays null and any source may connect.
                NodeList acceptNodes = xmlSettings.getElementsByTagName("Accept");
                int length = acceptNodes.getLength();
                if (length > 0){
                    acceptable = new ArrayList();
                }
                for (int i = 0; i < length; i++) {
                    Element acceptNode = (Element) acceptNodes.item(i);
                    // Each host is resolved now; an unresolvable name ends parsing and returns
                    // false.
                    InetAddress acceptAddress = InetAddress.getByName(acceptNode.getAttribute("host"));
                    acceptable.add(acceptAddress);
                }
            } catch (Exception e) {
                log.warning("Error while parsing Bind Settings: " + e.getMessage());
                return false;
            }
            return true;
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

        public ArrayList getAcceptableHosts(){
            return acceptable;
        }

        public String toString(){
            if (getHost().equals("0.0.0.0")){
                return("*:" + getPort());
            } else {
                return(getHost() + ":" + getPort());
            }
        }

    }

    public void addBinding(BindSettings bs) {
        bindings.add(bs);
    }

    /**
     * Reads the default class, then the Bind elements, then the Processor elements; a class that
     * cannot be loaded returns false before the bindings and processors are rebuilt.
     */
    public boolean setXMLSettings(Element xmlSettings) {
        super.setXMLSettings(xmlSettings);

        try {
            String classStr = xmlSettings.getAttribute("processorClass");

            // The default class is taken from processorClass, then defaultClass, then the bundled
            // example class.
            if (classStr == null || classStr.equals("")) classStr = xmlSettings.getAttribute("defaultClass");
            if (classStr == null || classStr.equals("")) classStr = "com.evdelix.orderlycalls.examples.OrderlyQExample";

            if (getClassLoader() != null){
                setDefaultProcessorClass(Class.forName(classStr, true, getClassLoader()));
            } else {
                setDefaultProcessorClass(Class.forName(classStr));
            }

            NodeList bindNodes = xmlSettings.getElementsByTagName("Bind");
            int length = bindNodes.getLength();

            // A fresh list is installed first, so the BindSettings constructed below register into
            // it rather than into previous bindings.
            bindings = new ArrayList();
            for (int i = 0; i < length; i++) {
                Element bindNode = (Element) bindNodes.item(i);
                BindSettings bs = new BindSettings();
                // The constructor has already added the binding, so one that fails to parse is
                // taken out again.
                if (!bs.setXMLSettings(bindNode)) {
                    bindings.remove(bindings.size() - 1);
                }
            }
            // fall back to listening on the default port
            if (length == 0) {
                // With no Bind elements, one wildcard binding on port 4573 is created and
                // registers itself.
                BindSettings bs = new BindSettings();
                bs.setAddress(new InetSocketAddress(4573));
            }

            NodeList processorNodes = xmlSettings.getElementsByTagName("Processor");
            length = processorNodes.getLength();
            // Replaced before parsing, so only Processor elements from this XML are mapped.
            processors = new HashMap();
            for (int i = 0; i < length; i++) {
                Element processorNode = (Element) processorNodes.item(i);
                ProcessorSettings ps = new ProcessorSettings();
                // The class loader is passed on before parsing so the child loads its class the
                // same way as the default class.
                ps.setClassLoader(getClassLoader());
                // Its return value is not checked; a failed processor is simply absent from the
                // map.
                ps.setXMLSettings(processorNode);
            }
            return true;
        } catch (Exception e) {
            log.warning("Class loader: " + getClassLoader());
            log.log(Level.WARNING, "Error while gettting class for AGIServer (" + getName() +"): ", e);
            return false;
        }
    }

    public ArrayList getBindings() {
        return bindings;
    }

    public HashMap getProcessors() {
        return processors;
    }


    public void setBindings(ArrayList list) {
        bindings = list;
    }

    public Class getDefaultProcessorClass() {
        return defaultProcessorClass;
    }

    public void setDefaultProcessorClass(Class class1) {
        defaultProcessorClass = class1;
    }

    /**
     * Produces e.g. "AGIServer <base>, ProcessorClass: X, *:4573, Processors: queue:Y".
     */
    public String toString() {
        StringBuffer sb = new StringBuffer("AGIServer " + super.toString());

        sb.append(", ProcessorClass: ");
        if (defaultProcessorClass != null) {
            sb.append(defaultProcessorClass.getName());
        } else {
            sb.append("null");
        }

        for (Iterator it = bindings.iterator(); it.hasNext(); ) {
            sb.append(", ");
            sb.append(it.next());
        }

        sb.append(", Processors: ");
        boolean first = true;
        for (Iterator it = processors.values().iterator(); it.hasNext();) {
            if (first){
                first = false;
            } else {
                sb.append(", ");
            }
            sb.append(it.next());
        }

        return sb.toString();
    }

    /**
     * Both factories return children bound to this settings object; a BindSettings made here is
     * already in bindings.
     */
    public BindSettings createBindSettings(){
        return new BindSettings();
    }

    public ProcessorSettings createProcessorSettings(){
        return new ProcessorSettings();
    }


}
