package com.evdelix.orderlyq.phone.io;

import com.evdelix.acd.agent.ACDMember;
import com.evdelix.acd.call.Call;
import com.evdelix.acd.call.PrivilegedCall;
import com.evdelix.acd.caller.ACDCaller;
import com.evdelix.acd.caller.PrivilegedACDCaller;
import com.evdelix.acd.caller.PrivilegedCaller;
import com.evdelix.acd.channel.Channel;
import com.evdelix.acd.factory.ACDFactoryHelper;
import com.evdelix.acd.factory.ACDManagerEvent;
import com.evdelix.acd.factory.ChannelFactory;
import com.evdelix.acd.queue.AgentACDMonitor;
import com.evdelix.formatting.Helper;
import com.evdelix.orderlyq.realtime.ActiveMember;
import com.evdelix.orderlyq.realtime.ActiveXML;
import com.evdelix.orderlystats.acd.OrderlyStatsACDCaller;

import java.util.Date;

/**
 * InboundMonitor handles inbound clients.
 */
public class InboundMonitor extends IOMonitor {

	public static int allowLocalChannels = 0;

	/**
	 * Creates a new instance of InboundMonitor for the specified queue and
	 * monitor.
	 * 
	 * @param queueName
	 * @param m
	 */
	public InboundMonitor(final String queueName, final AgentACDMonitor m) {
		super(queueName, m);
	}

	/**
	 * Creates a new instance of InboundMonitor for the specified queue.
	 * 
	 * @param queueName 
	 */
	public InboundMonitor(final String queueName) {
		super(queueName);
	}

	public void handleManagerEvent(final ACDManagerEvent e) {
		super.handleManagerEvent(e);

		/**
		 * At this point, we handle Newexten and Dial events. Both of these
		 * represent a call being established to an agent.
		 */
		if ("Newexten".equals(e.getType())) {
			if (ACDController.handleNewexten) {
				if (ACDController.shouldNewextenBeHandled(e)) {
					handleNewexten(e);
				}
			}
		} else if ("Dial".equals(e.getType()) || "DialBegin".equals(e.getType())) {
			handleDial(e);
		}
	}

	@Override
	public void join(Call call, Date since) {
		log.info("Call joining inbound " + call);
		ACDMember member = call.getAgent();
		ACDCaller caller = call.getCaller();
		if (member == null) {
			log.info("Null agent!");
			return;
		}

		Channel ringingChannel = ((PrivilegedCall) call).getAgentChannel();
		Channel callerChannel = ((PrivilegedCaller) caller).getChannel();
		log.info("Agent " + member + " Ringing " + ringingChannel + " callerChannel "
				+ callerChannel + " " + caller);

		// if the call is already in another queue, disconnect it from there
		if (!contains(call)) {
			if (call.getQueueName() != null) {
				log.info("Call is already in a queue!");
				if (call.getCaller() != null && call.getCaller().isAnswered()) {
					call.setReason(5);
				}
				((PrivilegedCall) call).notifyDisconnect(call.getCaller().getReason());
			}
		}

		Call ringing = null;

		// if we already know the call is ringing, don't set ringing again.
		if (!member.isBeingRungBy(call)) {
			member.ringing(ringing, call);
		}
		member.queuePresent(getName());

		boolean internal = ACDController.isInternal(call);

		if (internal) {
			((OrderlyStatsACDCaller) caller).setStatsQueueName("INTERNAL");
			log.info("INTERNAL CALLER JOINING INBOUND");
		}

		super.join(call, since);

		if (!internal) {
			return;
		}

		// now we need to FAKE a call join as if it's an outbound called party
		ACDCaller otherCaller = call.getCalled();

		ActiveMember diallingAgent = (ActiveMember) call.getDiallingAgent();

		log.info("INTERNAL CALLER FAKE JOINING OUTBOUND");
		ActiveXML.copyCallerForInternal(caller, otherCaller);

		log.info("Caller is " + caller);
		log.info("Called is " + otherCaller);

		// ..this jams the uniqueid in for Active Client
		((PrivilegedCall) call).copyKey(diallingAgent, "OUTBOUND");

		log.info("Also have dialling agent " + diallingAgent);

		String xml = ActiveXML.createRingingXML(diallingAgent, otherCaller, call);
		diallingAgent.send(xml, true);

		// also show the call as queued in the outbound queue for the dialling agent
		xml = ActiveXML.createQueuedXML(getOtherIOMonitor(), otherCaller, call, true);
		diallingAgent.send(xml, true);
	}

	/**
	 * Override of superclass method to send established events to the
	 * dialling agent of an internal call.
	 */
	@Override
	public void answer(Call call, Date when) {
		try {
			log.info("INBOUND MONITOR OVERRIDE " + call);
			boolean internal = ACDController.isInternal(call);
			if (!internal) {
				return;
			}
			log.info("INTERNAL CALLER FAKE ANSWERING OUTBOUND");
			ACDCaller otherCaller = call.getCalled();
			ACDMember diallingAgent = call.getDiallingAgent();
			ActiveXML.copyCallerForInternal(call.getCaller(), otherCaller);

			String xml = ActiveXML.createEstablishedXML(getOtherIOMonitor(), diallingAgent,
					otherCaller, call);
			((ActiveMember) diallingAgent).send(xml, true);
		} finally {
			super.answer(call, when);
		}
	}

	/**
	 * Override of superclass method to send unqueued events to the dialling
	 * agent of an internal call.
	 */
	@Override
	public void abandon(Call call, Date when) {
		try {
			log.info("INBOUND MONITOR OVERRIDE");
			boolean internal = ACDController.isInternal(call);
			if (!internal) {
				return;
			}
			log.info("INTERNAL CALLER FAKE ABANDON OUTBOUND");
			ACDCaller otherCaller = call.getCalled();
			ACDMember diallingAgent = call.getDiallingAgent();
			ActiveXML.copyCallerForInternal(call.getCaller(), otherCaller);

			String xml = ActiveXML.createUnqueuedXML(getOtherIOMonitor(), otherCaller, call);
			((ActiveMember) diallingAgent).send(xml, true);
		} finally {
			super.abandon(call, when);
		}
	}

	/**
	 * Override of superclass method to send cleared events to the dialling
	 * agent of an internal call.
	 */
	@Override
	public void end(Call call, Date when, int reason) {
		try {
			log.info("INBOUND MONITOR OVERRIDE");
			boolean internal = ACDController.isInternal(call);
			if (!internal) {
				return;
			}
			log.info("INTERNAL CALLER FAKE END OUTBOUND");
			ACDCaller otherCaller = call.getCalled();
			ACDMember diallingAgent = call.getDiallingAgent();
			ActiveXML.copyCallerForInternal(call.getCaller(), otherCaller);

			String xml = ActiveXML.createClearedXML(getOtherIOMonitor(), diallingAgent,
					otherCaller, call);
			((ActiveMember) diallingAgent).send(xml, true);
		} finally {
			super.end(call, when, reason);
		}
	}

	private Channel checkForJoin(Channel channel) {
		// check that we can actually join inbound
		if (channel == null) {
			return channel;
		}

		log.info("Call is " + channel.getCall());

		ChannelFactory factory = (ChannelFactory) this.getFactory();
		ACDCaller caller = factory.getCaller(channel);

		if (caller == null) {
			log.info("Caller is null.");
			return null;
		}

		log.info("Checking " + channel + " Manager is " + super.getController());
		Helper.stack(log);

		ACDCaller ringingCaller = channel.getRingingCaller();
		log.info("Ringing caller for " + channel + " is " + ringingCaller);
		// maybe we're a local channel . . we were ringing a caller . .
		if (ringingCaller != null && ringingCaller.getQueueName() != null) {
			log.info("Ringing caller " + channel.getRingingCaller() + " is in "
					+ channel.getRingingCaller().getQueueName() + " and so may not join Inbound.");
			return null;
		}

		// or maybe we're a local channel coming in from somewhere else?
		if (channel.isLocalChannel()) {
			Channel otherLocalChannel = channel.getOtherLocalChannel();
			if (otherLocalChannel != null) {
				ringingCaller = otherLocalChannel.getRingingCaller();
				log.info("Other channel ringingCaller is " + ringingCaller);
				if (ringingCaller != null && ringingCaller.getQueueName() != null) {
					log.info("Ringing caller " + ringingCaller + " is in "
							+ ringingCaller.getQueueName() + " and so may not join Inbound.");
					return null;
				}
			}
		}

		if (caller.getACDCaller() != null) {
			caller = caller.getACDCaller();
			log.info("Caller is " + caller + " in " + caller.getQueueName());
		}

		// prefer the caller's non-local channel over a local one
		if (channel.isLocalChannel() && ((PrivilegedCaller) caller).getChannel() != null
				&& !((PrivilegedCaller) caller).getChannel().isLocalChannel()) {
			log.info("Subbing " + ((PrivilegedCaller) caller).getChannel() + " for " + channel);
			channel = ((PrivilegedCaller) caller).getChannel(); // this is the
			// non local
			// one
		}

		String idFromEvent = channel.getID();
		Channel callerChannel = ((PrivilegedCaller) caller).getChannel();
		if (callerChannel != null) {
			if (callerChannel.isLocalChannel()) {
				log.info("Callers with local channel may not join inbound 1.");
				if (callerChannel.getCall() != null && callerChannel.getCall().isAttendedTransfer()) {
					log.info("Unless marked as end point.");
				} else {
					return null;
				}
			}
		}

		// refuse callers that are already in their queue
		boolean isInQueue = ((QueueACDController) getController()).isInQueue(caller, caller
				.getQueueName());

		if (isInQueue) {
			log.info("Caller " + caller + " is already in " + caller.getQueueName());
			return null;
		}

		return channel;
	}

	/**
	 * Handle Newexten - hangup requests from callers in this queue and Dial
	 * applications on other channels.
	 * 
	 * @param e 
	 * 
	 */
	public void handleNewexten(final ACDManagerEvent e) {

		Channel channel = e.getChannel();

		if (channel == null) {
			log.info("Null channel!");
			return;
		}

		Call jc = channel.getCall();

		ACDCaller caller = null;
		if (contains(jc)) { // if this queue contains this call, grab the
			// caller from it. Otherwise set to null.
			caller = jc.getCaller(); // might be null
		}

		// skip channels flagged to ignore the next Newexten
		if (channel != null && channel.isIgnoreNextNewexten()) {
			log.info("Ignoring this newexten on channel " + channel);
			return;
		}

		if (caller != null) {

			String application = e.getValue("Application");

			if ("NoOp".equals(application)) {

				String appData = e.getValue("AppData").toUpperCase();
				if (appData.startsWith("HANGUP")) {

					if (caller.isAnswered()) {
						log.warning("Attempt to hang up answered caller " + caller);
						return;
					}

					int reason = 2;

					try { // get it from the appData - for example HANGUP:AGENT
						String appString = appData.substring("HANGUP:".length());
						log.info("Hangup with reason " + appString + " for caller " + caller);
						if ("NOSTORE".equals(appString)) {
							caller.setStorable(false);
						} else if ("CALLER".equals(appString)) {
							reason = 0;
						} else if ("AGENT".equals(appString)) {
							reason = 1;
						} else if ("JUMPED".equals(appString)) {
							reason = 3;
						} else if ("TIMEDOUT".equals(appString)) {
							reason = 4;
						} else if ("TRANSFER".equals(appString)) {
							reason = 5;
						}

					} catch (Exception ex) {
						log.info("Hangup with reason " + reason + " for caller " + caller);
					}

					jc.setReason(reason); // set the reason so the call knows
					// this will be set as the reason
					// for handleEnd -> notifyDisconnect.

					QueueACDController mgr = (QueueACDController) this.getController();

					mgr.handleQueueHangup(e); // wraps up queuemember details

					mgr.handleHangup(e); // wraps up call details - forces end.

					if (!caller.isStorable()) {
						caller.setStorable(true); // if it wasn't storable before,
						// reset
					}

				}
			}
			return;
		}

		String application = e.getValue("Application");

		// Dial application: mark the caller for agent events
		if ("Dial".equals(application)) {

			ChannelFactory factory = (ChannelFactory) this.getFactory();
			caller = factory.getCaller(channel);

			if (caller == null) {
				log.info("No caller for " + channel);
				return;
			}

			if ("INBOUND".equals(caller.getQueueName())) {
				log.info("Caller " + caller + " already in INBOUND");
				return;
			}

			String appData = e.getValue("AppData");

			int whereDataMightEnd = appData.indexOf("|");

			if (whereDataMightEnd != -1) {
				appData = appData.substring(0, whereDataMightEnd);
			}

			whereDataMightEnd = appData.indexOf(",");

			if (whereDataMightEnd != -1) {
				appData = appData.substring(0, whereDataMightEnd);
			}

			String agentName = null;

			while ((appData != null) && (appData.length() > 0)) {

				log.info("INBOUND AppData is " + appData);

				int andpos = appData.indexOf("&");

				if (andpos != -1) {
					agentName = appData.substring(0, andpos);
					appData = appData.substring(andpos + 1);
				} else {
					agentName = appData;
					appData = null;
				}

				agentName = ACDFactoryHelper.agentNameFromName(agentName);
				log.info("Agent name is " + agentName);

				ACDMember agent = this.getAgent(agentName);

				if (agent == null) {
					log.info("No agent found");
					continue;
				}

				log.info("Agent is " + agent.getName());

				String uniqueid = e.getValue("Uniqueid");

				log.info("Caller is " + caller);

				if (checkForJoin(channel) == null || checkForJoin(((PrivilegedCaller) caller).getChannel()) == null) {
					log.info("Callers with local channel may not join inbound 2.");
					return;
				}

				((PrivilegedACDCaller) caller).setACDCallID(uniqueid);
				((PrivilegedACDCaller) caller).setAgentEvents(true);
				return;

			}

		}

		if (channel.getACDCaller() != null && "INBOUND".equals(channel.getACDCaller().getQueueName())) {
			log.info("Channel's acdCaller " + channel.getACDCaller() + " already in INBOUND.");
			return;
		}

		// look for a local channel agent for this extension
		String exten = e.getValue("Extension");
		String context = e.getValue("Context");

		String tech = "Local";
		String channelName = tech + "/" + exten + "@" + context;

		if (this.getFactory() == null) {
			return;
		}

		ACDMember agent = this.getFactory().getAgent(channelName);

		if (agent == null) {
			return;
		}

		log.info("Agent is " + agent);
		caller = jc.getCaller();

		log.info("Caller is " + caller);
		log.info("Caller channel is " + ((PrivilegedCaller) caller).getChannel());
		
		if (checkForJoin(channel) == null || checkForJoin(((PrivilegedCaller) caller).getChannel()) == null) {
			log.info("Callers with local channel may not join inbound 3.");
			return;
		}

		String uniqueid = e.getValue("Uniqueid");

	}

	/**
	 * join by looking up by key
	 * 
	 * @param uniqueID
	 * @param agent
	 * @param channel
	 * @param caller
	 * @param when
	 */
	public void joinFromNewexten(String uniqueID, final ACDMember agent, final Channel channel,
			final ACDCaller caller, final Date when) {

		join(channel.getCall(), when);
		PrivilegedCaller permissions = (PrivilegedCaller) caller;
		permissions.setACDCallID(uniqueID);

		((PrivilegedACDCaller) caller).setAgentEvents(true);

	}

	/**
	 * Handles a Dial event, joining the destination call to this queue when a
	 * real caller (or an attended transfer) dials an agent.
	 * 
	 * @param e 
	 */
	public void handleDial(final ACDManagerEvent e) {

		log.info("Inbound handleDial");
		// source
		Channel src = DialHelper.getSourceChannel(e);

		if (src == null) {
			log.info("No source channel.");
			return;
		}

		Channel dest = null;
		ACDMember agent = null;

		dest = DialHelper.getDestinationChannel(e);
		if (dest == null) {
			log.info("No destination channel.");
			return;
		}

		agent = dest.getCall().getAgent();

		log.info("Agent is " + agent);
		if (agent == null) {
			return;
		}

		if (isInQueueForIO(src.getCall())) {
			log.info("Source call is in queue " + src.getCall());
			return;
		}

		if (isInQueueForIO(dest.getCall())) {
			log.info("Destination call is in queue " + dest.getCall());
			return;
		}

		ACDCaller caller = src.getACDCaller();
		log.info("Caller for " + src + " is " + caller);

		if (caller != null && contains(caller.getCall())) {
			log.info("Already in queue: " + caller.getCall());
			return;
		}

		String callerNumber = e.getValue("CallerID");
		if ((callerNumber == null) || callerNumber.equals("")) {
			callerNumber = e.getValue("CallerIDNum");
		}

		String sourceUniqueID = e.getValue("SrcUniqueID");

		ACDCaller oldCaller = src.getACDCaller();
		if (oldCaller != null && oldCaller.getQueueName() != null) {
			log.info("Old caller " + oldCaller + " is in queue " + oldCaller.getQueueName()
					+ " - not joining.");
			return;
		}

		Call call = dest.getCall();
		log.info("Destination call is " + call);
		ACDCaller attACDCaller = src.getACDCaller();

		if ((call.getAgent() != null) && (attACDCaller != null)) {

			boolean doJoin = false;
			if (!((PrivilegedCaller) attACDCaller).getChannel().isLocalChannel()) {
				log.info("Real caller dialling agent " + call.getAgent());
				doJoin = true;
			} else if (src.getACDCaller().getCall().isAttendedTransfer()) {
				log.info("Attended transfer dialling agent " + call.getAgent());
				doJoin = true;
			}

			if (call.getAgent() != null && call.getAgent() == call.getDiallingAgent()) {
				log.info("The agent is a dialling agent. Not joining.");
				doJoin = false;
			}
			
			if (dest.isLocalChannel()) {
				log.info("Not dialling a real channel.");
				doJoin = false;
			}

			if (!doJoin) {
				return;
			}

			if (attACDCaller.getQueueName() != null) {
				log.info("Caller already in queue.");
				return;
			}

			join(call, getNow());
		}

	}

}
