/*
 * Models one call as a pair of channel ends, a dialling end and a dialled end, and works out the
 * call's type, caller, called party and agent from which ends are present and which of them carry
 * an agent. Linking merges a newer call into an older one. Both are unwrapped to their cores, ends
 * and agents are moved across, and consume merges the three-way partner, queue name, flags and
 * properties before listeners are told of the replacement and the connection. Dialling copies this
 * call's dialling end, agents and flags onto a destination call and starts ringing the
 * destination's agent. Channel release and disconnect events come back through the listener
 * methods. These detach the dialled end onto a fresh call, handle a three-way leg hanging up, and
 * release a call that has no ends left. A floating agent is held while an end is missing and is
 * placed on the dialled channel once both ends exist.
 */
package com.evdelix.acd.call;

import com.evdelix.acd.agent.ACDMember;
import com.evdelix.acd.caller.ACDCaller;
import com.evdelix.acd.caller.Caller;
import com.evdelix.acd.caller.PrivilegedCaller;
import com.evdelix.acd.channel.Channel;
import com.evdelix.acd.channel.ChannelListener;
import com.evdelix.acd.channel.PrivilegedChannel;
import com.evdelix.formatting.Helper;

import gnu.trove.map.hash.THashMap;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CallImpl extends CallNotifier implements Call, PrivilegedCall, ChannelListener
{
    /**
     * Null until the first non-null setProperty, or until consume adopts the other call's map;
     * getProperties returns this same field, so callers get the live map.
     */
    THashMap<String, Object> properties;
    
    /**
     * Bit set that consume and dial combine with OR; link tests the value 1 bit to decide whether
     * to leave an agent's ringing alone.
     */
    int flags = 0;
    /**
     * Set at the start of release(boolean) so that a second release, including one re-entered from
     * listeners or channel events, returns at once.
     */
    private boolean released = false;
    String queueName = null;
    /**
     * Unique per instance and increasing in creation order; equals compares only this value, and
     * link(Call) uses it to decide which call counts as older.
     */
    final long callID;
    static boolean doStacks = false;
    
    boolean pickup = false;
    boolean answered;

    TransferDetails attendedTransferDetails = null;
    PrivilegedChannel dialling;
    PrivilegedChannel dialled;
    /**
     * Holds an agent while the call lacks one of its ends; setDialled moves it onto the dialled
     * channel once both ends are present, and getAgent falls back to it last.
     */
    ACDMember floatingAgent = null;
    /**
     * Starts at -1 until setReason stores a value.
     */
    int reason = -1;
    /**
     * Partner call in a three-way; each side holds its own reference, so mergeThrees and
     * onThreewayDisconnect set or clear both sides explicitly.
     */
    Call threeway;

    // indexed by getType()
    static final String[] names = { "EMP", "DNG", "DLD", "INB", "OUT", "INT", "C2C" };

    public static final int DISPLAY_SHORT = 0;
    public static final int DISPLAY_LONG = 1;

    /**
     * Read by toString through getAgentAsCallerStr; with DISPLAY_SHORT an agent's caller is left
     * out of the text.
     */
    public static int displayType = DISPLAY_SHORT;
    /**
     * Read and incremented only inside the constructor's lock on CallImpl.class, so calls built on
     * different threads still get distinct IDs.
     */
    public static long nextCallID = 0;

    /**
     * Only the first log line checks for a null logger; most other methods log without a check, so
     * a logger must be in place, through here or setLogger, before they run.
     */
    public CallImpl(Logger log)
    {
        super(log);
        synchronized (CallImpl.class)
        {
            callID = nextCallID++;
        }
        if (log != null)
            log.info("I am Call " + callID);
    }

    /**
     * Plain assignment: unlike setDialled it never hands a floating agent to a channel and never
     * runs checkSelfTalk.
     */
    private void setDialling(final PrivilegedChannel newDialling)
    {
        this.dialling = newDialling;
    }

    /**
     * When a floating agent is waiting and this assignment leaves both ends present, the agent is
     * put on the new dialled channel, unless that channel already has it, and the float is
     * cleared. For example, with float A, dialling D and setDialled(X), X gets agent A and
     * floatingAgent becomes null. Setting null leaves the float in place.
     */
    private void setDialled(final PrivilegedChannel newDialled)
    {
        this.dialled = newDialled;

        if (null != floatingAgent && null != dialled && null != dialling)
        {
            log.info("Aquired dialled with floating agent " + floatingAgent);
            if (dialled.getChannelAgent() != floatingAgent)
            {
                dialled.setChannelAgent(floatingAgent);
            }
            floatingAgent = null;
        }
    }

    /**
     * With a single end, that end's caller is returned. With both ends, the caller is the dialled
     * end only when dialling carries an agent and dialled does not (type 4, "OUT"). Types 3, 5 and
     * 6 all return the dialling end's caller.
     */
    public ACDCaller getCaller()
    {
        if (null == dialled && null != dialling)
            return dialling.getChannelCaller();
        else if (null != dialled && null == dialling)
            return dialled.getChannelCaller();
        else if (null == dialled && null == dialling)
        {
            log.info("Call with null caller!");
            return null;
        }

        if (hasDiallingAgent())
        {
            if (!hasDialledAgent())
                return dialled.getChannelCaller();
            else
                return dialling.getChannelCaller();
        }
        else
            return dialling.getChannelCaller();
    }

    /**
     * Returns the caller on the opposite end to getCaller, matched by identity; it is null
     * whenever one end is missing. If both ends hold the same caller object, the dialling test
     * wins and the dialled caller is returned.
     */
    public ACDCaller getCalled()
    {
        if (null != dialling && getCaller() == dialling.getChannelCaller())
        {
            if (null != dialled)
                return dialled.getChannelCaller();
        }
        else if (null != dialled && getCaller() == dialled.getChannelCaller())
        {
            if (null != dialling)
                return dialling.getChannelCaller();
        }
        return null;
    }

    /**
     * Acts only on an empty call, and then takes the caller's channel as the dialling end. The
     * caller must be a PrivilegedCaller whose channel is a PrivilegedChannel. On a call that
     * already has an end, it only logs.
     */
    public void setCaller(final ACDCaller caller)
    {
        if (null == dialling && null == dialled)
        {
            log.info("Setting dialling to " + ((PrivilegedCaller)caller).getChannel() + " from " + caller);
            setDialling((PrivilegedChannel)(((PrivilegedCaller)caller).getChannel()));
        }
        else
        {
            log.info("DEFUNCT caller now managed by call - should only be called from Newchannel events.");
        }
        checkSelfTalk();
    }

    /**
     * Finds the end whose channel caller is the current caller, repoints that end to the surviving
     * caller's channel, and then fixes the new channel's caller. The old channel and the surviving
     * channel are both left pointing at the call the defunct caller was on.
     */
    public void replaceCaller(final ACDCaller survivingCaller)
    {
        final ACDCaller defunctCaller = getCaller();
        log.info("Actually replacing " + "defunct " + (defunctCaller) + " with surviving " + (survivingCaller) + " on " + this);
        Helper.stack(log);

        if (null == defunctCaller)
        {
            log.warning("Cannot replace caller on call with no caller!");
            return;
        }
        // Captured before any end changes, because the finally block needs it even if a cast below
        // throws.
        final Call savedCall = defunctCaller.getCall();
        try
        {

            if (null != dialling && defunctCaller == dialling.getChannelCaller())
            {
                log.info("Caller is on dialling end.");
                dialling.setCall(savedCall);
                // The surviving caller must be a PrivilegedCaller with a PrivilegedChannel, or
                // this cast throws; the finally block still runs.
                dialling = (PrivilegedChannel)(((PrivilegedCaller)survivingCaller).getChannel());
                // The caller is swapped only if the new channel still names the defunct caller; a
                // channel already bound to someone else is left alone.
                if (null != dialling.getChannelCaller() && dialling.getChannelCaller().equals(defunctCaller))
                {
                    log.info("Defunct caller is dialling's channel caller. Replacing.");
                    dialling.setChannelCaller(survivingCaller);
                }
                else
                {
                    log.info("Dialling's channel caller is " + dialling.getChannelCaller() + " - ignoring.");
                }
            }
            else if (defunctCaller == dialled.getChannelCaller())
            {

                log.info("Caller is on dialled end.");
                dialled.setCall(savedCall);
                dialled = (PrivilegedChannel)(((PrivilegedCaller)survivingCaller).getChannel());
                if (null != dialled.getChannelCaller() && dialled.getChannelCaller().equals(defunctCaller))
                {
                    log.info("Defunct caller is dialled's channel caller. Replacing.");
                    dialled.setChannelCaller(survivingCaller);
                }
                else
                {
                    log.info("dialled's channel caller is " + dialled.getChannelCaller() + " - ignoring.");
                }
            }
        }
        finally
        {
            ((PrivilegedCaller)survivingCaller).getChannel().setCall(savedCall);
        }
    }

    /**
     * Priority runs dialled agent, then dialling agent, then the floating agent. On an internal
     * call (type 5) the dialled side's agent is the one returned.
     */
    public ACDMember getAgent()
    {
        if (hasDialledAgent())
            return dialled.getChannelAgent();
        if (hasDiallingAgent())
            return dialling.getChannelAgent();
        if (null != floatingAgent)
            return floatingAgent;
        return null;
    }

    // sets the agent on the dialled channel, or on the dialling one if there is no dialled
    public void setAgent(final ACDMember agent)
    {
        // A null agent is refused; the finally block still runs checkSelfTalk after either channel
        // is set. With no channels, the agent is not kept, not even as a floating agent.
        log.info("setAgent(" + agent + ") called on " + this);
        if (null == agent)
        {
            log.warning("Cannot clear call agent this way - it's up to the channel.");
            return;
        }
        try
        {
            if (null != dialled)
            {
                dialled.setChannelAgent(agent);
                return;
            }
            else if (null != dialling)
            {
                dialling.setChannelAgent(agent);
                return;
            }
            else
            {
                log.warning("No channels!");
            }
        }
        finally
        {
            log.info("Call is now " + this);
            checkSelfTalk();
        }
    }

    /**
     * Unlike setAgent, this only ever targets the dialling end, even when a dialled end exists.
     */
    public void setDiallingAgent(final ACDMember agent)
    {
        if (null == agent)
        {
            log.warning("Cannot clear call diallingAgent this way - it's up to the channel.");
            return;
        }
        if (null != dialling)
        {
            dialling.setChannelAgent(agent);
        }
        else
        {
            log.warning("No dialling channel! " + this);
        }
        log.info("Call is now " + this);
        checkSelfTalk();
    }

    private boolean hasDiallingAgent()
    {
        if (null != dialling && null != dialling.getChannelAgent())
            return true;
        return false;
    }

    private boolean hasDialledAgent()
    {
        if (null != dialled && null != dialled.getChannelAgent())
            return true;
        return false;
    }

    /**
     * Uses the same priority as getAgent, dialled before dialling, but has no floating fallback
     * because a floating agent has no channel.
     */
    public Channel getAgentChannel()
    {
        if (hasDialledAgent())
            return (Channel)dialled;
        if (hasDiallingAgent())
            return (Channel)dialling;
        return null;
    }

    /**
     * Merges the other call's state into this one. Transfer details from the other overwrite
     * these, pickup can only turn on, and an existing queue name is kept. Three-way partners are
     * merged and flags combined with OR. The other must be a Call.
     */
    public Object consume(final Object object)
    {
        final Call other = (Call)object;
        if (null != other.getAttendedTransferDetails())
        {
            log.info("Copying attended transfer details.");
            setAttendedTransferDetails(other.getAttendedTransferDetails());
        }
        if (other.isPickup())
        {
            log.info("Copying pickup");
            setPickup(true);
        }
        if (null != other.getQueueName())
        {
            if (null == queueName)
                setQueueName(other.getQueueName());
            else if (!other.getQueueName().equals(queueName))
                log.warning("Discarding queue name on other " + other.getQueueName());
        }
        mergeThrees(other);

        flags = flags | other.getFlags();

        /* merge props */
        final Map otherProperties = other.getProperties();
        // This call's entries are copied into the other's map and that map is adopted, so this
        // side wins on duplicate keys. For example, this {a:1} and other {a:2, b:3} give {a:1,
        // b:3}. The other's map must be a THashMap for the cast to hold.
        if (null == properties)
        {
            if (null != otherProperties)
                properties = (THashMap <String, Object>)otherProperties;
        }
        else
        {
            if (null != otherProperties)
            {
                otherProperties.putAll(properties);
                properties = (THashMap <String, Object>)otherProperties;
            }
        }

        // The notifier's own consume runs last, after all call-level state has been merged.
        final Object ret = super.consume(object);
        return ret;
    }

    /**
     * Follows CoredCall wrappers down to the innermost core; the result must be a CallImpl or the
     * cast throws.
     */
    private static CallImpl getImpl(Call call)
    {
        while (call instanceof CoredCall)
            call = (((CoredCall)call).getCore());

        return (CallImpl)call;
    }

    /**
     * Merges the newer call into the older one and returns the older core, which carries on as the
     * single call. The parameters are reassigned to the cores, so every later use of older and
     * newer, including the flag checks, refers to the cores.
     */
    public static Call link(Call older, Call newer, final Logger log)
    {
        while (newer instanceof CoredCall)
        {
            newer = (((CoredCall)newer).getCore());
        }
        final CallImpl newerCore = (CallImpl)newer;
        while (older instanceof CoredCall)
        {
            older = (((CoredCall)older).getCore());
        }
        final CallImpl olderCore = (CallImpl)older;

        // A null newer leaves the older call untouched and returns it.
        if (null == newerCore)
        {
            log.info("Cannot link with null call.");
            return olderCore;
        }

        // Linking a call with itself, even through different wrappers of the same core, is a
        // no-op.
        if (newerCore == olderCore)
        {
            log.info("Attempt to link to self " + olderCore);
            return olderCore;
        }

        olderCore.checkSelfTalk();
        newerCore.checkSelfTalk();

        log.info("Older is " + olderCore);
        log.info("Newer is " + newerCore);

        // Each side takes the other's three-way partner when it has none, before the ends are
        // moved.
        olderCore.mergeThrees(newerCore);

        // dialling-only newer call: move its channel to the dialled end
        if (newerCore.getType() == 1)
        {
            // Putting the lone channel on the dialled end lets the setDialled step below carry it
            // onto the older call.
            newerCore.swap();
        }

        linkCouldBeAnswer(olderCore, newerCore, log);

        if (null != olderCore.dialled && null != newerCore.dialled && !olderCore.dialled.equals(newerCore.dialled))
        {
            if (!olderCore.dialled.isLocalChannel())
            {
                log.info("This one has a real dialled already that would be replaced. Needs a swap.");
            }
        }

        // The newer call's dialling end replaces the older one only when it is not a local
        // channel, so a local channel never displaces an existing dialling end.
        if (null != olderCore.dialling && null != newerCore.dialling && !olderCore.dialling.equals(newerCore.dialling))
        {
            if (!newerCore.dialling.isLocalChannel())
            {
                log.info("Other one has a real dialling already that would be replaced. Copying to this.");
                olderCore.setDialling(newerCore.dialling);
            }
        }

        // Goes through setDialled, so a floating agent waiting on the older call is placed on the
        // new dialled channel.
        if (null != newerCore.dialled)
        {
            olderCore.setDialled(newerCore.dialled);
        }
        log.info("Call is now " + olderCore);
        olderCore.checkSelfTalk();

        // A lower numeric ID is treated as the older channel, and the dialling end must be the
        // older one. For example, dialling 12 and dialled 7 swap to dialling 7 and dialled 12.
        if (null != olderCore.dialling && null != olderCore.dialled
                && ((Channel)olderCore.dialling).getNumericID() > ((Channel)olderCore.dialled).getNumericID())
        {
            log.warning("Dialled is older than dialling - no good!");
            olderCore.swap();
        }

        // for internal calls, the dialling must be copied through too
        newerCore.setDialling(olderCore.dialling);
        newerCore.setDialled(olderCore.dialled);

        // stop any ringing left for the agent on the newer call, unless a DTMF flag is set
        final ACDMember agent = newerCore.getAgent();
        // The check uses the newer core, because that is the call the agent would be rung by.
        if (null != agent && agent.isBeingRungBy(newerCore))
        {
            // The value 1 flag on either core leaves the ringing running. For example, older flags
            // 5 (binary 101) skip the end-ring, while flags 4 on both cores end it.
            if ((older.getFlags() & 1) > 0)
            {
                log.info("Ignoring DTMF end ring on " + older);
            }
            else if ((newer.getFlags() & 1) > 0)
            {
                log.info("Ignoring DTMF end ring on " + newer);
            }
            else
            {
                log.info("Precaution ending ringing for " + agent + " on " + newerCore);
                agent.endRinging(newerCore.outer, true);
            }
        }

        log.info("Notify 1 " + newerCore);
        // The newer call's listeners are told of the replacement before consume moves its state
        // into the older call.
        newerCore.notifyReplaceCall(older);
        olderCore.consume(newerCore);

        log.info("After Consume, Call is now " + olderCore);

        log.info("Notify 2 " + olderCore);
        // Connect is announced on the surviving older call only after the merge, so listeners see
        // the combined state.
        olderCore.notifyConnect();
        log.info("Returning");
        return olderCore;
    }

    /**
     * The lower ID is taken as the older call. For example, this ID 8 and other ID 5 run
     * link(other, this), and the call with ID 5 survives.
     */
    public Call link(Call other)
    {
        if (other.getID() < this.getID())
            return link(other, this, log);
        return link(this, other, log);
    }

    /**
     * The result indexes names, and toString, link, dial, disconnectCall and onReleaseChannel
     * branch on it. Ends are tested before agents; for example, two ends with an agent only on
     * dialled give 3 ("INB").
     */
    public int getType()
    {
        // EMP
        if (null == dialling && null == dialled)
            return 0;

        // DLD
        if (null == dialling)
            return 2;

        // DNG
        if (null == dialled)
            return 1;

        if (hasDiallingAgent())
        {
            // INT
            if (hasDialledAgent())
                return 5;
            // OUT
            return 4;
        }
        // INB
        if (hasDialledAgent())
            return 3;

        // C2C
        return 6;
    }

    public String getTypeStr()
    {
        return names[getType()];
    }

    /**
     * The type must be 0 to 6, the length of names, or the array lookup throws.
     */
    public String getTypeStr(final int type)
    {
        return names[type];
    }

    /**
     * Returns the caller in parentheses only in DISPLAY_LONG, or an empty string for a null caller
     * or DISPLAY_SHORT.
     */
    private String getAgentAsCallerStr(final ACDCaller caller)
    {
        if (null == caller || displayType == DISPLAY_SHORT)
            return "";
        return "(" + caller + ")";
    }

    /**
     * The text is the ID, an optional queue, then the ends in the order set by the type, then
     * markers. For example, a type 3 call in short display gives
     * "7|sales|caller|chanA|INB|chanB|agent|O" followed by a space and the notifier's text. Many
     * log lines call this, so it runs on every logged state change.
     */
    @Override
	public String toString()
    {
        final int type = getType();
        String ret = callID + "|";

        if (null != getQueueName())
            ret += getQueueName() + "|";
        switch (type)
        {
            case 0:
                ret += getTypeStr(type);
                break;
            case 1:
                if (hasDiallingAgent())
                    ret += getAgentAsCallerStr(dialling.getChannelCaller()) + dialling.getChannelAgent() + "|" + dialling
                            + "|" + getTypeStr(type);
                else
                    ret += dialling.getChannelCaller() + "|" + dialling + "|" + getTypeStr(type);
                break;
            case 2:
                if (hasDialledAgent())
                    ret += getTypeStr(type) + "|" + dialled + "|" + dialled.getChannelAgent()
                           + getAgentAsCallerStr(dialled.getChannelCaller());
                else
                    ret += getTypeStr(type) + "|" + dialled + "|" + dialled.getChannelCaller();
                break;
            case 3:
                ret += dialling.getChannelCaller() + "|" + dialling + "|" + getTypeStr(type) + "|" + dialled + "|"
                       + dialled.getChannelAgent() + getAgentAsCallerStr(dialled.getChannelCaller());
                break;
            case 4:
                ret += getAgentAsCallerStr(dialling.getChannelCaller()) + dialling.getChannelAgent() + "|" + dialling + "|"
                       + getTypeStr(type) + "|" + dialled + "|" + dialled.getChannelCaller();
                break;
            case 5:
                ret += getAgentAsCallerStr(dialling.getChannelCaller()) + dialling.getChannelAgent() + "|" + dialling + "|"
                       + getTypeStr(type) + "|" + dialled + "|" + dialled.getChannelAgent()
                       + getAgentAsCallerStr(dialled.getChannelCaller());
                break;
            case 6:
                ret += dialling.getChannelCaller() + "|" + dialling + "|" + getTypeStr(type) + "|" + dialled + "|"
                       + dialled.getChannelCaller();
                break;
        }

        if (null != floatingAgent)
            ret += "|FLOAT(" + floatingAgent + ")";
        // "A" marks answered and "O" not answered.
        ret += "|" + getAnsweredStr();

        if (isAttendedTransfer())
            ret += "|ATTENDED";
        if (pickup)
            ret += "|PICKUP";

        if (null != threeway)
            ret += "|THREE(" + threeway.getID() + ")";

        return ret + " " + super.toString();
    }

    private String getAnsweredStr()
    {
        if (answered)
            return "A";
        return "O";
    }

    public long getID()
    {
        return callID;
    }

    public boolean isAnswered()
    {
        return answered;
    }

    /**
     * Logs only on a change, but onAnswer on the transfer details fires every time true is set,
     * even on a call that was already answered.
     */
    public void setAnswered(final boolean answered)
    {
        if (answered != this.answered)
        {
            log.info("Call " + this + " setting answered to " + answered);
        }
        this.answered = answered;
        if (answered)
        {
            if (null != attendedTransferDetails)
                attendedTransferDetails.onAnswer();
        }
    }

    public void setLogger(final Logger log)
    {
        this.log = log;
    }

    public ACDMember getDiallingAgent()
    {
        if (hasDiallingAgent())
            return dialling.getChannelAgent();
        return null;
    }

    public ACDMember getDialledAgent()
    {
        if (hasDialledAgent())
            return dialled.getChannelAgent();
        return null;
    }

    public Channel getDiallingAgentChannel()
    {
        if (hasDiallingAgent())
            return (Channel)dialling;
        return null;
    }

    public Channel getDialledAgentChannel()
    {
        if (hasDialledAgent())
            return (Channel)dialled;
        return null;
    }

    /**
     * Exchanges the ends without going through the setters, so no floating agent is placed and
     * checkSelfTalk does not run.
     */
    public void swap()
    {
        final PrivilegedChannel tempChannel = dialling;
        dialling = dialled;
        dialled = tempChannel;
        log.info("Swap: Call is now " + this);
    }

    /**
     * Makes the destination call the outgoing leg of this one and returns this call. The flags are
     * merged, both calls are turned so the real channels sit on the right ends, and this call's
     * dialling end and agents are copied across. The destination's dialled agent is then rung.
     */
    public Call dial(Call other)
    {
        while (other instanceof CoredCall)
        {
            other = (((CoredCall)other).getCore());
        }
        final CallImpl otherCore = (CallImpl)other;
        
        // Other has already been unwrapped to its core, so the combined flags land on the core.
        other.setFlags(other.getFlags() | this.getFlags());
        
        // A call with only a dialled end is turned so that its channel becomes the dialling end
        // that is copied below.
        if (getType() == 2)
            swap();

        // The real, non-local channel has to be the dialling end, because that is the end handed
        // to the destination.
        if (null != dialling && null != dialled && dialling.isLocalChannel() && !dialled.isLocalChannel())
        {
            log.info("Real dialled, local dialling on dialling call.  Swapping.");
            swap();
        }
        // A destination with only a dialling end has it moved to dialled, which frees its dialling
        // slot for this call's channel.
        if (otherCore.getType() == 1)
            otherCore.swap();

        log.info("Source(this) is " + this);
        log.info("Destination(Other) is " + otherCore);

        otherCore.setDialling(dialling);

        ACDMember agent = getAgent();

        // The agent is copied only when the destination has none; setAgent puts it on the
        // destination's dialled end if there is one.
        if (null != agent && null == otherCore.getAgent())
        {
            log.info("Copying across agent " + agent);
            otherCore.setAgent(agent);
        }

        ACDMember diallingAgent = getDiallingAgent();

        // A separate dialling agent is copied only when it differs from the agent already copied
        // and the destination has no dialling agent.
        if (null != diallingAgent && diallingAgent != agent)
        {
            if (null == otherCore.getDiallingAgent())
            {
                log.info("Copying across dialling agent " + diallingAgent);
                otherCore.setDiallingAgent(diallingAgent);
            }
        }

        otherCore.checkSelfTalk();
        
        log.info("Other is now " + otherCore);

        if (null != otherCore.dialled && null != otherCore.dialled.getChannelAgent())
        {
            log.info("Dialled agent is " + otherCore.dialled.getChannelAgent());
            otherCore.addListener(otherCore.dialled.getChannelAgent());

            boolean doneRinging = false;
            agent = otherCore.dialled.getChannelAgent();
            log.info("dialled " + dialled);
            // Here dialled is this call's end. If the agent is already being rung by that
            // channel's call, that call is passed along with the destination, otherwise null.
            if (null != dialled)
            {
                final Call otherCall = ((Channel)dialled).getCall();
                log.info("Dialled Call " + otherCall);
                if (agent.isBeingRungBy(otherCall))
                {
                    log.info("Agent " + agent + " is already being rung by call for dialled channel " + dialled + " "
                            + otherCall);
                    agent.ringing(otherCall, other);
                    doneRinging = true;
                }
            }
            if (!doneRinging)
            {
                agent.ringing(null, other);
            }
        }

        // The transfer details are given the unwrapped destination.
        if (null != attendedTransferDetails)
            attendedTransferDetails.onDial(other);

        return this;
    }

    public Logger getLogger()
    {
        return log;
    }

    /**
     * True when this call is the transfer call in its own details. It is also true when the call
     * held by the dialling end's caller is the transfer call named in that call's details. Both
     * comparisons go through equals, so they match by ID.
     */
    public boolean isAttendedTransfer()
    {
        if (null != attendedTransferDetails && this.equals(attendedTransferDetails.getTransferCall()))
            return true;

        if (null != dialling && null != dialling.getChannelCaller() && null != dialling.getChannelCaller().getCall())
        {
            final TransferDetails diallingDetails = dialling.getChannelCaller().getCall().getAttendedTransferDetails();
            if (null == diallingDetails)
                return false;
            if (dialling.getChannelCaller().getCall().equals(diallingDetails.getTransferCall()))
                return true;
        }
        return false;
    }

    public boolean isPickup()
    {
        return pickup;
    }

    public void setPickup(final boolean pickup)
    {
        log.info(this + " setting pickup to " + pickup);
        this.pickup = pickup;
    }

    public void setAttendedTransferDetails(final TransferDetails attendedTransferDetails)
    {
        final TransferDetails temp = this.attendedTransferDetails;
        log.info(this + " Setting attendedTransferDetails to " + attendedTransferDetails);
        this.attendedTransferDetails = attendedTransferDetails;
    }

    public TransferDetails getAttendedTransferDetails()
    {
        return this.attendedTransferDetails;
    }

    /**
     * Identity is the numeric ID alone, so any Call that reports the same ID is equal to this one.
     */
    @Override
	public boolean equals(final Object other)
    {
        if (null == other)
            return false;
        if (other instanceof Call)
        {
            final Call otherCall = (Call)other;
            return (getID() == otherCall.getID());
        }
        return false;
    }

    /**
     * When both ends hold the same channel, the dialled end is dropped and dialling is kept. For
     * example, a type 6 call with one channel on both ends becomes type 1.
     */
    public void checkSelfTalk()
    {
        boolean altered = false;

        if (null != dialling && null != dialled)
        {
            if (dialling.equals(dialled))
            {
                log.info("Channels are equal - keeping dialling.");
                dialled = null;
                altered = true;
            }
            if (altered)
                log.info("Call set to " + this);
        }
    }

    public void release()
    {
        release(true);
    }

    /**
     * Marks itself released before any other work, so re-entrant calls stop at the check above.
     * The steps run in order: send the disconnect (exceptions are logged and not rethrown), notify
     * release, clear the transfer details, drop both ends, then release the notifier.
     */
    public void release(final boolean sendDisconnect)
    {
        log.info("Releasing (" + sendDisconnect + ") " + this);

        if (released)
        {
            log.info("Call already released.");
            return;
        }
        released = true;

        try
        {
            if (sendDisconnect)
            {
                disconnectCall();
            }
        }
        catch (final Exception e)
        {
            log.log(Level.WARNING, "Exception while disconnecting " + this, e);
        }

        notifyRelease();

        if (null != getAttendedTransferDetails())
        {
            log.info("Clearing attended transfer details " + this);
            setAttendedTransferDetails(null);
        }

        log.info("Doing call release cleanup here");

        boolean altered = false;

        if (null != dialling)
        {
            log.info("Dialling is " + dialling);
            // The ends are cleared through the setters; setDialled(null) cannot place a floating
            // agent because the dialled end is then null.
            setDialling(null);
            altered = true;
        }
        if (null != dialled)
        {
            log.info("Dialled is " + dialled);
            setDialled(null);
            altered = true;
        }
        log.info("Call set to " + this);

        super.release();
    }

    /**
     * Channel releases are handled; the release of this call and of any other object are only
     * logged.
     */
    public void onRelease(Object obj)
    {
        if (obj instanceof Channel)
        {
            log.info("Channel releasing " + obj + " on " + this);
            onReleaseChannel((Channel)obj);
        }
        else if (obj == this)
        {
            log.info("Self release trapped " + this);
        }
        else
        {
            log.info("Other release " + obj + " on " + this);
        }
    }

    /**
     * A single-ended call whose only channel goes away is released outright. For example, a type 1
     * call whose dialling channel releases ends completely. Any other case is treated as a
     * disconnect of that channel. The released end is then nulled, and a released dialled end also
     * releases the call.
     */
    private void onReleaseChannel(final Channel channel)
    {
        if (null == channel)
            return;

        // avoid recursion
        if (null == dialling && null == dialled)
            return;

        final int type = getType();
        boolean willReleaseCall = false;
        switch (type)
        {
            case 1:
                if (channel.equals(dialling))
                    willReleaseCall = true;
                break;
            case 2:
                if (channel.equals(dialled))
                    willReleaseCall = true;
                break;
        }

        if (willReleaseCall)
        {
            log.info("About to release " + this);
            release();
        }
        else
        {
            onChannelDisconnect(channel);
        }

        boolean releaseOnDialled = false;
        boolean releaseOnDialling = false;
        if (channel.equals(dialling))
        {
            releaseOnDialling = true;
        }
        if (channel.equals(dialled))
        {
            log.info("This is dialled releasing!");
            releaseOnDialled = true;
        }

        if (releaseOnDialled)
        {
            log.info("Dialled channel has been released.  It could be that no other channels point to this call.  Release call. "
                    + this);
            // If release already ran above, the released flag makes this return at once.
            release();
        }
        if (releaseOnDialling)
        {
            dialling = null;
        }
        if (releaseOnDialled)
        {
            dialled = null;
        }

        log.info("Call is now " + this);
    }

    /**
     * The object must be a Channel. A disconnect on either end tells the other parties through
     * disconnectCall. When a three-way exists, the ends are recorded as surviving and defunct
     * first so that onThreewayDisconnect can act after the disconnect.
     */
    public void onChannelDisconnect(final Object obj)
    {
        final Channel channel = (Channel)obj;
        if (null == channel)
            return;

        // avoid recursion
        if (null == dialling && null == dialled)
            return;

        boolean disconnecting = false;
        if (channel.equals(dialling))
        {
            log.info("Dialling channel " + dialling + " has disonnected." + this);
            disconnecting = true;
            if (null != threeway)
            {
                surviving = dialled;
                defunct = dialling;
            }
        }
        if (channel.equals(dialled))
        {
            log.info("Dialled channel " + dialled + " has disconneted." + this);
            disconnecting = true;
            if (null != threeway)
            {
                surviving = dialling;
                defunct = dialled;
            }
        }
        if (!disconnecting)
            return;

        log.info("Disconnecting " + this);
        /* make other ends disconnect */
        disconnectCall();

        /* no threeway - our work here is done. */
        if (null == threeway)
            return;

        onThreewayDisconnect(surviving, defunct, obj);
    }

    /**
     * Written by onChannelDisconnect only when a three-way partner exists, and read only as the
     * arguments to onThreewayDisconnect.
     */
    PrivilegedChannel surviving;
    PrivilegedChannel defunct;

    /**
     * Both calls are first unlinked from each other so that later disconnects on either side do
     * not come back here. If the end that hung up had no agent, the partner call is disconnected
     * too. Otherwise the partner's local caller channel may be swapped for the surviving channel.
     * Exceptions are logged and swallowed so the disconnect itself completes.
     */
    private void onThreewayDisconnect(final PrivilegedChannel surviving, final PrivilegedChannel defunct, final Object obj)
    {
        try
        {
            log.info("THREEWAY first hangup on " + obj);
            log.info("THREEWAY Surviving: " + surviving + " Defunct: " + defunct);
            log.info("THREEWAY SurvivingCall: " + ((Channel)surviving).getCall());
            log.info("THREEWAY DefunctCall: " + ((Channel)defunct).getCall());
            log.info("THREEWAY THIS " + this);
            log.info("THREEWAY OTHER " + getThreeway());

            final Call threeSave = threeway;
            /* get the call structure for the threeway other call */
            CallImpl threeImpl = getImpl(threeway);

            /* force others call off the threeway */
            ((PrivilegedCall)threeway).setThreeway(null);

            // force this off the threeway
            setThreeway(null);

            if (defunct.getChannelAgent() == null)
            {
                log.info("Channel hanging up does not have an agent. Disconnecting all calls." + defunct);
                threeImpl.disconnectCall();
            }
            else
            {
                // Applies when the partner's caller sits on a local channel and the surviving
                // caller does not. The partner call, its caller and the surviving channel are then
                // rebound so the surviving real channel takes the local channel's place.
                if (null != threeImpl.getCaller()
                        && ((PrivilegedCaller)threeImpl.getCaller()).getChannel().isLocalChannel()
                        && !((PrivilegedCaller)surviving.getChannelCaller()).getChannel().isLocalChannel())
                {
                    log.info("Threeway other caller is on local channel but surviving caller is not on local channel - replacing on other, which must be transfer call.");

                    // force other call to have surviving connection on same
                    // caller
                    Caller transferCaller = threeImpl.getCaller();
                    Channel transferChannel = ((PrivilegedCaller)transferCaller).getChannel();

                    log.info("Setting caller channel to " + surviving + " on " + transferCaller);
                    ((PrivilegedCaller)transferCaller).setChannel((Channel)surviving);
                    log.info("Setting channel caller to " + transferCaller + " on " + surviving);
                    surviving.setChannelCaller((ACDCaller)transferCaller);
                    threeImpl.replaceChannel(transferChannel, (Channel)surviving);

                    /* put surviving back as it was before pointing to latest call */
                    surviving.setCall(threeSave);

                    log.info("At END THREEWAY transfer call is left as " + threeImpl);
                }
                else
                {
                    log.info("Threeway other caller is not on local channel or surviving caller is on local channel - "
                             + "doing nothing as other must be orig call.");
                }
            }
        }
        catch (final Exception e)
        {
            log.log(Level.WARNING, "Exception handling threeway", e);
        }
    }

    /**
     * Any other call the channel still points to is released first; a channel still on this call,
     * compared by ID, is left alone. A fresh CoredCall is then built with the channel as its only,
     * dialling, end, and the channel is pointed at it.
     */
    public void setUpNewCall(final PrivilegedChannel channel)
    {
        PrivilegedCall oldCall = null;
        oldCall = (PrivilegedCall)((Channel)channel).getCall();

        if (null != oldCall && !oldCall.equals(this))
        {
            log.info("Old call on " + channel + " is " + oldCall + " which is not " + this);
            oldCall.release();
        }

        final CoredCall newCall = new CoredCall(log);
        newCall.setLogger(getLogger());
        final CallImpl newCore = newCall.getCore();
        newCore.dialling = channel;
        
        channel.setCall(newCall);
    }

    /**
     * Answered is cleared after the notification, so disconnectCall has to read it before this
     * runs.
     */
    @Override
    public void notifyDisconnect(final int reason)
    {
        super.notifyDisconnect(reason);
        setAnswered(false);
    }

    /**
     * Notifies the disconnect, then detaches the dialled end onto a fresh call of its own; this
     * call keeps the dialling end. Single-ended calls stop after the notification.
     */
    public void disconnectCall()
    {
        final boolean wasAnswered = isAnswered();
        log.info("Disconnecting call " + this);

        // The reason defaults to 0 when the call has no caller.
        int reason = 0;
        if (null != getCaller())
        {
            reason = getCaller().getReason();
        }
        this.notifyDisconnect(reason);

        if (getType() == 1 || getType() == 2)
        {
            log.info("This call has only one channel.");
            return;
        }

        // On an answered type 4 call, the agent's channel is moved to dialled so that it is the
        // end detached below, and the customer's channel stays with this call.
        if (getType() == 4 && wasAnswered)
        {
            log.info("This is an outbound-type call, and we keep the call structure on the Caller end, " + "so swapping.");
            swap();
        }

        if (null != dialled)
        {
            final Call dialledCall = ((Channel)dialled).getCall();
            if (null != dialledCall && !dialledCall.equals(this))
            {
                // pass the reason on only when the dialled call has a different caller
                if (null != dialledCall.getCaller() && !dialledCall.getCaller().equals(getCaller()))
                {
                    // A reason of 10 makes setReason trigger onAttendedTransfer on that call's
                    // caller.
                    dialledCall.setReason(reason);
                }
                log.info("Disconnecting dialled call " + dialledCall);
                ((PrivilegedCall)dialledCall).notifyDisconnect(reason);
            }

            // The dialled channel gets its own fresh call before this call lets go of it, and any
            // floating agent is cleared on both this call and the dialling end's call.
            setUpNewCall(dialled);
            log.info("Dialled call is now " + dialled + " " + ((Channel)dialled).getCall());
            setDialled(null);
            setFloatingAgent(null);
            
            if (null != dialling)
            {
                final PrivilegedCall diallingCall = (PrivilegedCall) ((Channel)dialling).getCall();
                if (null != diallingCall)
                {
                    diallingCall.setFloatingAgent(null);
                }
                log.info("Dialling call is now " + dialling + " " + diallingCall);
            }
            else
            {
                log.info("Dialled call is now null");
            }
            
        }

        // Releases without sending another disconnect, and only when no ends remain. A call that
        // still holds its dialling end stays alive as type 1.
        checkEmpty(false);

        log.info("Call set to " + this);
    }

    /**
     * Acts only on type 0, a call with neither end; the public form also sends a disconnect when
     * it releases.
     */
    private void checkEmpty(final boolean sendDisconnect)
    {
        log.info("Checking empty for " + this);
        if (getType() == 0)
        {
            log.info("Call is now empty - releasing " + this);
            release(sendDisconnect);
        }
    }

    public void checkEmpty()
    {
        checkEmpty(true);
    }

    /**
     * Looks only at the older call: true when its dialled end exists and is not a local channel.
     */
    private static boolean linkIsAnswer(final CallImpl olderCore, final CallImpl newerCore, final Logger log)
    {
        log.info("Checking if dialled is real " + olderCore);
        if (null != olderCore.dialled && !olderCore.dialled.isLocalChannel())
        {
            return true;
        }
        return false;
    }

    private boolean linkIsAnswer()
    {
        log.info("Checking if dialled is real " + this);
        if (null != dialled && !dialled.isLocalChannel())
        {
            return true;
        }
        return false;
    }

    /**
     * False when the older call is already answered, when newer is null, or when newer equals
     * older by ID; true for two different calls.
     */
    private static boolean linkCouldBeAnswer(final Call older, final Call newer, final Logger log)
    {
        if (older.isAnswered())
        {
            log.info("Already answered.");
            return false;
        }
        log.info("Checking if answer could be link " + older);
        if (null != newer)
        {
            if (!newer.equals(older))
            {
                log.info("Linking different calls.");
                return true;
            }
        }
        log.info("Relink detected " + older);
        return false;
    }

    private boolean linkCouldBeAnswer(final Call other)
    {
        if (answered)
        {
            log.info("Already answered.");
            return false;
        }
        log.info("Checking if answer could be link " + this);
        if (null != other)
        {
            if (!other.equals(this))
            {
                log.info("Linking different calls.");
                return true;
            }
        }
        log.info("Relink detected " + this);
        return false;
    }

    public String getQueueName()
    {
        return queueName;
    }

    /* set mark on call to say which queue we landed in */
    public void setQueueName(final String name)
    {
        log.info("Setting queueName to " + name + " on " + this);
        queueName = name;
    }

    /**
     * Runs checkSelfTalk first so that a channel sitting on both ends cannot be matched twice.
     * Dialling is tested before dialled. The setters are used, so a floating agent can land on a
     * new dialled end. Returns false for null arguments or no match.
     */
    public boolean replaceChannel(final Channel oldChannel, final Channel newChannel)
    {
        if (null == oldChannel || null == newChannel)
            return false;

        checkSelfTalk();
        try
        {
            if (oldChannel.equals(dialling))
            {
                setDialling((PrivilegedChannel)newChannel);
                return true;
            }
            if (oldChannel.equals(dialled))
            {
                setDialled((PrivilegedChannel)newChannel);
                return true;
            }
            return false;
        }
        finally
        {
            log.info("Call set to " + this);
        }
    }

    public ACDMember getFloatingAgent()
    {
        return this.floatingAgent;
    }

    /**
     * Null clears the float. With both ends present, the agent goes straight onto the dialled
     * channel through setAgent and is not floated. A dialling end that already has an agent makes
     * this a no-op. In every other case, such as a call with only a dialled end, the agent is
     * stored as floating.
     */
    public void setFloatingAgent(final ACDMember floatingAgent)
    {
        if (null == floatingAgent)
        {
            if (null == this.floatingAgent)
                return;
            log.info("Clearing floating agent on " + this);
            this.floatingAgent = null;
            return;
        }
        if (null != dialling && null != dialled)
        {
            setAgent(floatingAgent);
            return;
        }
        if (null != dialling && null != dialling.getChannelAgent())
        {
            log.info("Already has agent on dialling " + dialling.getChannelAgent());
            return;
        }
        log.info("Setting floating agent to " + floatingAgent + " on " + this);
        this.floatingAgent = floatingAgent;
    }

    public synchronized Object getProperty(final String key)
    {
        if (null == properties)
            return null;
        return properties.get(key);
    }

    /**
     * A null value removes the key. The map is created lazily and only for a non-null value.
     * Returns the previous value, or null.
     */
    public synchronized Object setProperty(final String key, final Object property)
    {
        if (null == properties)
        {
            if (null == property)
                return null;
            properties = new THashMap <String, Object>();
        }
        if (null == property)
            return properties.remove(key);
        return properties.put(key, property);
    }

    public int getFlags()
    {
        return flags;
    }

    /**
     * Skips both the log line and the assignment when the flags are unchanged.
     */
    public void setFlags(final int newFlags)
    {
        if (this.flags == newFlags)
            return;
        log.info("Setting flags to " + newFlags + " on " + this);
        this.flags = newFlags;
    }

    public Map getProperties()
    {
        return properties;
    }

    /**
     * Only a change of value logs a stack and, when the new value is 10 and a caller exists,
     * triggers onAttendedTransfer; the value is stored either way.
     */
    public void setReason(final int reason)
    {
        log.info("Setting reason to " + reason + " on " + this);
        if (reason != this.reason)
        {
            // 10: attended transfer
            if (reason == 10 && null != getCaller())
            {
                getCaller().onAttendedTransfer();
            }
            Helper.stack(log);
        }
        this.reason = reason;
    }

    public int getReason()
    {
        return this.reason;
    }

    public Call getThreeway()
    {
        return this.threeway;
    }

    /**
     * Sets only this side of the pair and returns the previous partner. Setting the current
     * partner again, or this call itself by ID, changes nothing and returns the argument.
     */
    public Call setThreeway(final Call three)
    {
        if (this.threeway == three)
            return three;
        if (this.equals(three))
        {
            log.info("Cannot set threeway call to itself!");
            return three;
        }
        log.info("Setting threeway call to " + three + " on " + this + " was " + this.threeway);
        final Call old = this.threeway;
        this.threeway = three;
        return old;
    }

    /**
     * A partner on only one side is copied to the other side. When both sides already have
     * partners, only a warning is logged and each keeps its own. The other call must be a
     * PrivilegedCall for the copy to it.
     */
    private void mergeThrees(final Call other)
    {
        if (this.threeway == null && other.getThreeway() == null)
            return;
        if (this.threeway == null)
        {
            log.info("Other call has a threeway: " + other.getThreeway());
            this.setThreeway(other.getThreeway());
        }
        else if (other.getThreeway() == null)
        {
            log.info("This call has a threeway: " + this.getThreeway());
            ((PrivilegedCall)other).setThreeway(this.getThreeway());
        }
        else
        {
            log.warning("Unhandled threeway.  This: " + this.getThreeway() + " other: " + other.getThreeway());
        }
    }
}
