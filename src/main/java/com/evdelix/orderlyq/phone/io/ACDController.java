/*
 * Routes one account's Asterisk manager events to queue monitors and to the INBOUND/OUTBOUND
 * monitors. handleManagerEvent takes the lock held in synch, attaches the channel factory and
 * calls handleACDManagerEvent. That method filters ignored events and acts on pending purge or
 * disconnect flags. It then creates callers from Newchannel/Newexten events and sends events that
 * carry a Queue header to a single listener. Other events go through general handling, then the IO
 * monitors, then hangup/rename handling, and channels queued by handleHangup are released at the
 * end. Listeners sit in two maps and two dedicated fields, and get keeps a one-entry cache that
 * put, remove and clear invalidate.
 */
package com.evdelix.orderlyq.phone.io;

import com.evdelix.acd.call.Call;
import com.evdelix.acd.call.PrivilegedCall;
import com.evdelix.acd.call.TransferException;
import com.evdelix.acd.caller.ACDCaller;
import com.evdelix.acd.caller.CallerHelper;
import com.evdelix.acd.caller.PrivilegedACDCaller;
import com.evdelix.acd.caller.PrivilegedCaller;
import com.evdelix.acd.channel.Channel;
import com.evdelix.acd.channel.PrivilegedChannel;
import com.evdelix.acd.factory.ACDFactoryHelper;
import com.evdelix.acd.factory.ACDManagerEvent;
import com.evdelix.acd.factory.ChannelFactory;
import com.evdelix.acd.queue.ACDMonitor;
import com.evdelix.acd.queue.AsteriskAgentACDMonitor;
import com.evdelix.formatting.CallerIDHelper;
import com.evdelix.formatting.Helper;
import com.evdelix.orderlycalls.asterisk.manager.ManagerClient;
import com.evdelix.orderlycalls.asterisk.manager.event.ManagerEvent;
import com.evdelix.orderlycalls.asterisk.manager.event.ManagerEventListener;
import com.evdelix.orderlycalls.base.Purgeable;
import com.evdelix.orderlyq.main.Account;
import com.evdelix.orderlyq.main.DynamicStatsACDMonitor;
import com.evdelix.orderlyq.main.LoggerManager;
import com.evdelix.orderlyq.main.Queue;
import com.evdelix.orderlyq.main.QueueExec;
import com.evdelix.orderlyq.main.ShellMonitor;
import com.evdelix.orderlyq.realtime.ActiveFactory;
import com.evdelix.orderlyq.realtime.AutoPauseMember;
import com.evdelix.orderlystats.acd.OrderlyStatsACDCaller;

import gnu.trove.map.hash.THashMap;
import gnu.trove.procedure.TObjectProcedure;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ACDController implements ManagerEventListener, Purgeable {
	public final static int OUTBOUND_NONE = 0;
	public final static int OUTBOUND_TRUNK = 1;
	public final static int OUTBOUND_CREATION = 2;
	public final static int OUTBOUND_FIRST = 3;
	public final static int OUTBOUND_FIRSTCALLERID = 4;
	public final static int OUTBOUND_LAST = 5;
	// channels released at the end of event handling
	ArrayList<Channel> toHangup = new ArrayList<Channel>();
	
	/**
	 * Lock for event handling, clear and realPurge. The constructor sets it to the account, so
	 * every controller built for the same account object serializes on one monitor.
	 */
	public Object synch = null;

	/**
	 * Static, so it applies to every controller. When false, Newexten events are dropped in
	 * handleACDManagerEvent, and handleNewexten also returns at once.
	 */
	public static boolean handleNewexten = true;
	/**
	 * Static. When false, handleManagerEvent drops VarSet events before dispatch.
	 */
	public static boolean handleVarSet = true;

	/**
	 * Every listener stored through put that is not a ShellMonitor and not routed into the
	 * inbound/outbound fields. sendToAll iterates only this map.
	 */
	protected THashMap<String, ManagerEventListener> mels = new THashMap();
	
	/**
	 * ShellMonitor listeners. get consults this map only when allowAgentMonitors is true and
	 * nothing else matched, so handleQueueEvent (which passes false) and sendToAll never reach
	 * these.
	 */
	protected THashMap<String, ManagerEventListener> agentMels = new THashMap();
	
	/**
	 * When true, handleACDManagerEvent and related methods log each dispatch step.
	 */
	public static boolean logSteps = true;
	/**
	 * Besides logging each event, this flag gates the DTMF-wait branch in handleACDManagerEvent,
	 * which is skipped entirely when it is false.
	 */
	public static boolean logEvents = true;

	/**
	 * Manager clients this controller registered on. realPurge unregisters from each one and
	 * empties the list.
	 */
	ArrayList<ManagerClient> mcs = new ArrayList<ManagerClient>();
	
	protected Logger log = Logger.getLogger("com.evdelix.acd.ACDManager");

	InboundMonitor inbound;
	Queue inboundQueue;
	OutboundMonitor outbound;
	Queue outboundQueue;
	/**
	 * Set only by makeIO. setChannelFactory pushes a new factory to the inbound and outbound
	 * monitors only when this is true.
	 */
	boolean hasIO = false;
	
	protected ChannelFactory factory;

	protected Account account;
	
	/**
	 * Set by purge(). It is acted on only when the next non-ignored event reaches
	 * handleACDManagerEvent, on the event thread.
	 */
	boolean needsPurge = false;
	/**
	 * Set by disconnect(), deferred the same way as needsPurge and checked before it.
	 */
	boolean needsDisconnect = false;
	
	/**
	 * synch is assigned before registering, because an event delivered after registration locks on
	 * synch. The channel factory stays null until put receives an ACDMonitor or setChannelFactory
	 * is called.
	 */
	public ACDController(ManagerClient mc, Account account) throws IOException {
		log.info("Created " + this + " for " + account);
		synch = account;
		addToManagerClient(mc);
		this.account = account;
		account.onConnectDriver();
	}

	/**
	 * True only when both agents are set and are different objects, compared by reference. For
	 * example, an agent dialling itself, or a call with no dialled agent, gives false.
	 */
	public static boolean isInternal(Call call) {
		if (call.getDialledAgent() == null)
			return false;
		if (call.getDiallingAgent() == null)
			return false;
		if (call.getDialledAgent() != call.getDiallingAgent())
			return true;
		return false;
	}

	/**
	 * Registration is idempotent: checkIsRegisteredManagerEventListener adds this controller only
	 * if the client does not already list it.
	 */
	public void addToManagerClient(ManagerClient mc) throws IOException {
		checkIsRegisteredManagerEventListener(mc);
	}

	public void checkIsRegisteredManagerEventListener(ManagerClient mc)
			throws IOException {

		// The contains check keeps the listener from being added twice and keeps mcs free of
		// duplicate clients.
		if (!mc.getEventListeners().contains(this)) {
			log.info("Adding to manager client Event Listeners list " + mc);
			mc.addManagerEventListener(this);
			mcs.add(mc);
		}
	}

	/**
	 * Returns false only when Application is "AppDial" and AppData is exactly "(Outgoing Line)". A
	 * missing Application header gives true.
	 */
	public static boolean shouldNewextenBeHandled(ACDManagerEvent e) {
		if (!"AppDial".equals(e.getValue("Application")))
			return true;
		// AppDial newextens with AppData "(Outgoing Line)" are ignored
		if (!"(Outgoing Line)".equals(e.getValue("AppData")))
			return true;
		return false;
	}

	/**
	 * Empties both listener maps and the lookup cache. The inbound and outbound fields, the
	 * registered clients and the factory are left as they are.
	 */
	public void clear() {
		synchronized (synch) {
			log.info("Clearing " + this);
			synchronized (mels) {
			mels.clear();
			}
			synchronized(agentMels) {
				agentMels.clear();
			}
			lastGotListener = null;
			lastAskedName = null;
		}
	}

	/**
	 * Returns the listener previously stored under s. The first ACDMonitor stored supplies the
	 * channel factory if none is set yet. INBOUND and OUTBOUND with the matching monitor type
	 * replace the dedicated field and never enter a map. The same keys with another type fall
	 * through to the maps like any other name.
	 */
	public ManagerEventListener put(String s, ManagerEventListener mel) {
		if (getChannelFactory() == null && (mel instanceof ACDMonitor)) {
			setChannelFactory((ChannelFactory) ((ACDMonitor) mel).getFactory());
		}
		log.info("Controller Storing " + s + " " + mel);
		// Any change to the registry invalidates the single-entry lookup cache used by get.
		lastGotListener = null;
		com.evdelix.formatting.Helper.stack(log);
		if ("INBOUND".equals(s) && (mel instanceof InboundMonitor)) {
			InboundMonitor oldInbound = inbound;
			inbound = (InboundMonitor) mel;
			return oldInbound;
		} else if ("OUTBOUND".equals(s) && (mel instanceof OutboundMonitor)) {
			OutboundMonitor oldOutbound = outbound;
			outbound = (OutboundMonitor) mel;
			return oldOutbound;
		}

		log.info("Adding " + s + "," + mel + " to " + this);
		// ShellMonitors are kept apart so that queue events and broadcasts do not reach them.
		if (! (mel instanceof ShellMonitor)) {
			return mels.put(s, mel);
		} else {
			return agentMels.put(s, mel);
			
		}
	}

	/**
	 * Agent monitors are allowed, so the cache may be used and agentMels is consulted as a
	 * fallback.
	 */
	public ManagerEventListener get(String s) {
		return get(s, true);
	}
	
	/**
	 * get records every lookup here, including null results and lookups made with
	 * allowAgentMonitors false. It reads them back only when allowAgentMonitors is true and the
	 * stored result is non-null.
	 */
	private String lastAskedName;
	private ManagerEventListener lastGotListener;
	/**
	 * Fetch the {@link ManagerEventListener} with the specified queue name.
	 * 
	 * 
	 * @param s
	 *            the queue name
	 * @param allowAgentMonitors
	 *            whether agent monitors may be returned
	 * @return the {@link ManagerEventListener}
	 */
	public ManagerEventListener get(String s, boolean allowAgentMonitors) {
		if (s == null)
			return null;
		// A cache hit skips both maps and the field checks. put, remove and clear reset
		// lastGotListener to force a fresh lookup.
		if (allowAgentMonitors && lastAskedName != null && lastAskedName.equals(s)
				&& lastGotListener != null)
			return lastGotListener;
		ManagerEventListener mel = null;
		mel = (ManagerEventListener) mels.get(s);
		// An entry in mels under INBOUND or OUTBOUND that is not an AsteriskAgentACDMonitor is
		// replaced by the dedicated field, even when that field is null. In that case the
		// agentMels fallback below may still supply a listener.
		if (mel == null || !(mel instanceof AsteriskAgentACDMonitor)) {
			if ("INBOUND".equals(s)) {
				mel = inbound;
			} else if ("OUTBOUND".equals(s)) {
				mel = outbound;
			}
		}
		if (allowAgentMonitors && mel == null)
			mel = (ManagerEventListener) agentMels.get(s);
		lastAskedName = s;
		lastGotListener = mel;
		return mel;
	}

	/**
	 * INBOUND and OUTBOUND clear only the dedicated field, and map entries under those names stay.
	 * Any other key is removed from both maps, but only the value removed from mels is returned.
	 */
	public ManagerEventListener remove(String key) {
		log.info("Removing " + key + " from " + this);
		lastGotListener = null;
		if ("INBOUND".equals(key)) {
			InboundMonitor oldInbound = inbound;
			inbound = null;
			return oldInbound;
		} else if ("OUTBOUND".equals(key)) {
			OutboundMonitor oldOutbound = outbound;
			outbound = null;
			return oldOutbound;
		}
		if (agentMels.containsKey(key))
			agentMels.remove(key);
		return (ManagerEventListener) mels.remove(key);
	}

	/**
	 * Each entry goes through put, so it follows the same routing. Keys must be Strings and values
	 * ManagerEventListeners, or the casts throw ClassCastException.
	 */
	public void putAll(Map m) {
		log.info("Adding all " + m + " to " + this);
		Iterator it = m.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			ManagerEventListener mel = (ManagerEventListener) m.get(key);
			put(key, mel);
		}
	}

	public void handleQueueEvent(ACDManagerEvent e) {
		// okay, we check for a queue
		String queueName = e.getValue("Queue");
		log.info("Handling queue event " + queueName);
		if (logSteps)
			log.info("Handling " + e.getType() + " " + queueName);
		// allowAgentMonitors is false, so a queue name found only in agentMels counts as "no
		// monitor". A stale cached agent entry is not returned here either.
		ManagerEventListener mel = get(queueName, false);
		if (mel != null) {
			try {
				if (logSteps)
					log.info("Event " + e.getType() + " being handled by " + mel);
				// A listener's exception is logged and swallowed, so handleACDManagerEvent still
				// returns normally after a queue event.
				mel.handleManagerEvent(e);
			} catch (Exception ex) {
				log.log(Level.WARNING, "Error while handling " + e + " by " + mel, ex);
			}
		} else {
			if (logSteps)
				log.info("No monitor found for " + queueName);
		}
	}

	/**
	 * The event type here is Newexten, not Hangup, so handleHangup only disconnects the channel
	 * and does not queue it for release.
	 */
	public void handleNewextenHangup(ACDManagerEvent e) {
		handleHangup(e);
	}
	
	/**
	 * An extension of "h" or an application of "Hangup" is treated as a hangup. Otherwise only
	 * set, setvar, noop and pickup (matched case-insensitively) have an effect. The channel's
	 * ignore-next-Newexten flag suppresses this handling, and handleACDManagerEvent clears that
	 * flag afterwards.
	 */
	public void handleNewexten(ACDManagerEvent e) {
		if (! handleNewexten)
			return;
		log.info("Handling newExten");
		String application = e.getValue("Application");
		String extension = e.getValue("Extension");
		if ("h".equals(extension) || "Hangup".equals(application)) {
			log.info(e.getValue("Channel") + " hanging up");
			handleNewextenHangup(e);
		} else {
			if (application == null)
				return;
			application = application.toLowerCase();
			if (e.getChannel() != null && e.getChannel().isIgnoreNextNewexten()) {
				log.info("Ignoring newexten on " + e.getChannel());
				return;
			} else if ("set".equals(application) || "setvar".equals(application) || "noop".equals(application)) {
				String appData = e.getValue("AppData");
				// AppData is split at the first '=': "a=b=c" gives name "a" and value "b=c".
				// AppData without '=' is dropped.
				int eqPos = appData.indexOf("=");
				if (eqPos == -1)
					return;
				String name = appData.substring(0, eqPos);
				if (name == null)
					return;
				String value = appData.substring(eqPos + 1);
				handleNoOpOrSet(e, name, value);
			} else if ("pickup".equals(application)) {
				Channel channel = e.getChannel();
				if (channel == null || channel.getCall() == null)
					return;
				((PrivilegedCall) channel.getCall()).setPickup(true);
			}
		}
	}

	// happens with noop
	public void handleNoOpOrSet(ACDManagerEvent e, String name, String value) {
		if (name.trim().endsWith("TRANSFER_CONTEXT")) {
			handleTransferContext(e, value);
			return;
		}
		String lcName = name.toLowerCase();
		while (lcName.startsWith("_"))
			lcName = lcName.substring(1);
		// GROUP handling does not return. A group name never starts with "stats", though, so the
		// check below ends the method for it.
		if (lcName.startsWith("group(")) {
			try {
				int i = lcName.indexOf("(");
				int j = lcName.indexOf(")", i);
				String groupName = lcName.substring(i + 1, j);
				Channel channel = e.getChannel();
				if (channel != null) {
					channel.setGroupName(groupName);
					channel.setGroupValue(value);
				}
			}
			catch (Exception ex) {
				log.log(Level.WARNING, "Exception handling GROUP", ex);
			}
		}
		// this should happen regardless of whether queue or not - but we need
		// an ACDCaller
		if (!lcName.startsWith("stats"))
			return;
		log.info("Got stats " + lcName);
		ACDCaller caller = getChannelFactory().getCaller(e.getChannel());
		if (caller == null)
			return;
		// The factory's caller is assumed to be an OrderlyStatsACDCaller. Any other type throws
		// ClassCastException here.
		OrderlyStatsACDCaller osCaller = (OrderlyStatsACDCaller) caller;
		if ("statsqueuename".equals(lcName)) {
			osCaller.setStatsQueueName(value);
		} else if ("statsgroupname".equals(lcName)) {
			osCaller.setStatsGroupName(value);
		} else if ("statscallerid".equals(lcName)) {
			osCaller.setCallerID(value);
		} else if ("statsnotecode".equals(lcName)) {
			// nb we're only handling set here - atm we can't query..
			int noteCode = -1;
			try {
				if (value == null || "".equals(value)) {
					log.info("Clearing notecode for " + osCaller);
					noteCode = -65536;
				} else {
					if (account != null) {
						Integer noteCodeInt = (Integer) account.getNoteCodesByString().get(value);
						if (noteCodeInt != null) {
							noteCode = noteCodeInt;
							log.info("Notecode for " + value + " is "
									+ noteCode);
						} else {
							log.warning("Notecode not found for " + value);
						}
					}
				}
			} catch (Exception ex) {
				log.log(Level.WARNING, "Exception processing notecode for " + value, ex);
			}
			if (noteCode != -1) {
				osCaller.setNoteCode(noteCode);
			} else {
				osCaller.setNoteCode(-65536);
			}
		}
	}
	
	/**
	 * Stores the raw value as the transfer context of the channel's caller. If the channel has no
	 * caller, the event has no effect.
	 */
	private void handleTransferContext(ACDManagerEvent e, String value) {
		ACDCaller caller = getChannelFactory().getCaller(e.getChannel());
		if (caller == null)
			return;
		((PrivilegedACDCaller)caller).setTransferContext(value);
	}

	/**
	 * handles inbound/outbound events which need to be stats-updated based on
	 * their queuename
	 */
	public void handleInboundOutbound(ACDManagerEvent e) {
		// Link events never reach the IO monitors. Every other event is offered to both monitors
		// independently, and a failure in one does not stop the other.
		if (e.isLink()) return;
		if (inbound != null) {
			try {
				inbound.handleManagerEvent(e);
			} catch (Exception ex) {
				log.log(Level.WARNING, "Error while handling " + e + " by " + inbound, ex);
			}
		}
		if (outbound != null) {
			try {
				outbound.handleManagerEvent(e);
			} catch (Exception ex) {
				log.log(Level.WARNING, "Error while handling " + e + " by " + outbound, ex);
			}
		}
	}

	/**
	 * handles Hold- and MusicOnHold-Start/Stop events and starts or stops
	 * the caller's music accordingly.
	 * 
	 * @param e
	 *            the {@link ACDManagerEvent}
	 */
	public void handleHold(ACDManagerEvent e) {
		// The checks run in a fixed order. A Status header comes first: "On" starts music and any
		// other value stops it. Next come the Hold and Unhold types, then a State header, where
		// "Start" starts music and any other value stops it. Last is the type suffix: for example,
		// MusicOnHoldStart with neither header starts music. Events matching none of these do
		// nothing.
		Channel channel = e.getChannel();
		if (channel == null)
			return;
		ACDCaller caller = channel.getACDCaller();
		if (caller == null)
			return;

		// First we handle various hold events....
		String status = e.getValue("Status");

		if (status != null) {
			// this is now a "hold" event
			if ("On".equals(status)) {
				caller.musicStart();
			} else {
				caller.musicStop();
			}
			return;
		} else if ("Hold".equals(e.getType())) {
			caller.musicStart();
			return;
		} else if ("Unhold".equals(e.getType())) {
			caller.musicStop();
			return;
		}

		status = e.getValue("State");
		if ("Start".equals(status)) {
			caller.musicStart();
			return;
		} else if (status != null) {
			caller.musicStop();
			return;
		} else if (e.getType().endsWith("Start")) {
			caller.musicStart();
			return;
		} else if (e.getType().endsWith("Stop")) {
			caller.musicStop();
			return;
		}

	}

	/**
	 * handles general events which need to be sent to all monitors
	 */
	public void handleGeneralEvent(ACDManagerEvent e) {
		// Only the four agent login/logoff types are broadcast. Hold, music-on-hold and caller ID
		// events are handled here and not broadcast. This method only runs for events without a
		// Queue header, because handleACDManagerEvent returns after queue events.
		boolean handle = false;
		String type = e.getType();
		if ("Agentcallbacklogin".equals(type)) {
			handle = true;
		} else if ("Agentcallbacklogoff".equals(type)) {
			handle = true;
		} else if ("Agentlogin".equals(type)) {
			handle = true;
		} else if ("Agentlogoff".equals(type)) {
			handle = true;
		} else if (("Hold".equals(type) || "Unhold".equals(type))
				|| (type!=null && type.startsWith("MusicOnHold"))) {
			handleHold(e);
			handle = false;
		} else if ("Newcallerid".equals(e.getType()) ||  "NewCallerid".equals(e.getType())) {
			handleNewCallerID(e);
		}

		if (!handle)
			return;

		log.info("General handling " + e.getType());
		sendToAll(e);
	}

	/**
	 * Broadcasts only to the values of mels, not to agentMels or the IO monitors. execute always
	 * returns true, so one listener's exception is logged and iteration continues with the rest.
	 */
	public void sendToAll(final ACDManagerEvent e) {
		class EventSender implements TObjectProcedure<ManagerEventListener> {
			ManagerEvent e;

			@Override
			public boolean execute(ManagerEventListener mel) {
				if (logSteps)
					log.info("General handling " + e.getType() + " with " + mel);
				try {
					mel.handleManagerEvent(e);
				} catch (Exception ex) {
					log.log(Level.WARNING, "Error while handling " + e + " by " + mel, ex);
				}
				return true;
			}
		}
		EventSender es = new EventSender();
		es.e = e;
		mels.forEachValue(es);
	}

	public ACDCaller createCallerFromNewchannel(ACDManagerEvent e, boolean preferConnectedLine) {
		Channel channel = e.getChannel();
		return createCallerFromNewchannel(channel, e, preferConnectedLine);
	}

	/**
	 * The name is CallerIDName unless it is absent, or preferConnectedLine is set and
	 * ConnectedLineName exists. For example, CallerIDName null and ConnectedLineName "Front Desk"
	 * gives "Front Desk" even without the preference. Uniqueid becomes the call ID and Exten the
	 * source extension.
	 */
	public ACDCaller createCallerFromNewchannel(Channel channel, ACDManagerEvent e, boolean preferConnectedLine) {
		if (channel == null)
			return null;

		String callerIDName = (String) e.get("CallerIDName");
		String connectedCallerIDName = (String) e.get("ConnectedLineName");
		if (callerIDName == null ||
				(preferConnectedLine && connectedCallerIDName != null))
			callerIDName = connectedCallerIDName;
		String callerID = CallerIDHelper.extractCallerIDFromEvent(e, preferConnectedLine);
		String uniqueID = e.getValue("Uniqueid");
		String extension = e.getValue("Exten");
		return createCaller(getChannelFactory(), channel, callerID, callerIDName, uniqueID, extension);
	}

	
	/**
	 * Static, so it takes the factory explicitly. Caller ID and name are overwritten on every
	 * call, even for a reused caller. The channel's name is updated only when CallerHelper does
	 * not class it as unknown, and the source extension only when it is non-empty.
	 */
	public static ACDCaller createCaller(ChannelFactory factory, Channel channel, String callerID, String callerIDName, String uniqueID, String extension) {
		if (channel == null)
			return null;
		ACDCaller caller = null;
		// reuses the caller already associated with this channel, if any
		caller = factory.getOrCreateCaller(channel);
		caller.setCallerID(callerID);
		caller.setCallerIDName(callerIDName);

		((PrivilegedACDCaller) caller).setACDCallID(uniqueID);

		if (!CallerHelper.isUnknown(callerIDName)) {
			channel.setCallerIDNameFromNewchannel(callerIDName);
		}
		
		if (extension != null && !"".equals(extension))
			((PrivilegedACDCaller)caller).setSourceExten(extension);
		
		return caller;
	}
	
	/**
	 * Creates a caller only when the channel has none. The early return still runs the finally
	 * block, so an existing caller without a source extension gets one from the Extension header.
	 */
	public void createCallerFromNewexten(ACDManagerEvent e) {
		Channel channel = e.getChannel();

		if (channel == null)
			return;
		ACDCaller caller = getChannelFactory().getCaller(channel);
		try {
		if (caller != null)
			return;
		caller = getChannelFactory().getOrCreateCaller(channel);

		if (caller == null)
			return;
		
		log.info("Created caller in Newexten " + caller);

		// we may not have a callerID here
		// callerID is set on the call

		String uniqueID = (String) e.getValue("Uniqueid");

		((PrivilegedACDCaller) caller).setACDCallID(uniqueID);
		
		} finally {
			if (caller != null && ((PrivilegedACDCaller)caller).getSourceExten() == null) {
				String extension = e.getValue("Extension");
				((PrivilegedACDCaller)caller).setSourceExten(extension);
			}
		}

	}

	/**
	 * handle manager events - we handle a bounded set and generate our own
	 * custom events for each of these
	 */
	@Override
	public void handleManagerEvent(ManagerEvent e) {
		log.info("MATT MODIFY " + e.getType());
		synchronized (synch) {
			if (e != null && e.getOrig() != null && e.getOrig().indexOf("weq4u") != -1)
				return;
			if (!(e instanceof ACDManagerEvent)) {
				log.warning("Can only handle ACDManagerEvents.");
				return;
			}
			// VarSet events are dropped unless handleVarSet is set
			if (!handleVarSet && "VarSet".equals(e.getType())) {
				log.info("Suppressing VarSet " + e);
				return;
			}
			ACDManagerEvent ame = (ACDManagerEvent) e;
			ame.setFactory(getChannelFactory());
			handleACDManagerEvent(ame);
		}
	}

	/**
	 * Takes the number from CallerID, falling back to CallerIDNum when that is null or empty. The
	 * caller's name is always overwritten, but the channel's name changes only when CallerHelper
	 * does not class the new name as unknown.
	 */
	public void handleNewCallerID(ACDManagerEvent e) {
		// it's a callerID setting event
		Channel channel = e.getChannel(false);
		log.info("Channel is " + channel);
		if (channel == null)
			return;
		ACDCaller caller = channel.getACDCaller();
		log.info("Caller is " + caller);
		if (caller == null)
			return;
		String num = e.getValue("CallerID");
		if (num == null || "".equals(num))
			num = e.getValue("CallerIDNum");
		caller.setCallerID(num);
		String callerIDName = e.getValue("CallerIDName");
		caller.setCallerIDName(callerIDName);
		if (! CallerHelper.isUnknown(callerIDName)) {
			channel.setCallerIDNameFromNewCallerID(callerIDName);
		}
	}

	/**
	 * Uses the plain caller ID name. Connected-line data is chosen only if CallerIDName is
	 * missing.
	 */
	public void handleNewchannel(ACDManagerEvent e) {
		createCallerFromNewchannel(e, false);
	}

	/**
	 * Only logs. The caller's return is what stops further processing of the DTMF event.
	 */
	public void handleDTMFWait(ACDManagerEvent e) {
		log.info("Ignoring DTMF on " + e.getChannel());
		return;
	}

	/**
	 * Returns true (ignore) for a null channel, and for a call with flag bit 4 set. Two cases on
	 * such a call still go through: an AppData starting with "OQIgnore", and a Hangup. A Hangup
	 * also clears the bit; for example, flags 5 becomes 1. Subtracting 4 is exact because the bit
	 * is known to be set.
	 */
	public boolean ignoreChannel(ACDManagerEvent e, Channel channel) {
		if (channel == null)
			return true;
		// flag 4 marks a call whose events are ignored
		if (channel.getCall() != null && (channel.getCall().getFlags() & 4) > 0) {
			if ("Hangup".equals(e.getType())) {
				log.info("Got hangup on ignored channel " + channel);
				channel.getCall().setFlags(channel.getCall().getFlags() - 4);
				return false;
			} else if (e.getValue("AppData") != null && e.getValue("AppData").startsWith("OQIgnore")) {
				return false;
			}
		
			
			return true;
		}
		return false;
	}
	
	/**
	 * An event that resolves no channel at all is not ignored. A DTMF event is ignored when its
	 * call has bit 1 set. Otherwise the Channel header decides alone if it resolves. If not,
	 * Channel1 and then Channel2 are checked, and either being ignored ignores the event. The null
	 * guards matter because ignoreChannel treats null as "ignore".
	 */
	public boolean ignoreEvent(ACDManagerEvent e) {
		// we must check the caller's flags
		// and we also need to ignore certain events....
		
		Channel channel = e.getChannel(false);
		if (channel == null && e.getChannel("Channel1", false) == null && e.getChannel("Channel2", false) == null)
			return false;
	
			// flag 1 marks a call waiting for DTMF
			if ("DTMF".equals(e.getType()) && channel != null && channel.getCall() != null && (channel.getCall().getFlags() & 1) > 0) {
				return true;
			}
			if (channel != null)
				return ignoreChannel(e, channel);
			channel = e.getChannel("Channel1", false);
			if (channel != null) {
				if (ignoreChannel(e, channel)) return true;
			}
			
			channel = e.getChannel("Channel2", false);
			if (channel != null) {
				if (ignoreChannel(e, channel)) return true;
			}
			return false;
	}
	
	/**
	 * Dispatches an {@link ACDManagerEvent} to the appropriate
	 * {@link ManagerEventListener}s and handlers.
	 * 
	 * @param e
	 *            the {@link ACDManagerEvent}
	 */
	public void handleACDManagerEvent(ACDManagerEvent e) {
		// Ignored events skip everything, including the ignore-next-Newexten reset in the outer
		// finally.
		if (ignoreEvent(e))
			return;
		try {
		// A pending disconnect is consumed before a pending purge. The client that delivered this
		// event is shut down and the event is not processed.
		if (needsDisconnect) {
			log.severe("Flagged for disconnection.");
			needsDisconnect = false;
			e.getClient().shutdown();
			return;
		}
		// realPurge also resets needsPurge. The account is then told of the disconnect with the
		// event's Cause header.
		if ("Disconnected".equals(e.getType()) || needsPurge) {
			log.severe("Purging because of " + e);
			needsPurge = false;
			realPurge();
			account.onDisconnectManager((String) e.get("Cause"));
			return;
		}
		
		if ("PeerStatus".equals(e.getType())) return;

		if (logSteps)
			log.info(this + " Entering handle " + e.getType());

		try {
			if (logEvents) {
				if ("DTMF".equals(e.getType()) && e.getChannel() != null && e.getChannel().getCall() != null && (e.getChannel().getCall().getFlags() & 1) > 0) {
					handleDTMFWait(e);
					return;
				} else {
					log.info("Event: " + e.getClient().hashCode() + " " + e);
				}
			}
			
			String queueName;
			try {

			// Failures while creating callers are logged and do not block the queue step. The
			// return for a skipped Newexten, though, ends the whole method after its finally
			// blocks run.
			if ("Newchannel".equals(e.getType())) {
				handleNewchannel(e);
			} else if ("Newexten".equals(e.getType())) {
				if (!shouldNewextenBeHandled(e) || ! handleNewexten) {
					log.info("Ignoring spurious newexten.");
					return;
				}
				createCallerFromNewexten(e);
				// reset the last attended transfer of the caller on this channel's call
				Channel channel = e.getChannel();
				if (channel != null) {
					Call call = channel.getCall();
					if (call != null) {
						ACDCaller caller = call.getCaller();
						if (caller != null) {
							// -1 means no attended transfer is recorded, so only a recorded time
							// is cleared.
							if (caller.getLastAttendedTransfer() != -1) {
								log.info("Resetting attended transfer time for " + caller);
								caller.clearLastAttendedTransfer();
							}
						}
					}
				}
				handleNewexten(e);
			}
			} catch (Exception ex) {
				log.log(Level.WARNING, "Exception handling New event", ex);
			}
			try {

			queueName = (String) e.getValue("Queue");
			// Any event with a Queue header goes to one queue listener and then returns. General,
			// IO and hangup/rename handling are skipped, while queued channels are still released
			// in the finally block.
			if (queueName != null) {
				handleQueueEvent(e);
				return;
			}
			} catch (Exception ex) {
				log.log(Level.WARNING, "Exception doing queue event", ex);
			}

			try {
				if (logSteps) log.info("Handling general event " + e.getType());
			handleGeneralEvent(e);
			} catch (Exception ex) {
				log.log(Level.WARNING, "Exception doing general event", ex);
			}
			try {
				if (logSteps) log.info("Handling IO " + e.getType());
			handleInboundOutbound(e);
			} catch (Exception ex) {
				log.log(Level.WARNING, "Exception doing IO event", ex);
			}

			if (logSteps)
				log.info("Handling hangup/rename " + e.getType());
			try {

			final String type;
			// Deciding what counts as a hangup is left to the event. Rename and
			// LocalOptimizationBegin both go to handleRename, which reads header names from either
			// form.
			if (e.isHangup(getLogger())) {
				handleHangup(e);
			} else if ("Rename".equals(type = e.getType()) || "LocalOptimizationBegin".equals(type)) {
				handleRename(e);
			}
			} catch (Exception ex) {
				log.log(Level.WARNING, "Error while handling " + e + " by " + inbound, ex);
			}
		} catch (Exception unexpected) {
			log.log(Level.WARNING, "Uncaught error while handling " + e, unexpected);
			unexpected.printStackTrace();
		} finally {
			// release channels collected by handleHangup
			if (toHangup.size() > 0) {
				// Each channel is removed before it is released. If a release throws, the channels
				// not yet handled stay queued for the next event's finally block.
				Iterator<Channel> it = toHangup.iterator();
				while (it.hasNext()) {
					Channel h = it.next();
					it.remove();
					log.info("Releasing " + h);
					releaseChannel(h);
				}
			}
		}
		} finally {
			// The flag is cleared only after a Newexten has been processed, so it suppresses
			// exactly one Newexten on that channel.
			if ("Newexten".equals(e.getType()) && e.getChannel(false) != null && e.getChannel(false).isIgnoreNextNewexten()) {
					log.info("Got next nexten for " + e.getChannel(false) + " and thoroughly ignored it.  Resetting.");
					e.getChannel(false).setIgnoreNextNewexten(false);
			}
			if (logSteps) log.info("End of handle " + e.getType());
		}
	}

	/**
	 * A paused agent on the channel is told of the hangup first. Only events of type Hangup queue
	 * the channel for release; other hangup forms, such as the "h" extension, only disconnect it.
	 * A disconnect failure is logged, not thrown.
	 */
	public void handleHangup(ACDManagerEvent e) {
		Channel channel = e.getChannel();
		if (channel == null)
			return;
		
		if (channel.getPausedAgent() != null) {
			log.info("Channel pausedAgent is " + channel.getPausedAgent());
			((AutoPauseMember) channel.getPausedAgent()).onHangUp(channel);
		}
		// released at the end of handleACDManagerEvent
		if ("Hangup".equals(e.getType()) && ! toHangup.contains(channel))
			toHangup.add(channel);
		try {
			log.info("Sending channel disconnect");
			((PrivilegedChannel) channel).disconnect();
		} catch (Exception ex) {
			log.log(Level.WARNING, "Exception disconnecting channel " + channel, ex);
		}
	}
	
	/**
	 * The channel goes back to the factory even when disconnect throws.
	 */
	public void releaseChannel(Channel channel) {
		try {
			((PrivilegedChannel) channel).disconnect();
		} catch (Exception ex) {
			log.log(Level.WARNING, "Exception disconnecting " + channel, ex);
		}
		factory.releaseChannel(channel);
	}

	/**
	 * The old name comes from Oldname, then Channel, then LocalOneChannel. The new name comes from
	 * Newname, then SourceChannel. A "<MASQ>" target only skips the renamed flags. A Local/ source
	 * usually just skips them, but in an attended transfer where the old channel is the caller's
	 * and the new one is the agent channel, the old channel is recorded for release and nothing is
	 * moved. Otherwise both channels are flagged as renamed.
	 */
	public void handleRename(ACDManagerEvent e) {
		// rename event means "oldname" is renamed to "newname"
		String oldChannelStr = e.getValue("Oldname");
		if (oldChannelStr == null)
			oldChannelStr = e.getValue("Channel");
		if (oldChannelStr == null)
			oldChannelStr = e.getValue("LocalOneChannel");
		String newChannelStr = e.getValue("Newname");
		if (newChannelStr == null)
			newChannelStr = e.getValue("SourceChannel");
		
		Channel oldChannel = factory.getChannelByID(e.getClient(), oldChannelStr);
		Channel newChannel = factory.getChannelByID(e.getClient(), newChannelStr);
		
		if (oldChannelStr == null || newChannelStr == null)
			return;
		if (newChannelStr.endsWith("<MASQ>")) {
			log.info("Don't rename - just masquerading.");
		} else if (oldChannelStr.startsWith("Local/")) {
			log.info("Don't rename - Local channel releasing.");
			Call oldCall = oldChannel != null ? oldChannel.getCall() : null;
			if (oldCall != null && oldCall.isAttendedTransfer()) {
				log.info("Old call is attended transfer.");
				PrivilegedCall privOld = (PrivilegedCall)oldCall; 
				if (newChannel.equals(privOld.getAgentChannel())) {
					log.info("New channel is calls's agent channel.");
					if (oldChannel.equals(((PrivilegedCaller)oldCall.getCaller()).getChannel())) {
						log.info("Weird rename (Asterisk 1.4.33.1) - not processing.");
						((PrivilegedChannel)newChannel).setReleaseChannel(oldChannel);
						return;
					}
				}
			}
		} else {
			if (oldChannel != null) {
				oldChannel.setRenamed(true);
			}
			if (newChannel != null) {
				newChannel.setRenamed(true);
			}
		}
		
		// Both names must pass Helper.isValidChannel before the caller is moved.
		if (!Helper.isValidChannel(oldChannelStr)) return;
		if (!Helper.isValidChannel(newChannelStr)) return;
		handleRename(e, e.getClient(), oldChannelStr, newChannelStr);
		log.info("After rename old is " + oldChannel + " caller " + ((PrivilegedChannel) oldChannel).getChannelCaller() + "  agent  " + ((PrivilegedChannel) oldChannel).getChannelAgent());
		log.info("After rename new is " + newChannel + " caller " + ((PrivilegedChannel) newChannel).getChannelCaller() + "  agent  " + ((PrivilegedChannel) newChannel).getChannelAgent());
	}

	/*
	 * moves the caller from the old channel to the new one and clears the
	 * GROUP variable on the new channel if it had a group set
	 */
	public void handleRename(ACDManagerEvent event, ManagerClient client, String oldChannel, String newChannel) {
		// The group is read before the move and then blanked on the new channel by name. For
		// example, group "sales" sends setVar "GROUP(sales)" = "". A TransferException abandons
		// the rename quietly, and an IOException from setVar is only logged.
		try {
			Channel newChan = factory.getChannelByID(client, newChannel);
			String groupName = newChan.getGroupName();
			String groupValue = newChan.getGroupValue();
			factory.moveCallerChannel(event, client, oldChannel, newChannel);
			if (groupName != null && groupValue != null) {
				client.setVar(newChannel, "GROUP(" + groupName + ")", "");
			}
		} catch (TransferException te) {
			log.info("Caught TransferException!");
			return;
		} catch (IOException ioe) {
			log.info("IO Exception on setvar");
		}
	}

	@Override
	public String toString() {
		String ret = "ACDManager:" + Integer.toHexString(hashCode());
		ret += " " + super.toString();
		return ret;
	}

	public InboundMonitor getInbound() {
		return inbound;
	}

	public void setInbound(InboundMonitor inbound) {
		this.inbound = inbound;
	}

	public OutboundMonitor getOutbound() {
		return outbound;
	}

	public void setOutbound(OutboundMonitor outbound) {
		this.outbound = outbound;
	}

	public ChannelFactory getChannelFactory() {
		return factory;
	}

	/**
	 * Registers this controller with an ActiveFactory so that factory can reach it. The monitors
	 * receive the new factory only after makeIO has set hasIO.
	 */
	public void setChannelFactory(ChannelFactory factory) {
		this.factory = factory;
		log.info("Setting factory to " + factory);
		if (factory.getFactory() instanceof ActiveFactory) {
			ActiveFactory activeFactory = (ActiveFactory) factory.getFactory();
			activeFactory.setController(this);
		}
		if (hasIO) {
			inbound.setFactory(factory);
			outbound.setFactory(factory);
		}
	}
	
	/**
	 * Looks up the caller's queue with agent monitors allowed, so the lookup cache may answer. A
	 * null queue name yields null. A listener of another type throws ClassCastException.
	 */
	public AsteriskAgentACDMonitor getMonitor(ACDCaller caller) {
		if (caller == null) return null;
		if (caller.getQueueName() == null)
			log.info("Caller " + caller + " is in no queue.");
		return (AsteriskAgentACDMonitor) get(caller.getQueueName());
	}

	// should be Helper method
	public Date getNow() {
		if (getChannelFactory() == null)
			return new Date();
		return ACDFactoryHelper.getNow();
	}

	/**
	 * Fails only when the channel recorded a queued end other than -1 that differs from the end
	 * extracted from the channel string. An unknown channel or an unset end (-1) passes.
	 */
	public boolean checkCallerForLink(String channelStr, Channel channel) {
		if (channel == null)
			return true;
		if (channel.getQueuedEnd() == -1)
			return true;
		if (channel.getQueuedEnd() == Helper.extractEndFromLocalChannel(channelStr))
			return true;
		return false;
	}

	/**
	 * Both ends must pass. Channel1 is checked first, and its failure skips Channel2.
	 */
	public boolean checkCallersForLink(ACDManagerEvent e) {
		boolean ret = true;
		ACDManagerEvent.LinkChannelResult res = e.getLinkChannels();
		if (!checkCallerForLink(res.channel1Str, res.channel1)) {
			log.info("Failing queued end check for Channel1");
			return false;
		}
		if (!checkCallerForLink(res.channel2Str, res.channel2)) {
			log.info("Failing queued end check for Channel2");
			return false;
		}
		return ret;
	}
	
	/**
	 * Matches in order: the caller's own channel, any channel of the caller's call, or an answered
	 * call's agent channel that points back to this caller.
	 */
	public boolean checkChannelForCaller(ACDCaller acdCaller, Channel channel) {
		if (channel == null || acdCaller == null)
			return false;
		PrivilegedCaller caller = (PrivilegedCaller)acdCaller;
		if (channel.equals(caller.getChannel())) {
			log.info("Channel " + channel + " is caller channel for " + caller);
			return true;
		} else if (channel.getCall().equals(acdCaller.getCall())) {
			log.info("Channel " + channel + " is part of call for " + caller);
			return true;
		} else if (channel.getACDCaller() == caller &&
				channel.equals(((PrivilegedCall)channel.getCall()).getAgentChannel()) &&
				channel.getCall().isAnswered()) {
			log.info("Channel " + channel + " is agent channel for " + caller);
			return true;
		} else {
			log.info("Channel " + channel + " is not interesting for " + caller);
			return false;
		}
	}

	/**
	 * Forwards the event to the caller's queue monitor only when that monitor holds the caller or
	 * its call and both link ends pass the queued-end check.
	 */
	public void distributeEvent(ACDCaller caller, ACDManagerEvent event) {
		log.info("Caller is " + caller);
		AsteriskAgentACDMonitor monitor = getMonitor(caller);
		if (monitor == null) {
			log.info("No monitor found for " + caller.getQueueName());
			return;
		}
		log.info("Monitor is " + monitor);
		if (monitor.contains(caller.getCall()) || monitor.containsCaller(caller)) {
			log.info("ContainsCaller: true");
			if (checkCallersForLink(event)) {
				monitor.handleManagerEvent(event);
			} else {
				log.info("Not distributing - one end is not in queue.");
			}
		} else {
			log.info("Monitor " + monitor.getName() + " does not contain " + caller);
		}
	}
	
	/**
	 * Returns the live map itself, so changes made through it bypass put's routing and do not
	 * reset the lookup cache.
	 */
	public THashMap<String, ManagerEventListener> getExternalListenerMap() {
		return mels;
	}
	
	/**
	 * Unregisters from every client, then purges each Purgeable listener and removes it. Removal
	 * iterates a copy of the keys because remove changes the map. The agentMels pass looks keys up
	 * through get, which checks mels and the cache first. The factory is purged last, and a
	 * failure at any step is logged without stopping the rest.
	 */
	public void realPurge() {
		synchronized (synch) {
			log.info("Really purging " + this);
			needsPurge = false;
			// must remove from manager client
			try {
				Iterator<ManagerClient> it = mcs.iterator();
				while (it.hasNext()) {
					ManagerClient mc = it.next();
					mc.removeManagerEventListener(this);
					it.remove();
				}
			} catch (Exception e) {
				log.log(Level.SEVERE, "Error while removing ACDController from manager client: ", e);
			}
			synchronized (mels) {
				Iterator<String> it = mels.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next();
					ManagerEventListener mel = get(key);
					if (mel instanceof Purgeable) {
						Purgeable p = (Purgeable) mel;
						try {
							p.purge();						
						} catch (Exception e) {
							log.log(Level.WARNING, "Error during purge of " + p, e);
						}
					}
				}
				it = new ArrayList<String>(mels.keySet()).iterator();
				while (it.hasNext()) {
					String key = it.next();
					remove(key);
				}				
			}
			synchronized (agentMels) {
				Iterator<String> it = agentMels.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next();
					ManagerEventListener mel = get(key);
					if (mel instanceof Purgeable) {
						Purgeable p = (Purgeable) mel;
						try {
							p.purge();						
						} catch (Exception e) {
							log.log(Level.WARNING, "Error during purge of " + p, e);
						}
					}
				}
				it = new ArrayList<String>(agentMels.keySet()).iterator();
				while (it.hasNext()) {
					String key = it.next();
					remove(key);
				}				
			}
			if (factory != null) {
				try {
					factory.purge();						
				} catch (Exception e) {
					log.log(Level.WARNING, "Error while purging " + factory, e);
				}						
			}
		}
	}

	public boolean hasIO() {
		return hasIO;
	}

	public void prepareIOMonitor(IOMonitor io, int accountID, Queue ioQueue, String name) {
		prepareIOMonitor(io, accountID, ioQueue, name, true);
	}
	// all-in-one
	public void prepareIOMonitor(BasicMonitor io, int accountID, Queue ioQueue, String name, boolean hasStats) {
		log.info("Setting logger");
		io.setLogger(LoggerManager.getLogger(accountID, ioQueue.getID(), name));
		log.info("Setting queue");
		io.setQueue(ioQueue);
		log.info("Setting account");
		io.setAccount(Account.get(accountID));
		log.info("Setting monitor");
		io.createMonitors(hasStats);
		log.info("Setting factory");
		io.setFactory(getChannelFactory());
		log.info("Setting controller");
		io.setController(this);
		log.info("Registering QueueInfo");
		QueueExec.putQueueInfo(ioQueue.getID(), io);
		factory.registerMonitor(io);
	}

	/**
	 * Reuses the account's INBOUND queue row or creates one, then builds and wires a fresh
	 * InboundMonitor, replacing any previous one in the field.
	 */
	private void makeInbound(int accountID) {
		log.info("Creating database entries for INBOUND " + accountID);
		inboundQueue = Queue.getByNameAndAccountID("INBOUND", accountID);
		if (inboundQueue == null) {
			inboundQueue = DynamicStatsACDMonitor.makeOrderlyQ(Queue.DBNAME, "INBOUND", accountID, true);
		}
		log.info("QueueID is " + inboundQueue.getID());
		inbound = new InboundMonitor("INBOUND");
		prepareIOMonitor(inbound, accountID, inboundQueue, "INBOUND");
		log.info("Monitor heirarchy is " + inbound.showMonitors());
	}

	/**
	 * Same as makeInbound for OUTBOUND, with the caller ID name style passed on to the monitor.
	 */
	private void makeOutbound(int accountID, int outboundCallerIDNameStyle) {
		log.info("Creating database entries for OUTBOUND " + accountID);
		outboundQueue = Queue.getByNameAndAccountID("OUTBOUND", accountID);
		if (outboundQueue == null) {
			outboundQueue = DynamicStatsACDMonitor.makeOrderlyQ(Queue.DBNAME, "OUTBOUND", accountID, true);
		}
		log.info("QueueID is " + outboundQueue.getID());
		outbound = new OutboundMonitor("OUTBOUND", outboundCallerIDNameStyle);
		prepareIOMonitor(outbound, accountID, outboundQueue, "OUTBOUND");
		log.info("Monitor heirarchy is " + outbound.showMonitors());
	}
	/**
	 * hasIO is set only after both monitors exist, so later setChannelFactory calls can update
	 * them.
	 */
	public void makeIO(int accountID, int outboundCallerIDNameStyle) {
		makeInbound(accountID);
		makeOutbound(accountID, outboundCallerIDNameStyle);
		hasIO = true;
	}

	public Logger getLogger()
	{
		return log;
	}
	
	/**
	 * The message is logged on the new logger passed in, before it replaces the field.
	 */
	public void setLogger(Logger log) {
		log.info("Setting logger to " + log);
		this.log = log;
	}

	@Override
	public void purge() {
		// Only flags the purge. realPurge runs when the next non-ignored event is handled.
		needsPurge = true;
	}
	
	public void disconnect() {
		// Deferred like purge. The next non-ignored event shuts down the client that delivered it.
		needsDisconnect = true;
	}

	public ACDCaller testSelfLink(Channel channel1, Channel channel2) {
		// Always returns null.
		return null;
	}
	
	public Account getAccount() {
		return account;
	}
}
