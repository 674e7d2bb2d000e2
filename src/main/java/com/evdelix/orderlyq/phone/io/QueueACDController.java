/*
 * Turns Asterisk manager events for one account into changes on channels, callers, calls and queue
 * monitors. Events arrive at handleGeneralEvent (or handleNoOpOrSet for variable sets), which
 * sends them to the link, unlink, transfer, hangup, park and agent handlers. Some event types
 * return there; the others also reach the superclass. Link handling decides, pair by pair, whether
 * two calls merge, are treated as a transfer, or are handed to queue monitors. The fields carry
 * state between events: the last RTP VarSet channel and time, and the last unlink time, are copied
 * onto the next hangup event. A latch records whether any TRANSFERERNAME variable has been seen.
 */
package com.evdelix.orderlyq.phone.io;

import com.evdelix.acd.agent.ACDMember;
import com.evdelix.acd.call.Call;
import com.evdelix.acd.call.PrivilegedCall;
import com.evdelix.acd.call.TransferDetails;
import com.evdelix.acd.caller.ACDCaller;
import com.evdelix.acd.caller.ACDCallerImpl;
import com.evdelix.acd.caller.PrivilegedACDCaller;
import com.evdelix.acd.caller.PrivilegedCaller;
import com.evdelix.acd.channel.Channel;
import com.evdelix.acd.channel.PrivilegedChannel;
import com.evdelix.acd.factory.ACDFactoryHelper;
import com.evdelix.acd.factory.ACDManagerEvent;
import com.evdelix.acd.factory.ChannelFactory;
import com.evdelix.acd.queue.ACDMonitor;
import com.evdelix.acd.queue.AgentACDMonitor;
import com.evdelix.acd.queue.AgentACDMonitorDecorator;
import com.evdelix.acd.queue.AsteriskAgentACDMonitor;
import com.evdelix.formatting.Helper;
import com.evdelix.orderlycalls.asterisk.manager.ManagerClient;
import com.evdelix.orderlycalls.asterisk.manager.ManagerSettings;
import com.evdelix.orderlycalls.asterisk.manager.event.ManagerEventListener;
import com.evdelix.orderlyq.main.Account;
import com.evdelix.orderlyq.main.DynamicStatsACDMonitor;
import com.evdelix.orderlyq.main.Queue;
import com.evdelix.orderlyq.main.QueueExec;
import com.evdelix.orderlystats.acd.OrderlyStatsACDCaller;
import com.evdelix.orderlystats.acd.OrderlyStatsACDMonitor;

import java.io.IOException;
import java.util.logging.Level;

/**
 * QueueACDController dispatches queue specific events to the relevant Monitor and Member.
 */
public class QueueACDController
    extends RingingACDController
{
    /**
     * Static, so it applies to every instance at once. When false, syncNames returns at once and
     * stats group names are never copied between linked callers.
     */
    public static boolean doSyncGroups = true;

    /**
     * Set to true on the first TRANSFERERNAME variable and not reset anywhere here. Its value is
     * passed to handleTransferedChannel for channels whose names start with "Transfered/".
     */
    boolean hadVarSetTransfererName = false;

    /**
     * Recorded only from RTP-prefixed VarSet events on non-local channels. The next hangup or
     * Newexten hangup copies it onto its event and then clears it to null, so each recorded
     * channel reaches at most one hangup.
     */
    Channel lastVarSetChannel = null;

    /**
     * Holds the event ID of the most recent unlink. It is copied onto hangup events but, unlike
     * the VarSet fields, is not reset after use.
     */
    long lastUnlinkTime = -1;

    /**
     * Paired with lastVarSetChannel. It is reset to -1 at the same point, so -1 means no pending
     * RTP VarSet.
     */
    long lastVarSetTime = -1;

    /**
     * Only hands the manager client and account to the superclass.
     */
    public QueueACDController(ManagerClient mc, Account account)
        throws IOException
    {
        super(mc, account);
    }

    /**
     * Uses the event ID as the channel's unlink time. handleLink later resets this to -1 when the
     * channel links again. Events with no resolvable channel are ignored.
     */
    public void handleHangupRequest(ACDManagerEvent e, boolean mightBeTransfer)
    {
        Channel channel = e.getChannel();
        if (channel == null)
        {
            return;
        }
        log.info("Setting unlink on channel " + channel);
        channel.setUnlinkTime(e.getID());
    }

    /**
     * Static switch read only by handleVarSetBlindTransfer(ACDManagerEvent). When true, the Value
     * channel is discarded, so the target is always worked out from the agent and caller channels
     * of the call.
     */
    public static boolean fakeOutMissingValueForBlindTransfer = false;

    /**
     * Each side is resolved from a primary key with a fallback: Channel then
     * OrigTransfererChannel, and TargetChannel then SecondTransfererChannel. Both sides must
     * resolve, or the event is dropped.
     */
    public void handleTransfer(ACDManagerEvent e)
    {
        Channel channel1 = e.getChannel();
        String origTransfererChannelID = e.getValue("OrigTransfererChannel");
        if (channel1 == null)
        {
            channel1 = e.getChannel("OrigTransfererChannel");
        }
        Channel channel2 = e.getChannel("TargetChannel");
        String secondTransfererChannelID = e.getValue("SecondTransfererChannel");
        if (channel2 == null)
        {
            channel2 = e.getChannel("SecondTransfererChannel");
        }
        if (channel1 == null || channel2 == null)
        {
            log.info("Null channels 1 " + channel1 + " " + channel2);
            return;
        }
        // Stays true unless both sides resolve to one channel and the two transferer IDs match.
        // That case is taken as an ordinary attended transfer and the pair is re-read from the
        // Transferee and TransferTarget keys.
        boolean isSip = true;
        if (channel1.equals(channel2))
        {
            if (origTransfererChannelID != null)
            {
                if (origTransfererChannelID.equals(secondTransfererChannelID))
                {
                    log.info("This is a regular attended transfer.");
                    isSip = false;
                    channel1 = e.getChannel("TransfereeChannel");
                    channel2 = e.getChannel("TransferTargetChannel");
                }
            }
        }
        if (channel1 == null || channel2 == null)
        {
            log.info("Null channels 2 " + channel1 + " " + channel2);
            return;
        }
        log.info("Channel1 " + channel1 + " " + channel1.getCall());
        log.info("Channel2 " + channel2 + " " + channel2.getCall());
        // Both channels are flagged before the transfer type is checked, so a non-attended
        // transfer still leaves its channels marked as dropping for a SIP transfer.
        if (isSip)
        {
            channel1.setDroppingForSipTransfer(true);
            channel2.setDroppingForSipTransfer(true);
        }
        // When TransferType is absent, the event type decides: "AttendedTransfer" counts as
        // attended, and a plain "Transfer" event with no TransferType is ignored.
        String type = e.getValue("TransferType");
        if (type == null)
        {
            if (e.getType().startsWith("Attended"))
            {
                type = "Attended";
            }
        }
        if (!"Attended".equals(type))
        {
            log.info("Not an attended transfer - ignoring");
            return;
        }
        log.info("Handling SIP ATTENDED TRANSFER");
        getChannelFactory().handleGeneralTransfer(channel1, channel2, e);
        // For a three-way destination the general transfer runs, but no channel IDs are marked as
        // renamed.
        if ("Threeway".equals(e.getValue("DestType")))
        {
            log.info("Returning early from threeway transfer.");
            return;
        }
        // Marks both transferer channel IDs, and the transfer target when given, as renamed to the
        // surviving transferee channel, through markRenamed on the channel factory.
        if (origTransfererChannelID != null && secondTransfererChannelID != null)
        {
            Channel survivingChannel = e.getChannel("TransfereeChannel");
            log.info("Surviving channel is " + survivingChannel);
            if (survivingChannel != null)
            {
                getChannelFactory().markRenamed(e.getClient(), origTransfererChannelID, survivingChannel);
                getChannelFactory().markRenamed(e.getClient(), secondTransfererChannelID, survivingChannel);
                String transferTargetChannelStr = e.getValue("TransferTargetChannel");
                if (transferTargetChannelStr != null)
                {
                    // A target with a ';' suffix has both halves marked. For example
                    // "Local/100@ctx-0001;2" cuts at the last ';' and marks "Local/100@ctx-0001;1"
                    // and "Local/100@ctx-0001;2". A name without ';' is marked as given.
                    int i = transferTargetChannelStr.lastIndexOf(";");
                    if (i == -1)
                    {
                        getChannelFactory().markRenamed(e.getClient(), transferTargetChannelStr, survivingChannel);
                    } else
                    {
                        getChannelFactory().markRenamed(e.getClient(),
                            transferTargetChannelStr.substring(0, i) + ";1",
                            survivingChannel);
                        getChannelFactory().markRenamed(e.getClient(),
                            transferTargetChannelStr.substring(0, i) + ";2",
                            survivingChannel);
                    }
                }
            }
        }
    }

    /**
     * Reads the event's channel, and the channel named by the Value field, then passes both to the
     * channel overload.
     */
    public void handleVarSetAttendedTransfer(ACDManagerEvent e)
    {
        Channel channel = e.getChannel();
        Channel other = e.getChannel("Value");
        handleVarSetAttendedTransfer(channel, other);
    }

    public void handleVarSetAttendedTransfer(Channel channel, Channel other)
    {
        if (channel == null || other == null)
        {
            log.info("Null channels.");
            return;
        }
        log.info("Channel is " + channel + " " + channel.getCall());

        log.info("Other is " + other + " " + other.getCall());

    }

    /**
     * Makes the transfer call show the transferring agent. The call's caller, and the called party
     * if it is a different object, get the agent's caller ID as both number and name. Each change
     * is made between thawCallerID and freezeCallerID, so the ID is left frozen at the agent's
     * value. The agent then becomes both dialling agent and agent of the call. A null agent
     * changes nothing.
     */
    private void doTransferringAgent(ACDMember transferringAgent, Call transferCall)
    {
        String transferCallerID = null;
        if (transferringAgent == null)
        {
            return;
        }
        transferCallerID = transferringAgent.getCallerID();
        ACDCaller transferCaller = transferCall.getCaller();
        transferCaller.thawCallerID();
        transferCaller.setCallerID(transferCallerID);
        transferCaller.setCallerIDName(transferCallerID);
        transferCaller.freezeCallerID();
        ACDCaller called = transferCall.getCalled();
        if (called != null)
        {
            // This is an identity check. When caller and called are the same object, the first
            // update has already covered it.
            if (called != transferCaller)
            {
                called.thawCallerID();
                called.setCallerID(transferCallerID);
                called.setCallerIDName(transferCallerID);
                called.freezeCallerID();
            }
        }
        if (transferringAgent != null)
        {
            ((PrivilegedCall) transferCall).setDiallingAgent(transferringAgent);
            ((PrivilegedCall) transferCall).setAgent(transferringAgent);
        }
    }

    /**
     * Returns null if any needed piece is missing: the transfer channel, its caller, its call and
     * that call's caller, or the other channel's caller, that caller's channel and its call.
     * Otherwise it works out who is transferring and returns a TransferDetails for the subject
     * call, transfer call, agent and agent channel. The result is built even when no call is
     * rewritten.
     */
    public TransferDetails setUpAttendedTransfer(Channel transferChannel, Channel otherChannel)
    {
        log.info("Transfer channel: " + transferChannel + " Other channel: " + otherChannel);
        if (transferChannel == null)
        {
            return null;
        }
        if (transferChannel.getACDCaller() == null)
        {
            return null;
        }
        Call transferCall = transferChannel.getCall();
        if (transferCall == null)
        {
            log.info("Null transferCall");
            return null;
        }
        ACDCaller transferCaller = transferCall.getCaller();
        if (transferCaller == null)
        {
            log.info("Null transferCaller");
            return null;
        }
        log.info("Transfer call is " + transferCall);
        PrivilegedCaller otherCaller = (PrivilegedCaller) otherChannel.getACDCaller();
        if (otherCaller == null)
        {
            log.info("Null other caller!");
            return null;
        }
        if (otherCaller.getChannel() == null)
        {
            log.info("Other caller has null channel!");
            return null;
        }
        Call otherCall = otherCaller.getChannel().getCall();
        log.info("Other Call is " + otherCall);
        if (otherCall == null)
        {
            log.info("Null otherCall!");
            return null;
        }
        ACDMember transferringAgent = null;
        Channel transferringAgentChannel = null;
        // Work out which agent is doing the transfer, starting from the caller on the other channel.
        ACDCaller subjectCaller = (ACDCaller) otherCaller;
        Call subjectCall = subjectCaller.getCall();
        log.info("Subject caller is " + subjectCaller);
        log.info("Subject call is " + subjectCall);
        transferringAgent = subjectCaller.getConnectedAgent();
        transferringAgentChannel = ((PrivilegedACDCaller) subjectCaller).getAgentChannel();
        // Only the "caller is transferring agent" case clears this. There the transfer call's
        // caller IDs and agent are left untouched.
        boolean rearrangeCalls = true;

        // If the other channel is the subject call's agent channel, the subject caller's connected
        // agent and agent channel stand. Otherwise, when the call has a dialling agent, the other
        // channel is matched first to the dialling agent channel (an internal call, whose dialling
        // agent becomes the transferring agent), then to the caller's own channel. Any other
        // channel keeps the defaults.
        if (!otherChannel.equals(((PrivilegedCall) subjectCall).getAgentChannel()))
        {
            if (subjectCall.getDiallingAgent() != null)
            {
                if (otherChannel.equals(((PrivilegedCall) subjectCall).getDiallingAgentChannel()))
                {
                    log.info("We have an internal call being transferred by calling agent. ");
                    transferringAgent = subjectCall.getDiallingAgent();
                    transferringAgentChannel = ((PrivilegedCall) subjectCall).getDiallingAgentChannel();
                } else
                {
                    if (otherChannel.equals(((PrivilegedCaller) subjectCall.getCaller()).getChannel()))
                    {
                        log.info("Caller is transferring agent.");
                        transferringAgentChannel = ((PrivilegedCaller) subjectCall.getCaller()).getChannel();
                        rearrangeCalls = false;
                    }
                    else
                    {
                        log.info("Unhandled attended transfer.  Good luck!");
                    }
                }
            }
        }
        log.info("Transferring agent is " + transferringAgent + " on " + transferringAgentChannel);
        log.info("Subject call is " + subjectCall);
        if (rearrangeCalls)
        {
            // Runs after the agent has been chosen. A null agent makes doTransferringAgent return
            // without changes.
            doTransferringAgent(transferringAgent, transferCall);
        }
        TransferDetails details = new TransferDetails(subjectCall, transferCall, transferringAgentChannel,
            transferringAgent, getLogger(), null);
        log.info("Transfer details: " + details);
        log.info("Transfer call: " + transferCall);
        return details;
    }

    /**
     * Takes the transfer channel from the event's channel and the other side from the channel
     * named in the Value field.
     */
    public void handleVarSetTransfererName(ACDManagerEvent e)
    {
        Channel transferChannel = e.getChannel();
        Channel otherChannel = e.getChannel("Value");
        handleVarSetTransfererName(transferChannel, otherChannel);
    }

    /**
     * The latch is set before the null check, so even a TRANSFERERNAME with no resolvable other
     * channel changes later handling of "Transfered/" channels. The TransferDetails returned by
     * setUpAttendedTransfer is not kept.
     */
    public void handleVarSetTransfererName(Channel transferChannel, Channel otherChannel)
    {
        if (!hadVarSetTransfererName)
        {
            hadVarSetTransfererName = true;
        }
        log.info("transferChannel: " + transferChannel);
        log.info("otherChannel: " + otherChannel);
        if (otherChannel == null)
        {
            log.info("Other is null!");
            return;
        }
        setUpAttendedTransfer(transferChannel, otherChannel);
    }

    /**
     * The superclass runs first. A null name, or an empty or null value, then stops here. The
     * value is looked up as a channel ID through the factory instead of being read from a Value
     * field. The blind transfer branch calls the two-channel overload directly, so
     * fakeOutMissingValueForBlindTransfer and the target fallback do not apply here.
     */
    public void handleNoOpOrSet(ACDManagerEvent e, String name, String value)
    {
        super.handleNoOpOrSet(e, name, value);
        log.info("NoOpOrSet " + name + " " + value);
        if (name == null)
        {
            return;
        }
        if (value == null || "".equals(value))
        {
            return;
        }
        if ("BLINDTRANSFER".equals(name))
        {
            handleVarSetBlindTransfer(e.getChannel(), factory.getChannelByID(e.getClient(), value));
        } else if ("TRANSFERERNAME".equals(name))
        {
            handleVarSetTransfererName(e.getChannel(), factory.getChannelByID(e.getClient(), value));
        } else if ("ATTENDEDTRANSFER".equals(name))
        {
            Channel channel = e.getChannel();
            Channel other = factory.getChannelByID(e.getClient(), value);
            handleVarSetAttendedTransfer(channel, other);
        }
    }

    /**
     * VarSet, hangup, HangupRequest, BlindTransfer and unmatched events also reach the superclass
     * at the end. Link, Unlink, Agents, ParkedCall and Transfer/AttendedTransfer return once
     * handled.
     */
    public void handleGeneralEvent(ACDManagerEvent e)
    {
        if ("VarSet".equals(e.getType()))
        {
            log.info("Varset detected.");
            String variable = e.getValue("Variable");
            if (variable == null)
            {
                return;
            }
            // RTP variables only remember the channel and event ID. Local channels are skipped, so
            // an earlier non-local record is not overwritten by one.
            if (variable.startsWith("RTP"))
            {
                if (e.getChannel() != null)
                {
                    if (!e.getChannel().isLocalChannel())
                    {
                        log.info("Setting lastVarSetChannel to " + e.getChannel());
                        lastVarSetChannel = e.getChannel();
                        lastVarSetTime = e.getID();
                    }
                }
            } else if ("BLINDTRANSFER".equals(variable))
            {
                handleVarSetBlindTransfer(e);
            } else if ("TRANSFERERNAME".equals(variable))
            {
                handleVarSetTransfererName(e);
            } else if ("ATTENDEDTRANSFER".equals(variable))
            {
                handleVarSetAttendedTransfer(e);
            }
        } else if (e.isLink())
        {
            handleLink(e);
            return;
        } else if (e.isUnlink())
        {
            handleUnlink(e);
            return;
        } else if ("Agents".equals(e.getType()))
        {
            handleAgents(e);
            return;
        } else if (e.isHangup(getLogger()))
        {
            if ("HangupRequest".equals(e.getType()))
            {
                handleHangupRequest(e, false);
            }
            // The pending VarSet and unlink data are attached before handleQueueHangup reads the
            // event. The VarSet pair is cleared straight after, so a later hangup cannot reuse it.
            e.setMiscChannel(lastVarSetChannel);
            e.setLastVarSetTime(lastVarSetTime);
            e.setLastUnlinkTime(lastUnlinkTime);

            lastVarSetChannel = null;
            lastVarSetTime = -1;

            handleQueueHangup(e);

        } else if ("HangupRequest".equals(e.getType()))
        {
            handleHangupRequest(e, true);

        } else if ("ParkedCall".equals(e.getType()))
        {
            handleParkedCall(e);
            return;
        } else if ("Transfer".equals(e.getType()) || "AttendedTransfer".equals(e.getType()))
        {
            handleTransfer(e);
            return;
        } else if ("BlindTransfer".equals(e.getType()) && e.getClient().getManagerVersion() >= 2.00)
        {
            Channel transferedChannel = e.getChannel("TransfereeChannel");
            if (transferedChannel != null)
            {
                transferedChannel.setIgnoreNextNewexten(true);
            }

        }
        super.handleGeneralEvent(e);
    }

    /**
     * Finds the target when the Value channel is missing or faked out. If the event channel is the
     * call's agent channel, the target is the caller's channel. If it is the caller's channel, the
     * target is the agent channel. Anything else logs and stops. With a null event channel and no
     * target, the overload returns because there is no caller.
     */
    public void handleVarSetBlindTransfer(ACDManagerEvent e)
    {
        Channel channel = e.getChannel();
        Channel target = e.getChannel("Value");
        if (fakeOutMissingValueForBlindTransfer)
        {
            log.info("Faking out missing value.");
            target = null;
        }
        if (target == null && channel != null)
        {
            Call call = channel.getCall();
            PrivilegedCall pcall = (PrivilegedCall) call;
            if (pcall == null)
            {
                log.warning("Missing target channel and no call.");
                return;
            }
            ACDCaller caller = call.getCaller();
            if (caller == null)
            {
                log.warning("Missing caller on call for " + channel);
                return;
            }
            if (channel.equals(pcall.getAgentChannel()))
            {
                target = ((PrivilegedCaller) caller).getChannel();
                log.info("Supplied channel is agent channel. Using caller channel as target " + target);
            } else if (channel.equals(((PrivilegedCaller) caller).getChannel()))
            {
                target = pcall.getAgentChannel();
                log.info("Supplied channel is caller channel. Using agent channel " + target);
            } else
            {
                log.warning("Unhandled failure case: Missing Value target is neither agent channel nor caller channel.");
                return;
            }
        }
        handleVarSetBlindTransfer(channel, target);
    }

    /**
     * Needs the channel to have a caller and a non-null target. The target is marked as blind
     * transferred before anything is disconnected. For an answered caller, the call gets reason
     * code 5 and is ended in the queued caller's monitor. Then the caller channels behind both the
     * channel and the target are disconnected.
     */
    public void handleVarSetBlindTransfer(Channel channel, Channel target)
    {
        log.info("channel: " + channel);
        log.info("target: " + target);
        ACDCaller caller = channel == null ? null : channel.getACDCaller();
        if (caller == null)
        {
            return;
        }
        if (target == null)
        {
            log.info("Null target.");
            return;
        }
        target.setBlindTransferred(true);
        if (caller.isAnswered())
        {
            if (caller.getCall() != null)
            {
                caller.getCall().setReason(5);
                // the disconnects below drop the answer: end the call in its queue first
                ACDCaller queued = caller.getCall().getCaller();
                // getMonitor can return null, for example for a caller in no monitor. The reason
                // is then still set and the disconnects still happen, but callEnd is skipped.
                AsteriskAgentACDMonitor monitor = getMonitor(queued);
                if (monitor != null)
                {
                    monitor.callEnd(queued.getConnectedAgent(), queued, getNow(), 5);
                }
            }
        }
        ((PrivilegedChannel) ((PrivilegedCaller) channel.getACDCaller()).getChannel()).disconnect();
        if (target != null)
        {
            ((PrivilegedChannel) ((PrivilegedCaller) target.getACDCaller()).getChannel()).disconnect();
        }
    }

    /**
     * Mirrors the hangup branch of handleGeneralEvent: pending VarSet and unlink data are attached
     * and the VarSet pair is cleared. Queue hangup handling runs before the superclass's Newexten
     * hangup handling.
     */
    public void handleNewextenHangup(ACDManagerEvent e)
    {
        e.setMiscChannel(lastVarSetChannel);
        e.setLastVarSetTime(lastVarSetTime);
        e.setLastUnlinkTime(lastUnlinkTime);

        lastVarSetChannel = null;
        lastVarSetTime = -1;

        handleQueueHangup(e);
        super.handleNewextenHangup(e);
    }

    /**
     * The superclass registers the new channel first, so the factory can find it when a
     * "Transfered/" channel is passed on with the TRANSFERERNAME latch.
     */
    public void handleNewchannel(ACDManagerEvent e)
    {
        super.handleNewchannel(e);
        String channelStr = e.getValue("Channel");
        if (channelStr.startsWith("Transfered/"))
        {
            getChannelFactory().handleTransferedChannel(e, channelStr, hadVarSetTransfererName);

        }
    }

    /**
     * The old name is tried as Oldname, then Channel, then LocalOneChannel. The new name is tried
     * as Newname, then SourceChannel. Without both, the rename is dropped and the superclass is
     * never called. An old "Transfered/" name is handed to the factory before the superclass
     * applies the rename.
     */
    public void handleRename(ACDManagerEvent e)
    {
        log.info("handling Rename");
        String oldChannel = e.getValue("Oldname");
        if (oldChannel == null)
        {
            oldChannel = e.getValue("Channel");
        }
        if (oldChannel == null)
        {
            oldChannel = e.getValue("LocalOneChannel");
        }
        String newChannel = e.getValue("Newname");
        if (newChannel == null)
        {
            newChannel = e.getValue("SourceChannel");
        }
        if (oldChannel == null || newChannel == null)
        {
            return;
        }
        if (oldChannel.startsWith("Transfered/"))
        {
            getChannelFactory().handleTransferedChannel(e, oldChannel, hadVarSetTransfererName);
        }
        super.handleRename(e);
    }

    /**
     * Returns whatever listener get holds under that name, the same lookup used for queue monitors
     * elsewhere.
     */
    public ManagerEventListener getGeneralMonitor(String name)
    {
        return get(name);
    }

    /**
     * Acts only for agents flagged as needing an extension and context, and only on AGENT_IDLE.
     * The agent is looked up as "Agent/" plus the Agent field. Once set, the flag is cleared, so
     * later Agents events for that agent return early.
     */
    public void handleAgents(ACDManagerEvent e)
    {
        String agentName = "Agent/" + e.getValue("Agent");
        ACDMember agent = getChannelFactory().getAgent(agentName);
        if (!agent.needsExtensionAndContext())
        {
            return;
        }
        log.info("Found agent needing extension and context: " + agent);
        String status = e.getValue("Status");
        if ("AGENT_IDLE".equals(status))
        {
            String channel = e.getValue("LoggedInChan");
            // Strip the "Local/" prefix and the "-..." suffix from local channels.
            int i = channel.indexOf("Local/");
            // For example "Local/200@agents-00a1;1" starts with "Local/" and is cut up to its last
            // '-', giving "200@agents". A channel that does not start with "Local/" is stored
            // whole.
            if (i == 0)
            {
                int j = channel.lastIndexOf("-");
                channel = channel.substring("Local/".length(), j);
            }
            agent.setNeedsExtensionAndContext(false);
            agent.setExtensionAndContext(channel);
        }

    }

    /**
     * A missing link result ends handling. Each linked channel has its unlink time reset to -1
     * before the channel-level handleLink runs, even if the other side is null.
     */
    public void handleLink(ACDManagerEvent e)
    {
        ACDManagerEvent.LinkChannelResult res = e.getLinkChannels();
        if (res == null)
        {
            return;
        }
        Channel channel1 = res.channel1;
        Channel channel2 = res.channel2;
        if (channel1 != null)
        {
            channel1.setUnlinkTime(-1);
        }
        if (channel2 != null)
        {
            channel2.setUnlinkTime(-1);
        }
        handleLink(channel1, channel2, e);

    }

    /**
     * Returns the superclass's caller, or null when the event has no channel. For example,
     * creating "Local/300@ctx-0002;2" looks up "Local/300@ctx-0002;1". If that exists, the two
     * halves are recorded as each other's partner and their calls are linked, with the ;1 call as
     * the receiver.
     */
    public ACDCaller createCallerFromNewchannel(ACDManagerEvent e, boolean preferConnectedLine)
    {
        ACDCaller ret = super.createCallerFromNewchannel(e, preferConnectedLine);
        if (e.getChannel() == null)
        {
            return null;
        }
        log.info("New Channel is " + e.getChannel() + " " + e.getChannel().isLocalChannel() + " "
            + e.getChannel().getID());
        // If this is the second half (;2) of a local channel, look to see if
        // the first half (;1) exists, and if it does, link them.
        if (e.getChannel() != null && e.getChannel().isLocalChannel())
        {
            if ((Helper.extractEndFromLocalChannel(e.getChannel().getID()) == 2))
            {
                String id = e.getChannel().getID();
                String otherID = id.substring(0, id.length() - 1) + "1";
                Channel otherChannel = factory.getChannelByID(e.getClient(), otherID);
                log.info("Second half of local channel " + id + " created - linking with " + otherID);
                if (otherChannel != null)
                {
                    otherChannel.setOtherLocalChannel(e.getChannel());
                    ((Channel) e.getChannel()).setOtherLocalChannel(otherChannel);
                    Call call = otherChannel.getCall();
                    PrivilegedCall pCall = (PrivilegedCall) call;
                    Call call2 = e.getChannel().getCall();
                    pCall.link(call2);
                }
            }
        }
        return ret;
    }

    /**
     * Only acts when an unlinked partner is recorded. It then sets it to null, passing the current
     * time plus 1000 ms.
     */
    public void clearUnlinked(Channel channel)
    {
        if (channel == null)
        {
            return;
        }
        if (channel.getUnlinkedChannel() != null)
        {
            log.info("Clearing unlinked for " + channel + ":" + channel.getUnlinkedChannel());
            channel.setUnlinkedChannel(null, System.currentTimeMillis() + 1000);
        }
    }

    /**
     * Both channels must have callers of type OrderlyStatsACDCaller. A stats group name is copied
     * only when exactly one side has it. Two names, even different ones, and two nulls are both
     * left alone.
     */
    public void syncNames(Channel channel1, Channel channel2)
    {
        if (!doSyncGroups)
        {
            return;
        }
        ACDCaller caller1 = channel1.getACDCaller();
        if (caller1 == null)
        {
            return;
        }
        if (!(caller1 instanceof OrderlyStatsACDCaller))
        {
            return;
        }
        ACDCaller caller2 = channel2.getACDCaller();
        if (caller2 == null)
        {
            return;
        }
        if (!(caller2 instanceof OrderlyStatsACDCaller))
        {
            return;
        }
        OrderlyStatsACDCaller osCaller1 = (OrderlyStatsACDCaller) caller1;
        OrderlyStatsACDCaller osCaller2 = (OrderlyStatsACDCaller) caller2;
        String group1 = osCaller1.getStatsGroupName();
        String group2 = osCaller2.getStatsGroupName();
        if (group1 != null && group2 == null)
        {
            log.info("Setting statsGroupName for " + caller2 + " to " + group1);
            osCaller2.setStatsGroupName(group1);
        } else if (group1 == null && group2 != null)
        {
            log.info("Setting statsGroupName for " + caller1 + " to " + group2);
            osCaller1.setStatsGroupName(group2);
        }
    }

    /**
     * Goes on only when a caller can be found that is being transferred from the answered agent
     * channel. Setup is then run with the unanswered channel as the transfer side and the answered
     * channel as the other side. The returned details are discarded.
     */
    private void generateTransferDetails(Channel answeredAgentChannel, Channel unanswered, String answeredCallerID,
        String transferCallerID)
    {
        if (answeredAgentChannel == null || unanswered == null)
        {
            return;
        }

        ACDCaller origCaller = TransferDetails.getCallerThatIsBeingTransferredForTransferStart(answeredAgentChannel,
            getLogger());
        if (origCaller == null)
        {
            log.info("Null origCaller - returning");
            return;
        }

        setUpAttendedTransfer(unanswered, answeredAgentChannel);
        return;
    }

    /**
     * Returns true only after transfer details have been generated. handleLink then holds back
     * linking the two calls. Each false return leaves handleLink on its normal path.
     */
    private boolean handleAttendedTransferStart(Channel answered, Channel unanswered, String answeredCallerID,
        String transferCallerID)
    {
        ACDCaller answeredCaller = answered.getACDCaller();
        Call answeredCall = answered.getCall();

        ACDCaller unansweredCaller = unanswered.getACDCaller();
        Call unansweredCall = unanswered.getCall();

        if (answered == null || unanswered == null || answeredCall == null || answeredCaller == null
            || unansweredCall == null || unansweredCaller == null)
        {
            return false;
        }

        if (isAttendedTransferAgentLink(answered, unanswered, true))
        {
            log.info("This is an attended transfer linking to transferring agent.");
            return false;
        }

        ACDCaller origCaller = TransferDetails.getCallerThatIsBeingTransferredForTransferStart(answered, getLogger());
        if (origCaller == null)
        {
            log.info("Null origCaller - returning");
            return false;
        }
        Call origCall = origCaller.getCall();

        ACDCaller transferCaller = unansweredCaller;

        Call transferCall = unansweredCall;

        log.info("Orig " + origCaller + " " + origCall);
        log.info("Transfer " + transferCaller + " " + transferCall);

        if (transferCaller == null || transferCall == null)
        {
            log.info("Cannot handle " + transferCaller + " " + transferCall);
            return false;
        }
        // Only an answered original caller can be the subject of an attended transfer.
        if (!origCaller.isAnswered())
        {
            log.info("OrigCaller is not answered.");
            return false;
        }

        // Stops a second attended transfer from being set up on a call that already has one.
        if (transferCall.isAttendedTransfer())
        {
            log.warning("Already have attended transfer!");
            return false;
        }

        generateTransferDetails(answered, unanswered, answeredCallerID, transferCallerID);

        return true;

    }

    /**
     * Takes the two channels from the event's link result and links them the same way as the
     * channel overload.
     */
    public Call doLink(ACDManagerEvent e)
    {

        ACDManagerEvent.LinkChannelResult res = e.getLinkChannels();

        Channel channel1 = res.channel1;
        Channel channel2 = res.channel2;

        return doLink(channel1, channel2);
    }

    /**
     * Links channel2's call into channel1's call and returns the call that survives, as decided by
     * PrivilegedCall.link.
     */
    public Call doLink(Channel channel1, Channel channel2)
    {
        if (channel1 == null || channel2 == null)
        {
            log.info("Null channel " + channel1 + " " + channel2);
            return null;
        }

        Call survivingCall = null;
        survivingCall = ((PrivilegedCall) channel1.getCall()).link(channel2.getCall());

        return survivingCall;
    }

    /**
     * The superclass runs first. The link then stops without action in these cases: a relink
     * between channels that already share a call; a relink detected by AsteriskAgentACDMonitor
     * (unlink markers cleared); a link to the transferring agent during an attended transfer; or
     * either caller having been attended-transferred recently. The remaining links are sorted into
     * merge, transfer or deferred attended-transfer cases, and then may be distributed.
     */
    public void handleLink(Channel channel1, Channel channel2, ACDManagerEvent e)
    {
        super.handleLink(channel1, channel2, e);
        if (channel1 == null || channel2 == null)
        {
            log.info("Cannot link null channel " + channel1 + " " + channel2);
            return;
        }
        log.info("THIS LINK Channel 1: " + channel1 + " " + channel1.isLinked() + " Channel 2: " + channel2 + " "
            + channel2.isLinked());
        log.info("THIS LINK Call1: " + channel1.getCall() + " Call2: " + channel2.getCall());
        // channel2 recorded channel1 as its unlinked partner at the last unlink. If call1 is null
        // or the same call as call2, nothing changes. If the calls differ, handling goes on.
        if (channel1.equals(channel2.getUnlinkedChannel()))
        {
            log.info("This is a relink.");
            Call call1 = channel1.getCall();
            Call call2 = channel2.getCall();
            if (call1 == null || call1.equals(call2))
            {
                return;
            }
            log.info("But these are actually different calls.");
        }
        if (AsteriskAgentACDMonitor.isRelink(log, channel1, channel2))
        {
            log.info("Relink detected - returning.");
            clearUnlinked(channel1);
            clearUnlinked(channel2);
            return;
        }

        if (isAttendedTransferAgentLink(channel1, channel2, true))
        {
            log.info("Not processing - attended transfer agent link.");
            return;
        }

        // doLink decides whether the calls merge, and caller is whom the event is later
        // distributed for. distribute can still be cleared by the agent-link check or by
        // checkDistribute.
        boolean doLink = true;
        ACDCaller caller = null;

        boolean doSecondCaller = false;
        boolean distribute = true;
        ACDCaller caller1 = channel1.getACDCaller();
        ACDCaller caller2 = channel2.getACDCaller();

        if (caller1 != null && ACDFactoryHelper.wasRecentlyAttendedTransferred(caller1))
        {
            log.info("Caller1 " + caller1 + " was recently transferred.  Ignoring.");
            return;
        }
        if (caller2 != null && ACDFactoryHelper.wasRecentlyAttendedTransferred(caller2))
        {
            log.info("Caller2 " + caller2 + " was recently transferred.  Ignoring.");
            return;
        }

        Call call1 = channel1.getCall();
        Call call2 = channel2.getCall();

        PrivilegedCall pCall1 = (PrivilegedCall) call1;
        PrivilegedCall pCall2 = (PrivilegedCall) call2;

        log.info("Caller1 " + caller1);
        log.info("Caller2 " + caller2);
        log.info("Call1 " + call1);
        log.info("Call2 " + call2);
        if (caller1 == null || caller2 == null)
        {
            log.info("Null Caller!");
        }

        // Identical callers skip all transfer classification and go straight to linking.
        if (caller1 != null && caller1.equals(caller2))
        {
            log.info("Callers are the same.");
        } else
        {
            if ((caller1 != null && caller2 != null))
            {
                String caller1Queue = caller1.getQueueName();
                String caller2Queue = caller2.getQueueName();
                log.info("THIS LINK Caller1: " + caller1 + " in " + caller1Queue + " Caller2: " + caller2 + " in "
                    + caller2Queue);
                // Two answered calls with different callers are handed to the general transfer
                // handler. Linking and distribution are skipped.
                if (call1.isAnswered() && call2.isAnswered())
                {
                    log.info("Linking two different answered calls with different callers.  Must be a transfer.");
                    getChannelFactory().handleGeneralTransfer(channel1, channel2, null);
                    return;
                }
                // An answered call linking to an unanswered local channel not in a queue
                // may be the start of an attended transfer.
                boolean isAttendedTransferStart = false;
                // Only an unanswered local channel whose caller is in no queue qualifies. The
                // answered side is always passed first, and caller becomes the unanswered side's
                // caller whichever way round the channels came.
                if (call1 != null && call2 != null)
                {
                    if (call1.isAnswered() && (!call2.isAnswered()) && call2.getCaller().getQueueName() == null
                        && channel2.isLocalChannel())
                    {
                        log.info("Call 1 Linking answered call 1 with unanswered call 2 - could be start of attended transfer");
                        caller = call2.getCaller();
                        isAttendedTransferStart = handleAttendedTransferStart(channel1, channel2,
                            e.getValue("CallerID1"), e.getValue("CallerID2"));
                    } else if (call2.isAnswered() && !call1.isAnswered() && call1.getCaller().getQueueName() == null
                        && channel1.isLocalChannel())
                    {
                        log.info("Call 2 Linking answered call 2 with unanswered call 1 - could be start of attended transfer");
                        caller = call1.getCaller();
                        isAttendedTransferStart = handleAttendedTransferStart(channel2, channel1,
                            e.getValue("CallerID2"), e.getValue("CallerID1"));
                    }
                }

                if (isAttendedTransferStart)
                {
                    doLink = false;
                }
                // Callers in two different named queues: if neither call has an agent, stored
                // attended transfer details are used when channel1's call has them; otherwise the
                // general transfer handler runs. Either way the method returns.
                if (!isAttendedTransferStart)
                {
                    if (caller1.getQueueName() != null && caller2.getQueueName() != null
                        && !caller1.getQueueName().equals(caller2.getQueueName()))
                    {
                        log.info("LINKING CALLERS IN DIFFERENT QUEUES! " + caller1.getQueueName() + " "
                            + caller2.getQueueName());

                        log.info("Channel1 " + channel1 + " is agent channel for "
                            + channel1.getCall().getAgent());
                        log.info("Channel2 " + channel2 + " is agent channel for "
                            + channel2.getCall().getAgent());

                        log.info("Call 1: " + channel1.getCall());
                        log.info("Call 2: " + channel2.getCall());

                        if (channel1.getCall().getAgent() == null && channel2.getCall().getAgent() == null)
                        {
                            if (channel1.getCall().getAttendedTransferDetails() != null)
                            {
                                log.info("Both calls have an agent, and we have details.  Hooray.");
                                getChannelFactory().handleTransfer(e, channel1.getCall().getAttendedTransferDetails());
                                return;
                            } else
                            {
                                log.info("Neither channels are agent channels - handle transfer.");
                                getChannelFactory().handleGeneralTransfer(channel1, channel2, null);
                                return;
                            }
                        } else
                        {
                            log.info("Not an internal call link.  Could be the start of an attended transfer.");

                            // An agent channel of one call linking to the caller channel of the
                            // other defers the link. caller becomes the other call's caller so it
                            // can still be distributed.
                            if (channel1.equals(pCall1.getAgentChannel()) && call2.getCaller() != null
                                && channel2.equals(((PrivilegedCaller) call2.getCaller()).getChannel()))
                            {
                                log.info("Channel 1 is an agent channel and Channel 2 is a caller channel - start of attended transfer.");
                                caller = call2.getCaller();
                                doLink = false;
                            } else if (channel2.equals(pCall2.getAgentChannel()) && call1.getCaller() != null
                                && channel1.equals(((PrivilegedCaller) call1.getCaller()).getChannel()))
                            {
                                log.info("Channel 2 is an agent channel and Channel 1 is a caller channel - start of attended transfer.");
                                caller = call1.getCaller();
                                doLink = false;
                            } else if (isAttendedTransferAgentLink(channel1, channel2, false))
                            {
                                log.info("This is an attended transfer linking to the transferring agent "
                                    + channel1.getCall().getAgent() + " - ignore this link.");
                                doLink = false;
                            } else if (call1.isAttendedTransfer() || call2.isAttendedTransfer())
                            {
                                log.info("One of the calls is an attended transfer.  Not linking.");
                                doLink = false;
                            } else
                            {
                                // When no other case fits, caller1's attended transfer details are
                                // used if present, else the general transfer handler. Nothing is
                                // linked or distributed afterwards.
                                log.info("Don't know what to do - try a transfer");
                                if (caller1.getCall().getAttendedTransferDetails() != null)
                                {
                                    getChannelFactory().handleTransfer(e, caller1.getCall().getAttendedTransferDetails());
                                } else
                                {
                                    getChannelFactory().handleGeneralTransfer(channel1, channel2, null);
                                }
                                return;
                            }
                        }
                    }
                }
            }
        }

        // The same test as earlier, repeated after classification, which may have set up transfer
        // details. When it holds, the calls are neither linked nor distributed.
        if (isAttendedTransferAgentLink(channel1, channel2, true))
        {
            log.info("Link to transferring agent during attended transfer. Not linking.");
            doLink = false;
            distribute = false;
        }

        // Distribution is only provisional until checkDistribute confirms it.
        if (distribute)
        {
            log.info("Provisional distribute.  Checking calls.");
            distribute = checkDistribute(e, channel1, channel2);
        }

        if (doLink)
        {
            doLink(channel1, channel2);
        } else
        {
            log.info("Not linking yet...");
        }
        log.info("Post Link: " + channel1.getCall() + " " + channel2.getCall());
        // With no caller picked during classification, the caller of channel1's call is read after
        // any linking, so it comes from the surviving call.
        if (caller == null)
        {
            caller = channel1.getCall().getCaller();
        }

        log.info("Caller is " + caller);

        // Unlink markers are cleared and stats group names synced whether or not the calls were
        // linked, and before the null-caller return.
        clearUnlinked(channel1);
        clearUnlinked(channel2);

        syncNames(channel1, channel2);

        if (caller == null)
        {
            return;
        }

        log.info("Got caller " + caller.getQueueName() + " " + caller);
        log.info("Unlinked channels " + channel1.getUnlinkedChannel() + " " + channel2.getUnlinkedChannel());
        // Either channel still naming the other as its unlinked partner ends handling before
        // inbound tracking and distribution.
        if (channel1 != null && channel1.getUnlinkedChannel() != null
            && channel1.getUnlinkedChannel().equals(channel2) || (channel2 != null)
            && channel2.getUnlinkedChannel() != null && channel2.getUnlinkedChannel().equals(channel1))
        {
            log.info("Ignoring relink2  " + channel1 + " " + channel2);
            return;
        }

        // Runs before distribution. It only acts when both channels now share one call with no
        // queue.
        maybeAddToInbound(e, channel1, channel2);

        if (distribute)
        {
            distributeEvent(caller, e);
        }

        // if doSecondCaller, then we now pick a second caller: the one that is
        // not caller.
        if (caller != null && doSecondCaller)
        {
            ACDCaller secondCaller = null;

            if (caller.equals(channel1.getACDCaller()))
            {
                secondCaller = channel2.getACDCaller();
            } else if (caller.equals(channel2.getACDCaller()))
            {
                secondCaller = channel1.getACDCaller();
            } else
            {
                log.warning("Do second caller called but first caller cannot be found!");
            }

            log.info("First caller " + caller + " second caller " + secondCaller);

            log.info("Internal call link.");

            if (distribute)
            {
                if (secondCaller != null && !secondCaller.equals(caller))
                {
                    distributeEvent(secondCaller, e);
                }
            }
        }
        log.info("Caller is " + caller + " answered " + caller.isAnswered());
    }

    /**
     * Two stages, both required. First, some caller with a queue name must have a channel whose
     * call is call1 or call2. Second, call1 or call2 must have an agent channel that is not a
     * local channel. For example, a queued caller whose channel's call is call1, with call2's
     * agent on a SIP channel, gives true. If both agent channels are null or local, the result is
     * false.
     */
    private boolean checkDistribute(ACDManagerEvent e, Channel channel1, Channel channel2)
    {
        boolean ret = false;
        PrivilegedCaller caller1 = (PrivilegedCaller) channel1.getACDCaller();
        PrivilegedCaller caller2 = (PrivilegedCaller) channel2.getACDCaller();
        ACDCaller acdCaller1 = (ACDCaller) caller1;
        ACDCaller acdCaller2 = (ACDCaller) caller2;
        Call call1 = channel1.getCall();
        Call call2 = channel2.getCall();
        log.info("At distribute Call1 " + call1);
        log.info("At distribute Call2 " + call2);

        if (caller1 != null && acdCaller1.getQueueName() != null && caller1.getChannel() != null
            && caller1.getChannel().getCall() != null)
        {
            if (caller1.getChannel().getCall().equals(call1))
            {
                log.info("Caller 1's channel's call is Call1");
                ret = true;
            }
            if (caller1.getChannel().getCall().equals(call2))
            {
                log.info("Caller 1's channel's call is Call2");
                ret = true;
            }
        }
        if (caller2 != null && acdCaller2.getQueueName() != null && caller2.getChannel() != null
            && caller2.getChannel().getCall() != null)
        {
            if (caller2.getChannel().getCall().equals(call1))
            {
                log.info("Caller 2's channel's call is Call1");
                ret = true;
            }
            if (caller2.getChannel().getCall().equals(call2))
            {
                log.info("Caller 2's channel's call is Call2");
                ret = true;
            }
        }
        if (!ret)
        {
            log.info("No match.");
            return false;
        }
        // Reset so the second stage's result stands alone rather than carrying over the first
        // stage's true.
        ret = false;
        if (((PrivilegedCall) call1).getAgentChannel() != null && !((PrivilegedCall) call1).getAgentChannel().isLocalChannel())
        {
            log.info("Call 1 has real agent channel.");
            ret = true;
        }
        if (((PrivilegedCall) call2).getAgentChannel() != null && !((PrivilegedCall) call2).getAgentChannel().isLocalChannel())
        {
            log.info("Call 2 has real agent channel.");
            ret = true;
        }
        if (!ret)
        {
            log.info("No real agent channels found.");
        }
        log.info("Distribute is " + ret);
        if (ret)
        {
            return ret;
        }
        log.info("No match - not distributing.");
        return ret;
    }

    /**
     * Adds a linked call that bypassed the queues to inbound tracking. This needs one call shared
     * by both channels, a manager client, no queue on the call or its caller, a connected agent on
     * a non-local agent channel, and the caller's channel not being that agent channel. The caller
     * ID from the dial, when present, is set as the caller's ID and name and frozen. It is added
     * only for a non-local caller channel and when an INBOUND monitor exists.
     */
    public void maybeAddToInbound(ACDManagerEvent e, Channel channel1, Channel channel2)
    {
        channel1.getACDCaller();
        channel2.getACDCaller();
        Call call1 = channel1.getCall();
        Call call2 = channel2.getCall();
        log.info("At maybeAddToInbound Call1 " + call1);
        log.info("At maybeAddToInbound Call2 " + call2);

        if (call1 == null || (!channel1.getCall().equals(channel2.getCall())))
        {
            return;
        }

        if (e.getClient() == null)
        {
            return;
        }

        ACDCaller testCaller = call1.getCaller();
        log.info("Test caller is " + testCaller);
        if (testCaller == null)
        {
            return;
        }
        log.info("Test caller is in queue " + testCaller.getQueueName());
        if (testCaller.getQueueName() != null || call1.getQueueName() != null)
        {
            return;
        }

        ACDMember agent = call1.getAgent();

        Channel agentChannel = ((PrivilegedCall) call1).getAgentChannel();

        log.info("Agent is " + agent + " on agentChannel " + agentChannel);

        if (agent == null || agentChannel == null || agentChannel.isLocalChannel())
        {
            log.info("Not suitable for join.");
            return;
        }
        log.info("Caller " + testCaller + " linked to agent " + agent + " on channel " + agentChannel
            + " but not in queue.");
        if (((PrivilegedCaller) testCaller).getChannel().equals(((PrivilegedCall) call1).getAgentChannel()))
        {
            log
                .info("testCaller " + testCaller + " is the agent channel for " + call1);
            return;
        }

        boolean addToInbound = true;

        // Use the caller ID from the dial as the caller's ID.
        String ringingCallerID = ((PrivilegedCaller) testCaller).getChannel().getCallerIDFromDial();
        if (ringingCallerID != null)
        {
            testCaller.setCallerID(ringingCallerID);
            testCaller.setCallerIDName(ringingCallerID);
            testCaller.freezeCallerID();
        }

        Channel testChannel = ((PrivilegedCaller) testCaller).getChannel();
        log.info("Test caller is " + testCaller + " " + testChannel + " " + testChannel.isLocalChannel());
        if (testChannel != null && !testChannel.isLocalChannel())
        {
            log.info("Adding " + testCaller + " to inbound/outbound.");
            // The monitor is only checked for existence; the add goes through the channel factory
            // with the agent channel.
            InboundMonitor inbound = (InboundMonitor) getChannelFactory().getMonitor("INBOUND");
            if (inbound == null)
            {
                return;
            }
            getChannelFactory().addToInbound(testCaller, agentChannel);
        }
    }

    /**
     * The agent name is the trimmed text after the first ':' in AppData, for example "ans: 1001"
     * gives "1001". With no ':' the agent named "LINE" is used. The call gets that agent as
     * floating agent and is then linked to itself.
     */
    public void handleOQAnswer(ACDManagerEvent e)
    {
        Channel channel = e.getChannel();
        String data = e.getValue("AppData");
        int i = data.indexOf(":");
        String agentName = "LINE";
        if (i != -1)
        {
            agentName = data.substring(i + 1).trim();
        }
        ACDMember agent = getChannelFactory().getAgent(agentName);
        log.info("OQAnswer with agent " + agent);
        PrivilegedCall call = (PrivilegedCall) channel.getACDCaller().getCall();
        call.setFloatingAgent(agent);
        call.link((Call) call);
    }

    /**
     * Marks the channel's caller as having come from a hunt group. A missing caller returns
     * quietly. Any exception, including one from the cast to ACDCallerImpl, is logged instead of
     * thrown.
     */
    public void handleOQHuntGroup(ACDManagerEvent e)
    {
        Channel channel = e.getChannel();
        try
        {
            ACDCaller caller = channel.getACDCaller();
            if (caller == null)
            {
                return;
            }
            log.info("Indicating hunt group expected for " + caller);
            ((ACDCallerImpl) caller).wasHuntGroup = true;

        } catch (Exception ex)
        {
            log.log(Level.WARNING, "Exception handling OQ Join", ex);
        }

    }

    /**
     * The queue name is the trimmed text after the first ':'. With no ':', indexOf gives -1 and
     * substring(0) takes the whole AppData. handleJoin runs first, so a caller in a different
     * queue is ended there before joining here. Any exception in the rest is logged.
     */
    public void handleOQJoin(ACDManagerEvent e)
    {
        Channel channel = e.getChannel();
        String data = e.getValue("AppData");
        int i = data.indexOf(":");
        String queueName = data.substring(i + 1).trim();
        handleJoin(channel, queueName);
        try
        {
            ACDCaller caller = channel.getACDCaller();
            if (caller != null)
            {
                ((ACDCallerImpl) caller).wasHuntGroup = true;
            }

            ACDMonitor monitor = (ACDMonitor) get(queueName);
            if (monitor == null)
            {
                log.info("No monitor found for " + queueName + " - creating");
                // An unknown queue is created only when an account exists and its auto-create
                // value is not 0. After creating the queue and its exec, the monitor is looked up
                // again; if it is still missing, the join is abandoned.
                if (account != null)
                {
                    if (account.hasAutoCreate() == 0)
                    {
                        log.info("Auto create disabled for " + queueName + " " + account);
                        return;
                    }
                    ManagerSettings settings = (ManagerSettings) e.getClient().getSettings();
                    Queue q = DynamicStatsACDMonitor.makeOrderlyQ(Helper.dbName, queueName, account.getID(), true);
                    if (q != null)
                    {
                        log.info("Creating exec from settings " + settings);
                        QueueExec.getOrCreateExec(Account.get(q.getAccountID()), q.getID(), q
                            .getName());
                    }
                    monitor = (ACDMonitor) get(queueName);
                    if (monitor == null)
                    {
                        log.warning("Could not get new monitor for " + queueName);
                        return;
                    }
                }
            }
            monitor.setHuntGroup(true);
            // Either form of membership counts, so a caller already present by call or by caller
            // is not joined twice.
            if ((caller != null) && (monitor.contains(caller.getCall()) || monitor.containsCaller(caller)))
            {
                log.info("Monitor " + monitor + " already contains " + caller);
                return;
            }
            if (caller != null)
            {
                log.info("Caller " + caller + " call " + caller.getCall());
                log.info("Channel " + channel + " call " + channel.getCall());
                monitor.join(caller.getCall(), getNow());
            } else
            {
                log.warning("Caller is null!");
            }

        } catch (Exception ex)
        {
            log.log(Level.WARNING, "Exception handling OQ Join", ex);
        }
    }

    /**
     * Takes the queue name from the event's Queue field.
     */
    public void handleJoin(ACDManagerEvent e)
    {
        log.info("Handling " + e.getType());

        Channel channel = e.getChannel();
        String queueName = e.getValue("Queue");
        handleJoin(channel, queueName);
    }

    /**
     * Acts only when the caller is already in a different named queue. If the old monitor holds
     * the caller, an unanswered caller is marked timed out, an answered one gets reason code 5,
     * and the caller's channel is disconnected. The caller leaves the old queue either way.
     */
    public void handleJoin(Channel channel, String queueName)
    {
        // If the caller is already in a different queue, end their time in the old one.
        ACDCaller caller = getChannelFactory().getCaller(channel);
        if (caller == null)
        {
            return;
        }

        String oldQueueName = caller.getQueueName();

        if (oldQueueName != null)
        {
            log.info("Caller is in " + oldQueueName + " " + caller);
            if (!queueName.equals(oldQueueName))
            {
                AsteriskAgentACDMonitor monitor = getMonitor(caller);
                log.info("Switch queues " + oldQueueName + " to " + queueName + " for " + caller);

                if (monitor != null && (monitor.contains(caller.getCall()) || monitor.containsCaller(caller)))
                {
                    if (caller.getConnectedAgent() == null)
                    {
                        log.info("Caller is unanswered - hanging up.");
                        caller.setTimedOut(true);
                    } else
                    {
                        log.info("Caller is answered - call end.");
                        caller.getCall().setReason(5);
                    }
                    ((PrivilegedChannel) ((PrivilegedCaller) caller).getChannel()).disconnect();
                } else
                {
                    log.info("Caller is not in " + monitor);
                }
                caller.leaveQueue(oldQueueName);
            }
        }
    }

    /**
     * A pop URL is set only when it is non-blank. Errors are swallowed and leave the caller
     * unchanged.
     */
    public void parseQueueNewexten(ACDCaller caller, ACDManagerEvent e)
    {
        String appData = e.getValue("AppData");
        // The pop URL is the field between the second and third separators.
        char separator = '|';
        // '|' is used when present, otherwise ','. For example "sales,t,popdata,30" has its first
        // ',' at 5, its second at 7 and its third at 15, so substring(8, 15) gives "popdata". With
        // only two separators the field runs to the end of AppData.
        int i = appData.indexOf('|');
        if (i == -1)
        {
            i = appData.indexOf(',');
            if (i == -1)
            {
                log.info("No popurl found in " + appData);
                return;
            }
            separator = ',';
        }

        try
        {
            i = appData.indexOf(separator, i + 1);
            if (i == -1)
            {
                log.info("No popurl found (2) in " + appData);
                return;
            }
            int j = appData.indexOf(separator, i + 1);
            if (j == -1)
            {
                j = appData.length();
            }
            if (i == j)
            {
                log.info("No popurl found (3) in " + appData);
                return;
            }
            String popURL = appData.substring(i + 1, j);
            if (popURL != null)
            {
                if (!"".equals(popURL.trim()))
                {
                    caller.setPopURL(popURL);
                }
            }
        } catch (Exception ex)
        {
        }
    }

    /**
     * True when the Context field starts with "orderlyq" or "oqdialler". A missing Context gives
     * false.
     */
    public static boolean contextIsOrderlyQ(ACDManagerEvent e)
    {
        String context = e.getValue("Context");
        if (context != null)
        {
            if (context.startsWith("orderlyq"))
            {
                return true;
            }
            if (context.startsWith("oqdialler"))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs after the superclass and only while the handleNewexten flag is true. It needs a
     * channel, a call and a caller. Unanswered callers that are still queued may be marked timed
     * out or jumped out and disconnected. Answered calls moving on in the dialplan may get a
     * reason and have their agent channel disconnected.
     */
    public void handleNewexten(ACDManagerEvent e)
    {
        super.handleNewexten(e);
        if (!handleNewexten)
        {
            return;
        }
        Channel channel = e.getChannel();
        if (channel == null)
        {
            log.info("Null channel.");
            return;
        }

        ACDCaller caller = getChannelFactory().getCaller(channel);

        Call call = channel.getCall();
        if (call == null)
        {
            log.info("Null call.");
            return;
        }
        if (caller == null)
        {
            return;
        }
        if (logSteps)
        {
            log.info("Caller for " + channel + " is " + caller + " from call " + channel.getCall());
        }
        if (channel == null)
        {
            return;
        }
        String application = e.getValue("Application");

        if ("Queue".equals(application) && (!channel.isIgnoreNextNewexten()))
        {
            parseQueueNewexten(caller, e);
        }

        log.info("isJoined " + caller.isJoinedAsteriskQueue() + " isAnswered " + caller.isAnswered());
        // An unanswered caller that never joined an Asterisk queue has nothing to leave, so the
        // event ends here.
        if ((!caller.isJoinedAsteriskQueue()) && (!caller.isAnswered()))
        {
            if (logSteps)
            {
                log.info("Caller for " + channel + " is not joined to any Asterisk queue.");
            }
            return;
        }
        if (!caller.isAnswered())
        {
            if (!checkChannelForCaller(caller, channel))
            {
                return;
            }
        }

        // An unanswered caller moving on in the dialplan has left the queue.
        if (!caller.isAnswered())
        {
            boolean passOn = true;
            boolean doTimeout = false;
            // Still inside an OrderlyQ context, so the caller has not left. A laggy caller
            // reaching an AGI step whose AppData equals its recorded laggy value is marked as
            // caught up.
            if (contextIsOrderlyQ(e))
            {
                log.info("Caller is at newexten but still in OrderlyQ - ignoring context "
                    + e.getValue("context"));
                PrivilegedACDCaller acdCaller = (PrivilegedACDCaller) caller;
                if (acdCaller.isLaggy() && application.contains("AGI"))
                {
                    if (e.getValue("AppData").equals(acdCaller.getLaggy()))
                    {
                        log.info("Caller has caught up.");
                        acdCaller.setLaggy(null);
                    }
                }
                return;
            }
            log.info("Left: " + caller.getLeft());

            String priority = e.getValue("Priority");

            // With left unset and a priority other than 1, the caller is timed out only if more
            // than 3000 ms have passed since joining. For example, joined at 10000 with now at
            // 12500 is ignored, and now at 13500 times out. A join time of -1 is also ignored.
            if (caller.getLeft() == -1 && (!"1".equals(priority)))
            {
                log.severe("Caller " + caller + " has left and is at newexten without left being set. CallEnded: "
                    + caller.isCallEnded());
                log.info("Joined: " + caller.getJoined() + " " + getNow().getTime());
                if (caller.getJoined() != -1 && (getNow().getTime() - caller.getJoined() > 3000))
                {
                    log.warning("It's been over three seconds since we received the join - guess they've moved on...");
                    doTimeout = true;
                } else
                {
                    log.warning("Too close to join. Ignoring.");
                    passOn = false;
                }
            } else
            {
                doTimeout = true;
            }

            // Laggy callers are never timed out here, whatever the checks above found.
            if (((PrivilegedACDCaller) caller).isLaggy())
            {
                log.info("Not timing out laggy caller.");
                doTimeout = false;
            }

            if (doTimeout)
            {
                if ("h".equals(e.getValue("Extension")))
                {
                    doTimeout = false;
                }
            }

            // Priority 1 sets reason code 3 (logged as jumped out), otherwise the caller is marked
            // timed out. Either way the Uniqueid becomes the ACD call ID before the caller channel
            // is disconnected. passOn is only logged.
            if (doTimeout)
            {
                if ("1".equals(priority))
                {
                    log.info("Setting Jumped out for caller");
                    call.setReason(3);

                } else
                {
                    log.info("Setting timed out for caller " + caller);
                    caller.setTimedOut(true);
                }
                ((PrivilegedACDCaller) caller).setACDCallID(e.getValue("Uniqueid"));
                ((PrivilegedChannel) ((PrivilegedCaller) caller).getChannel()).disconnect();
            }

            log.info("PassOn: " + passOn);
            return;

        }

        boolean doHangup = false;
        // Default reason for an answered call leaving its dialplan. The no-agent branches below
        // can change it to 1.
        int reason = 5;
        String exten = e.getValue("Extension");
        if ("h".equals(exten))
        {
            log.info("Ignoring hangup extension");
        } else if ("s".equals(exten))
        {
            log.info("Ignoring catch-all extension");
        } else
        {
            // Answered call with no agent. For a local channel, an event naming the other end of
            // the pair is ignored. Reason 1 is used for an OrderlyQ context, a Hangup application
            // not flagged to be ignored, or the "orderlyq-agi" extension. Otherwise reason 5
            // stays.
            if (channel.getCall().getAgent() == null)
            {
                // Answered call with no agent moving on in the dialplan.
                if (channel.isLocalChannel())
                {
                    if (!channel.getID().equals(e.getValue("Channel")))
                    {
                        log.info("Ignoring local channel end mismatch");
                        return;
                    }
                }

                doHangup = true;
                e.getValue("Context");
                reason = 5;
                if (contextIsOrderlyQ(e))
                {
                    log.info("Not a transfer - orderlyq/hangup");
                    reason = 1;
                } else if ("Hangup".equals(e.getValue("Application")))
                {
                    if (!channel.isIgnoreNextNewexten())
                    {
                        log.info("Not a transfer - orderlyq/hangup");
                        reason = 1;
                    }
                }
                if ("orderlyq-agi".equals(exten))
                {
                    if (logSteps)
                    {
                        log.info("Caller in " + caller.getQueueName() + " who is talking to "
                            + caller.getConnectedAgent() + " bridge end - agent hangup");
                    }
                    reason = 1;
                } else
                {
                    if (logSteps)
                    {
                        log.info("Caller in " + caller.getQueueName() + " who is talking to "
                            + caller.getConnectedAgent() + " transferred to new extension " + caller);
                    }
                }
            } else
            {
                // there is an agent
                e.getValue("Context");
                // These checks return without a hangup: still in an OrderlyQ context; a caller of
                // type IgnoreDialplanContinue on local end 1; or a stats group name containing
                // "IGNORENEWEXTEN". The cast assumes the caller is an OrderlyStatsACDCaller.
                if (contextIsOrderlyQ(e))
                {
                    log.info("Ignoring dialplan continue on agent channel as still in orderlyq");
                    return;
                }
                if (caller != null && caller instanceof IgnoreDialplanContinue
                    && ChannelFactory.getLocalChannelEnd(channel) == 1)
                {
                    log.info("Caller instanceof IgnoreDialplanContinue " + caller);
                    return;
                }
                OrderlyStatsACDCaller osCaller = (OrderlyStatsACDCaller) caller;
                if (osCaller.getStatsGroupName() != null && osCaller.getStatsGroupName().contains("IGNORENEWEXTEN"))
                {
                    log.info("Ignoring Newexten");
                    return;
                }

                log.info("Dialplan continue on answered call.");
                doHangup = false;

                PrivilegedCall pCall = (PrivilegedCall) call;

                // Only the call's agent channel or the caller's own channel counts as an end of
                // the call. Any other channel leaves the call alone.
                if (channel.equals(pCall.getAgentChannel()))

                {
                    log.info("It's the agent channel.");
                    doHangup = true;
                } else if (channel.equals(((PrivilegedCaller) caller).getChannel()))
                {
                    log.info("It's the caller channel.");
                    doHangup = true;
                }
                if (!doHangup)
                {
                    log.info("Channel is not an end of " + call);
                    return;
                }
            }
        }

        // The reason is set on the call. Then only the agent channel is disconnected, and only
        // when the caller has a connected agent and its call has an agent channel.
        if (doHangup)
        {
            ACDMember agent = caller.getConnectedAgent();

            call.setReason(reason);

            if (agent != null && ((PrivilegedCall) caller.getCall()).getAgentChannel() != null)
            {
                ((PrivilegedChannel) ((PrivilegedCall) caller.getCall()).getAgentChannel()).disconnect();
            }
        }
    }

    /**
     * A channel recognised as a transferring agent's returns before the try, so it is not
     * disconnected. Every other path runs the finally block, which disconnects any non-null
     * channel even after early returns or exceptions.
     */
    public void handleQueueHangup(ACDManagerEvent e)
    {
        if (getChannelFactory().isTransferringAgentChannel(e, e.getChannel()))
        {
            return;
        }

        Channel channel = e.getChannel();
        try
        {

            if (channel == null)
            {
                return;
            }
            Call call = channel.getCall();
            ACDCaller caller = getChannelFactory().getCaller(channel);
            ACDMember agent = null;

            log.info("Call is " + channel.getCall());
            log.info("Caller is " + caller);

            // If the channel's caller is in no queue, the caller is looked up from agent channels
            // instead. A queued caller found that way is taken as an agent-side hangup, and its
            // call gets reason 1 if the caller's reason is still -1.
            if (caller == null || caller.getQueueName() == null)
            {
                log.info("No caller found or not in queue - checking agent channels.");
                ACDCaller tCaller = AsteriskAgentACDMonitor.getCallerFromAgentChannel(e);
                if (tCaller == null)
                {
                    log.info("No caller found - returning.");
                    return;
                }
                if (tCaller.getQueueName() != null)
                {
                    log.info("This is a hang up on the agent channel for " + caller);
                    caller = tCaller;
                    if (caller.getReason() == -1)
                    {
                        if (call != null)
                        {
                            call.setReason(1);
                        }
                    }
                }
            }
            if (caller == null)
            {
                return;
            }

            String queueName = caller.getQueueName();

            AsteriskAgentACDMonitor monitor = getMonitor(caller);

            log.info("Hangup: Monitor is " + queueName + " " + monitor);
            if (monitor == null)
            {

                log.info("Monitor is null!");
            } else
            {
                log.info("Hangups now handled by call framework.");
                monitor.handleHangup(e);
            }
            // Only a Newexten hangup that is not at the "h" extension goes on to timeout marking.
            if ("Newexten".equals(e.getType()))
            {
                if ("h".equals(e.getValue("Extension")))
                {
                    log.info("Caller has proceeded to hangup extension - not marking as timed out.");
                } else
                {
                    handleTimedOutCallers(channel, caller);
                }
            }
        } catch (Exception ex)
        {
            log.log(Level.WARNING, "Error duing hangup: " + e, ex);

        } finally
        {
            if (channel != null)
            {
                try
                {
                    ((PrivilegedChannel) channel).disconnect();
                } catch (Exception ex)
                {
                    log.log(Level.WARNING, "Exception while disconnecting channel!", ex);
                }
            }
        }
        log.info("Returning.");
    }

    /**
     * Only for OrderlyStatsACDCaller callers that are neither inserted nor answered. A join time
     * of -1 is treated as an agent channel and skipped. If the unwrapped monitor still holds the
     * caller by call or by caller, the channel's call gets reason code 4.
     */
    public void handleTimedOutCallers(Channel callerChannel, ACDCaller caller)
    {

        if (caller instanceof OrderlyStatsACDCaller)
        {
            Call call = callerChannel.getCall();
            OrderlyStatsACDCaller osCaller = (OrderlyStatsACDCaller) caller;
            log.info("Caller " + ((PrivilegedCaller) caller).getChannel() + " inserted: " + osCaller.isInserted() + " "
                + osCaller.getJoined() + " " + osCaller.isAnswered());

            if (!osCaller.isInserted() && (!osCaller.isAnswered()))
            {
                String queueName = caller.getQueueName();
                log.info("Last queue is " + queueName);
                if (osCaller.getJoined() == -1)
                {
                    log.info("Caller is really an agent channel - ignoring");
                    return;
                }
                ACDMonitor monitor = getMonitor(caller);
                // Unwrap decorators until we reach the OrderlyStatsACDMonitor.
                while (!(monitor instanceof OrderlyStatsACDMonitor) && monitor != null)
                {
                    log.info("Monitor is " + monitor);
                    // A decorator whose inner monitor is itself ends the loop with null. So does
                    // any other monitor type that is not an OrderlyStatsACDMonitor, so the loop
                    // always stops.
                    if (monitor instanceof AgentACDMonitorDecorator)
                    {
                        ACDMonitor innerMonitor = ((AgentACDMonitorDecorator) monitor).getMonitor();
                        if (innerMonitor == monitor)
                        {
                            monitor = null; // avoid an infinite loop if there is no
                            // further to go.
                        } else
                        {
                            monitor = innerMonitor;
                        }
                    } else
                    {
                        monitor = null;
                        break;
                    }

                }
                log.info("Monitor is " + monitor);
                if (monitor != null)
                {
                    if (!monitor.contains(caller.getCall()) && !monitor.containsCaller(caller))
                    {
                        log.info("Monitor does not contain caller " + caller);
                    } else
                    {
                        OrderlyStatsACDMonitor osMonitor = (OrderlyStatsACDMonitor) monitor;
                        if (!caller.isAnswered())
                        {
                            if (call != null)
                            {
                                call.setReason(4);
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Stores the manager unique ID on the caller of the named channel. Invalid channel names and
     * channels with no caller are ignored.
     */
    private void setACDCallID(ManagerClient client, String callerChannel, String acdCallID)
    {
        if (!Helper.isValidChannel(callerChannel))
        {
            return;
        }
        ACDCaller caller = getChannelFactory().getCaller(client, callerChannel);
        if (caller == null)
        {
            return;
        }
        ((PrivilegedCaller) caller).setACDCallID(acdCallID);
    }

    /**
     * lastUnlinkTime is shared, so after both channels of one Unlink it holds that event's ID. The
     * channel is marked unlinked, with the same ID as its unlink time.
     */
    private void handleUnlink(Channel channel, ACDManagerEvent e)
    {
        if (channel == null)
        {
            return;
        }
        log.info("Setting lastUnlinkTime");
        lastUnlinkTime = e.getID();
        channel.setUnlinkTime(e.getID());
        channel.setLinked(false);
    }

    /**
     * Uniqueid1 is preferred over Uniqueid for the first channel, and Uniqueid2 goes to the
     * second. When both channels resolve, each is recorded as the other's unlinked partner, which
     * handleLink later uses to spot relinks.
     */
    public void handleUnlink(ACDManagerEvent e)
    {
        ACDManagerEvent.LinkChannelResult res = e.getLinkChannels();

        if (e.getValue("Uniqueid1") != null)
        {
            setACDCallID(e.getClient(), res.channel1Str, e.getValue("Uniqueid1"));
        } else if (e.getValue("Uniqueid") != null)
        {
            setACDCallID(e.getClient(), res.channel1Str, e.getValue("Uniqueid"));
        }
        if (e.getValue("Uniqueid2") != null)
        {
            setACDCallID(e.getClient(), res.channel2Str, e.getValue("Uniqueid2"));
        }
        Channel channel1 = res.channel1;
        Channel channel2 = res.channel2;

        if (channel1 != null && channel2 != null)
        {
            channel1.setUnlinkedChannel(channel2);
            channel2.setUnlinkedChannel(channel1);
        }
        handleUnlink(channel1, e);
        handleUnlink(channel2, e);
    }

    /**
     * True only when the caller's queue name equals queueName and the listener for that queue is
     * an AgentACDMonitor holding the caller's call or the caller itself.
     */
    public boolean isInQueue(ACDCaller caller, String queueName)
    {
        boolean ret = false;
        String callerQueueName = caller.getQueueName();
        if (callerQueueName == null)
        {
            return false;
        }
        if (!callerQueueName.equals(queueName))
        {
            return false;
        }
        ManagerEventListener mel = get(queueName);

        if (mel instanceof AgentACDMonitor)
        {
            AgentACDMonitor mon = (AgentACDMonitor) mel;
            if (mon.contains(caller.getCall()) || mon.containsCaller(caller))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The agent is read from the event channel. If it has none, the From channel is tried and the
     * event channel becomes the other side. The call the agent is talking to is chosen from either
     * side, and its caller must also be talking to that agent. A queue name of null is only
     * logged. If a monitor exists and the caller is answered, the call gets reason code 6 and the
     * caller's channel is disconnected.
     */
    public void handleParkedCall(ACDManagerEvent e)
    {
        ACDMember agent = null;
        Channel channel = e.getChannel();
        Channel other;
        if (channel != null)
        {
            agent = channel.getConnectedAgent();
        }
        e.getValue("From");

        if (agent == null)
        {
            other = channel;
            channel = e.getChannel("From");
            if (channel != null)
            {
                agent = channel.getConnectedAgent();
            }
        } else
        {
            other = e.getChannel("From");
            log.info("Got connected agent " + agent.getName() + " from " + channel);
        }
        if (agent == null)
        {
            log.info("No agent found.");
            return;
        }
        log.info("Got connected agent " + agent.getName() + " from " + channel);
        Call call = channel.getCall();
        if (!agent.isTalkingTo(call))
        {
            call = other.getCall();
            if (!agent.isTalkingTo(call))
            {
                return;
            }
        }

        ACDCaller caller = call.getCaller();

        log.info("Caller is " + caller);
        if (caller == null)
        {
            return;
        }
        if (!agent.isTalkingTo(caller))
        {
            log.info("Agent " + agent.getName() + " is not talking to " + caller);
            return;
        }
        String queueName = caller.getQueueName();
        if (queueName == null)
        {
            log.info("Caller is in no queue.");
        }
        ACDMonitor monitor = getMonitor(caller);
        if (monitor != null)
        {
            if (caller.isAnswered())
            {
                call.setReason(6);
                ((PrivilegedChannel) ((PrivilegedCaller) caller).getChannel()).disconnect();
            }
        }
    }
}
