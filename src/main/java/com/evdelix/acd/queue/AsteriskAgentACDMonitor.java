/*
 * Tracks one named Asterisk queue by turning manager events into agent-status changes, caller
 * joins, answers and call ends on its ACD base class. handleManagerEvent checks the event type and
 * hands it to handleManagerEvent(ACDManagerEvent), which routes events tagged with this queue
 * name to the queue,
 * join, leave and connect/complete handlers. Agent login events are handled for every monitor.
 * Link and hangup events are handled only once the monitor is marked active. A link moves through
 * handleLink into agentAnswer and answer, and a hangup moves through handleHangup into callEnd
 * and end, or into abandon, after which
 * safetyHangUp runs. initInterfaces and init seed agent state from text command responses, and
 * static helpers share or stop recordings between two bridged callers.
 */
package com.evdelix.acd.queue;

import com.evdelix.acd.agent.ACDMember;
import com.evdelix.acd.agent.AgentNotCreatedException;
import com.evdelix.acd.agent.MasqAgentsDetectionListener;
import com.evdelix.acd.call.Call;
import com.evdelix.acd.call.PrivilegedCall;
import com.evdelix.acd.caller.ACDCaller;
import com.evdelix.acd.caller.PrivilegedACDCaller;
import com.evdelix.acd.caller.PrivilegedCaller;
import com.evdelix.acd.channel.Channel;
import com.evdelix.acd.channel.PrivilegedChannel;
import com.evdelix.acd.factory.ACDFactoryHelper;
import com.evdelix.acd.factory.ACDFactoryImpl;
import com.evdelix.acd.factory.ACDManagerEvent;
import com.evdelix.acd.factory.ChannelFactory;
import com.evdelix.acd.factory.Device;
import com.evdelix.formatting.CallerIDHelper;
import com.evdelix.formatting.Helper;
import com.evdelix.orderlycalls.asterisk.manager.ManagerClient;
import com.evdelix.orderlycalls.asterisk.manager.event.ManagerEvent;
import com.evdelix.orderlycalls.base.Purgeable;
import com.evdelix.orderlycalls.base.Service;
import com.evdelix.orderlystats.acd.OrderlyStatsACDCaller;
import com.evdelix.util.SingleConcurrentHashMap;

import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AsteriskAgentACDMonitor extends ManagerAgentACDMonitorDecorator implements Purgeable
{
    /**
     * When true, handleAgentComplete returns at once, so it neither sets the agent-called flag nor
     * ends any call.
     */
    public boolean ignoreAgentComplete = false;

    /**
     * When true, a hangup of an unanswered caller counts as an abandon only on the caller's own
     * channel. The inbound and outbound monitors turn it off.
     */
    public boolean ignoreHangupsOnNonQueuedChannels = true;

    /**
     * When true, an answer without any sign that an agent was called is warned about.
     */
    public boolean warnOnNoAgentCalled = true;

    /**
     * Told when an AgentCalled event shows an agent masqueraded on another interface.
     */
    public MasqAgentsDetectionListener masqAgentsDetectionListener = null;

    static Logger slog = Logger.getLogger("AsteriskAgentACDMonitor");

    /**
     * Set to true by join (callerJoin and the inbound and outbound monitors join) and by any event
     * carrying this queue's name. Until it is true, handleManagerEvent skips link, BRIDGEPEER and
     * hangup events.
     */
    boolean active = false;

    /**
     * Only read and written through isEjectOnNewexten and setEjectOnNewexten in this class.
     */
    boolean ejectOnNewexten = true;

    /**
     * Taken from the first event handled when it is still null. callEnd uses it to ask for an
     * agents listing when an agent's extension and context are still unknown.
     */
    ManagerClient client = null;

    /**
     * Set by AgentConnect and AgentComplete handling. agentAnswer warns when neither this flag nor
     * the caller's own agent events show that an agent was called.
     */
    private boolean hasAgentCalled = false;

    static ACDCaller dummyCaller;

    public ACDManagerEvent lastEvent;

    @Override
    public boolean containsCaller(ACDCaller caller)
    {
        if (super.containsCaller(caller))
        {
            return true;
        }
        // the queue holds calls: a caller is in it when its call is
        return caller != null && contains(caller.getCall());
    }

    /**
     * Same as the four-argument channel version with doStore set to true.
     */
    public static void handleRecording(Channel c1, Channel c2, Logger log)
    {
        handleRecording(c1, c2, log, true);
    }

    public static void handleRecording(Channel c1, Channel c2, Logger log,
	    boolean doStore)
    {
        // Missing channels return silently. Channels without an attached ACDCaller are logged and
        // skipped before the caller-level overload runs.
        if (c1 == null || c2 == null) return;
        ACDCaller caller1 = c1.getACDCaller();
        ACDCaller caller2 = c2.getACDCaller();
        if (caller1 == null || caller2 == null)
        {
            log.info("Null caller " + caller1 + " " + caller2);
            return;
        }
        log.info("Caller1: " + caller1 + " " + caller1 + " Caller2: " + caller2);
	handleRecording(caller1, caller2, log, doStore);
    }

    /**
     * Decides whether a recording stop on one caller carries over to the other. If the other's
     * recording was created after the stop, for example created at 1000 ms and stopped at 900 ms,
     * the stopped flag is cleared and false is returned so that the sharing logic runs. Otherwise
     * the other caller's recordings are stopped through the manager client and true is returned.
     * The else branch is also taken when the other caller has no recording or the stop time is
     * null.
     */
    public static boolean doStoppedRecording(OrderlyStatsACDCaller stopped,
            OrderlyStatsACDCaller other, ManagerClient mc, Logger log)
    {
        if (other.getRecording() != null && stopped.getWhenStopped() != null
                && other.getRecording().created.getTime() > stopped
                        .getWhenStopped().getTime())
        {
            // the other caller started recording after the stop
            log.info("Other caller " + other
                    + " started recording after stop command on " + stopped);
            stopped.setRecordingStopped(false);
            return false;
        }
        else
        {
            log.info("Stopping recordings on " + other);
            other.stopRecordings(mc);
            return true;
        }
    }

    /**
     * Stops or shares recordings between two callers
     * @param caller1
     * @param caller2
     * @param log
     * @param doStore
     */
    public static void handleRecording(ACDCaller caller1, ACDCaller caller2, Logger log, boolean doStore)
    {
    	if (caller1 == null || caller2 == null) return;
    	
        // Recording state exists only on OrderlyStatsACDCaller, so any other pair of callers
        // returns without action.
        if (caller1 instanceof OrderlyStatsACDCaller && caller2 instanceof OrderlyStatsACDCaller)
	{
            OrderlyStatsACDCaller osCaller1 = (OrderlyStatsACDCaller) caller1;
            OrderlyStatsACDCaller osCaller2 = (OrderlyStatsACDCaller) caller2;
            // The manager client comes from the first caller and falls back to the second. It can
            // still be null and is passed on as it is.
            ManagerClient mc = ((PrivilegedCaller) osCaller1).getChannel().getManagerClient();
            if (mc == null)
            {
                mc = ((PrivilegedCaller) osCaller2).getChannel().getManagerClient();
            }
            log.info("Stopped "
                    + osCaller1.isRecordingStopped() + " "
                    + osCaller2.isRecordingStopped());
            // A stop carries over only when exactly one side is stopped. When both or neither are
            // stopped, or when the stop does not carry over, control falls through to the sharing
            // rules below.
            if (osCaller1.isRecordingStopped() && !osCaller2.isRecordingStopped())
            {
        	if (doStoppedRecording(osCaller1, osCaller2, mc, log))
        	{
        	    return;
        	}
            }
            else if (osCaller2.isRecordingStopped() && !osCaller1.isRecordingStopped())
            {
        	if (doStoppedRecording(osCaller2, osCaller1, mc, log))
        	{
        	    return;
        	}
            }
            log.info("Rec1: " + osCaller1.getRecording() + " Rec2: " + osCaller2.getRecording());
            // When only one caller has a recording, the other caller receives that same recording
            // object. doStore is passed through to setRecording.
            if (osCaller1.getRecording() != null && osCaller2.getRecording() == null)
            {
        	// the recording is transferred to the caller without one
        	osCaller2.setRecording(osCaller1.getRecording(), doStore);
        	return;
            }
            else if (osCaller1.getRecording() == null && osCaller2.getRecording() != null)
            {
        	osCaller1.setRecording(osCaller2.getRecording(), doStore);
        	return;
            }
            else if (osCaller1.getRecording() != null && osCaller2.getRecording() != null && !osCaller1.getRecording().equals(osCaller2.getRecording()))
            {
                // Both have different recordings - the later one wins
                long t1 = osCaller1.getRecordingTime();
                // The recording with the larger recording time wins. Equal times go to the else
                // branch: with t1 = 5 and t2 = 5, caller1 takes caller2's recording.
                long t2 = osCaller2.getRecordingTime();
                if (t1 > t2)
                {
            	osCaller2.setRecording(osCaller1.getRecording(), doStore);
            	return;
                }
                else
                {
            	osCaller1.setRecording(osCaller2.getRecording(), doStore);
                }
            }
	} else return;
    }

    /**
     * A static map keyed by manager client and shared by every monitor instance. The inner maps
     * are raw ConcurrentHashMaps, and 1000 is passed to the SingleConcurrentHashMap constructor.
     */
    public static ConcurrentHashMap<ManagerClient, ConcurrentHashMap> unclaimedAgentsByManagerClient = new SingleConcurrentHashMap<ManagerClient, ConcurrentHashMap>(1000);

    /**
     * Uses the given monitor as the delegate when it is non-null. The queue name becomes
     * getName(), which is matched against the "Queue" field of incoming events.
     */
    public AsteriskAgentACDMonitor(String queueName, AgentACDMonitor monitor)
    {
	super();

	if (monitor != null)
	{
	    this.setMonitor(monitor);
	}
	else
	    this.monitor = this;
	this.setName(queueName);
    }

    /**
     * Removes at most one leading space, then at most one leading '(', then at most one trailing
     * ')'. For example, " (SIP/111)" becomes "SIP/111". An empty string comes back unchanged, and
     * a null input throws NullPointerException.
     */
    public static String trimBraces(String input)
    {
	if (input.startsWith(" "))
	{
	    input = input.substring(1);
	}
	if (input.startsWith("("))
	{
	    input = input.substring(1);
	}
	if (input.endsWith(")"))
	{
	    input = input.substring(0, input.length() - 1);
	}
	return input;
    }

    /**
     * Parses a queue-show text response one line per member. Any error on a line is logged and
     * that line is skipped. "No Callers" is tested before the generic "Callers" check, so it is
     * skipped rather than ending the member section. A "Callers" header line or "--END" stops
     * parsing.
     */
    public void initInterfaces(String agentStr)
    {
	try
	{
	    LineNumberReader lnr = new LineNumberReader(new StringReader(
		    agentStr));
	    String line;
	    while ((line = lnr.readLine()) != null)
	    {
		log.info("Line is " + line);
		try
		{
		    if (line.startsWith(getName())
			    || line.indexOf("Members") != -1
			    || line.startsWith("No Callers")
			    || line.startsWith("Response: Follows"))
		    {
			continue;
		    }
		    if (line.indexOf("--END") != -1
			    || line.indexOf("Callers") != -1)
		    {
			break;
		    }

		    // Only lines containing " has taken " describe a member, and every other line that
		    // gets this far is ignored.
		    if (line.indexOf(" has taken ") == -1)
		    {
			// This was a valid line but doesn't tell us anything
			continue;
		    }

		    line = line.trim();
		    // The interface runs from the last space before the first '/' to the first space after
		    // it. Any text before that space is the display name. "Local/132@from-queue/n (In use)
		    // ..." gives interface "Local/132@from-queue/n" with no display name. "Desk (SIP/111)
		    // (Not in use) ..." gives " (SIP/111)", which trimBraces turns into "SIP/111", with
		    // display name "Desk". If no space follows the interface, substring throws and the
		    // per-line catch logs it.
		    int i = line.indexOf("/");
		    // The agent interface possibilities:
		    // SIP/111(555)
		    // Local/115@LOCALDOMAIN
		    // Agent/114

		    if (i == -1)
		    {
			continue;
		    }
		    String temp = line.substring(0, i);
		    int j = temp.lastIndexOf(' ');
		    if (j == -1)
		    {
			j = 0;
		    }
		    int k = line.indexOf(' ', i);

		    String interfaceName = line.substring(j, k);
		    String displayName = null;
		    if (j != 0)
		    {
			displayName = line.substring(0, j);
		    }
		    interfaceName = trimBraces(interfaceName);
		    // The penalty is the text between "with penalty " and the next space. A parse failure
		    // is logged and leaves the penalty at 0, and the line is still processed.
		    int p = line.indexOf("with penalty ");
		    int penalty = 0;
		    try
		    {
			if (p != -1)
			{
			    log.info("Found penalty");
			    p += "with penalty ".length();
			    int q = line.indexOf(" ", p);
			    String penaltyStr = line.substring(p, q);
			    penalty = Integer.parseInt(penaltyStr);
			    log.info("Penalty is " + penalty);
			}
		    }
		    catch (Exception e)
		    {
			log.log(Level.WARNING, "Error while parsing interfaces:", e);
		    }

		    ACDMember agent = null;
		    // If the agent cannot be created, the line is skipped.
		    try
		    {
			agent = getOrCreateAgent(interfaceName);
		    }
		    catch (AgentNotCreatedException ance)
		    {
			log.info("Cannot create agent " + interfaceName);
			continue;
		    }
		    // Status starts at 5 and keeps that value for lines marked Invalid, not logged in or
		    // Unavailable.
		    int status = 5;
		    if (agent.getDescription() == null
			    && displayName != null)
		    {
			agent.setDescription(displayName);
		    }
		    // The substring "ynamic" matches both "Dynamic" and "dynamic". The flag is set per
		    // queue name, so the same agent can have different flags in different queues.
		    if (line.indexOf("ynamic") == -1)
		    {
			if (agent != null)
			    agent.setDynamic(getName(), false);
		    }
		    else
		    {
			if (agent != null)
			    agent.setDynamic(getName(), true);
		    }

		    // Unavailable members keep the initial status
		    if (line.indexOf("Invalid") == -1
			    && line.indexOf("not logged in") == -1
			    && line.indexOf("Unavailable") == -1)
		    {
			// The outer test already excludes "Unavailable", so the "available" check here cannot
			// be triggered by it. A line that matches no known state word is skipped with no
			// agentEvent.
			if (line.indexOf("Not in use") != -1
				|| line.indexOf("available") != -1
				|| line.indexOf("In use") != -1
				|| line.indexOf("has taken") != -1)
			{
			    status = 0;
			}

			else if (line.indexOf("logged in") != -1
				|| line.indexOf("Unknown") != -1)
			{
			    status = 0;
			}
			else
			{
			    continue;
			}
		    }
		    boolean paused = false;

		    // The paused check ignores case, so both "paused" and "Paused" count.
		    if (line.toLowerCase().indexOf("paused") != -1)
		    {
			paused = true;
		    }
		    // agentEvent records status, pause and penalty first, and the raw line is then passed
		    // to the agent for its own parsing.
		    agentEvent(agent, status, paused, penalty, getNow());
		    agent.fromShowQueue(line, getName());
		}
		catch (Exception e)
		{
		    log.log(Level.SEVERE,
			    "Error while parsing initial agent information for line:" + line,
			    e);
		}

	    }
	    log.info("ACDAgent Init Done");
	}
	catch (Exception e)
	{
	    log.log(Level.SEVERE,
		    "Error while parsing initial agent information:", e);
	}

    }

    /**
     * Parses an agents listing. Each line starts with an agent number up to the first space, with
     * an optional description inside parentheses. Agents are created through the factory as
     * "Agent/" plus the number. Errors on a line are logged and the next line is tried.
     */
    public void init(String agentStr)
    {
	try
	{
	    LineNumberReader lnr = new LineNumberReader(new StringReader(
		    agentStr));
	    String line;
	    while ((line = lnr.readLine()) != null)
	    {
		try
		{
		    log.info("Line is " + line);
		    if (line.startsWith("No Agents")
			    || line.startsWith("Response: Follows"))
		    {
			continue;
		    }
		    if (line.indexOf("--END") != -1)
		    {
			break;
		    }
		    // Lines containing " configured " carry no per-agent data and are skipped.
		    if (line.indexOf(" configured ") != -1)
		    {
			continue;
		    }
		    int i = line.indexOf(" ");
		    // Agent numbers are assumed to contain no spaces
		    if (i == -1)
		    {
			continue;
		    }
		    String agentNumber = line.substring(0, i);
		    String agentDesc = null;
		    i = line.indexOf('(', i);
		    if (i != -1)
		    {
			int j = line.indexOf(')', i);
			if (j != -1)
			{
			    agentDesc = line.substring(i + 1, j);
			}
		    }

		    ACDMember agent = null;
		    try
		    {
			agent = getFactory().getOrCreateAgent(
				"Agent/" + agentNumber);
		    }
		    catch (Exception e)
		    {
			log.info("Cannot create agent " + agentNumber);
			continue;
		    }
		    if (agentDesc != null)
		    {
			getFactory().describeAgent(agent, agentDesc);
		    }
		    // Every listed agent is first marked logged out of this monitor. Login state is
		    // restored later by agent and queue events.
		    agent.setLoggedIn(false, -1, this);
		    // The extension and context sit between the quotes after "available at '". The offset
		    // assumes the quote directly follows "available at ".
		    i = line.indexOf("available at");
		    if (i != -1)
		    {
			i += "available at '".length();
			int j = line.indexOf('\'', i);
			agent.setExtensionAndContext(line.substring(i, j));
		    }
		    // For a Local login the channel text runs up to the next space, and the part after its
		    // last '-' is removed. For example, "logged in on Local/200@agents-ab12 ..." gives
		    // "200@agents".
		    i = line.indexOf("logged in on Local/");

		    if (i != -1)
		    {
			i += "logged in on Local/".length();
			int j = line.indexOf(' ', i);
			if (j != -1)
			{
			    String eandc = line.substring(i, j);
			    j = eandc.lastIndexOf("-");
			    if (j != -1)
			    {
				eandc = eandc.substring(0, j);
			    }
			    agent.setExtensionAndContext(eandc);
			}
		    }
		    else
		    { 
			// A login on a non-Local channel means the extension cannot be read yet. The flag
			// makes callEnd request an agents listing when this agent's call ends.
			i = line.indexOf("logged in on");
			if (i != -1)
			{
			    log.info("Agent " + agent.getName()
				    + " is on a call - need to grab later.");
			    agent.setNeedsExtensionAndContext(true);
			}
		    }

		    log.info("ACDAgent: " + agentNumber + " Logged In: "
			    + agent.isLoggedIn(getName()));
		}
		catch (Exception e)
		{
		    log.log(Level.SEVERE,
			    "Error while parsing initial agent information for line "
				    + line, e);
		}
	    }
	    log.info("ACDAgent Init Done");
	}
	catch (Exception e)
	{
	    log.log(Level.SEVERE,
		    "Error while parsing initial agent information:", e);
	}
    }

    /**
     * Only logs the caller's agent channel and changes no state.
     */
    private void callEndInner(ACDMember agent, ACDCaller caller)
    {
	if (caller != null)
	{
	    log.info("Caller agentChannel: " + ((PrivilegedACDCaller) caller).getAgentChannel());
	}
    }

    /**
     * Returns before touching the caller when the agent is null. With a non-null agent,
     * caller.setReason is called without a null check, so the caller must be non-null. A talk
     * mismatch is only logged, and the call still ends. A failed agents request is logged and
     * does not stop the call end.
     */
    public void callEnd(ACDMember agent, ACDCaller caller, Date time, int reason)
    {
	callEndInner(agent, caller);
	if (agent == null)
	{
	    return;
	}
	if (!agent.isTalkingTo(caller))
	{
	    log.warning("Agent " + agent.getName()
		    + " is not talking to " + caller);
	}
	caller.getCall().setReason(reason);
	if (agent.needsExtensionAndContext())
	{
	    if (client != null)
	    {
		log.info("Attempting to get extension and context for "
			+ agent.getName());
		try
		{
		    client.agents();
		}
		catch (Exception e)
		{
		    log.log(Level.WARNING, "Could not agents!", e);
		}
	    }
	    else
	    {
		log.warning("No manager client for " + getName());
	    }

	}
	end(caller.getCall(), time, reason);
    }

    public void agentAnswer(ACDMember agent, ACDCaller caller, Date time)
    {
	log.info("Going to answer");
	answer(caller.getCall(), time);
    }

    /**
     * Delegates with markCaller set to false.
     */
    public static void doDevice(ACDCaller caller, Channel agentChannel,
	    ACDMember agent, Logger log, boolean allowDahdi)
    {
	doDevice(caller, agentChannel, agent, log, false, allowDahdi);
    }

    /**
     * Runs a chain of guards, and any early return leaves the agent's device unchanged. The device
     * name is taken from the agent channel and stored only when ACDFactoryHelper accepts it as valid.
     * Any exception is logged as a warning and swallowed.
     */
    public static void doDevice(ACDCaller caller, Channel agentChannel,
	    ACDMember agent, Logger log, boolean markCaller, boolean allowDahdi)
    {
	try
	{
	    if (caller != null && ((PrivilegedACDCaller) caller).isMarkedForDevice())
	    {
		log.info("Caller " + caller
			+ " is already marked for device.");
		return;
	    }

	    if (agentChannel != null && agentChannel.isRenamed())
	    {
		log.info("Channel " + agentChannel
			+ " has been renamed - not using.");
		return;
	    }

	    // Guards against taking a device from the caller's own channel, which
	    // would otherwise be stored as the agent's device.
	    if (agentChannel != null
		    && caller != null
		    && caller.getQueueName() != null
		    && agentChannel.equals(((PrivilegedCaller) caller).getChannel()))
	    {
		// This is the caller's own channel, not an agent channel
		log.info("Watch out - agentChannel "
			+ agentChannel
			+ " is caller channel "
			+ ((PrivilegedCaller) caller).getChannel());
		return;
	    }

	    // Internal callers, line agents, a missing agent and a missing channel all skip device
	    // learning. Local channels are skipped too.
	    if ( (caller != null && caller.getCall() != null && caller.getCall().getType() == Call.TYPE_INTERNAL) || agent == null
		    || agent.isLineAgent() || agentChannel == null)
	    {
		return;
	    }

	    if (agentChannel.isLocalChannel() == true)
	    {
		return;
	    }

	    // Only local interfaces among interface agents get a device
	    if (agent.isInterface() && !agent.isLocalInterface())
	    {
		return;
	    }
	    Device device = Device.make(agentChannel.getFactory().agentNameFromChannel(agentChannel));
	    log.info("New device is " + device + " old device is "
		    + agent.getDevice());
	    if (ACDFactoryHelper.isValidDevice(device, allowDahdi, log))
	    {
		// The caller is marked only after the device passes validation, and a marked caller makes
		// later calls return at the first guard.
		if (markCaller)
		{
		    ((PrivilegedACDCaller) caller).setMarkedForDevice(true);
		}

		if (device != null)
		{
		    agent.setDevice(device, allowDahdi);
		}
	    }
	}
	catch (Exception e)
	{
	    log.log(Level.WARNING, "Exception in doDevice ", e);
	}
    }

    /**
     * The main answer path. It writes the agent and agent channel into the caller's call record
     * before the duplicate check, so even a repeated answer refreshes them. It requires non-null
     * agent, caller and channel, and otherwise logs a stack trace and returns.
     */
    public void agentAnswer(Channel agentChannel, ACDMember agent,
	    ACDCaller caller, Date time)
    {
	if (agent == null || caller == null || agentChannel == null)
	{
	    log.severe("Trying to answer caller " + caller + " with agent "
		    + agent + " on channel " + agentChannel + " NOT ALLOWED");
	    Helper.stack(log);
	    return;
	}

	// the call keeps an agent it already has: setAgent puts the agent on the dialled end, which
	// for an outbound call is the called party
	if (caller.getCall().getAgent() != agent)
	{
	    ((PrivilegedCall) caller.getCall()).setAgent(agent);
	}
	log
		.info("Answering " + caller + " with " + agent + " on "
			+ agentChannel);

	// A queue named "OUTBOUND" skips device learning. The five-argument doDevice used here sets
	// allowDahdi to true and markCaller to false.
	if (!"OUTBOUND".equals(this.getName()))
	{
	    doDevice(caller, agentChannel, agent, log, true);
	}

	// Counts as a duplicate when the agent already talks on this call.
	if (agent.isTalkingTo(caller.getCall()))
	{
	    // This answer has already been handled for this agent channel
	    log
		.info("Calls of agent: "
			+ agent.showCalls() + " "
			+ agentChannel);
	    log.info("Caller " + caller
		+ " already answered by " + agent);
	}
	else if (caller != null)
	{
	    agentAnswer(agent, caller, getNow());
	    ((PrivilegedCall) caller.getCall()).setAnswered(true);
	    // The agent channel is registered to this caller only if no caller already queued
	    // elsewhere owns it. Ringing on the channel is then ended in either case.
	    ACDCaller oldCaller = ((ChannelFactory) getFactory()).getCaller(agentChannel);
	    if (oldCaller != null && oldCaller.getQueueName() != null)
	    {
		log.info("Caller " + oldCaller
		    + " already in queue " + oldCaller.getQueueName());
	    }
	    else
	    {
		((ChannelFactory) getFactory()).registerCaller(agentChannel, caller);
	    }
	    log.info("Ending ring on agentChannel " + agentChannel
		+ " as a precaution");
	    getFactory().endRinging(agentChannel.getCall(), true);
	}
	// This only warns, after the answer has already been recorded.
	if (warnOnNoAgentCalled && this.hasAgentCalled() == false && ((PrivilegedACDCaller) caller).hasAgentEvents() == false)
	{
	    warn("No agent called!");
	}

    }

    /**
     * Works out the hangup reason in order of precedence: an existing reason, then channel unlink
     * times, then the hunt-group misc channel, then event unlink and VarSet times, then the event
     * channel. It returns -1 for a null caller or when no source decides. Every decided value is
     * stored on the caller, so later calls return it at once.
     */
    public int applyReason(ACDManagerEvent e, ACDCaller caller)
    {
	if (caller == null)
	{
	    return -1;
	}
	if (caller.getReason() != -1)
	{
	    log.info("Using earlier reason " + caller.getReason());
	    return caller.getReason();
	}
	getUnlinkReason(caller);
	if (caller.getReason() != -1)
	{
	    return caller.getReason();
	}
	else
	{
	    // In a hunt group the misc channel from the event decides the reason. If it is the agent
	    // channel the reason is 1, otherwise 0.
	    if (isHuntGroup())
	    {
		log.info("Is hunt group - looking for last varset RTP");
		Channel lastVarSetChannel = e.getMiscChannel();
		if (lastVarSetChannel != null)
		{
		    if (lastVarSetChannel.equals(((PrivilegedACDCaller) caller).getAgentChannel()))
		    {
			log.info("LastVarSetChannel is agent channel");
			caller.getCall().setReason(1);
		    }
		    else
		    {
			log
				.info("LastVarSetChannel is not agent channel - must be caller");
			caller.getCall().setReason(0);
		    }
		    return caller.getReason();
		}
		else
		{
		    log.info("No lastvarsetChannel");
		}
	    }
	    // Both times must be set. For example, with an unlink at 2000 and a VarSet at 1500 a
	    // normal queue gives 1, while "OUTBOUND" or stats queue "INTERNAL" gives 0. Equal times
	    // take the "before" branch, which gives 0 for a normal queue.
	    long lastUnlinkTime = e.getLastUnlinkTime();
	    long lastVarSetTime = e.getLastVarSetTime();
	    if (lastUnlinkTime != -1l && lastVarSetTime != -1l)
	    {
		int reason = 0;
		String statsName = null;
		if (caller instanceof OrderlyStatsACDCaller)
		{
		    OrderlyStatsACDCaller osCaller = (OrderlyStatsACDCaller) caller;
		    statsName = osCaller.getStatsQueueName();
		}
		log.info("Using times to get reason for " + getName() + " "
			+ statsName);
		if (lastUnlinkTime > lastVarSetTime)
		{
		    // Unlinked after last varset
		    log.info("Unlink after varset");
		    if ("OUTBOUND".equals(getName())
			    || "INTERNAL".equals(statsName))
		    {
			reason = 0;
		    }
                    else
		    {
                        reason = 1;
		    }
		}
		else
		{
		    // Unlinked before last varset
		    log.info("Unlink before varset");
		    if ("OUTBOUND".equals(getName())
			    || "INTERNAL".equals(statsName))
		    {
			reason = 1;
		    }
		    else
		    {
			reason = 0;
		    }
		}
		caller.getCall().setReason(reason);
		return reason;
	    }
	    else
	    {
		log.info("Times not set: " + lastUnlinkTime + " "
			+ lastVarSetTime);
		log.info("Trying to do it from channel");
		// If the event has no channel, nothing is set and the caller's reason, still -1, is
		// returned.
		if (e.getChannel() != null)
		{
		    if (e.getChannel().equals(((PrivilegedCaller) caller).getChannel()))
		    {
			caller.getCall().setReason(0);
		    }
                    else 
		    {
                        caller.getCall().setReason(1);
		    }
		}
                return caller.getReason();
	    }

	}
    }

    /**
     * Finds the agent from the channel's connected agent, or by the name taken from the channel.
     * If that agent has a caller on this channel who is in this queue and being talked to, the
     * call ends with the stored or derived reason. Every other case is only logged.
     */
    public void safetyHangUp(ACDManagerEvent e)
    {
	Channel channel = e.getChannel();
	log.info("AsteriskAgentACDListner: Hangup:" + channel);
	if (channel == null)
	{
	    return;
	}
	ACDMember agent = channel.getConnectedAgent();
	String agentName = agentNameFromChannel(channel);

	if (agent == null)
	{
	    log.info("getAgent could not find agent for " + channel
		    + ". Trying getAgent(" + agentName + ")");
	    agent = getAgent(agentName);
	}
	if (agent != null)
	{
	    log.info("Hangup: Agent is: " + agent);
	    log.info("Agent callers are: "
		    + agent.showCalls());

	    ACDCaller caller = null;
	    caller = channel.getACDCaller();
	    log.info("Hangup: Caller is " + caller);
	    if (caller != null && caller.isInQueue(getName()))
	    {
		if (agent.isTalkingTo(caller))
		{
		    int reason = 0;
		    if (caller.getReason() == -1)
		    {
			reason = applyReason(e, caller);
		    }
		    else
		    {
			reason = caller.getReason();
		    }
		    callEnd(agent, caller, getNow(), reason);
		    log.info("Hangup " + agent + " " + caller + " Done.");
		    return;
		}
		else
		{
		    log.warning("Mismatch 1 agent " + agent + " caller "
			    + caller);
		}
	    }
	    else if (caller != null)
	    {
		log.info("Ignoring hangup for other queue: "
			+ caller.getQueueName());
	    }
	    else
	    {
		log.info("Ignoring hangup for null caller");
	    }
	}
	else
	{
	    log.info("Hangup: Agent " + agentName + " is Null");
	}
    }


    /**
     * A monitor built this way is its own delegate.
     */
    public AsteriskAgentACDMonitor(String queueName)
    {
	super();
	this.monitor = this;
	this.setName(queueName);

    }

    public String agentNameFromChannel(Channel input)
    {
	return ((ChannelFactory) getFactory()).agentNameFromChannel(input);
    }

    /**
     * Channels whose ID starts with "agent/", in any case, are looked up by agent name. Other
     * channels use the agent connected to them.
     */
    public ACDMember getAgentByAgentChannel(Channel channel)
    {
	if (channel.getID().toLowerCase().startsWith("agent/"))
	{
	    return getAgent(agentNameFromChannel(channel));
	}
	return channel.getConnectedAgent();
    }

    /**
     * Records the leave time in milliseconds. A null caller is only logged.
     */
    public void callerLeft(ACDCaller caller)
    {
	if (caller == null)
	{
	    log.info("Caller " + caller + " not found");
	}
	else
	{
	    log.info("Caller " + caller + " left queue");
	    caller.setLeft(getNow().getTime());
	}
    }

    /**
     * A reason of -1 means not set. If the caller's unlink time is -1 and the agent's is 3000, the
     * result is 1. If the caller's is 5000 and the agent's is 4000, the agent unlinked first and
     * the result is 1. If both times are equal, including both -1, the result is -1 and nothing is
     * stored. A missing channel also returns -1.
     */
    public int getUnlinkReason(ACDCaller caller)
    {
	if (caller.getReason() != -1)
	{
	    return caller.getReason();
	}
	Channel callerChannel = ((PrivilegedCaller) caller).getChannel();
	Channel agentChannel = ((PrivilegedACDCaller) caller).getAgentChannel();
	log.info("Caller Channel " + callerChannel + " Agent Channel "
		+ agentChannel + " Caller " + caller);
	if (callerChannel == null)
	{
	    return -1;
	}
	if (agentChannel == null)
	{
	    return -1;
	}
	if (callerChannel.getUnlinkTime() == -1l
		&& agentChannel.getUnlinkTime() > -1l)
	{
	    log.info("Agent channel is unlinked already");
	    caller.getCall().setReason(1);
	    return 1;
	}
	if (agentChannel.getUnlinkTime() == -1l
		&& callerChannel.getUnlinkTime() > -1l)
	{
	    log.info("Caller channel is unlinked already");
	    caller.getCall().setReason(0);
	    return 0;
	}
	else if (callerChannel.getUnlinkTime() > agentChannel.getUnlinkTime())
	{
	    log.info("Agent channel was unlinked first");
	    caller.getCall().setReason(1);
	    return 1;
	}
	else if (agentChannel.getUnlinkTime() > callerChannel.getUnlinkTime())
	{
	    log.info("Caller channel was unlinked first");
	    caller.getCall().setReason(0);
	    return 0;
	}
	else
	{
	    log.info("Caller and agent unlinked simultaneously");
	    return -1;
	}
    }

    /**
     * Tries three sources in order: this queue's own lookup of the channel's call, then the
     * channel's attached caller when the hangup is on that caller's own channel and the caller is
     * in this queue, then the agent's call on the channel. An unanswered caller found in the second
     * step is returned without a reason.
     */
    public ACDCaller getCallerFromChannelOrAgentForHangup(ACDManagerEvent e)
    {
	ACDCaller caller = null;
	if (e == null)
	{
	    return null;
	}
	Channel channel = e.getChannel();
	if (channel == null)
	{
	    return null;
	}
	e.getMiscChannel();
	ACDMember agent = null;
	caller = null;

	caller = getCaller(channel);
	if (caller != null)
	{
	    log.info("Got caller from queue.");
	    return caller;
	}
	caller = channel.getACDCaller();
	if (caller != null)
	{
	    log.info("Caller for " + channel + " is " + caller
		    + " with channel " + ((PrivilegedCaller) caller).getChannel());
	    if (channel.equals(((PrivilegedCaller) caller).getChannel()))
	    {
		log
			.info("This is a caller hanging up on its own channel");
		if (containsCaller(caller))
		{
		    log.info("And it's in this queue");
		    if (!caller.isAnswered())
		    {
			return caller;
		    }
		    applyReason(e, caller);
		    return caller;
		}
		else
		{
		    log.info("But it's not in the queue.");
		}
	    }
	    else
	    {
		log.info("Channel " + channel + " is not caller channel "
			+ ((PrivilegedCaller) caller).getChannel());
	    }
	}
	else
	{
	    log.info("Channel " + channel + " has no ACDCaller");
	}
	caller = getCallerFromAgentChannel(e);
	if (caller != null && caller.getReason() == -1)
	{
	    applyReason(e, caller);
	}
	return caller;
    }

    /**
     * Returns null if the channel or its connected agent is missing, or the agent does not talk
     * on the channel's call.
     */
    public static ACDCaller getCallerFromAgentChannel(ACDManagerEvent e)
    {
	Channel channel = e.getChannel();
	if (channel == null)
	{
	    return null;
	}
	ACDMember agent = channel.getConnectedAgent();
	ACDCaller caller = null;
	if (agent == null)
	{
	    return null;
	}
	if (!agent.isTalkingTo(channel.getCall()))
	{
	    return null;
	}
	caller = channel.getCall().getCaller();
	return caller;
    }

    /**
     * The agent called in an AgentCalled event: the interface from "AgentCalled", or from
     * "Interface" in later Asterisk versions. A member named "Agent/..." that is called on another
     * interface is a masqueraded agent: the listener is told, and the member name is returned.
     */
    public static String getAgentName(ACDManagerEvent e,
	    MasqAgentsDetectionListener masqAgentsDetectionListener)
    {
	String agentName = e.getValue("AgentCalled");
	if (agentName == null)
	{
	    agentName = e.getValue("Interface");
	}
	String memberName = e.getValue("AgentName");
	if (memberName == null)
	{
	    memberName = e.getValue("MemberName");
	}
	if (agentName != null && memberName != null
		&& memberName.startsWith("Agent/")
		&& !agentName.startsWith("Agent/"))
	{
	    if (masqAgentsDetectionListener != null)
	    {
		masqAgentsDetectionListener.onDetectMasqAgent(memberName);
	    }
	    return memberName;
	}
	return ACDFactoryHelper.agentNameFromName(agentName);
    }

    /**
     * Handles member status and member, pause, removal and addition events. Numbers that fail to
     * parse keep -1, and paused is true only for the value exactly 1.
     */
    public void handleQueueEvent(ACDManagerEvent e)
    {
	String queue = e.getValue("Queue");
	String type = e.getValue("Event");
	if ("QueueMemberStatus".equals(type) || "QueueMember".equals(type))
	{
	    boolean mismatched = false;
	    // A queue-name mismatch is only logged, and the event is still applied to this monitor.
	    if (!queue.equals(getName()))
	    {
		mismatched = true;
		log.info("Name mistmatch: " + queue + " " + getName());
	    }

	    String agentName = e.getValue("Location");
	    String pausedStr = e.getValue("Paused");
	    boolean paused = false;
	    try
	    {
		int ipaused = Integer.parseInt(pausedStr);
		if (ipaused == 1)
		{
		    paused = true;
		}
	    }
	    catch (Exception e1)
	    {
		// Ignore
	    }
	    String statusStr = e.getValue("Status");
	    int status = -1;
	    try
	    {
		status = Integer.parseInt(statusStr);
	    }
	    catch (Exception e1)
	    {
		// Ignore
	    }
	    int penalty = -1;
	    try
	    {
		penalty = Integer.parseInt(e.getValue("Penalty"));
	    }
	    catch (Exception e1)
	    {
		// Ignore
	    }
	    ACDMember agent = null;
	    try
	    {
		agent = getOrCreateAgent(agentName);
	    }
	    catch (AgentNotCreatedException e1)
	    {
		// Ignore
	    }
	    log.info("Agent is " + agentName);
	    if (agent == null)
	    {
		log.warning("No agent for " + agentName);
		return;
	    }
	    agentEvent(agent, status, paused, penalty, getNow());
	    // Only full QueueMember events are stored on the agent, and QueueMemberStatus events are
	    // not.
	    if ("QueueMember".equals(e.getType()) && agent != null)
	    {
		agent.setQueueMemberEvent(e);
	    }
	}
	else if ("QueueMemberPaused".equals(type))
	{
	    String agentName = e.getValue("Location");
	    ACDMember agent = getAgent(agentName);
	    if (agent == null)
	    {
		log.info("Returning: No Agent");
		return;
	    }
	    
	    if (ACDFactoryHelper.isNoRelease(agentName))
	    {
	    	agent.setNoRelease(true);
	    }
	    
	    String pausedStr = e.getValue("Paused");
	    boolean paused = false;
	    try
	    {
		int ipaused = Integer.parseInt(pausedStr);
		if (ipaused == 1)
		{
		    paused = true;
		}
	    }
	    catch (Exception ex)
	    {
		log.log(Level.WARNING, "Exception while parsing " + pausedStr, e);
	    }

	    int status = 5;
	    if (agent.isLoggedIn(getName()))
	    {
		status = 0;
	    }
	    int penalty = -1;
	    try
	    {
		penalty = Integer.parseInt(e.getValue("Penalty"));
	    }
	    catch (Exception e1)
	    {
		// Ignore
	    }

	    boolean oldPaused = agent.isPaused(getName());
	    log.info("OldPaused:" + oldPaused + " NewPaused: " + paused);
	    if (oldPaused != paused)
	    {
		agentEvent(agent, status, paused, penalty, getNow());
	    }
	    else
	    {
		log.info("Returning from pause: No Change in Pause");
	    }
	}
	else if ("QueueMemberRemoved".equals(type))
	{
	    String agentName = e.getValue("Location");
	    ACDMember agent = getAgent(agentName);
	    if (agent == null)
	    {
		log.info("Returning: No Agent");
		return;
	    }
	    log.info("Agent is " + agent + " "
		    + agent.isLoggedIn(this.getName()));
	    int penalty = -1;
	    try
	    {
		penalty = Integer.parseInt(e.getValue("Penalty"));
	    }
	    catch (Exception e1)
	    {
		// Ignore
	    }
	    if (agent.isLoggedIn(getName()))
	    {
		agentEvent(agent, 5, false, penalty, getNow());
	    }
	}
	else if ("QueueMemberAdded".equals(type))
	{
	    String agentName = e.getValue("Location");
	    ACDMember agent = null;
	    try
	    {
		agent = getOrCreateAgent(agentName);
	    }
	    catch (AgentNotCreatedException e1)
	    {
		// Ignore
	    }
	    if (agent == null)
	    {
		log.info("Null agent for " + agentName);
		return;
	    }
	    int penalty = -1;
	    try
	    {
		penalty = Integer.parseInt(e.getValue("Penalty"));
	    }
	    catch (Exception e1)
	    {
		// Ignore
	    }
	    int status = -1;
	    if (agent != null && !agent.isLoggedIn(getName()))
	    {
		agentEvent(agent, 0, false, penalty, getNow());
	    }
	    String stateInterface = e.getValue("StateInterface");
	    if (agent != null)
	    {
		agent.setReceivedStateInterface(Device.make(stateInterface));
	    }
	}
    }

    /**
     * The queued end is read from the Local channel name before the caller is created, and the
     * caller's ID comes from the event. The caller is flagged as having joined the Asterisk queue
     * after callerJoin.
     */
    public void handleJoin(ACDManagerEvent e)
    {
	Channel callerChannel = e.getChannel();
	String callerChannelStr = e.getValue("Channel");
	callerChannel.setQueuedEnd(Helper
		.extractEndFromLocalChannel(callerChannelStr));

	ACDCaller caller = ((ChannelFactory) getFactory())
		.getOrCreateCaller(callerChannel);
	caller.setCallerID(CallerIDHelper.extractCallerIDFromEvent(e, false));
	callerJoin(callerChannel, caller, getNow());
	if (caller != null)
	{
	    caller.setJoinedAsteriskQueue(true);
	}

    }

    /**
     * Synchronized with event handling. Any join marks the monitor active, so later link and
     * hangup events are examined.
     */
    public synchronized ACDCaller callerJoin(Channel callerChannel,
	    ACDCaller caller, Date time)
    {
	log.info(this + " ONJOIN Setting active to true");
	active = true;
	join(callerChannel.getCall(), time);
	return caller;
    }
    /**
     * A call joined directly, as the inbound and outbound monitors join theirs, marks the monitor
     * active too.
     */
    public void join(Call call, Date time)
    {
	active = true;
	super.join(call, time);
    }
    /**
     * The caller of the channel's call when this queue holds that call, else null.
     */
    ACDCaller getCaller(Channel channel)
    {
	if (contains(channel.getCall()))
	{
	    return channel.getCall().getCaller();
	}
	return null;
    }

    /**
     * A leave only records the time. It does not end the call or remove the caller here.
     */
    public void handleLeft(ACDManagerEvent e)
    {
	ACDCaller caller;
	caller = getCaller(e.getChannel());
	if (caller != null)
	{
	    callerLeft(caller);
	}
    }

    /**
     * Only updates the call record on the agent channel and does not answer the call, which
     * happens on link. The member name comes from "Member", or from "MemberName" when that is
     * missing. A negative call ID marks a picked-up call, whose agent is kept.
     */
    public void handleAgentConnect(ACDManagerEvent e)
    {
	log.info("Handling " + e);
	setAgentCalled(true);
	String agentName = e.getValue("Member");
	if (agentName == null)
	{
	    agentName = e.getValue("MemberName");
	}
	ACDMember agent = null;
	Channel agentChannel = e.getChannel();
	if (agentChannel == null)
	{
	    log.info("Ignoring spurious AgentConnect - " + agentChannel);
	    return;
	}
	if (agentName != null)
	{
	    agent = getAgent(agentName);
	}

	if (agent == null)
	{
	    log.info("No agent found for " + agentName);
	    return;
	}
	if (agent != null && agentChannel != null
		&& agentChannel.getCall() != null)
	{
	    if (agentChannel.getCall().getAgent() != agent
		    && agentChannel.getCall().getID() >= 0l)
	    {
		log.warning("Agent mismatch on agentConnect: "
			+ agentChannel.getCall().getAgent());
	    }
	    if (((PrivilegedCall) agentChannel.getCall()).getAgentChannel() == null)
	    {
		log
			.warning("AgentChannel for this call is null! setting to " + agentChannel);
		((PrivilegedChannel) agentChannel).setChannelAgent(agent);
	    }
	    if (agentChannel.getCall().getID() >= 0l)
	    {
		((PrivilegedCall) agentChannel.getCall()).setAgent(agent);
	    }
	    else
	    {
		// a picked up call keeps its agent
		log
			.info("Ignoring agent mismatch on agentConnect - picked up call "
				+ agentChannel.getCall());
	    }
	}
    }

    /**
     * Finds the agent by member name, then by the name from the channel, then through the agent
     * channel. The caller comes from the agent's call on the channel, or from the channel itself only if
     * the agent is talking to it. An existing reason is kept. Otherwise "agent" gives 1,
     * "transfer" gives 5 and anything else, including a missing value, gives 0.
     */
    public void handleAgentComplete(ACDManagerEvent e)
    {
	if (ignoreAgentComplete)
	{
	    log.info("Ignoring AgentComplete");
	    return;
	}
	setAgentCalled(true);
	String agentName = e.getValue("Member");
	if (agentName == null)
	{
	    agentName = e.getValue("MemberName");
	}
	ACDMember agent = null;
	Channel agentChannel = e.getChannel();
	if (agentChannel == null)
	{
	    log.info("Ignoring spurious AgentComplete - " + agentChannel);
	    return;
	}
	int stripPos = -1;

	if (agentName != null)
	{
	    agent = getAgent(agentName);
	}

	if (agent == null)
	{
	    agentName = agentNameFromChannel(agentChannel);
	    agent = getAgent(agentName);
	    if (agent == null)
	    {
		agent = getAgentByAgentChannel(agentChannel);
	    }
	}

	log.info("Agent is " + agent);

	if (agent == null)
	{
	    return;
	}
	ACDCaller caller = getCallerFromAgentChannel(e);
	log.info("Caller is " + caller);
	if (caller == null)
	{
	    caller = agentChannel.getACDCaller();
	    log.info("Channel caller is " + caller);
	    if (caller != null && agent.isTalkingTo(caller))
	    {
		// the channel's caller is used if the agent is talking to it
	    }
	    else
	    {
		return;
	    }
	}

	int reason = caller.getReason();
	if (reason == -1)
	{
	    reason = 0;
	    String reasonStr = e.getValue("Reason");
	    if (reasonStr != null)
	    {
		if ("agent".equals(reasonStr))
		{
		    reason = 1;
		}
		else if ("transfer".equals(reasonStr))
		{
		    reason = 5;
		}
	    }
	}

	if (agent != null && caller != null)
	{
	    if (agent.isTalkingTo(caller))
	    {
		callEnd(agent, caller, getNow(), reason);
	    }
	    else
	    {
		log.warning("AgentComplete when agent " + agent.getName()
			+ " is not talking to caller " + ((PrivilegedCaller) caller).getChannel());
	    }
	}
    }

    /**
     * Sends status 6 with no pause and penalty -1, then marks the agent as present in this queue.
     * Null arguments are logged with a stack trace and rejected.
     */
    public void agentCalled(ACDMember agent, ACDCaller caller)
    {
	if (agent == null || caller == null)
	{
	    log.severe("Agent call with agent " + agent + " caller " + caller
		    + " NOT ALLOWED");
	    Helper.stack(log);
	    return;
	}

	int status = 6;
	boolean paused = false;
	int penalty = -1;
	agentEvent(agent, status, paused, penalty, getNow());
	agent.queuePresent(getName());
    }

    public ACDMember getAgentFromChannel(Channel channel)
    {
	return getAgentFromChannel(channel, true);
    }

    /**
     * The connected agent is tried first. Only when deepSearch is true are name lookups in this
     * monitor and then the factory attempted.
     */
    public ACDMember getAgentFromChannel(Channel channel, boolean deepSearch)
    {
	if (channel == null)
	{
	    log.info("Asked to get channel from null!");
	    return null;
	}
	ACDMember agent = null;
	agent = channel.getConnectedAgent();
	if (agent != null)
	{
	    log.info("Got agent " + agent.getName() + " from " + channel);
	    return agent;
	}
	if (!deepSearch)
	{
	    return null;
	}
	return getAgentFromChannelDeep(channel);
    }

    /**
     * The lookup in this monitor comes before the factory, so an agent known here wins over the
     * factory's entry.
     */
    public ACDMember getAgentFromChannelDeep(Channel channel)
    {
	ACDMember agent = null;
	String agentName = agentNameFromChannel(channel);
	log.info("Looking for agent " + agentName);
	agent = getAgent(agentName);
	if (agent != null)
	{
	    return agent;
	}
	log
		.info("Looking for agent " + agentName + " in factory.");
	agent = getFactory().getAgent(agentName);
	return agent;
    }

    public void handleLink(ACDManagerEvent e)
    {
	Channel channel1 = e.getLinkChannels().channel1;
	Channel channel2 = e.getLinkChannels().channel2;
	handleLink(channel1, channel2);
    }

    public void handleVarSetBridge(ACDManagerEvent e)
    {
    }

    /**
     * Keeps the found agent unless a different ringing agent exists. That ringing agent is used
     * when no agent was found and it is logged into this queue, or when the channel's ringing is
     * sure. Any other mismatch is logged and the found agent is kept.
     */
    private ACDMember handleLinkRinging(ACDMember ringingAgent,
	    ACDMember agent, Channel agentChannel)
    {
	// First look for a ringing agent
	if (ringingAgent != null && !ringingAgent.equals(agent))
	{
	    // If agent and ringing agent don't match
	    log.info("We already show agent " + ringingAgent
		    + " as ringing.");
	    if (agent == null)
	    {
		if (ringingAgent.isLoggedIn(getName()))
		{
		    log.info("No agent found so far - setting to "
			    + ringingAgent.getName());
		    agent = ringingAgent;
		}
		else
		{
		    log
			    .info("Agent is not logged into this queue - ignoring");
		}
	    }
	    else if (agentChannel.isRingingSure())
	    {
		log.info("Using ringing agent " + ringingAgent);
		agent = ringingAgent;
	    }
	    else
	    {
		log.severe("Ringing agent mismatch: ringing "
			+ ringingAgent.getName() + " agent: " + agent);
	    }
	}
	return agent;
    }

    /**
     * Returns true only when both channels' calls are equal. Channel1's call must be non-null.
     */
    public static boolean isRelink(Logger log, Channel channel1,
	    Channel channel2)
    {
	// A relink only counts when both channels belong to the same call
	if (channel1.getCall().equals(channel2.getCall()))
	{
	    // do nothing - we are fine
	}
	else
	{

	    return false;
	}

	return true;
    }

    /**
     * Ends the old agent's call with reason 5, rejoins the caller on its channel, then
     * answers with the new agent. The answer path needs the caller back in the queue first.
     */
    public void replaceAgent(ACDCaller caller, Channel newAgentChannel,
	    ACDMember newAgent)
    {
	ACDMember oldAgent = caller.getConnectedAgent();
	log.info("Replacing agent " + oldAgent + " with agent " + newAgent
		+ " on channel " + newAgentChannel + " for caller " + caller);
	callEnd(oldAgent, caller, getNow(), 5);
	callerJoin(((PrivilegedCaller) caller).getChannel(), caller, getNow());
	agentAnswer(newAgentChannel, newAgent, caller, getNow());
    }

    /**
     * Returns early for channels without a caller, with an internal caller, or whose caller wraps
     * a different caller. Otherwise a caller queued in another queue gets its monitor hung up with
     * code 7.
     */
    private void checkChannel(Channel channel)
    {
	log.info("Check channel is " + channel);
	if (channel != null)
	{
	    log.info("Check channel ACDCaller is "
		    + channel.getACDCaller());
	    if (channel.getACDCaller() == null)
	    {
		return;
	    }
	    if (channel.getCall().getType() == Call.TYPE_INTERNAL)
	    {
		log.info("Channel caller " + channel.getACDCaller()
			+ " has internal caller.");
		return;
	    }
	    if (channel.getACDCaller().getACDCaller() != channel
		    .getACDCaller())
	    {
		log.info("Channel caller " + channel.getACDCaller()
			+ " has inner caller.");
		return;
	    }
	}
	if (channel != null && channel.getACDCaller() != null
		&& channel.getACDCaller().getQueueName() != null
		&& !getName().equals(channel.getACDCaller().getQueueName()))
	{
	    log
		    .warning("Check channel is in queue "
			    + channel.getACDCaller().getQueueName()
			    + "! PLEASE ENABLE EVENTWHENCALLED ON ALL QUEUES IN YOUR QUEUES.CONF");
	    channel.getCall().setReason(7);
	    ((PrivilegedChannel) ((PrivilegedCaller) channel.getACDCaller()).getChannel()).disconnect();
	}

    }

    /**
     * Channels match when they are equal, or when one is a Local channel whose other half equals
     * the other channel. Two Local channels also count as a match whenever the first one's other
     * half is known.
     */
    private boolean matches(Channel channel1, Channel channel2)
    {
	if (channel1 == null || channel2 == null)
	{
	    return false;
	}
	// base comparison
	if (channel1.equals(channel2))
	{
	    return true;
	}
	else if (channel2.isLocalChannel()
		&& channel1.equals(channel2.getOtherLocalChannel()))
	{
	    return true;
	}
	else if (channel1.isLocalChannel()
		&& channel2.equals(channel1.getOtherLocalChannel()))
	{
	    return true;
	}
	else if (channel1.isLocalChannel() && channel2.isLocalChannel()
		&& channel1.getOtherLocalChannel() != null)
	{
	    if (channel1.getOtherLocalChannel().equals(
		    channel2.getOtherLocalChannel()))
	    {
	    }
	    return true;
	}
	else
	{
	    return false;
	}
    }

    /**
     * The caller comes from channel1's call, or else from channel2's, and must be in this queue,
     * and the call must not already be answered. The agent and agent channel are read from the
     * call record that AgentConnect filled in.
     */
    public void handleLink(Channel channel1, Channel channel2)
    {

	Call calls = channel1.getCall();
	if (calls == null)
	{
	    log.warning("Null call for " + channel1);
	    return;
	}
	ACDCaller caller = calls.getCaller();
	log.info("Caller is " + caller + " call for channel1 is " + calls);

	if (caller == null || !getName().equals(caller.getQueueName())
	        || !containsCaller(caller))
	{
	    log.info("Caller " + caller
			+ " is not in this queue.");
	    calls = channel2.getCall();
	    if (calls == null)
		{
		    return;
		}
	    caller = calls.getCaller();
	    log.info("Caller is " + caller + " call for channel2 is "
			+ calls);
	    if (caller == null || !getName().equals(caller.getQueueName())
		        || !containsCaller(caller))
	    {
		log.info("Caller " + caller
			    + " is not in this queue.");
		return;
	    }
	}

	if (calls.isAnswered())
	{
	    log.info("Call is already answered.");
	    return;
	}
	ACDMember agent = getAgentForAnswer(calls);
	Channel agentChannel = getAgentChannelForAnswer(calls);
	log.info("Agent is " + agent);
	// Recordings are shared between the two bridged channels before any answer decision, so this
	// runs even when the link is rejected below.
	handleRecording(channel1, channel2, log);
	log.info("Caller's agent channel is "
		+ ((PrivilegedACDCaller) caller).getAgentChannel());
	if (agent != null)
	{
	    log.info("Agent's calls are "
		    + agent.showCalls());
	}

	// An existing assignment is replaced only when it is a line agent and a real agent is now
	// known. Any other existing assignment ends the handling.
	if (caller.getConnectedAgent() != null)
	{
	    log.info("Caller " + caller + " is already talking to "
		    + caller.getConnectedAgent());
	    if (caller.getConnectedAgent().isLineAgent() && agent != null
		    && !agent.isLineAgent())
	    {
		// The call was assigned to LINE before a real agent was known
		log
			.info("We had assigned this to LINE but should reassign to "
				+ agent.getName());
		log.info("Clearing out old agent association.");
		callEndInner(agent, caller);
	    }
	    else
	    {
		return;
	    }
	}

	if (caller != null)
	{
	    log.info("Caller channel " + ((PrivilegedCaller) caller).getChannel());
	    // One of the linked channels must match the caller's channel, with Local
	    // halves taken into account by matches.
	    boolean doAnswer = false;
	    if (channel1 != null && matches(channel1, ((PrivilegedCaller) caller).getChannel()))
	    {
		doAnswer = true;
	    }
	    else if (channel2 != null && matches(channel2, ((PrivilegedCaller) caller).getChannel()))
	    {
		doAnswer = true;
	    }
	    if (!doAnswer)
	    {
		log
			.info("Neither channel is appropriate for answer - looking for "
				+ ((PrivilegedCaller) caller).getChannel());
		return;
	    }
	}

	// try to file away this caller's agent if possible
	if (agent != null)
	{
	    log.info("Found agent is " + agent + " on channel "
		    + agentChannel);
	    if (agent.isTalkingTo(caller))
	    {
		log.log(Level.INFO, "caller " + caller
			+ " already answered by agent " + agent);
		return;
	    }
	    else
	    {
		log.info("AGENTANSWER call for "
				+ ((PrivilegedCaller) caller).getChannel() + " is " + calls);
		agentAnswer(agentChannel, agent, caller, getNow());

	    }
	} 
	else 
	{
	    log.info("Agent not found.");
	    // Without an agent the call is answered by LINE
	    alternateCallerAnswer(caller, agentChannel);
	}
    }
    /**
     * Public and non-final, so a subclass can choose a different agent channel for answers.
     */
    public Channel getAgentChannelForAnswer(Call call) {
	return ((PrivilegedCall) call).getAgentChannel();
    }
    /**
     * Public and non-final, so a subclass can choose a different agent for answers.
     */
    public ACDMember getAgentForAnswer(Call call) {
        return call.getAgent();
    }
    /**
     * Callers not in this queue return before safetyHangUp runs. With an agent, the reason is
     * derived if needed and the call ends. Without an agent, only a hangup on the caller's own
     * channel (any channel when ignoreHangupsOnNonQueuedChannels is off), while the call is not yet
     * ended, counts as an abandon. safetyHangUp then runs, and its exceptions are logged.
     */
    public void handleHangup(ACDManagerEvent e)
    {
	Channel channel = e.getChannel();
	if (channel == null)
	{
	    log.warning("Hangup received with no channel. Returning.");
	    return;
	}
	ACDCaller caller = getCallerFromChannelOrAgentForHangup(e);
	String uniqueID = e.getValue("Uniqueid");
	log.info("Caller is " + caller);
	if (!containsCaller(caller))
	{
	    log.info("Caller " + caller + " is not in this queue - returning.");
	    return;
	}
	if (caller != null)
	{
	    log.info("Hangup: Caller is " + caller);
	    // The hangup's Uniqueid is stored as the caller's ACD call ID before the call ends.
	    ((PrivilegedCaller) caller).setACDCallID(uniqueID);
	    ACDMember agent = caller.getConnectedAgent();
	    log.info("Hangup: Agent is " + agent);
	    if (agent != null)
	    {
		if (caller.getReason() == -1)
		{
		    applyReason(e, caller);
		}
		int reason = caller.getReason();
		callEnd(agent, caller, getNow(), reason);
	    }
	    else
	    {
		// If the call is already flagged as over, do nothing here
		log.info("Caller " + caller + " on channel "
			+ ((PrivilegedCaller) caller).getChannel());
		if (!caller.isCallEnded())
		{
		    if (!ignoreHangupsOnNonQueuedChannels
			    || channel.equals(((PrivilegedCaller) caller).getChannel()))
		    {
			abandon(caller.getCall(), getNow());
			log.info("Hangup " + caller + " Done.");
		    }
		    else
		    {
			// A hangup on a non-caller channel does not end the call
			log.info("Ignoring hangup on non-caller channel "
				+ channel);
		    }
		}
		else
		{
		    log.info("Hangup " + caller + " already ended call.");
		}
	    }

	}
	else
	{
	    log.info("Caller is null");
	}
	try
	{
	    safetyHangUp(e);
	}
	catch (Exception ex)
	{
	    log.log(Level.SEVERE, "Error while safetyHangUp", ex);
	}
	return;
    }

    /**
     * The agent must already exist as "Agent/" plus the number. A callback login stores the login
     * channel as extension and context, while a regular login takes the device from the event
     * channel without allowing DAHDI. Both then send status 0 with penalty -1.
     */
    public void handleAgentLogin(ACDManagerEvent e)
    {
	String agentNumber = e.getValue("Agent");
	String agentName = "Agent/" + agentNumber;
	if (agentNumber == null)
	{
	    return;
	}
	ACDMember agent = getAgent(agentName);
	log.info("Agent is " + agent);
	if (agent == null)
	{
	    return;
	}
	// callback login requires direct dialing of extension and context for
	// agent
	if ("Agentcallbacklogin".equals(e.getType()))
	{
	    agent.setExtensionAndContext(e.getValue("Loginchan"));
	}
	// a regular login takes the device from the login channel
	else if ("Agentlogin".equals(e.getType()))
	{
	    agent.setDevice(Device.make(agentNameFromChannel(e
		    .getChannel())), false);
	}
	agentEvent(agent, 0, false, -1, getNow());
    }

    /**
     * AgentCallbackLogin is handled the same way as a standard AgentLogin.
     * 
     * @param e
     */
    public void handleAgentCallbackLogin(ACDManagerEvent e)
    {
	// Callback logins use the same path as regular logins.
	handleAgentLogin(e);
    }

    /**
     * Both logoff kinds send status 5 with penalty -1, and an unknown agent is ignored.
     */
    public void handleAgentLogoff(ACDManagerEvent e)
    {
	String agentNumber = e.getValue("Agent");
	String agentName = "Agent/" + agentNumber;
	if (agentNumber == null)
	{
	    return;
	}
	ACDMember agent = getAgent(agentName);
	if (agent == null)
	{
	    return;
	}

	agentEvent(agent, 5, false, -1, getNow());
    }
    
    /**
     * Synchronized with handleManagerEvent(ACDManagerEvent) and callerJoin, so events are applied
     * one at a time per monitor.
     */
    @Override
    public synchronized void handleManagerEvent(ManagerEvent e) 
    {
    	if (!(e instanceof ACDManagerEvent))
    	{
    	    log.severe("Must have ACDManagerEvents");
    	    return;
    	}
    	handleManagerEvent((ACDManagerEvent) e);	
    }

    /**
     * The first event supplies the manager client, and super.handleManagerEvent always runs first.
     * Events named for this queue mark the monitor active, go to the queue handlers and return.
     * Agent login and logoff events reach every monitor.
     */
    public synchronized void handleManagerEvent(ACDManagerEvent e)
    {
	if (client == null)
	{
	    client = e.getClient();
	}
	super.handleManagerEvent(e);
	String queue = e.getValue("Queue");
	String type = e.getValue("Event");
	if (getName().equals(queue))
	{
	    if (!"QueueMember".equals(e.getType()))
	    {
		log.info("Handling Event: " + e);
	    }
	    active = true;
	    if (type.startsWith("Queue"))
	    {
		handleQueueEvent(e);
	    }
	    else if ("Join".equals(type))
	    {
		handleJoin(e);
	    }
	    else if ("Leave".equals(type))
	    {
		handleLeft(e);
	    }
	    else if ("AgentConnect".equals(type))
	    {
		handleAgentConnect(e);
	    }
	    else if ("AgentComplete".equals(type))
	    {
		handleAgentComplete(e);
	    }
	    return;
	}
	if ("Agentcallbacklogin".equals(type))
	{
	    log.info("Handling " + type);
	    log.info(getName() + "Event: " + e);
	    handleAgentCallbackLogin(e);
	}
	else if ("Agentlogin".equals(type))
	{
	    log.info("Handling " + type);
	    log.info(getName() + "Event: " + e);
	    handleAgentLogin(e);
	}
	else if ("Agentlogoff".equals(type))
	{
	    log.info("Handling " + type);
	    log.info(getName() + "Event: " + e);
	    handleAgentLogoff(e);
	}
	else if ("Agentcallbacklogoff".equals(type))
	{
	    log.info("Handling " + type);
	    log.info(getName() + "Event: " + e);
	    handleAgentLogoff(e);
	}

	// Link, bridge and hangup events are only examined once this queue
	// has seen activity
	if (!active)
	{
	    return;
	}
	if (e.isLink())
	{
	    log.info("Handling " + type);
	    log.info(getName() + "Event: " + e);
	    handleLink(e);
	}
	else if ("VarSet".equals(e.getType())
		&& "BRIDGEPEER".equals(e.getValue("Variable")))
	{
	    log.info("Handling " + type);
	    handleVarSetBridge(e);
	}
	else if ("Hangup".equals(type))
	{
	    log.info("Handling " + type);
	    handleHangup(e);
	}
    }

   
    /**
     * Only checks its arguments. Null values are logged with a stack trace, and nothing else
     * changes.
     */
    public void alternateAgentAnswer(ACDMember agent,
	    Channel alternateChannel)
    {
	if (agent == null || alternateChannel == null)
	{
	    log.severe("Attempting to answer agent " + agent + " on "
		    + alternateChannel + " NOT ALLOWED");
	    Helper.stack(log);
	    return;
	}
    }

    /**
     * Answers with the "LINE" agent, creating it if needed. If creation fails the agent stays
     * null, and agentAnswer logs and rejects the answer.
     */
    public void alternateCallerAnswer(ACDCaller caller,
	    Channel alternateChannel)
    {
	if (caller == null || alternateChannel == null)
	{
	    log.severe("Attempting to answer caller " + caller + " on "
		    + alternateChannel + " NOT ALLOWED");
	    Helper.stack(log);
	    return;
	}
	ACDMember agent = null;
	try
	{
	    agent = getOrCreateAgent("LINE");
	}
	catch (AgentNotCreatedException e)
	{
	    // Ignore
	}

	agentAnswer(alternateChannel, agent, caller, getNow());
    }

    @Override
    public String toString()
    {
	return "Monitor:" + getName() + " " + this.getClass();
    }

    /**
     * All timestamps in this class come from here, so overriding it changes every recorded time.
     */
    @Override
    public Date getNow()
    {
	return new Date();
    }

    /**
     * Only logs the purge and a stack trace, and clears no state.
     */
    public void purge()
    {
	try
	{
	    log.info(new StringBuilder("AsteriskAgentACDMonitor").append(
		    " Purging").toString());
	    Helper.stack(log);
	}
	catch (Exception e)
	{
	    log.log(Level.SEVERE, "Error while purging " + this, e);
	}
    }

    public boolean hasAgentCalled()
    {
	return hasAgentCalled;
    }

    /**
     * Setting the same value again returns early and changes nothing.
     */
    public void setAgentCalled(boolean hasAgentCalled)
    {
	if (hasAgentCalled == this.hasAgentCalled)
	{
	    return;
	}
	this.hasAgentCalled = hasAgentCalled;
    }

    public Object getRingingAgents(Channel ringingChannel)
    {
	return ringingChannel.getRingingAgent();
    }

    public boolean isEjectOnNewexten()
    {
	return ejectOnNewexten;
    }

    public void setEjectOnNewexten(boolean ejectOnNewexten)
    {
	this.ejectOnNewexten = ejectOnNewexten;
    }

    /**
     * Sets an executor and a factory before initInterfaces parses one sample member line.
     */
    public static void main(String[] args)
    {
	AsteriskAgentACDMonitor temp = new AsteriskAgentACDMonitor("Temp");
	String test = "Local/132@from-queue/n (In use) has taken no calls yet";
	Service
		.setExecutorService(Executors
			.newCachedThreadPool());
	temp.setFactory(new ACDFactoryImpl());
	temp.initInterfaces(test);
    }
}
