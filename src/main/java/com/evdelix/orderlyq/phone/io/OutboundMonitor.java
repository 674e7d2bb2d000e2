/*
 * Watches manager events to find agents placing outbound calls and puts the called party into the
 * OUTBOUND queue. handleManagerEvent always hands the event to the IOMonitor parent first, then
 * sends Dial/DialBegin events to handleDial and caller ID change events to handleNewCallerID.
 * handleDial drops calls already queued, most local-channel and internal calls, and calls with no
 * agent it can find. It then finds the dialling agent through a chain of fallbacks, sets the
 * destination caller's caller ID and name, and calls join. join takes the call out of any other
 * queue, puts the caller in OUTBOUND and marks the agent ringing. getAgentForAnswer and
 * getAgentChannelForAnswer prefer the dialling agent stored on the call.
 */
package com.evdelix.orderlyq.phone.io;

import com.evdelix.acd.agent.ACDMember;
import com.evdelix.acd.call.Call;
import com.evdelix.acd.call.PrivilegedCall;
import com.evdelix.acd.caller.ACDCaller;
import com.evdelix.acd.caller.CallerHelper;
import com.evdelix.acd.caller.PrivilegedACDCaller;
import com.evdelix.acd.caller.PrivilegedCaller;
import com.evdelix.acd.channel.Channel;
import com.evdelix.acd.factory.ACDManagerEvent;
import com.evdelix.acd.factory.ChannelFactory;
import com.evdelix.acd.queue.AgentACDMonitor;
import com.evdelix.formatting.CallerIDHelper;
import com.evdelix.formatting.Helper;
import com.evdelix.orderlystats.acd.OrderlyStatsACDCaller;

import java.util.Date;

public class OutboundMonitor extends IOMonitor {

	/**
	 * Each instance's style field starts from this value, but both constructors shown then
	 * overwrite it with their argument. Value 2 has no case of its own in handleDial's switch, so
	 * it takes the default branch and uses the Newchannel name.
	 */
	public static int defaultOutboundCallerIDNameStyle = 2;

	static boolean debug = false;

	/**
	 * Picks the caller ID name source in handleDial: 0 gives no name, 1 the trunk name, 3 the
	 * Newchannel name with the NewCallerID name as fallback, 4 and 5 the NewCallerID name with the
	 * Newchannel name as fallback, and any other value the Newchannel name.
	 */
	int outboundCallerIDNameStyle = defaultOutboundCallerIDNameStyle;

	/**
	 * Passes the given AgentACDMonitor to the parent; the second constructor builds the parent
	 * from the queue name alone.
	 */
	public OutboundMonitor(String queueName, AgentACDMonitor monitor,
			int outboundCallerIDNameStyle) {
		super(queueName, monitor);
		this.outboundCallerIDNameStyle = outboundCallerIDNameStyle;
		Helper.stack(log);
	}

	public OutboundMonitor(String queueName,
			int outboundCallerIDNameStyle) {
		super(queueName);
		this.outboundCallerIDNameStyle = outboundCallerIDNameStyle;
		Helper.stack(log);
	}

	public void handleManagerEvent(ACDManagerEvent e) {
		super.handleManagerEvent(e);
		// The parent has already seen the event, so dial handling runs on top of the common
		// IOMonitor bookkeeping; either event name leads to the same handler.
		if ("Dial".equals(e.getType()) || "DialBegin".equals(e.getType())) {
			handleDial(e);
		}
		// Both spellings of the caller ID change event are accepted, and both lead to the same
		// handler.
		if ("Newcallerid".equals(e.getType())
				|| "NewCallerid".equals(e.getType())) {
			handleNewCallerID(e);
		}

	}

	/**
	 * Acts only on calls this monitor holds and that have a caller. It stores the caller ID taken
	 * from the event. If the stored value changed, it pushes the caller to the call's agent
	 * through the active monitor.
	 */
	public void handleNewCallerID(ACDManagerEvent e) {
		Channel channel = e.getChannel(false);
		if (channel == null) {
			log.info("Null channel.");
			return;
		}
		Call call = channel.getCall();
		if (!contains(call)) {
			return;
		}
		ACDCaller caller = call.getCaller();
		if (caller == null) {
			return;
		}
		String newCallerID = CallerIDHelper.extractCallerIDFromEvent(e, false);
		String oldCallerID = caller.getCallerID();
		caller.setCallerID(newCallerID);

		// Compares the value the caller actually kept rather than the one passed in, so the agent
		// is updated only for a real change.
		newCallerID = caller.getCallerID();
		if (!newCallerID.equals(oldCallerID) && getActiveMonitor() != null) {
			ACDMember agent = caller.getCall().getAgent();
			if (agent != null) {
				getActiveMonitor().updateAgent(agent, caller);
			}
		}
	}

	/**
	 * Needs an agent, a caller and an agent channel on the call; if any is missing it logs and
	 * returns without joining. It ends with agent events switched on for the caller.
	 */
	@Override
	public void join(Call call, Date time) {
		ACDCaller caller = call.getCaller();
		ACDMember agent = call.getAgent();
		Channel agentChannel = ((PrivilegedCall) call).getAgentChannel();
		log.info("Outbound.Join for call " + call);
		if (agent == null || caller == null || agentChannel == null) {
			log.info("Cannot join for " + agent + " " + caller + " "
					+ agentChannel);
			return;
		}

		// The ACD call ID is read before joining and written back after super.join, so the caller
		// keeps the same ID after the queue steps below.
		String acdCallID = ((PrivilegedCaller) caller).getACDCallID();
		Channel callerChannel = ((PrivilegedCaller) caller).getChannel();

		if (caller == null) {
			log.severe("Cannot join null caller.");
		}

		log.info("Got caller from factory: " + caller);
		log.info("Outbound join callerChannel: " + callerChannel + " caller: "
				+ caller + " callerID: " + caller.getCallerID() + " agent: "
				+ agent.getName() + " agentChannel: " + agentChannel);

		// A call already in another named queue is first ended there: reason 5 if its caller was
		// answered, then a disconnect notification with the caller's reason. Only then does it
		// join OUTBOUND.
		if (contains(call) || call.getQueueName() == null) {
			// fine
		} else {
			log.info("Call is already in queue " + call.getQueueName());
			if (call.getCaller() != null && call.getCaller().isAnswered()) {
				call.setReason(5);
			}
			((PrivilegedCall) call).notifyDisconnect(call.getCaller()
					.getReason());
		}

		// The join happens through the caller channel's call, and getNow is read again for each
		// step.
		callerChannel.getCall().getCaller().joinQueue("OUTBOUND", getNow());

		// The agent is set ringing for the caller's call and marked present in this queue before
		// the parent's join runs.
		agent.ringing(null, callerChannel.getCall());
		agent.queuePresent(getName());
		super.join(call, getNow());

		log.info("Caller's call is " + caller.getCall());
		log.info("Returned caller is " + caller);

		((PrivilegedCaller) caller).setACDCallID(acdCallID);
		((PrivilegedACDCaller) caller).setAgentEvents(true);

	}

	/**
	 * A non-local dialling agent channel is returned directly; a local one is logged and skipped,
	 * and the parent's choice is used instead.
	 */
	@Override
	public Channel getAgentChannelForAnswer(Call call) {
		Channel diallingAgentChannel = ((PrivilegedCall) call)
				.getDiallingAgentChannel();
		if (diallingAgentChannel != null) {
			if (diallingAgentChannel.isLocalChannel()) {
				log.info("Not using local diallingAgentChannel "
						+ diallingAgentChannel);
			} else {
				log.info("Using diallingAgentChannel " + diallingAgentChannel);
				return diallingAgentChannel;
			}
		}

		return super.getAgentChannelForAnswer(call);
	}

	/**
	 * The agent that placed the dial wins over the parent's lookup, so answer handling ties the
	 * call to the outbound agent.
	 */
	@Override
	public ACDMember getAgentForAnswer(Call call) {
		if (call.getDiallingAgent() != null) {
			log.info("Using diallingAgent " + call.getDiallingAgent()
					+ " from call " + call);
			return call.getDiallingAgent();
		} else {
			return super.getAgentForAnswer(call);
		}
	}

	public void handleDial(ACDManagerEvent e) {
		log.info("Outbound handleDial");
		Channel sourceChannel, destinationChannel;
		String dialString = null;

		// Each early return below leaves the event ignored and joins nothing. The source side is
		// checked fully before the destination channel is even looked up.
		sourceChannel = DialHelper.getSourceChannel(e);
		if (sourceChannel == null) {
			log.info("No source channel.");
			return;
		}
		Call sourceCall = sourceChannel.getCall();

		// A source call already held by an in/out queue is not counted again as a new outbound
		// call.
		if (isInQueueForIO(sourceCall)) {
			log.info("Source Call is in queue: " + sourceCall);
			return;
		}

		ACDCaller sourceCaller = sourceChannel.getACDCaller();
		log.info("sourceACDCaller is " + sourceCaller);
		log.info("source call is " + sourceCall);

		// Applies only to channels flagged as not suitable for a device that are also local. Such
		// a channel goes on if it masks an inner caller, or if it is an attended transfer. It also
		// goes on if its call has a dialling agent on a non-local channel, or on a local channel
		// that is an attended transfer.
		if (sourceChannel.getSuitableForDevice() != 0) {
			if (sourceChannel.isLocalChannel()) {
				log.info("Source caller is " + sourceCaller);

				if (sourceCaller != null
						&& sourceCaller.getACDCaller() != sourceCaller) {
					log
							.info("Channel "
									+ sourceChannel
									+ " is not suitable for device AND local but has an inner caller.  Allowing.");
				} else {
					log.info("Channel " + sourceChannel
							+ " is not suitable for device AND local.");

					// Both the dialling agent and its channel must be set for this branch;
					// otherwise the call goes on only as an attended transfer.
					if (sourceChannel.getCall() != null
							&& ((PrivilegedCall) sourceChannel.getCall())
									.getDiallingAgentChannel() != null
							&& sourceChannel.getCall().getDiallingAgent() != null

					) {
						log.info("We do have a dialling agent though "
								+ ((PrivilegedCall) sourceChannel.getCall())
										.getDiallingAgentChannel()
								+ " "
								+ sourceChannel.getCall().getDiallingAgent());

						if (((PrivilegedCall) sourceChannel.getCall())
								.getDiallingAgentChannel().isLocalChannel()) {
							if (sourceChannel.getACDCaller().getCall()
									.isAttendedTransfer()) {
								log
										.info("Allowing attended transfer call with local agent channel.");

							} else {
								log
										.info("Dialling agent's channel's caller is on local channel - not allowing.");
								return;
							}
						} else {
							log
									.info("Source channel's caller has a real channel- allowing.");
						}
					} else {
						// Example: a local channel with no inner caller, no dialling agent and no
						// attended transfer returns here.
						if (sourceChannel.getCall() != null
								&& sourceChannel.getCall()
										.isAttendedTransfer()) {
							log.info("But it is an attended transfer.");
						} else {
							return;
						}
					}
				}
			}
		}
		// Same queue test as for the source: a destination call already in an in/out queue is left
		// alone.
		destinationChannel = DialHelper.getDestinationChannel(e);
		if (destinationChannel == null) {
			log.info("No destination channel.");
			return;
		}

		log.info("destinationACDCaller is " + destinationChannel.getACDCaller());
		log.info("destination call is " + destinationChannel.getCall());

		if (isInQueueForIO(destinationChannel.getCall())) {
			log.info("Destination Call is in queue: "
					+ destinationChannel.getCall());
			return;
		}

		log.info("Source Channel: " + sourceChannel + " caller "
				+ sourceChannel.getACDCaller());
		String subEvent = e.getValue("SubEvent");
		// The dial end sub-event is dropped only after both channels are known, so the source and
		// destination checks still run and log for it.
		if (subEvent != null && "End".equals(subEvent)) {
			log.info("Ignoring dial end");
			return;
		}
		if (sourceChannel.getACDCaller() != null) {
			log.info("SourceChannel Caller Channel is "
					+ ((PrivilegedCaller) sourceChannel.getACDCaller())
							.getChannel());
		}

		// Now lets look at the sourceACDCaller and see what he says...

		if (sourceCaller != null
				&& ((PrivilegedCaller) sourceCaller).getChannel() != null
				&& ((PrivilegedCaller) sourceCaller).getChannel()
						.isLocalChannel()) {
			// OK hes come from a local channel, which under most
			// circumstances would not be allowed into queue.
			if (sourceCaller.isAttendedTransfer()) {
				log.info("Source " + sourceChannel
						+ " isAttendedTransfer, call " + sourceChannel.getCall());
				if (sourceCaller.getQueueName() != null) {
					log
							.info("Source end point caller "
									+ sourceCaller
									+ " is already in queue "
									+ sourceCaller.getQueueName());
					return;
				}
			} else {
				log.info("Callers from local channels may not join outbound.");
				// A local-channel caller that masks an inner caller may go on unless that inner
				// caller is already queued. With no inner caller object, it needs a dialling
				// agent.
				if (sourceCaller.getACDCaller() != sourceCaller) {
					ACDCaller innerCaller = sourceCaller.getACDCaller();
					log.info("Unless they are masking an inner caller: "
							+ innerCaller);

					if (innerCaller == null) {
						log.info("Call is " + sourceCall);
						log.info("Agents are " + sourceCall.getAgent() + " "
								+ sourceCall.getDiallingAgent() + " "
								+ ((Call) sourceCall).getDialledAgent());
						if (sourceCall.getDiallingAgent() == null) {
							return;
						}
						// else should be fine
					} else if (innerCaller.getQueueName() != null) {
						log.info("Inner caller " + innerCaller
								+ " already in queue "
								+ innerCaller.getQueueName());
						return;
					}

				} else {
					// Without an inner caller, a dialling agent is required. If that agent is also
					// the destination call's agent, the agent would be dialling itself and the
					// event is dropped.
					if (sourceChannel.getCall().getDiallingAgent() == null) {
						return;
					} else {
						log.info("Unless they have a dialling agent "
								+ sourceChannel.getCall().getDiallingAgent());
						if (sourceChannel.getCall().getDiallingAgent() == destinationChannel
								.getCall().getAgent()) {
							log
									.info("But not if they are dialling themselves (can be queue delivery call for masqAgents, for example.)");
							return;
						}
					}
				}
			}
		}
		log.info("Source Channel: " + sourceChannel.report());

		// The caller ID from the event is kept as a last way to find the agent, by outbound caller
		// ID, further down.
		String callerID = CallerIDHelper.extractCallerIDFromEvent(e, false);

		ACDMember agent = null;
		String agentName = null;
		Channel agentChannel = sourceChannel;
		boolean couldBeInternal = false;

		if (sourceCaller != null) {
			if (sourceCaller.getQueueName() != null) {
				log.info("Source caller " + sourceCaller
						+ " is already in queue " + sourceCaller.getQueueName());

				// A source caller in INBOUND may be starting an internal call, so it goes on with
				// couldBeInternal set. A source caller in any other queue ends handling here.
				if ("INBOUND".equals(sourceCaller.getQueueName())) {
					log.info("Could be an INTERNAL call...");
					couldBeInternal = true;
				} else {
					return;
				}
				// OK it could be trapped inbound, or it could be trapped as
				// INTERNAL call.

			}
			// Agent lookup on the source caller, first match wins: its connected agent, then the
			// agent of its channel's call (only while it is not queued), then the agent connected
			// to its agent channel (only when not possibly internal).
			if (sourceCaller.getConnectedAgent() != null) {
				log.info("Got from sourceCaller " + sourceCaller);
				agent = sourceCaller.getConnectedAgent();
				agentName = agent.getName();
			} else if (((PrivilegedCaller) sourceCaller).getChannel().getCall()
					.getAgent() != null
					&& sourceCaller.getQueueName() == null) {
				log.info("Got from sourceCaller call "
						+ ((PrivilegedCaller) sourceCaller).getChannel()
								.getCall());
				agent = ((PrivilegedCaller) sourceCaller).getChannel().getCall()
						.getAgent();
				agentName = agent.getName();
			} else if ((!couldBeInternal && ((PrivilegedACDCaller) sourceCaller)
					.getAgentChannel() != null)
					&& ((PrivilegedACDCaller) sourceCaller).getAgentChannel()
							.getConnectedAgent() != null) {
				log
						.info("Got from sourceCaller "
								+ sourceCaller
								+ " getAgentChannel() "
								+ ((PrivilegedACDCaller) sourceCaller)
										.getAgentChannel()
								+ " .getConnectedAgent() "
								+ ((PrivilegedACDCaller) sourceCaller)
										.getAgentChannel().getConnectedAgent());
				agent = ((PrivilegedACDCaller) sourceCaller).getAgentChannel()
						.getConnectedAgent();
				agentName = agent.getName();
			}
		}

		// Without a name yet, the source channel's connected agent is tried next, unless the call
		// may be internal. After that comes the call's dialling agent, whose channel, when known,
		// replaces the source channel as agentChannel.
		if (agentName == null) {
			if (sourceChannel.getConnectedAgent() != null && !couldBeInternal) {
				log.info("Found from connectedAgent");
				agent = sourceChannel.getConnectedAgent();
				agentName = agent.getName();
			} else if (sourceChannel.getCall() != null) {
				agent = sourceChannel.getCall().getDiallingAgent();
				if (agent != null) {
					agentName = agent.getName();
					log.info("Got from diallingAgent " + agent);
					if (((PrivilegedCall) sourceChannel.getCall())
							.getDiallingAgentChannel() != null) {
						log.info("Using diallingAgentChannel "
								+ ((PrivilegedCall) sourceChannel.getCall())
										.getDiallingAgentChannel());
						agentChannel = ((PrivilegedCall) sourceChannel
								.getCall()).getDiallingAgentChannel();
					}
				}
			}
		} else {
			log.info("Agent name is " + agentName);
		}

		// Falls back to parsing an agent name from the channel and looking the agent up by that
		// name, skipped for possibly internal calls.
		if (agent == null && !couldBeInternal) {
			agentName = ((IOMonitor) this).agentNameFromChannel(sourceChannel);
			log.info("Getting from channel " + agentName);
			agent = super.getAgent(agentName);
		}

		// Last lookup: the agent whose outbound caller ID equals the one carried by the event.
		if (agent == null) {
			log.info("No agent found for name " + agentName
					+ ".  Trying callerID " + callerID);
			agent = getFactory().getAgentByOutboundCallerID(callerID);
		}

		if (agent == null) {
			log.info("No agent found for " + sourceChannel + " "
					+ (sourceChannel.getCall() == null ? null : sourceChannel.getCall().getDiallingAgent()) + " "
					+ (sourceChannel.getCall() == null ? null : ((PrivilegedCall) sourceChannel.getCall())
							.getDiallingAgentChannel()));
			// With still no agent, only a possibly internal call that has a dialling agent goes
			// on, using that agent and its channel; any other case ends here.
			if (couldBeInternal && sourceChannel.getCall() != null
					&& sourceChannel.getCall().getDiallingAgent() != null) {
				// OK note that we have inner caller here.
				log.info("Using diallingAgent "
						+ sourceChannel.getCall().getDiallingAgent());
				agent = sourceChannel.getCall().getDiallingAgent();
				agentChannel = ((PrivilegedCall) sourceChannel.getCall()).getDiallingAgentChannel();
			} else {
				return;
			}
		}

		log.info("Agent " + agent.getName() + " is making an outbound call on "
				+ agentChannel + " to " + destinationChannel);

		// Get the inner caller for the destination, which will have the callerID
		// of the outside party.
		Call destCall = destinationChannel.getCall();

		ACDCaller caller = null;

		// A destination caller that already exists in this monitor is taken as the caller. Only
		// when none exists does the caller get built or restored and joined below.
		if (contains(destCall)) {
			caller = destCall.getCaller();
		}

		log.info("Caller for " + destinationChannel + " is " + caller);
		e.getValue("DestUniqueID");

		ACDCaller agentCaller = sourceChannel.getACDCaller();

		if (caller == null) {

			// A replaced caller on the destination is restored. A pop URL set on only one of the
			// two callers is first copied to the other one, so it survives the swap.
			if (destinationChannel.getReplacedACDCaller() != null) {
				log.info("Restoring replacedACDCaller"
						+ destinationChannel.getReplacedACDCaller() + " over "
						+ destinationChannel.getACDCaller());
				caller = destinationChannel.getACDCaller();
				OrderlyStatsACDCaller osCaller = (OrderlyStatsACDCaller) destinationChannel
						.getReplacedACDCaller();
				if (osCaller == null || caller == null) {
					log.info("Null caller " + caller + " " + osCaller);
				} else if (osCaller.getPopURL() != null && caller.getPopURL() == null) {
					caller.setPopURL(osCaller.getPopURL());
				} else if (caller.getPopURL() != null
						&& osCaller.getPopURL() == null) {
					osCaller.setPopURL(caller.getPopURL());
				}

				// From here the restored caller is used. A restored caller on a local channel is
				// refused. If the source channel's caller has its own channel, that channel
				// becomes the agent channel.
				caller = destinationChannel.getReplacedACDCaller();
				// here it could be a local chaanel caller
				// could also be an outbound call from an agent channel it seems
				if(((PrivilegedCaller)caller).getChannel().isLocalChannel())
				{
					log.info("Callers with local channel may not join OUTBOUND "+caller);
					return;
				}
				
				// now become that caller.
				if (agentCaller != null
						&& ((PrivilegedCaller) agentCaller).getChannel() != null) {
					agentChannel = ((PrivilegedCaller) agentCaller).getChannel();
				}
				// Clearing the replaced caller means a later dial on this channel does not restore
				// it a second time.
				destinationChannel.setReplacedACDCaller(null);
			} else {
				caller = ((ChannelFactory) getFactory())
						.getCaller(destinationChannel);
			}

			// When the agent channel carries a caller of its own, the call counts as internal in
			// three cases: that caller is in INBOUND, the source call is internal, or the
			// destination is a different caller on an internal call. Internal calls are relabelled
			// INTERNAL for stats and never join OUTBOUND.
			if (agentCaller != null) {
				// This was an ordinary agent channel but we have a caller
				// associated with it.  This means that the agent has
				// selected a trapped caller agentCaller to be output 
				// through outbound.  The outbound connection can be thought
				// of as agent - internal.
				
				boolean isInternal = false;
				// if the caller was already in inbound
				if("INBOUND".equals(agentCaller.getQueueName()))
				{
					isInternal = true;
				}
				// or if sourceCall is internal
				else if(ACDController.isInternal(sourceChannel.getCall()))
				{
					isInternal=true;
				}
				// or if the dest caller is effecitvely a separate call AND
				// the dest call is internal
				else if(!destinationChannel.getACDCaller().equals(sourceChannel.getACDCaller())
						&&
						ACDController.isInternal(destinationChannel.getCall()))
				{
					isInternal=true;
				}
				
				if(isInternal)
				{
					log.info("Trapped INTERNAL call "+agentCaller+" "+agentCaller.getCall());
					OrderlyStatsACDCaller inbound = (OrderlyStatsACDCaller) agentCaller;
					inbound.setStatsQueueName("INTERNAL");

					log.info("Internal calls may not join Outbound.");
					return;
				}
				else
				{
					log.info("Would release here for source channel "+sourceChannel);
				}
			}


			if (caller != null) {
				// What is the agentChannel?
				// the dialling channel?  Or the inner call?
				if (agentChannel.equals(sourceChannel)) {
					// same channel, nothing to copy
				} else if (sourceChannel.getCallerIDFromDial() != null) {
					// The longer caller ID from dial wins. Example: agent channel "201" against
					// source "0123456789": 3 is less than 10, so the agent channel takes the
					// source's value. A null agent value is always replaced.
					if (agentChannel.getCallerIDFromDial() == null
							|| agentChannel.getCallerIDFromDial().length() < sourceChannel
									.getCallerIDFromDial().length()) {
						log.info("Overriding agentChannel callerID "
								+ agentChannel.getCallerIDFromDial() + " with "
								+ sourceChannel.getCallerIDFromDial());
						agentChannel.setCallerIDFromDial(sourceChannel
								.getCallerIDFromDial());
					}
				}

				// Stats queue and group names set on the source caller are copied onto the new
				// caller, so its stats keep the source's labels; null names leave the caller's own
				// unchanged.
				if (sourceCaller != null
						&& sourceCaller instanceof OrderlyStatsACDCaller) {
					OrderlyStatsACDCaller osSourceCaller = (OrderlyStatsACDCaller) sourceCaller;
					OrderlyStatsACDCaller osCaller = (OrderlyStatsACDCaller) caller;
					// override DDI - or source info.
					if (osSourceCaller.getStatsQueueName() != null) {
						osCaller.setStatsQueueName(osSourceCaller
								.getStatsQueueName());
					}
					if (osSourceCaller.getStatsGroupName() != null) {
						osCaller.setStatsGroupName(osSourceCaller
								.getStatsGroupName());
					}
				}

				boolean gotCallerID = false;

				// Caller ID order of preference: number taken from the dial string (under either
				// spelling), then the destination channel's caller ID from dial, then the source
				// caller's source extension. Only the first one found is applied.
				dialString = e.getValue("Dialstring");
				if (dialString == null) {
					dialString = e.getValue("DialString");
				}
				if (dialString != null) {
					String dialCallerID = RingingACDController
							.extractDiallingCallerIDFromDialstring(dialString);

					log.info("Got dialstring "
							+ dialString
							+ " giving number "
							+ dialCallerID);

					// An empty or missing caller ID is thawed before setting, so the value from
					// the dial string can be stored.
					if (caller.getCallerID() == null
							|| "".equals(caller.getCallerID())) {
						caller.thawCallerID();
					}
					caller.setCallerID(dialCallerID);
					gotCallerID = true;
				}

				if (!gotCallerID && destinationChannel.getCallerIDFromDial()!= null)
				{
					log.info("Got CallerID from dial "+ destinationChannel.getCallerIDFromDial());
					caller.setCallerID(destinationChannel.getCallerIDFromDial());
					gotCallerID = true;
				}
				
				if (!gotCallerID && sourceCaller != null)
				{
					log.info("Still nothing for caller's callerID. Using sourcce.");
					caller.setCallerID(((PrivilegedACDCaller) sourceCaller).getSourceExten());
					gotCallerID = true;
				}
					
				String callerIDNameFromNewchannel = destinationChannel
						.getCallerIDNameFromNewchannel();
				String callerIDNameFromNewCallerID = destinationChannel
						.getCallerIDNameFromNewCallerID();
				String firstCallerIDNameFromNewCallerID = destinationChannel
						.getCallerIDNameFromNewCallerID();

				log.info("NAME Newchannel: " + callerIDNameFromNewchannel
						+ ", CID: " + callerIDNameFromNewCallerID
						+ ", FirstCID: " + firstCallerIDNameFromNewCallerID);

				// Names reported as unknown become null, so the style fallbacks below move on to
				// the next source instead of keeping them.
				if (CallerHelper.isUnknown(callerIDNameFromNewchannel)) {
					callerIDNameFromNewchannel = null;
				}
				if (CallerHelper.isUnknown(callerIDNameFromNewCallerID)) {
					callerIDNameFromNewCallerID = null;
				}
				if (CallerHelper.isUnknown(firstCallerIDNameFromNewCallerID)) {
					firstCallerIDNameFromNewCallerID = null;
				}

				String callerIDName = null;
				// Example, style 4: the NewCallerID name is unknown and became null, so the
				// Newchannel name is used; if that is null too, the caller gets a null name.
				switch (outboundCallerIDNameStyle) {
				case 0:
					// no name
					break;

				case 1:
					// trunk name
					callerIDName = ((ChannelFactory) factory)
							.trunkNameFromChannel(destinationChannel);
					break;

				case 3:
					callerIDName = callerIDNameFromNewchannel;
					if (callerIDName == null) {
						callerIDName = firstCallerIDNameFromNewCallerID;
					}
					break;

				// Style 5 seeds the name from NewCallerID, then runs through style 4's null
				// fallbacks.
				case 5:
					callerIDName = callerIDNameFromNewCallerID;
					// falls through

				case 4:
					if (callerIDName == null) {
						callerIDName = firstCallerIDNameFromNewCallerID;
					}

					if (callerIDName == null) {
						callerIDName = callerIDNameFromNewchannel;
					}

					break;

				default:
					callerIDName = callerIDNameFromNewchannel;
					break;
				}
				caller.setCallerIDName(callerIDName);
				// Joins the caller's own call at the current time, so the join checks (agent,
				// caller, agent channel) run on the caller's call.
				join(caller.getCall(), getNow());
				log.info("After outbound join caller is " + caller);
				log.info("Source call is now " + sourceChannel.getCall());
				log.info("Destination call is now "
						+ destinationChannel.getCall());

			}
		}

	}

	/**
	 * Logs the ending call and then leaves all end handling to the parent.
	 */
	@Override
	public void end(Call call, Date when, int reason) {
		log.info("OUtbound MOnitor ending "+call);
		super.end(call, when, reason);
	}

	/**
	 * Returns the parent's result unchanged.
	 */
	@Override
	public ACDCaller getCallerFromChannelOrAgentForHangup(ACDManagerEvent e) {
		ACDCaller caller = super.getCallerFromChannelOrAgentForHangup(e);
		return caller;
	}

}
