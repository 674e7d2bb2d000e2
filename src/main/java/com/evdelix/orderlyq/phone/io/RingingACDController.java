/*
 * Follows Asterisk manager events for an account so that ringing agents, dials and agent devices
 * can be tracked on top of the ACDController base. General events are routed by type: AgentCalled
 * marks an agent as ringing, Newstate updates caller ID and ends ringing when a channel goes Up,
 * links merge device suitability, and Dial or DialBegin copy caller ID and dial targets onto the
 * destination channel. Newexten events parse OQ markers from NoOp data and split Dial or RetryDial
 * targets, which they store on the channel as dial parameters. Each later Dial event takes one of
 * those parameters. Every channel carries a suitability value (-1 unset, 0 suitable, 1
 * unsuitable), and an agent's device is taken only from a dial that is still 0, after which the
 * channels are set to 1. When handleRinging is false most handlers return at once or defer to the
 * superclass.
 */
package com.evdelix.orderlyq.phone.io;

import com.evdelix.acd.agent.ACDMember;
import com.evdelix.acd.agent.AgentNotCreatedException;
import com.evdelix.acd.call.Call;
import com.evdelix.acd.call.PrivilegedCall;
import com.evdelix.acd.caller.ACDCaller;
import com.evdelix.acd.caller.ACDCallerImpl;
import com.evdelix.acd.caller.PrivilegedACDCaller;
import com.evdelix.acd.caller.PrivilegedCaller;
import com.evdelix.acd.channel.Channel;
import com.evdelix.acd.channel.PrivilegedChannel;
import com.evdelix.acd.factory.ACDFactoryHelper;
import com.evdelix.acd.factory.ACDManagerEvent;
import com.evdelix.acd.factory.ChannelFactory;
import com.evdelix.acd.factory.Device;
import com.evdelix.acd.queue.ACDMonitor;
import com.evdelix.acd.queue.AgentACDMonitor;
import com.evdelix.acd.queue.AsteriskAgentACDMonitor;
import com.evdelix.formatting.CallerIDHelper;
import com.evdelix.formatting.Helper;
import com.evdelix.orderlycalls.asterisk.manager.ManagerClient;
import com.evdelix.orderlyq.main.Account;
import com.evdelix.orderlystats.acd.OrderlyStatsACDCaller;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.logging.Level;

/**
 * Asterisk ACD controller that tracks ringing agents, dials and device
 * suitability of channels.
 * 
 * Device suitability on channels: -1 unset, 0 suitable, 1 unsuitable (or
 * already used for a device).
 */
public class RingingACDController extends ACDController {

	/**
	 * Static, so it is shared by every instance. When false, handleAgentCalled returns at once,
	 * whether the event came through handleGeneralEvent or handleQueueEvent.
	 */
	public static boolean doHandleAgentCalled = true;

	/**
	 * Should we handle ringing events from this controller
	 */
	public boolean handleRinging;

	/**
	 * Create an instance; ringing is only handled when the account has agents.
	 * 
	 * @param mc
	 * @param acct
	 * @throws IOException
	 */
	public RingingACDController(ManagerClient mc, Account acct) throws IOException {
		super(mc, acct);
		handleRinging = true;
		// hasAgents returns a count, so zero or a negative value turns ringing handling off.
		// Nothing in this class sets the flag back to true.
		if (acct.hasAgents() <= 0) {
			handleRinging = false;
		}
	}

	/**
	 * Handle a generic event
	 * 
	 * @param e the event.
	 */
	public void handleGeneralEvent(ACDManagerEvent e) {
		// With ringing off, Newstate is still routed to handleNewstate, but that method returns at
		// once in this mode. Newstate events therefore never reach the superclass in either mode.
		if (!handleRinging) {
			if ("Newstate".equals(e.getType())) {
				handleNewstate(e);
			} else {
				super.handleGeneralEvent(e);
			}

		} else {

			String type = e.getType();

			// special events take priority over e.isLink.
			if ("AgentCalled".equals(type)) {
				handleAgentCalled(e);
			} else if ("Newstate".equals(type)) {
				handleNewstate(e);
			} else if (e.isLink()) {
				// Link events are handled here first, for recording and suitability, and then also
				// given to the superclass.
				handleLink(e);
				super.handleGeneralEvent(e);
			} else if ("Dial".equals(type) || "DialBegin".equals(type)) {
				// Dial and DialBegin are consumed here and are not forwarded to the superclass.
				handleDial(e);
			} else {
				// this calls specific event handling
				super.handleGeneralEvent(e);
			}
		}
	}

	/**
	 * Holds the Uniqueid of the latest hangup seen while ringing is handled. It is only written in
	 * this class.
	 */
	String lastHangupUniqueID = null;

	public void handleHangup(ACDManagerEvent e) {

		if (!handleRinging) {
			super.handleHangup(e);
			return;
		}
		// Failures while reading the hangup details are logged and swallowed, so the superclass
		// hangup handling below still runs.
		try {
			lastHangupUniqueID = e.getValue("Uniqueid");
			Channel channel = e.getChannel();
			log.info("Handling hangup: " + channel);
			if (channel != null) {
				// Clears any caller ID stored from an OQOutboundID marker or an earlier dial, so
				// that a later dial on this channel does not pick it up.
				channel.setCallerIDFromDial(null);
			}
		} catch (Exception ex) {
			log.log(Level.WARNING, "Error while handling " + e + " by " + this, ex);
		}
		super.handleHangup(e);

	}

	/**
	 * Empty hooks reached from handleNoOp for the OQJoin, OQAnswer and OQHuntGroup markers. They
	 * are public and non-final, so subclasses can override them.
	 */
	public void handleOQJoin(ACDManagerEvent e) {

	}

	public void handleOQAnswer(ACDManagerEvent e) {

	}

	public void handleOQHuntGroup(ACDManagerEvent e) {

	}


	/**
	 * Store a recording on this call
	 * @param e
	 */
	public void handleRecording(ACDManagerEvent e) {
		// The value is whatever follows the first colon, trimmed: "OQRecording: abc" gives "abc".
		// Without a colon, indexOf is -1 and substring(0) keeps the whole string.
		String data = e.getValue("AppData");
		int i = data.indexOf(":");
		data = data.substring(i + 1).trim();
		Channel channel = e.getChannel();
		ACDCaller caller = channel.getACDCaller();
		if ((caller == null) || !(caller instanceof OrderlyStatsACDCaller)) {
			return;
		}

		OrderlyStatsACDCaller osCaller = (OrderlyStatsACDCaller) caller;

		log.info("Setting recording for " + osCaller + " to " + data);
		// A non-empty value starts a recording on this channel. "OQRecording:" leaves an empty
		// value, which stops the caller's recordings and clears the stored recording.
		if (data.length() > 0) {
			osCaller.setRecording(data, channel);
			osCaller.setRecordingStopped(false);
		} else {
			osCaller.stopRecordings(e.getClient());
			osCaller.setRecording(null, null);
		}

	}

	/**
	 * Set the PopURL
	 * @param event
	 */
	public void handlePopURL(ACDManagerEvent event) {

		// Parsed the same way as recordings: for example "OQPopURL: x" sets the pop URL to "x".
		String data = event.getValue("AppData");
		int i = data.indexOf(":");
		data = data.substring(i + 1).trim();
		Channel channel = event.getChannel();
		ACDCaller caller = channel == null ? null : channel.getACDCaller();

		// Only OrderlyStatsACDCaller callers get a pop URL, even though setPopURL is called
		// through the ACDCaller type.
		if ((channel == null) || (caller == null) || !(caller instanceof OrderlyStatsACDCaller)) {
			return;
		}
		log.info("Setting PopURL to : " + data);
		caller.setPopURL(data);
	}

	/**
	 * Handle the OQ markers passed in NoOp application data.
	 * 
	 * @param e
	 */
	private void handleNoOp(ACDManagerEvent e) {

		// Markers arrive only as NoOp application data. Any other application is ignored.
		if (!"NoOp".equals(e.getValue("Application"))) {
			return;
		}

		// The specific prefixes are tested before the generic "OQ" check below, so each recognised
		// marker returns before the flag parsing runs.
		String data = e.getValue("AppData");

		if (data.startsWith("OQHuntGroup")) {
			handleOQHuntGroup(e);
			return;
		}

		if (data.startsWith("OQJoin")) {
			handleOQJoin(e);
			return;
		}

		if (data.startsWith("OQAnswer")) {
			handleOQAnswer(e);
			return;
		}

		if (data.startsWith("OQPopURL")) {
			log.info("Event starts with OQPopURL");
			handlePopURL(e);
			return;
		}

		if (data.startsWith("OQRecording")) {
			handleRecording(e);
			return;
		}

		// OQSource needs a channel, a caller and a colon. The text after the colon becomes the
		// caller's source extension.
		if (data.startsWith("OQSource")) {

			if (e.getChannel() == null) {
				return;
			}
			ACDCaller caller = e.getChannel().getACDCaller();
			if (caller == null) {
				return;
			}
			int i = data.indexOf(":");
			if (i == -1) {
				return;
			}
			data = data.substring(i + 1).trim();
			((PrivilegedACDCaller) caller).setSourceExten(data);

			return;
		}

		// Data without the OQ prefix is not a marker and is ignored.
		if (!data.startsWith("OQ")) {
			return;
		}

		boolean isID = false;
		boolean isAgent = false;
		boolean isInboundAgent = false;
		boolean isConnectionMode = false;
		boolean isIgnore = false;

		// At most one flag is set. An unrecognised OQ marker leaves all of them false, so nothing
		// is changed after parsing.
		if (data.startsWith("OQOutboundID")) {
			isID = true;
		} else if (data.startsWith("OQOutboundAgent")) {
			isAgent = true;
		} else if (data.startsWith("OQInboundAgent")) {
			isAgent = true;
			isInboundAgent = true;
		} else if (data.startsWith("OQConnectionMode")) {
			isConnectionMode = true;
		} else if (data.startsWith("OQIgnore")) {
			isIgnore = true;
		}

		// As above, a missing colon leaves the whole marker text as the value.
		int i = data.indexOf(":");
		data = data.substring(i + 1).trim();

		Channel channel = e.getChannel();

		// Bit 1 is added for "DTMF". Any other value removes it only when it is set: flags 3
		// become 2, and flags 2 stay 2.
		if (isConnectionMode) {
			Call call = channel.getCall();
			if (call != null) {
				// flag 1 marks DTMF connection mode
				if ("DTMF".equals(data)) {
					log.info("Setting connection mode to DTMF on " + call);
					call.setFlags(call.getFlags() | 1);
				} else {
					log.info("Setting connection mode to Normal on " + call);
					if ((call.getFlags() & 1) > 0) {
						call.setFlags(call.getFlags() - 1);
					}
				}
			}
		} else if (isIgnore) {
			if (channel.getCall() != null) {
				// flag 4 marks ignored events
				if ("on".equals(data.toLowerCase())) {
					log.info("Ignoring events on " + channel.getCall());
					channel.getCall().setFlags(channel.getCall().getFlags() | 4);
				} else if ((channel.getCall().getFlags() & 4) > 0) {
					log.info("End Ignoring events on " + channel.getCall());
					channel.getCall().setFlags(channel.getCall().getFlags() - 4);
				}
			}
		} else if (isID) {
			// Stored on the channel. handleDial falls back to it when the dialstring yields no
			// caller ID, and handleHangup clears it.
			String callerID = data;
			log.info("Storing callerID " + callerID + " for channel " + channel);
			if (channel != null) {
				channel.setCallerIDFromDial(callerID);
			}
		} else if (isAgent) {
			ACDMember agent = null;
			log.info("Factory: " + getChannelFactory());
			agent = getChannelFactory().getAgent(data);
			if (agent == null) {
				log.info("No agent found for " + data);
				return;
			}

			ACDMember currentAgent = channel.getCall() == null ? null : channel.getCall().getAgent();
			log.info("Current agent is " + currentAgent);
			// A call that already has a non-line agent keeps it, and the marker is ignored. Only a
			// missing agent or a line agent may be replaced.
			if (currentAgent != null && !currentAgent.isLineAgent()) {
				log.info("Ignoring OQOutboundAgent - already have " + currentAgent);
				return;
			}

			ACDMember newAgent = getChannelFactory().getAgent(data);
			if (newAgent == null) {
				log.info("No agent found for " + newAgent + " - ignoring.");
				return;
			}

			if (currentAgent != null && newAgent != currentAgent && !currentAgent.isLineAgent()) {
				if (newAgent.getName().contains("dialler")) {
					log.info("Ignoring reset on dialler agent when already set to " + currentAgent);
					return;
				}

				log
						.warning("Agent mismatch - current "
								+ currentAgent
								+ " new "
								+ newAgent);

				ACDCaller caller = channel.getACDCaller();
				log.info("ACDCaller is " + caller);
				if (caller == null) {
					caller = channel.getRingingCaller();
					log.info("From Ringing Caller " + caller);
				}
				((PrivilegedCall)channel.getCall()).setDiallingAgent(agent);
			}

			// The remaining steps need a call, because the agent is attached to the call or joined
			// through the inbound handler.
			Call call = channel.getCall();

			if (call == null) {
				log.info("No call for " + channel);
				return;
			}

			log.info("Call is " + call);
			// For OQInboundAgent with an inbound handler, the join goes through joinFromNewexten
			// with the event's Uniqueid. Otherwise the agent becomes the call's dialling agent.
			if (isInboundAgent && getInbound() != null) {
				getInbound().joinFromNewexten(e.getValue("Uniqueid"), newAgent, channel, call.getCaller(), getNow());
			} else {
				((PrivilegedCall)call).setDiallingAgent(newAgent);
			}

		}
	}

	/**
	 * Log the agent in to the caller's queue monitor when the caller came from a
	 * hunt group and the agent is not yet logged in to that queue.
	 * 
	 * @param agent the agent
	 * @param caller the caller
	 */
	private void makeSureAgentIsLoggedIn(ACDMember agent, ACDCaller caller) {

		// All of these must hold: the caller came from a hunt group, there is an agent, the queue
		// name is set and is not "Master", and the agent is not yet logged in to that queue.
		if (caller != null && ((ACDCallerImpl) caller).wasHuntGroup && agent != null
				&& caller.getQueueName() != null && !"Master".equals(caller.getQueueName()) && !agent.isLoggedIn(caller.getQueueName())) {
			log.info("Logging in agent for" + caller.getQueueName());
			try {
				AgentACDMonitor monitor = getMonitor(caller);
				// IOMonitor instances are left alone. For other monitors the agent is created if
				// needed and then given an agent event.
				if (monitor != null && !(monitor instanceof IOMonitor)) {
					monitor.getOrCreateAgent(agent.getName());
					monitor.agentEvent(agent, 0, false, -1, getNow());
				}
			} catch (AgentNotCreatedException ance) {
				log.info("Cannot create agent " + agent.getName());
			}
		}

	}

	/**
	 * Sets an agent's device from a dial placed by the agent's own local channel to a real,
	 * non-local destination. The dial must also be valid and not internal, and the source must
	 * still be marked suitable (0).
	 */
	public void associateDeviceWithAgentInDial(Channel source, Channel destination, boolean allowDahdi) {
		if (source == null) {
			return;
		}

		log.info("RingingAgents: " + source.getRingingAgent());
		// The ringing agent is held as a plain Object, so only an ACDMember continues.
		Object obj = source.getRingingAgent();
		if (obj == null) {
			return;
		}

		// End 1 of a local channel pair is not tied to a location, so its dials cannot identify a
		// device.
		if (ChannelFactory.getLocalChannelEnd(source) == 1) {
			log.info("This is the free end of the local channel. Not suitable for setting device in dial - it could be anywhere!");
			return;
		}
		if (!(obj instanceof ACDMember)) {
			return;
		}
		ACDMember agent = (ACDMember) obj;

		if (agent.isLineAgent()) {
			log.info("Agent " + agent + " is line agent - returning.");
			return;
		}

		if (agent.isInterface() && !agent.isLocalInterface()) {
			log.info("Agent " + agent + " is not local interface - returning.");
			return;
		}

		if (!source.isLocalChannel()) {
			log.info("Source " + source + " is not local channel - returning.");
			return;
		}

		String extenAndContext = agent.getExtensionAndContext();
		log.info("ExtenAndContext is " + extenAndContext);

		if (extenAndContext == null) {
			log.info("extenAndContext for " + agent + " is null - returning.");
			return;
		}

		// The source channel ID must contain the agent's exten@context. For example,
		// "Local/201@agents-..." matches "201@agents".
		if (!source.getID().contains(extenAndContext)) {
			log.info("Source channel is wrong for agent " + agent + " - returning.");
			return;
		}

		if (destination.isLocalChannel()) {
			log.info("Dial is to local channel - returning.");
			return;
		}

		// The device ID is the destination ID up to the last "-". For example, "SIP/201-0000001a"
		// gives "SIP/201".
		int i = destination.getID().lastIndexOf("-");
		if (i == -1) {
			log.info("Bad channel descriptor - returning.");
			return;
		}
		String deviceID = destination.getID().substring(0, i);
		Device device = Device.make(deviceID);
		log.info("Got device " + deviceID + " " + device);

		if (!ACDFactoryHelper.isValidDevice(device, allowDahdi, getLogger())) {
			log.info("DeviceID " + deviceID + " is not valid - returning.");
			return;
		}

		ACDCaller caller = source.getACDCaller();
		if (caller != null) {
			log.info("Caller is " + caller + " " + caller.getQueueName());
			if (ACDController.isInternal(caller.getCall())) {
				log.info("Devices cannot be set on internal calls.");
				return;
			}
		}
		// Only suitability 0 continues. A value of 1 is copied to the destination, and -1 returns
		// without changing anything.
		if (source.getSuitableForDevice() != 0) {
			log.info("Source suitability is " + source.getSuitableForDevice() + " for " + deviceID + " "
					+ device + " on " + agent);
			if (source.getSuitableForDevice() == 1) {
				destination.setSuitableForDevice(1);
			}
			return;
		}
		if (destination != null && destination.isRenamed()) {
			log.info("Destination " + destination + " has been renamed - not using " + deviceID + " "
					+ device);
			return;
		}

		// Both channels are set to 1 after the device is assigned, so later dials or links on them
		// cannot assign a device again.
		agent.setDevice(device, allowDahdi);
		if (source != null) {
			source.setSuitableForDevice(1);
		}
		if (destination != null) {
			destination.setSuitableForDevice(1);
		}

		ACDMember destinationChannelAgent = ((PrivilegedChannel)destination).getChannelAgent();

		// The destination's channel agent is replaced when it differs from the agent just given
		// the device.
		if (agent != null && !destination.isLocalChannel()
				&& destinationChannelAgent != agent) {
			log.info("Agent mismatch on destination - was " + destinationChannelAgent);
			((PrivilegedChannel)destination).setChannelAgent(agent);
		}

	}

	/**
	 * Set the Agent if required.
	 * 
	 * @param e
	 */
	public void handleNewexten(ACDManagerEvent e) {
		// handleNewexten is a field of the base class. When it is false, even the superclass
		// handling is skipped.
		if (!handleNewexten) {
			return;
		}

		// The superclass runs before the ringing check, so base Newexten handling happens even
		// when ringing is off.
		super.handleNewexten(e);

		if (!handleRinging) {
			return;
		}

		Channel channel = e.getChannel();

		// NoOp markers are parsed unless the channel is flagged to ignore its next Newexten.
		if (channel != null) {
			if (!channel.isIgnoreNextNewexten()) {
				handleNoOp(e);
			}
		}

		// Built as "Extension@Context", for example "201@agents". If no agent matches that
		// directly, the lookup is retried as "Local/201@agents".
		String extensionAndContext = e.getValue("Extension") + "@" + e.getValue("Context");
		String agentName = getChannelFactory().agentNameFromChannel(channel);
		if (logSteps) {
			log.info("Initial AgentName is " + agentName);
		}
		ACDMember agent = getChannelFactory().getAgentByExtensionAndContext(extensionAndContext);
		if (agent == null) {
			agent = getChannelFactory().getAgent("Local/" + extensionAndContext);
			if (agent != null) {
				log.info("By Local/" + extensionAndContext + ": " + agent.getName());
			}
		} else {
			log.info("By extension and context " + extensionAndContext + ": " + agent.getName());
		}
		String uniqueID = e.getValue("Uniqueid");
		if (logSteps) {
			if (agent == null) {
				log.info("Agent is null");
			} else {
				log.info("Agent is " + agent.getName());
			}
		}
		String application;

		boolean handleDial = false;
		boolean handleRetry = false;

		// A matching agent becomes the call's floating agent when the call has no agent. An unset
		// channel is marked suitable (0), which lets a later single-target dial set the device.
		if (agent != null) {
			log.info("Got agent from exten@context is " + agent + " channel " + channel
					+ " " + channel.getSuitableForDevice());
			Call call = channel.getCall();
			if (call != null && call.getAgent() == null) {
				((PrivilegedCall)call).setFloatingAgent(agent);
			}
			if (channel.getSuitableForDevice() == -1) {
				channel.setSuitableForDevice(0);
			}
		}

		// The ignore flag is checked only after the agent and suitability steps, so those steps
		// still apply to an ignored Newexten.
		if (channel != null && channel.isIgnoreNextNewexten()) {
			log.info("Ignoring newexten on " + channel);
			return;
		}

		application = e.getValue("Application");
		if ("Dial".equals(application)) {
			handleDial = true;
		} else if ("RetryDial".equals(application)) {
			handleDial = true;
			handleRetry = true;
		}

		if (handleDial) {
			log.info("Handling dial.");

			// A new Dial from the agent channel of an answered call is treated as a transfer. The
			// other caller's call gets reason 5 and its channel is disconnected, but only when the
			// caller has a monitor.
			if (channel.getCall() != null && channel.getCall().getAgent() != null && channel.equals(((PrivilegedCall)channel.getCall()).getAgentChannel()) && channel.getCall().isAnswered()) {
				log.info("Another dial on agent channel for " + channel.getCall().getAgent()
						+ "- must be a transfer. " + channel.getCall().getAgent().getAnswered());
				OrderlyStatsACDCaller otherCaller = (OrderlyStatsACDCaller) channel.getACDCaller();
				if (otherCaller == null) {
					// do nothing
				} else if (otherCaller.getCall() == null) {
					// do nothing
				} else {
					ACDMember otherAgent = otherCaller.getConnectedAgent();
					log.info("Other caller is " + otherCaller + " " + otherCaller.getQueueName()
							+ ":" + otherCaller.getStatsQueueName() + " " + otherAgent);
					ACDMonitor monitor = getMonitor(otherCaller);
					if (monitor != null) {
						otherCaller.getCall().setReason(5);
						((PrivilegedChannel)otherCaller.getChannel()).disconnect();
					}
				}
			}

			String appData = e.getValue("AppData");

			// RetryDial targets follow the third "|". "ann|10|2|SIP/201|30" becomes "SIP/201|30",
			// which the cut below reduces to "SIP/201". With fewer than three "|" the method
			// returns.
			if (handleRetry) {
				int i = appData.indexOf("|");
				if (i == -1) {
					return;
				}

				i = appData.indexOf("|", i + 1);
				if (i == -1) {
					return;
				}

				i = appData.indexOf("|", i + 1);
				if (i == -1) {
					return;
				}
				appData = appData.substring(i + 1);
			}

			// Options are cut off at the first "|" or ",", so "SIP/201,30,tT" becomes "SIP/201".
			int splitPos = appData.indexOf("|");
			if (splitPos != -1) {
				appData = appData.substring(0, splitPos);
			}

			splitPos = appData.indexOf(",");
			if (splitPos != -1) {
				appData = appData.substring(0, splitPos);
			}

			agentName = null;

			ACDCaller caller = getChannelFactory().getCaller(channel);

			LinkedList<String> agentNames = new LinkedList<>();
			String firstName = null;
			boolean unsuitableForDevice = false;
			// Targets are split on "&". "SIP/201&SIP/202" yields two names. Each raw target is
			// stored as a dial parameter before its name is normalised. Any "&" marks the channel
			// unsuitable, since several devices ring.
			while (appData != null && appData.length() > 0) {
				log.info("AppData is " + appData);
				splitPos = appData.indexOf("&");
				if (splitPos != -1) {
					agentName = appData.substring(0, splitPos);
					appData = appData.substring(splitPos + 1);
					unsuitableForDevice = true;
				} else {
					agentName = appData;
					appData = null;
				}
				channel.addDialParameter(agentName);
				agentName = ACDFactoryHelper.agentNameFromName(agentName);
				log.info("Agent name is " + agentName);

				agentNames.add(agentName);

				if (firstName == null) {
					firstName = agentName;
				}
			}

			// For a single target, agentName still holds that one name. The channel is marked
			// unsuitable when the name is not a valid device.
			if (channel != null) {
				if (unsuitableForDevice) {
					channel.setSuitableForDevice(1);
				} else if (!ACDFactoryHelper.isValidDevice(Device.make(agentName), true, true, true, log)) {
					log.info(agentName + " is not suitable for device.");
					channel.setSuitableForDevice(1);
				}
			}

			// An unanswered caller in the INBOUND queue whose call already has an agent uses that
			// agent instead of the exten@context match.
			if (caller != null && caller.getQueueName() != null && "INBOUND".equals(caller.getQueueName()) && !caller.isAnswered()) {
				ACDMember inboundAgent = caller.getCall().getAgent();
				if (inboundAgent != null) {
					if (agent != null && agent.equals(inboundAgent)) {
						log.info("Agent is the same as inboundAgent");
					} else {
						log.info("Using InboundAgent " + inboundAgent);
						agent = inboundAgent;
					}
				}
			}

			Call call = channel.getCall();

			if (agent != null) {
				log.info("Got agent " + agent.getName() + " for extenAndContext " + extensionAndContext
						+ " " + "uniqueID " + uniqueID);
			} else if (call != null) {
				// With no agent so far, the call's agent is used, but only when it is not the
				// dialling agent.
				agent = getDialledAgent(call);
				if (agent != null) {
					log.info("Got agent from call " + agent);
				}
			}

			if (agent != null) {
				// Channels whose ID contains "@oqdialler-" never get a device or a login from this
				// dial.
				if (channel.getID().indexOf("@oqdialler-") != -1) {
					log.info("Ignoring - dialler.");
					agent = null;
				} else {
					log.info(agent.getName() + " adding interfaces " + agentNames);

					// A device is set only for a single valid target on a channel still at 0. The
					// channel then goes to 1, so the device is set once per channel.
					if (agentNames.size() == 1) {
						String deviceID = agentNames.getFirst();
						Device device = Device.make(deviceID);

						if (!ACDFactoryHelper.isValidDevice(device, true, getLogger())) {
							log.info("DeviceID " + deviceID + " is not valid");
						}
						else if (channel.getSuitableForDevice() == 0) {
							agent.setDevice(device, true);
							channel.setSuitableForDevice(1);
						} else {
							log.info("ignoring device for " + agent + " to " + deviceID + " - channel "
									+ channel + " is unsuitable.");
						}
					}
				}
			}

			if (agent != null) {
				log.info("Retrieved agent is " + agent
						+ " - marking as pending ring from " + caller);
				makeSureAgentIsLoggedIn(agent, caller);
			}

			// Each dialled agent is also logged in. The agent already handled, and any agent whose
			// name equals that agent's device, are skipped.
			ACDMember storedAgent = agent;

			for (String anAgentNames : agentNames) {
				agentName = anAgentNames;
				agent = getChannelFactory().getAgent(agentName);
				if (agent == null) {
					continue;
				}
				if (storedAgent != null) {
					if (storedAgent.equals(agent))
					{
						log.info("Already stored for "+ storedAgent);
						continue;
					}
					if (storedAgent.getDevice() != null && storedAgent.getDevice().equals(agent.getName()))
					{
						log.info("Ignoring "+ agent + " as this is device for "+ storedAgent);
						continue;
					}
				}
				makeSureAgentIsLoggedIn(agent, caller);
			}
		}

	}

	/**
	 * Handle AgentCalled queue events when ringing is handled, then pass the
	 * event on to the superclass.
	 */
	public void handleQueueEvent(ACDManagerEvent e) {
		// AgentCalled can also arrive as a queue event. It is handled here when ringing is on and
		// is always forwarded to the superclass.
		if (handleRinging && "AgentCalled".equals(e.getType())) {
			handleAgentCalled(e);
		}
		super.handleQueueEvent(e);
	}

	/**
	 * Handle a New State event.
	 * 
	 * @param e the event.
	 */
	public void handleNewstate(ACDManagerEvent e) {
		if (!handleRinging) {
			return;
		}

		Channel channel = e.getChannel();
		// A ghost channel has no Channel object. It is let through with no change.
		if (channel == null) {
			//
			// Let Ghost Channels straight through
			//
			log.info("Null channel!");
			return;
		}

		// Each Newstate replaces the caller's caller ID with the one extracted from the event.
		String callerID = CallerIDHelper.extractCallerIDFromEvent(e, false);

		ACDCaller caller = channel.getACDCaller();
		if (caller == null) {
			log.info("Null caller!");
			return;
		}
		caller.setCallerID(callerID);

		String state;

		// Manager version 1.1 or later reports the state as ChannelStateDesc. Older versions use
		// State.
		if (e.getClient().getManagerVersion() >= 1.1) {
			state = e.getValue("ChannelStateDesc");
		} else {
			state = e.getValue("State");
		}

		// "Up" ends ringing on the channel's call. Any other state changes nothing here, whether
		// or not the call is answered.
		if ("Up".equals(state)) {
			factory.endRinging(e.getChannel().getCall(), true);
		} else {
			if (e.getChannel() != null && e.getChannel().getCall() != null) {
				if (e.getChannel().getCall().isAnswered()) {
					log.info("Ring detected on answered call - ignoring.");
					return;
				}
			}
		}
	}

	/**
	 * Handle a link with calls that are waiting having their recording activated if required
	 * @param e
	 */
	public void handleLink(ACDManagerEvent e) {

		// Takes both linked channels from the event and hands them to the channel-based overload.
		if (!handleRinging) {
			return;
		}

		ACDManagerEvent.LinkChannelResult res = e.getLinkChannels();

		Channel channel1 = res.channel1;
		Channel channel2 = res.channel2;

		handleLink(channel1, channel2, e);
	}

	/**
	 * Returns true only for channels on two different calls that both have callers and do not
	 * share an agent channel. When checkAttendedTransfer is set, one of the calls or callers must
	 * also be an attended transfer. Finally, one of the two directional checks below must pass.
	 */
	public boolean isAttendedTransferAgentLink(Channel channel1, Channel channel2, boolean checkAttendedTransfer) {
		ACDCaller caller1, caller2;
		if (channel1 == null || channel2 == null) {
			return false;
		}

		Call call1 = channel1.getCall();
		Call call2 = channel2.getCall();

		if (call1 == null || call2 == null) {
			return false;
		}

		if (call1.equals(call2)) {
			return false;
		}

		caller1 = call1.getCaller();
		caller2 = call2.getCaller();

		if (caller1 == null || caller2 == null) {
			return false;
		}

		// if neither are attended transfer we don't want to know about it.
		if (!caller1.isAttendedTransfer() && !caller2.isAttendedTransfer()
				&& !call1.isAttendedTransfer() && !call2.isAttendedTransfer()
				&& checkAttendedTransfer) {
			log.info("Neither caller is attended transfer.");
			return false;
		}

		log.info("---------------------------");
		log.info("Channel1 " + channel1 + " Call 1 " + call1);
		log.info("Channel2 " + channel2 + " Call 2 " + call2);

		PrivilegedCall pCall1 = (PrivilegedCall) call1;
		PrivilegedCall pCall2 = (PrivilegedCall) call2;

		if (pCall1.getAgentChannel() != null
				&& pCall2.getAgentChannel() != null) {
			if (pCall1.getAgentChannel().equals(pCall2.getAgentChannel())) {
				log.info("Same agent channel on both calls.");
				return false;
			}
		}

		// Either channel may be the agent's, so both orders are tried. A match sets status on the
		// transfer details.
		if (isAttendedTransferAgentLinkInner(channel1, channel2)) {
			return true;
		}

		return isAttendedTransferAgentLinkInner(channel2, channel1);

	}

	private boolean isAttendedTransferAgentLinkInner(Channel agentChannel, Channel transferChannel) {

		Call agentCall = agentChannel.getCall();
		Call transferCall = transferChannel.getCall();

		log.info("Agent call " + agentCall);
		log.info("Transfer call " + transferCall);

		// The transfer side must be an attended transfer and the agent side must not be. The agent
		// channel must also be the transferring agent channel recorded in the details.
		if (!transferCall.isAttendedTransfer()) {
			log.info("Transfer call is not attended transfer "+transferCall);
			return false;
		}

		if (agentCall.isAttendedTransfer()) {
			log.info("Agent call is attended transfer.");
			return false;
		}
		if  (transferCall.getAttendedTransferDetails() != null) {
			transferCall.getAttendedTransferDetails();
			if(agentChannel.equals(transferCall.getAttendedTransferDetails().getTransferringAgentChannel())) {
				log.info("Agent channel is transferringAgentChannel");
				// Sets status to 1 on the attended transfer details, so this check also changes
				// state.
				transferCall.getAttendedTransferDetails().status = 1;

				return true;
			}
		}

		log.info("Not an agent link.");
		return false;

	}

	/**
	 * Handle a link with calls that are waiting having their recording activated if required
	 * @param channel1
	 * @param channel2
	 * @param e
	 */
	public void handleLink(Channel channel1, Channel channel2, ACDManagerEvent e) {
		log.info("RingingACDController HANDLE LINK");
		// Recording is handled before any other check, including for attended-transfer links and
		// ghost channels.
		AsteriskAgentACDMonitor.handleRecording(channel1, channel2, log);

		// A link that completes an attended transfer leaves ringing and suitability untouched.
		if (isAttendedTransferAgentLink(channel1, channel2, true)) {
			log.info("Not ending ring - attended transfer agent link.");
			return;
		}

		if (channel1 == null || channel2 == null) {
			//
			// don't need to do anything, this is
			// a ghost channel.
			//
			return;
		}

		log.info("Device suitability " + channel1 + " " + channel1.getSuitableForDevice() + " "
				+ channel2 + " " + channel2.getSuitableForDevice());

		// The two halves of the same local channel pair linking each other carry no device
		// information.
		if (channel1.equals(channel2.getOtherLocalChannel())) {
			//
			// then this is not interesting.
			//
			return;
		}

		// Since 1 > 0 > -1, the higher value spreads to both channels: -1 and 0 both become 0, and
		// 0 and 1 both become 1.
		int newSuitability = Math.max(channel1.getSuitableForDevice(), channel2.getSuitableForDevice());
		if (channel1.getSuitableForDevice() != newSuitability) {
			channel1.setSuitableForDevice(newSuitability);
		}
		if (channel2.getSuitableForDevice() != newSuitability) {
			channel2.setSuitableForDevice(newSuitability);
		}
	}

	/**
	 * Set the channel's agent from its technology and the dialstring if it has none.
	 * 
	 * @param channel
	 * @param dialstring
	 */
	private void doAgentFromDialstring(Channel channel, String dialstring) {

		ACDMember agent;
		// A channel that already has an agent keeps it.
		if (((PrivilegedChannel)channel).getChannelAgent() != null) {
			return;
		}

		String tech = ChannelFactory.extractTech(channel);
		// The name is the channel's technology plus the dialstring. For example, "SIP" and "201"
		// give "SIP/201".
		String agentName = tech + "/" + dialstring;

		agent = getChannelFactory().getAgent(tech + "/" + dialstring);

		log.info("Agent for " + agentName + " is " + agent);
		if (agent != null) {
			((PrivilegedChannel)channel).setChannelAgent(agent);
		}
	}
	
	private void doAgentFromDialParameter(Channel channel, String dialParameter) {

		ACDMember agent;
		// A channel that already has an agent keeps it. Otherwise the dial parameter is looked up
		// as an agent name exactly as stored.
		if (((PrivilegedChannel)channel).getChannelAgent() != null) {
			return;
		}

		agent = getChannelFactory().getAgent(dialParameter);

		log.info("Agent for " + dialParameter + " is " + agent);
		if (agent != null) {
			((PrivilegedChannel)channel).setChannelAgent(agent);
		}
	}	

	/**
	 * Handle a dial event by adding the dialstring to the destination channel.
	 * 
	 * @param e
	 */
	public void handleDial(ACDManagerEvent e) {

		if (!handleRinging) {
			return;
		}

		Channel sourceChannel;
		Channel destinationChannel;

		sourceChannel = DialHelper.getSourceChannel(e);
		destinationChannel = DialHelper.getDestinationChannel(e);

		if (sourceChannel == null) {
			log.info("No source channel.");
			return;
		}
		if (destinationChannel == null) {
			log.info("No destination channel.");
			return;
		}

		String diallingCallerID = null;

		// The dialstring field is read under both spellings, "Dialstring" and "DialString".
		String dialString = e.getValue("Dialstring");

		if (dialString == null) {
			dialString = e.getValue("DialString");
		}

		if (dialString != null) {
			diallingCallerID = extractDiallingCallerIDFromDialstring(dialString);
			log.info("Got dialString " + dialString + " so CallerID is " + diallingCallerID);
			doAgentFromDialstring(destinationChannel, dialString);
		}

		// This falls back to the dial parameters that handleNewexten stored on the source. A
		// single String is used once and then replaced with null. A list gives up its first entry
		// on each Dial event, so successive dials map to targets in order.
		if (diallingCallerID == null && sourceChannel.getDialParameters() != null) {
			Object dialParameters = sourceChannel.getDialParameters();
			log.info("Source channel has dialParameters " + dialParameters);
			if (dialParameters instanceof String) {
				doAgentFromDialParameter(destinationChannel, (String)dialParameters);
				sourceChannel.addDialParameter(null);
				diallingCallerID = extractDiallingCallerIDFromDialstring((String) dialParameters);
			} else {
				@SuppressWarnings("unchecked")
				ArrayList<String> dp = (ArrayList<String>) dialParameters;
				String dialParameter = dp.remove(0);
				doAgentFromDialParameter(destinationChannel, dialParameter);
				if (dp.size() == 0) {
					sourceChannel.addDialParameter(null);
				}
				diallingCallerID = extractDiallingCallerIDFromDialstring(dialParameter);
			}
		}

		// Further fallbacks follow in order: the caller ID stored on the source from OQOutboundID,
		// then any caller ID already on the destination.
		if (diallingCallerID == null && sourceChannel.getCallerIDFromDial() != null) {
			log.info("Null dialstring - but we have diallingCallerID on the sourceChannel "
					+ sourceChannel.getCallerIDFromDial());
			diallingCallerID = sourceChannel.getCallerIDFromDial();
		}

		if (diallingCallerID == null && destinationChannel.getCallerIDFromDial() != null) {
			diallingCallerID = destinationChannel.getCallerIDFromDial();
			log.info("Pre-existing callerIDFromDial is " + diallingCallerID);
		}

		// The result is written even when it is null, replacing whatever the destination held.
		destinationChannel.setCallerIDFromDial(diallingCallerID);

		log.info("Source is " + sourceChannel + " " + sourceChannel.getSuitableForDevice() + " "
				+ sourceChannel.getCall());
		log.info("Destination is " + destinationChannel + " "
				+ destinationChannel.getSuitableForDevice() + " " + destinationChannel.getCall());

		// The destination's current caller is recorded as replaced before the calls are joined by
		// the dial.
		destinationChannel.setReplacedACDCaller(destinationChannel.getACDCaller());

		// Suitability is passed along. A source at 1 makes the destination 1. A source at 0 sets
		// an unset destination to 0, or the other end of a local destination. A source at -1
		// changes nothing.
		if (sourceChannel.getSuitableForDevice() == 1) {
			log.info("Source channel is unsuitable.");
			destinationChannel.setSuitableForDevice(1);
		} else if (sourceChannel.getSuitableForDevice() == 0) {
			Channel channelForTest = destinationChannel;
			if (destinationChannel.isLocalChannel()) {
				channelForTest = destinationChannel.getOtherLocalChannel();
			}
			if (channelForTest.getSuitableForDevice() == -1) {
				log.info("Source channel suitable and destination channel " + channelForTest + " unset.");
				channelForTest.setSuitableForDevice(0);
			}
		}

		log.info("Ringing 1");

		// DAHDI devices are not allowed when a device is taken from a Dial event.
		associateDeviceWithAgentInDial(sourceChannel, destinationChannel, false);

		//
		// Set caller to be being dialled from the other source.
		//
		((PrivilegedCall)sourceChannel.getCall()).dial(destinationChannel.getCall());
		
		AsteriskAgentACDMonitor.handleRecording(sourceChannel, destinationChannel, log);
		
		String sourceCallerID = CallerIDHelper.extractCallerIDFromEvent(e, false);
		
		// A caller whose caller ID is unknown takes a known caller ID carried by the event.
		if (sourceCallerID != null && sourceChannel.getACDCaller() != null 
			&& sourceChannel.getACDCaller().isUnknown() && !Helper.isUnknown(sourceCallerID)) {
			log.info("Got callerID from event "+sourceCallerID);
			sourceChannel.getACDCaller().setCallerID(sourceCallerID);			
		}

		log.info("Ringing 2 " + diallingCallerID);
		dialRinging(sourceChannel, destinationChannel, false);
	}

	/**
	 * Convenience method to pull the caller ID out of the dialstring.
	 * 
	 * @param input
	 * @return the part before any "@", after the last "/"
	 */
	public static String extractDiallingCallerIDFromDialstring(String input) {
		// Input must not be null. Anything from "@" on is removed, then anything up to the last
		// "/": "SIP/201@ctx" gives "201". "SIP/" ends with "/" and is returned as "SIP/".
		int atPos = input.indexOf("@");
		if (atPos != -1) {
			input = input.substring(0, atPos);
		}
		int slashPos = input.lastIndexOf("/");
		if (slashPos != -1 && !input.endsWith("/")) {
			input = input.substring(slashPos + 1);
		}
		return input;
	}

	private ACDMember getDialledAgent(Call call) {

		log.info("Call is " + call);
		log.info("Call agent " + call.getAgent() + " dialling agent " + call.getDiallingAgent());
		// The call's agent is returned only when it is set and is not the same object as the
		// dialling agent. Otherwise the result is null.
		if (call.getAgent() != null && call.getAgent() != call.getDiallingAgent()) {
			return call.getAgent();
		} else {
			return null;
		}

	}

	/**
	 * Make sure the dialled agent is logged in to the caller's queue.
	 * 
	 * @param callerChannel
	 * @param agentChannel
	 * @param sure
	 */
	private void dialRinging(Channel callerChannel, Channel agentChannel, boolean sure) {
		log.info("dialRinging called callerChannel " + callerChannel
				+ " agentChannel " + agentChannel + " " + sure);

		if (agentChannel == null) {
			//
			// No way to figure out who it was
			//
			log.info("agentChannel is null - returning");
			return;
		}

		ACDMember agent;

		// The agent comes from the agent channel's call, and the caller from the calling channel.
		// Both are needed to go on.
		agent = getDialledAgent(agentChannel.getCall());

		ACDCaller caller;
		caller = getChannelFactory().getCaller(callerChannel);

		if (agent != null) {
			log.info("Agent is " + agent.getName());
		}
		if (caller != null) {
			log.info("Caller is " + ((PrivilegedCaller)caller).getChannel());
		}

		if (agent == null || caller == null) {
			return;
		}

		//
		// Skip when the agent's own channel is in the INBOUND queue
		//
		ACDCaller agentCaller;
		agentCaller = getChannelFactory().getCaller(agentChannel);
		// When the agent channel itself is a caller in the INBOUND queue, no login is done.
		if (agentCaller != null && agentCaller.isInQueue("INBOUND")) {
			return;
		}

		makeSureAgentIsLoggedIn(agent, caller);
	}

	/**
	 * Handle an AgentCalled event: mark the agent as ringing for the caller and
	 * notify the caller's monitor.
	 * 
	 * @param e
	 */
	public void handleAgentCalled(ACDManagerEvent e) {
		if (!doHandleAgentCalled) {
			return;
		}

		String agentName = AsteriskAgentACDMonitor.getAgentName(e, this.getAccount());
		log.info("Agent Name is: " + agentName);

		// The calling channel is read from ChannelCalling, with Channel as a fallback. Without
		// either, the event is dropped.
		String callerChannelStr = e.getValue("ChannelCalling");
		if (callerChannelStr == null) {
			callerChannelStr = e.getValue("Channel");
		}
		log.info("Caller Channel Str is " + callerChannelStr);

		if (callerChannelStr == null) {
			log.info("Cannot find caller channel. Returning.");
			return;
		}

		// A null caller means the calling channel is not known to this factory, and only a log
		// line follows.
		ACDCaller caller = getChannelFactory().getCaller(e.getClient(), callerChannelStr);

		// Stays false here and is only passed on.
		boolean sure = false;

		if (caller != null) {
			log.info("Caller is " + caller);
			ACDMember agent = getChannelFactory().getAgent(agentName);

			if (agent == null) {
				log.info("Ringing for null agent: " + agentName);
				return;
			}

			Channel agentChannel = e.getChannel("DestinationChannel");
			if (agentChannel == null) {
				agentChannel = e.getChannel("DestChannel");
			}
			log.info("Destination channel is " + agentChannel);
			// With no destination channel, only the agent's login is checked. An agent that is not
			// a local interface is still marked ringing on the calling channel's call.
			if (agentChannel == null) {
				agentCalledAgentChannelUnknown(agent, caller, sure);
				if (agent != null && !agent.isLocalInterface()) {

					Channel callerChannel = getChannelFactory().getChannelByID(e.getClient(), callerChannelStr);
					agent.ringing(null, callerChannel.getCall());
				}
			} else {

				Channel callerChannel = e.getChannel("ChannelCalling");
				if (callerChannel == null) {
					callerChannel = e.getChannel();
				}
				log.info("Caller channel is " + callerChannel);

				// For a local destination, the agent goes on the other end of the pair and the
				// caller on this end. Ringing then uses the call of the other end.
				if (agentChannel.isLocalChannel()) {
					log.info("Getting other local channel");
					Channel otherAgentChannel = agentChannel.getOtherLocalChannel();
					((PrivilegedChannel) otherAgentChannel).setChannelAgent(agent);
					((PrivilegedChannel) agentChannel).setChannelCaller(caller);

					agentChannel = otherAgentChannel;
				} else {
					log.info("Agent channel is real channel.  We can set the agent but not the caller.");
					((PrivilegedChannel) agentChannel).setChannelAgent(agent);
				}
				log.info("Agent channel is " + agentChannel + " " + agentChannel.getCall());
				agent.ringing(null, agentChannel.getCall());

			}

			caller.getQueueName();

			AsteriskAgentACDMonitor monitor = getMonitor(caller);

			log.info("Monitor is " + monitor);
			if (monitor != null) {
				// The monitor's agentCalled flag is switched on the first time, before the monitor
				// is told which agent is ringing for which caller.
				if (!monitor.hasAgentCalled()) {
					monitor.setAgentCalled(true);
				}
				monitor.agentCalled(agent, caller);
			}

		} else {
			log.info("Call from caller " + callerChannelStr + " not in this queue.");
		}
	}

	public void agentCalledAgentChannelUnknown(ACDMember agent, ACDCaller caller, boolean sure) {
		//
		// There was no agent channel, so only the agent's login can be checked.
		//

		if (agent != null && caller != null) {
			log.info("Got no destination channel so this is useless.");
			makeSureAgentIsLoggedIn(agent, caller);
		} else {
			log.severe("Agent call with agent " + agent + " caller " + caller + " NOT ALLOWED");
			Helper.stack(log);
		}
	}

	public boolean checkChannel(Channel channel) {
		// IDs starting with "bridge/" or "park/", in any case, are rejected. "Bridge/0x1" gives
		// false, and other channels give true.
		if (channel.getID().toLowerCase().startsWith("bridge/")) {
			return false;
		}
		if (channel.getID().toLowerCase().startsWith("park/")) {
			return false;
		}
		return true;
	}

}
