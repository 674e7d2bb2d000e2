/*
 * A KeyRing that also holds listeners, sorted by type into three EventListenerLists: ACDMonitor
 * objects, ACDMember objects and everything else. Each list is created on the first add of its
 * kind. notifyListeners passes an argument array to each existing list in the order agents,
 * queues, general. notifyListener reads that array as a type code plus a subject and, for
 * TYPE_RELEASE, calls onRelease on a ReleaseListener. consume merges another ring's lists into
 * this one before the KeyRing merge runs.
 */
package com.evdelix.util;

import com.evdelix.acd.agent.ACDMember;
import com.evdelix.acd.queue.ACDMonitor;

import java.util.logging.Logger;

public class NotifierKeyRing
extends KeyRing
implements Notifier {

	public static boolean showListeners = false;

	/**
	 * Each list stays null until the first listener of its kind arrives; hasListeners relies on
	 * this.
	 */
	EventListenerList queues;
	EventListenerList agents;
	EventListenerList general;

	public static final int
		TYPE_RELEASE = 1;

	public NotifierKeyRing(Logger log) {
		super(log);
	}

	public void release() {
		log.info("onRelease listeners "+listenersToString()+" for "+this);
		super.release();
	}

	public void notifyRelease() {
		// The array layout [type, subject] is what notifyListener unpacks.
		notifyListeners(new Object[]{TYPE_RELEASE,this});
	}

	boolean hasListeners() {
		if (queues!=null)
			return true;
		if (agents!=null)
			return true;
		if (general!=null)
			return true;
		return false;
	}

	public void notifyListeners(Object[]args) {
		if (!hasListeners())
			return;
		if (agents!=null)
			agents.notifyListeners(args);
		if (queues!=null)
			queues.notifyListeners(args);
		if (general!=null)
			general.notifyListeners(args);
	}

	public void addListener(
			Object o
			) {
		try {
			log.info("Adding listener "+o+" to "+this);
			// ACDMonitor is checked first, so an object that is both types goes only to queues.
			if (o instanceof ACDMonitor) {
				if (queues==null)
					queues = new EventListenerList(this, log);
				queues.add((ACDMonitor)o);
				return;
			}
			if (o instanceof ACDMember) {
				if (agents==null)
					agents = new EventListenerList(this, log);
				agents.add((ACDMember)o);
				return;
			}
			if (general==null)
				general = new EventListenerList(this, log);
			general.add(o);
		} finally {
			// Runs after the early returns too, so every add is logged.
			log.info(this+" Listeners set to "+listenersToString());
		}
	}

	public void removeListener(
			Object o
			) {
		log.info("Removing listener "+o+" from "+this);
		try {
			boolean removed = false;
			if (o instanceof ACDMonitor) {
				if (queues==null)
					return;
				queues.remove((ACDMonitor)o);
				return;
			}
			if (o instanceof ACDMember) {
				if (agents==null)
					return;
				agents.remove((ACDMember)o);
				return;
			}
			if (general!=null)
				general.remove(o);
		} finally {
			log.info(this+" Listeners set to "+listenersToString());
		}
	}

	public void notifyListener(
			Object listener,
			Object[] params
			) {
		// Every listener passed here must implement ReleaseListener, or the cast throws
		// ClassCastException.
		ReleaseListener cl =
			(ReleaseListener)
			listener;
		int
			type =
				(Integer)params[0];
		Object
			obj =
				params[1];
		// Type codes other than TYPE_RELEASE are ignored.
		switch (type) {
		case TYPE_RELEASE:
			log.info("Notifiying release on "+cl+" of "+obj);
			cl.onRelease(obj);
		default:
		}
	}


	public String listenersToString() {
		String ret = "";
		if (queues!=null)
			ret += queues;
		// The comma is always added; for example, a ring with only agents gives ",<agents>".
		ret += ",";
		if (agents!=null)
			ret += agents;
		if (general!=null) {
			ret += ",";
			ret += general;
		}
		return ret;
	}

	/**
	 * Merges the other ring's listener lists into this one.
	 */
	public Object consume(Object o) {
		if (!(o instanceof NotifierKeyRing)) {
			log.warning("Other is not NotifierKeyRing!");
			// For an argument that is not a NotifierKeyRing, listeners are skipped and only the
			// KeyRing merge runs.
			return super.consume(o);
		}
		NotifierKeyRing other = (NotifierKeyRing)o;
		// A list this ring lacks is created only when the other ring has one to merge.
		if (queues==null && other.queues!=null)
			queues = new EventListenerList(this, log);
		if (agents==null && other.agents!=null)
			agents = new EventListenerList(this, log);
		if (general==null && other.general!=null)
			general = new EventListenerList(this, log);

		if (queues!=null)
			queues.consume(other.queues);
		if (agents!=null)
			agents.consume(other.agents);
		if (general!=null)
			general.consume(other.general);

		return super.consume(o);
	}

	public String toString() {
		if (showListeners)
			return "Listeners: "+listenersToString()+" "+super.toString();
		else
			return super.toString();
	}
}
