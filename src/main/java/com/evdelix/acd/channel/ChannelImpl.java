/*
 * Holds the state of one telephony channel: its string id, the call it belongs to, the caller and
 * agent on it, probe and ringing callers, dial parameters, unlink and transfer flags. Identity
 * comes from a numeric id taken from a static counter at construction, and both hashCode and
 * equals use it. Many setters copy their value onto the other half of a local channel pair
 * (otherLocalChannel), and an equality check on the other half stops the copying from bouncing
 * back. consume merges another channel's state into this one through consumeChannel. release
 * disconnects, notifies the call and listeners, then clears the stored references.
 */
package com.evdelix.acd.channel;

import com.evdelix.acd.agent.ACDMember;
import com.evdelix.acd.call.Call;
import com.evdelix.acd.call.CoredCall;
import com.evdelix.acd.call.PrivilegedCall;
import com.evdelix.acd.caller.ACDCaller;
import com.evdelix.acd.factory.ChannelFactory;
import com.evdelix.formatting.Helper;
import com.evdelix.orderlycalls.asterisk.manager.ManagerClient;
import com.evdelix.util.Consumable;
import com.evdelix.util.NotifierKeyRing;

import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * Basic methods common to a channel.
 */
public class ChannelImpl extends NotifierKeyRing implements Channel,
        Comparable, PrivilegedChannel, Consumable {

    int flags = 0;

    String callerIDNameFromNewchannel = null;

    String callerIDNameFromNewCallerID = null;

    /**
     * Keeps the first non-null name ever given to setCallerIDNameFromNewCallerID; later calls
     * leave it unchanged.
     */
    String firstCallerIDNameFromNewCallerID = null;

    public static final int REGISTER = 1;

    /**
     * When true, disconnect returns right after logging, so the call is never told of the
     * disconnect.
     */
    static boolean testRelease = false;
    
    /** The ACDCaller for the caller at the end of this channel. */
    ACDCaller caller = null;
    
    /**
     * Null, a single String, or an ArrayList<String> once a second parameter is added; see
     * addDialParameter.
     */
    Object dialParameters = null;
    
    boolean blindTransferred = false;
    
    boolean ignoreNextNewexten = false;
    
    /**
     * -1 until set. A value of 1 is sticky in setSuitableForDevice, and getSuitableForDevice
     * reports 1 for end 1 of a local channel whatever is stored here.
     */
    int suitable = -1;
    
    boolean renamed = false;
    
    boolean isLocal = false;
    
    String groupName = null;
    
    String groupValue = null;
    
    /**
     * Created after the superclass constructor has run, so it takes the logger as it stands then;
     * setCall, getACDCaller and setACDCaller may replace it later.
     */
    CoredCall call = new CoredCall(log);
    
    boolean isLinked = false;
     
    boolean pendingTransfer = false;
    
    boolean isDropping = false;
    
    /**
     * Cleared directly by setChannelCaller whenever a non-null caller is installed.
     */
    ACDMember agent;
    /** The Channel that completes this half local channel. */
    Channel otherLocalChannel = null;
    
    /**
     * setReleaseChannel refuses to store a channel equal to this one.
     */
    Channel releaseChannel = null;
    
    boolean released = false;
       
    boolean  transferHandled = false;
    
    String lastAGI;
    
    ChannelFactory factory;
    
    /**
     * -1 means unset; once it holds another value, setUnlinkTime ignores further values other than
     * -1 until it is reset to -1.
     */
    long unlinkTime = -1;

    /**
     * Deferred value for unlinked, applied by getUnlinkedChannel once the clock passes
     * pendingUnlinkedTime; a time of 0 means nothing is pending.
     */
    Channel pendingUnlinked;

    long pendingUnlinkedTime;

    // Appends the hash code to toString(), so a channel is identified uniquely even when its id is reused.
    public static boolean showHash = true;

    /**
     * Null until setID is called; while it is null toString returns null, and isLocalChannel and
     * compareTo throw.
     */
    String id;

    ManagerClient managerClient;

    ACDMember agentChannelFor;
    
    /**
     * Merges the defunct channel into this one. The calls are linked first. For each probe,
     * unlinked-channel and callerID field, this channel's non-null value is kept and a differing
     * non-null value on defunct is only logged; when this side holds null, defunct's value is
     * copied. Suitability is then combined with 1 taking priority.
     */
    private void consumeChannel(Channel defunct) {
        // setCall also pushes the linked call to this channel's other local half, if any, before
        // the other fields are merged.
        setCall(((PrivilegedCall) getCall()).link(defunct.getCall()));
        
        if (defunct.getDiallerProbeByProbeChannel() != null && defunct.getDiallerProbeByProbeChannel() != getDiallerProbeByProbeChannel() && getDiallerProbeByProbeChannel() != null)
            log.warning("Dropping getDiallerProbeByProbeChannel " + defunct.getDiallerProbeByProbeChannel() + " for " + 
                    getDiallerProbeByProbeChannel());
        
        if (getDiallerProbeByProbeChannel() == null && defunct.getDiallerProbeByProbeChannel() != null) 
             setDiallerProbeByProbeChannel(defunct.getDiallerProbeByProbeChannel());
        
        
        if (defunct.getPausedAgent() != null && defunct.getPausedAgent() != getPausedAgent() && getPausedAgent() != null)
            log.warning("Dropping getPausedAgent " + defunct.getPausedAgent() + " for " + 
                    getPausedAgent());
        
        if (getPausedAgent() == null && defunct.getPausedAgent() != null) 
            setPausedAgent( defunct.getPausedAgent());
        
        
        if (defunct.getProbeByAgentChannel() != null && defunct.getProbeByAgentChannel() != getProbeByAgentChannel() && getProbeByAgentChannel() != null)
            log.warning("Dropping getProbeByAgentChannel " + defunct.getProbeByAgentChannel() + " for " + 
                    getProbeByAgentChannel());
            
        if (getProbeByAgentChannel() == null && defunct.getProbeByAgentChannel() != null) 
            setProbeByAgentChannel(defunct.getProbeByAgentChannel());
        
        
        if (defunct.getProbeByCallerChannel() != null && defunct.getProbeByCallerChannel() != getProbeByCallerChannel() && getProbeByCallerChannel() != null)
            log.warning("Dropping getProbeByCallerChannel " + defunct.getProbeByCallerChannel() + " for " + 
                    getProbeByCallerChannel());

        if (getProbeByCallerChannel() == null && defunct.getProbeByCallerChannel() != null) 
            setProbeByCallerChannel(defunct.getProbeByCallerChannel());

        
        if (defunct.getProbeByProbeChannel() != null && defunct.getProbeByProbeChannel() != getProbeByProbeChannel() && getProbeByProbeChannel() != null)
            log.warning("Dropping getProbeByProbeChannel " + defunct.getProbeByProbeChannel() + " for " + 
                    getProbeByProbeChannel());
        
        if (getProbeByProbeChannel() == null && defunct.getProbeByProbeChannel() != null) 
            setProbeByProbeChannel( defunct.getProbeByProbeChannel());
        
        // getRingingCaller is derived from the call, which was linked above, so there is nothing
        // to copy here; a mismatch is only logged.
        if (defunct.getRingingCaller() != null && defunct.getRingingCaller() != getRingingCaller() && getRingingCaller() != null)
            log.warning("Dropping getRingingCaller " + defunct.getRingingCaller() + " for " + 
                    getRingingCaller());

        
        // Caller IDs are Strings, so they are compared with equals rather than by identity.
        if (defunct.getCallerIDFromDial() != null && getCallerIDFromDial() != null && !defunct.getCallerIDFromDial().equals(getCallerIDFromDial()))
            log.warning("Dropping getRingingCallerID " + defunct.getCallerIDFromDial() + " for " + 
                    getCallerIDFromDial() );
        
        if (getCallerIDFromDial() == null && defunct.getCallerIDFromDial() != null) 
            setCallerIDFromDial( defunct.getCallerIDFromDial());

        
       // equals on channels compares numeric ids, so two different objects for the same channel do
       // not trigger the warning.
       if (defunct.getUnlinkedChannel() != null && !defunct.getUnlinkedChannel().equals(getUnlinkedChannel()) && getUnlinkedChannel() != null)
            log.warning("Dropping getUnlinkedChannel " + defunct.getUnlinkedChannel() + " for " + 
                    getUnlinkedChannel());
        
        if (getUnlinkedChannel() == null && defunct.getUnlinkedChannel() != null) 
            setUnlinkedChannel(defunct.getUnlinkedChannel());
        
        // Unsuitable (1) on either side wins; otherwise 0 on either side wins.
        if (getSuitableForDevice() != 1 && defunct.getSuitableForDevice() != 1) {
            // Example: this -1 and defunct 0 gives 0; both -1 leaves the value unchanged at -1.
            if (getSuitableForDevice() == 0 || defunct.getSuitableForDevice() == 0)
                setSuitableForDevice(0);
        } else {
            // Reached when either side reports 1, for example 0 here and 1 on defunct; the merged
            // channel becomes unsuitable.
            setSuitableForDevice(1);
        }
        
    }

    /**
     * Shared counter for numericID; nextNumericID reads and increments it under the class lock.
     */
    static volatile int numericIDCount = 1;

    /**
     * Synchronized so that two channels constructed at the same time cannot receive the same
     * number.
     */
    private static synchronized int nextNumericID() {
        return numericIDCount++;
    }
	
    /**
     * Fixed for the object's lifetime, unlike the string id, which setID can change; hashCode and
     * equals rely on this.
     */
    public final int numericID;
    
    @Override
    public int getNumericID() {
        return numericID;
    }
    
    @Override
    public int hashCode() {
        // Stable even when setID renames the channel, so hashed collections holding the channel
        // stay consistent.
        return numericID;
    }
    
    @Override
    public void setLogger(Logger log) {
        // The logger is also passed to the current call, so the channel and its call log to the
        // same place.
        this.log = log;
        if (call != null)
            call.setLogger(log);
    }
    
    /**
     * The numeric id is drawn here; the call field has already been created from the field
     * initializer by this point.
     */
    public ChannelImpl(ManagerClient client, Logger log) {
        super(log);
        this.numericID = nextNumericID();
        this.managerClient = client;
    }
    
    @Override
    public void release() {
        // The order matters: the call hears of the disconnect, then of the release, then listeners
        // are notified, all while the references below are still set. Only after that are the
        // references cleared and the superclass released. call and caller themselves are not
        // cleared.
        disconnect();
        if (call != null)
            call.onRelease(this);
        
        notifyRelease();
        probeByProbeChannel = null;
        probeByAgentChannel = null;
        probeByCallerChannel = null;
        diallerProbeByProbeChannel = null;
        callerIDFromDial = null;
        outboundAgentName = null;
        connectedChannel = null;
        replacedACDCaller = null;
        linkedLocalCaller = null;
        super.release();
    }    
        
    @Override
    public String getID() {
        return this.id;
    }

    @Override
    public void setID(String id) {
        // A non-null previous id means this is a rename, which is logged with both values.
        if (this.id != null)
            log.info("Changing channel id FROM " + this.id + " TO " + id);
        
        this.id = id;
    }

    @Override
    public ACDCaller getACDCaller() {
        // Without a call there is no caller to report.
        if (call == null)
            return null;
        
        // Repairs a call that has lost its caller. The old call is released and replaced by a
        // fresh one that carries the channel caller. The assignment is direct rather than through
        // setCall, so the other local half keeps its own call.
        if (call.getCaller() == null && this.getChannelCaller() != null) {
            log.info("Call " + call + " has no caller - replacing with new call and channelCaller.");
            call.release();
            call = new CoredCall(log);
            call.setCaller(getChannelCaller());
        }
        
        return call.getCaller();
    }
        
    @Override
    public Object generateKey(String requesterName) {                
        // Scopes the key to this channel. For example, id "Local/7;1" and requester "queue" gives
        // the key "Local/7;1.queue".
        return super.generateKey(getID() + "." + requesterName);
    }

    @Override
    public void setACDCaller(ACDCaller caller) {
        // Case 1, with no channel caller yet: the caller goes onto both the channel and the
        // current call. Case 2, where the channel has a caller but the call has none: the call is
        // replaced and then given the caller. Case 3, where both have callers: nothing changes and
        // the call keeps its own.
        log.info(id + " Setting ACDCaller to " + caller);
        
        if (this.caller == null) {
            this.setChannelCaller(caller);
            call.setCaller(caller);
        } else if (call != null && call.getCaller() == null) {
            log.info("Call " + call + " has no caller! Replacing with new call.");
            call.release();
            call = new CoredCall(log);
            call.setCaller(caller);
            this.setChannelCaller(caller);
        } else 
            log.info("DEFUNCT Call now manages callers ");
    }
    
    @Override
    public String toString() {
        // With showHash set, id "Local/7;1" on the channel numbered 42 prints as "Local/7;1~42".
        if (id == null)
            return null;
        
        if (!showHash)
            return id.toString();
        else
            return id.toString() + "~" + hashCode();        
    }
    
    @Override
    public int compareTo(Object o) {
        // Orders by string id, so it depends on both ids being set; it does not use numericID as
        // equals does.
        Channel c = (Channel) o;        
        return getID().compareTo(c.getID());
    }
    
    /** Cuts the channel name at its last comma, or failing that at its last semicolon. */
    public static String stripComma(String channel) {
        // Examples: "Local/100@ctx,1" gives "Local/100@ctx"; "Local/100@ctx;2" gives
        // "Local/100@ctx". The comma is searched first, so "a,b;c" gives "a".
        if (channel == null)
            return null;
        
        int i = channel.lastIndexOf(',');
        
        if (i != -1)
            return channel.substring(0, i);
        
        i = channel.lastIndexOf(';');
        
        if (i != -1)
            return channel.substring(0, i);
        
        return channel;
    }
    
    /**
     * Rejects null and any name containing the ZOMBIE, MASQ, Bridge or Parked markers, or starting
     * with AsyncGoto/ or Transfered/.
     */
    public static boolean isValidChannel(String s) {
        if (s != null 
                && s.indexOf("ZOMBIE") == -1 
                && s.indexOf("MASQ") == -1
                && s.indexOf("Bridge") == -1
                && s.indexOf("Parked") == -1
                && !s.startsWith("AsyncGoto/")
                && !s.startsWith("Transfered/")
                ) {
            

            // A name containing "/SIP/" is only reported on standard output and is still accepted
            // as valid.
            if (s.indexOf("/SIP/") != -1)
                System.out.println("SEVERE Channel.isValidChannel new channeltype? " + s);                

            return true;
        }
        
        return false;
    }

    private ACDCaller diallerProbeByProbeChannel;
    /** Accessor method.
     * @return The caller for the oldest probe on the channel before dialling, IF
     * the probe is a dialler, otherwise NULL
     */
    @Override
    public ACDCaller getDiallerProbeByProbeChannel() {        
        return diallerProbeByProbeChannel;
    }
    
    /** Accessor method.
     * 
     * @param diallerProbe The caller for the oldest probe on the channel before dialling, IF
     * the probe is a dialler, otherwise NULL
     */
    @Override
    public void setDiallerProbeByProbeChannel(ACDCaller diallerProbe) {        
        diallerProbeByProbeChannel = diallerProbe;
    }
            
    /** The caller for the oldest probe on the channel before dialling. */
    ACDCaller probeByProbeChannel;
    
    @Override
    public ACDCaller getProbeByProbeChannel() {
        return probeByProbeChannel;
    }
    
    @Override
    public void setProbeByProbeChannel(ACDCaller probe) {                                        
        log.info(this + " setting probeByProbeChannel to " + probe);
        probeByProbeChannel = probe;
        
        // Copied only when the id starts with "Local/". The other half's call sees this side
        // already holding probe, so it does not copy back.
        if (this.isLocalChannel() && this.getOtherLocalChannel() != null && getOtherLocalChannel().getProbeByProbeChannel() != probe)
            getOtherLocalChannel().setProbeByProbeChannel(probe);
    }
    
    ACDCaller probeByAgentChannel;
    
    @Override
    public ACDCaller getProbeByAgentChannel() {
        return probeByAgentChannel;
    }
    @Override
    public void setProbeByAgentChannel(ACDCaller probeByAgentChannel) {
        this.probeByAgentChannel = probeByAgentChannel;
    }
    
    ACDCaller probeByCallerChannel;
    @Override
    public ACDCaller getProbeByCallerChannel() {
        return probeByCallerChannel;
    }
    @Override
    public void setProbeByCallerChannel(ACDCaller probeByCallerChannel) {
        log.info(this + " settingProbeByCallerChannel to " + probeByCallerChannel);
        this.probeByCallerChannel = probeByCallerChannel;
    }
    
    @Override
    public ACDMember getRingingAgent() {
        // The agent on an unanswered call is the ringing agent; once the call is answered
        // getConnectedAgent returns it instead.
        if(call == null)
            return null;        
        
        if (call.isAnswered())
            return null;
        else
            return call.getAgent();
    }

  
    @Override
    public ACDMember getConnectedAgent() {
        if (call == null)
            return null;
        // Mirror of getRingingAgent: it returns the call's agent only after the call is answered.
        if(!call.isAnswered())
            return null;
        else
            return call.getAgent();
    }
   

    String callerIDFromDial;
    
    @Override
    public String getCallerIDFromDial() {
        return callerIDFromDial;
    }
    
    @Override
    public void setCallerIDFromDial(String diallingCallerID) {
        log.info(this+ " setting callerIDFromDial to " + diallingCallerID);
        this.callerIDFromDial = diallingCallerID;
        
        // Unlike the probe setter, this copies whenever another half is linked, with no "Local/"
        // check. A null value is never copied, and the equals check stops the copy from bouncing
        // back.
        if (getOtherLocalChannel() != null && diallingCallerID != null && !diallingCallerID.equals(getOtherLocalChannel().getCallerIDFromDial()))
            getOtherLocalChannel().setCallerIDFromDial(diallingCallerID);

        // A caller that is still unknown takes this dialled caller ID as its own.
        if (getChannelCaller() != null && getChannelCaller().isUnknown()) {
            log.info("Channel caller " + getChannelCaller() + " has no callerID - using diallingCallerID " + diallingCallerID);
            getChannelCaller().setCallerID(diallingCallerID);
        }
    }
    
    /**
     * Null values are skipped, so a report lists only the fields that are set, for example
     * "call:C1 probeByAgentChannel:X ".
     */
    private void appendThing(StringBuffer sb, String name, Object o) {
        if (o == null)
            return;
        
        sb.append(name);
        sb.append(":");
        sb.append(o);
        sb.append(" ");                        
    }
    
    @Override
    public String report() {
        StringBuffer sb = new StringBuffer();
        appendThing(sb, "call", call);
        appendThing(sb, "probeByProbeChannel", probeByProbeChannel);
        appendThing(sb, "probeByAgentChannel", probeByAgentChannel);
        appendThing(sb, "probeByCallerChannel", probeByCallerChannel);
        // callerIDFromDial appears under the label ringingCallerID.
        appendThing(sb, "ringingCallerID", callerIDFromDial);
        appendThing(sb, "diallerProbeByProbeChannel", diallerProbeByProbeChannel);
        return sb.toString();        
    }
        
    @Override
    public ACDCaller getRingingCaller() {
        // This is derived from the call rather than stored: it gives the caller while unanswered
        // and null once answered.
        if (call.isAnswered())
            return null;
        else
            return call.getCaller();
    }
            
    String outboundAgentName;
    
    public String getOutboundAgentName() {
        return this.outboundAgentName;
    }
    
    public void setOutboundAgentName(String outboundAgentName) {
        log.info(this + " setting outbound agent name to " + outboundAgentName);
        this.outboundAgentName = outboundAgentName;
    }
    
    boolean ringingSure = false;
    
    /**
     * Is this channel definitely ringing?
     */
    @Override
    public boolean isRingingSure() {
        return ringingSure;
    }

    @Override
    public void setRingingSure(boolean ringingSure) {
        this.ringingSure = ringingSure;
    }

    @Override
    public boolean isLocalChannel() {
        // Decided only by the "Local/" id prefix; the isLocal field set through setLocalChannel is
        // not consulted.
        if (getID().startsWith("Local/"))
            return true;
        else
            return false;
    }

    @Override
    public void setLocalChannel(boolean isLocal) {
        this.isLocal = isLocal;
    }    

    @Override
    public boolean isDeprecatedAgentChannel() {
        // Decided only by the "Agent/" id prefix.
        if (getID().startsWith("Agent/"))
            return true;
        else
            return false;
    }

    
    Channel connectedChannel = null;
    
    public void setConnectedChannel(Channel otherChannel) {
        this.connectedChannel = otherChannel;
    }
    
    public Channel getConnectedChannel() {
        return this.connectedChannel;
    }
    
    ACDCaller linkedLocalCaller;
            
    public ACDCaller getLinkedLocalCaller() {
        return linkedLocalCaller;
    }

    public void setLinkedLocalCaller(ACDCaller linkedLocalCaller) {
        this.linkedLocalCaller = linkedLocalCaller;
    }
    
    private Channel unlinked;
    
    /**
     * The time is an absolute value in milliseconds. A time of 0 applies the change now and
     * cancels any pending one. Otherwise, for example with the current time plus 2000,
     * getUnlinkedChannel keeps returning the old value for about two seconds before switching.
     */
    @Override
    public void setUnlinkedChannel(Channel unlinked, long time) {
        if (time == 0) {
            pendingUnlinkedTime = 0;
            this.unlinked = unlinked;
        } else {
            pendingUnlinked = unlinked;
            pendingUnlinkedTime = time;
        }        
    }
    
    @Override
    public void setUnlinkedChannel(Channel unlinked) {
        log.info(this + " setting unlinkedChannel to " + unlinked);        
        // Cancels any deferred value so that a later read does not overwrite this one.
        pendingUnlinkedTime = 0;
        this.unlinked = unlinked;
    }
    
    @Override
    public Channel getUnlinkedChannel() {
        // The deferred value is applied lazily on the first read after its time has passed; no
        // timer is involved.
        if (pendingUnlinkedTime > 0 && System.currentTimeMillis() > pendingUnlinkedTime) {
                unlinked = pendingUnlinked;
                pendingUnlinkedTime = 0;
        }
        
        return unlinked;
    }
    
    @Override
    public ManagerClient getManagerClient() {
        return managerClient;
    }
    
    @Override
    public void setManagerClient(ManagerClient managerClient) {
        this.managerClient = managerClient;
    }
    
    private int queuedEnd = -1;        
    
    @Override
    public int getQueuedEnd() {
        return queuedEnd;
    }
    
    @Override
    public void setQueuedEnd(int queuedEnd) {
        // Logs only real changes, so repeated sets with the same value stay quiet.
        if (this.queuedEnd != queuedEnd)
            log.info("Setting queuedEnd to " + queuedEnd);
        
        this.queuedEnd = queuedEnd;        
    }      
    
    
    /**
     * Examples: "Local/100@ctx-1;2" gives 2; "Local/100@ctx,abc" gives -1 because parsing fails; a
     * name not starting with "Local" gives -1. A null argument throws.
     */
    public static int extractEndFromLocalChannel(String channelStr) {
        if (channelStr.startsWith("Local")) {
            int i = channelStr.lastIndexOf(",");
            // The semicolon is tried only when there is no comma.
            if (i == -1)
                i = channelStr.lastIndexOf(";");
            
            if (i != -1)  {
                try {
                    return Integer.parseInt(channelStr.substring(i+1));
                } catch (Exception e) {                        
                    return -1;
                }
            }
        }
        
        return -1;
    }
        
    Channel doubleLinkedChannel = null;
    
    public Channel getDoubleLinkedChannel() {
        return doubleLinkedChannel;        
    }
    
    public void setDoubleLinkedChannel(Channel doubleLinkedChannel) {
        log.info(this + " setting doubleLinkedChannel to " + doubleLinkedChannel);
        this.doubleLinkedChannel = doubleLinkedChannel;
    }
    
    
    private ACDMember pausedAgent;
    
    @Override
    public void setPausedAgent(ACDMember pausedAgent) {
        log.info(this + " setting pausedAgent to " + pausedAgent);
        this.pausedAgent = pausedAgent;
    }
    
    @Override
    public ACDMember getPausedAgent() {
        return pausedAgent;
    }
    
    @Override
    public void setUnlinkTime(long time) {        
        // First write wins. With unlinkTime 1000, a set to 2000 is ignored; a set to -1 resets it,
        // after which 2000 is accepted.
        if (unlinkTime != -1 && time != -1) {
            log.info("Ignoring unlinkTime " + time + " - is " + unlinkTime);
            return;
        }
            
        log.info(this + " setting unlinkTime to " + time);
        unlinkTime = time;
    }
    
    @Override
    public long getUnlinkTime() {
        return unlinkTime;
    }
        
    public String getLastAGI() {
        return lastAGI;
    }

    public void setLastAGI(String lastAGI) {
       this.lastAGI = lastAGI;
    }

    
    @Override
    public ChannelFactory getFactory() {
        return factory;
    }    
    
    @Override
    public void setFactory(ChannelFactory factory) {
        this.factory= factory;
    }

    
    public boolean transferHandled() {
        return transferHandled;
    }
    
    public void setTransferHandled(boolean handled) {
        log.info(this + " setting transfer handled to " + handled);
        Helper.stack(log);
        this.transferHandled = handled;         
    }
    
    ACDCaller replacedACDCaller;
    
    @Override
    public void setReplacedACDCaller(ACDCaller caller) {
        replacedACDCaller = caller;
    }
    
    @Override
    public ACDCaller getReplacedACDCaller() {
        return replacedACDCaller;
    }
            
    @Override
    public void setOtherLocalChannel(Channel chan) {
        // Sets only this side. The mirroring setters work from a given half only if that half has
        // its own link set.
        otherLocalChannel = chan;
    }
    
    @Override
    public Channel getOtherLocalChannel() {
        return otherLocalChannel;
    }
    
    @Override
    public void setLinked(boolean linked) {
        log.info(this + " setting linked to " + linked);
        this.isLinked = linked;
    }
    
    @Override
    public boolean isLinked() {        
        return isLinked;
    }
        
    @Override
    public Call getCall() {
        return call;
    }
    
    @Override
    public void setCall(Call call) {
        // A previous, different call is included in the log line so that replacements can be
        // traced.
        if (!(this.call == null || this.call == call))
            log.info(this + " setting call to " + call + " (was " + this.call + ")");
        else
            log.info(this + " setting call to " + call);      
        
        // The cast means a Call that is not a CoredCall is rejected with a ClassCastException.
        this.call = (CoredCall) call;
        
        // Pushes the call to the other half unless that half already holds the same object, which
        // also stops the copy from bouncing back. A null is never pushed: it passes the first test
        // only when the other half's call is null, and then the identity test fails.
        if (getOtherLocalChannel() != null && (call != null || getOtherLocalChannel().getCall() == null) && getOtherLocalChannel().getCall() != call) {
            this.getOtherLocalChannel().setCall(call);
        }
    }    

    @Override
    public String getGroupName() {
        return groupName;
    }
    
    @Override
    public String getGroupValue() {
        return groupValue;
    }
    
    @Override
    public void setGroupName(String name) {
        log.info(this + "setting group name to " + name);
        this.groupName = name;
    }
    
    @Override
    public void setGroupValue(String value) {
        // An empty group value is stored as null, so callers only need to test for null.
        if ("".equals(value))
            value = null;
        
        log.info(this + "setting group value to " + value);
        this.groupValue = value;
    }

    @Override
    public int getSuitableForDevice() {
        // End 1 of a local channel is never suitable.
        if (isLocalChannel() && ChannelFactory.getLocalChannelEnd(this) == 1) {
            log.info("Local and end 1 " + this);
            return 1;
        }
        
        return suitable;
    }

    @Override
    public void setSuitableForDevice(int suitableForDevice) {
        // The names are indexed by value plus one, so -1 maps to index 0. A value outside the
        // array's range throws before anything is stored.
        log.info(this + " setting suitableForDevice to " + SUITABLE_NAMES[suitableForDevice + 1]);
        
        // Once a channel is unsuitable it stays so. For end 1 of a local channel this is always
        // true, so its stored value is forced to 1.
        if (getSuitableForDevice() == 1) {
            log.info("Channel already unsuitable.");
            this.suitable = 1;
            return;
        }
        
        this.suitable = suitableForDevice;
        
        // Copies only onto a half whose id ends in ";2". Setting end 1 therefore reaches end 2,
        // while end 2's partner ends in ";1" and the copying stops there.
        if (getOtherLocalChannel() != null && getOtherLocalChannel().getID().endsWith(";2")) 
            getOtherLocalChannel().setSuitableForDevice(suitableForDevice);
            
    }

    @Override
    public boolean isRenamed() {
        return renamed;
    }

    @Override
    public void setRenamed(boolean renamed) {
        if (renamed != this.renamed)
            log.info(this + " setting renamed to " + renamed);
        
        this.renamed = renamed;
    }

    @Override
    public boolean isDroppingForSipTransfer() {
        return isDropping;
    }
    
    @Override
    public void setDroppingForSipTransfer(boolean isDropping) {
        this.isDropping = isDropping;        
    }

    @Override
    public void setIgnoreNextNewexten(boolean ignore) {
        log.info(this + " setting ignoreNextNewexten to " + ignore);
        this.ignoreNextNewexten = ignore;
    }
    
    @Override
    public boolean isIgnoreNextNewexten() {        
        return ignoreNextNewexten;
    }

    @Override
    public boolean wasBlindTransferred() {
        return blindTransferred;
    }

    @Override
    public void setBlindTransferred(boolean blindTransferred) {
        log.info(this + " setting blindTransferred to " + blindTransferred);
        
        this.blindTransferred = blindTransferred;
        
        // Copied only for "Local/" ids, and only when the other half differs, which stops the copy
        // from bouncing back.
        if (isLocalChannel() && getOtherLocalChannel() != null && getOtherLocalChannel().wasBlindTransferred() != blindTransferred)
            getOtherLocalChannel().setBlindTransferred(blindTransferred);
    }
    
    /**
     * Stores the agent. When a non-local channel gets its first agent, the channel caller's caller
     * ID is rewritten to the agent's description, or to its name if the description is empty. Call
     * type 0 stops this; types 1 and 2 always proceed; other types proceed unless the channel
     * caller is the call's caller and this channel is not the call's dialling agent channel.
     */
    @Override
    public void setChannelAgent(ACDMember agent) {
        log.info(this + " setting agent to " + agent + " was " + this.agent);
        		
        ACDMember oldAgent = this.agent;
               
		// Identity comparison: setting the same agent again does nothing, not even the rewrite.
		if (oldAgent == agent)
		    return;
		
		this.agent = agent;
		
		// The rewrite happens only on the change from no agent to an agent. Replacing or clearing
		// an agent just stores the new value.
		if (oldAgent == null && agent != null && !isLocalChannel()) {
			// New agent for this channel
			log.info("This is a real channel too on call " + getCall());
            			
			ACDCaller channelCaller = getChannelCaller();
            			
			if (channelCaller == null) {
				log.warning("Null caller for " + this);
				return;
			}
			
			if (getCall() == null) {
				log.warning("Channel has no call.");
				return;
			}
			
			PrivilegedCall pc = (PrivilegedCall) getCall();
			
			switch (pc.getType()) {
				case 0:	
					log.warning("Call is empty!");
					return;
					
				case 1:
				case 2:
					break;
					
				
				default:	
					// equals compares numeric ids, so a different object for the same channel
					// still counts as the dialling agent channel.
					if (equals(pc.getDiallingAgentChannel())) {
					    log.info("Allowing reset of CallerID on caller " + channelCaller +
	                            " as this is the diallingAgentChannel.");
					} else if (channelCaller.equals(getCall().getCaller())) {
						log.info("Skipping reset of CallerID - caller " + 
						        channelCaller + " is calls's caller.");
						return;
					}
			}
			
			// The caller ID may have been frozen by an earlier change, so it is thawed before the
			// first set.
			channelCaller.thawCallerID();
			
			// Example: name "101" with description "Reception" displays as "Reception"; with an
			// empty description it displays as "101".
			String displayName = agent.getName();
			if (agent.getDescription() != null && !agent.getDescription().equals(""))
				displayName =  agent.getDescription();
			// The caller ID is frozen after each set, so thaw it before every change.
			channelCaller.setCallerIDName(null);
			channelCaller.thawCallerID();
			channelCaller.setCallerID(null);
			channelCaller.thawCallerID();
			channelCaller.setCallerID(displayName);
			// The caller ID is left frozen.
			channelCaller.freezeCallerID();
						
		}		
    }
	
	@Override
	public ACDMember getChannelAgent() {
	    return agent;
	}
	
	@Override
	public ACDCaller getChannelCaller() {
	    return caller;
	}
	
	@Override
	public void setChannelCaller(ACDCaller caller) {
	    log.info(this + " setting channel caller to " + caller + " was " + this.caller + ")");
	    
	    // A null caller is refused, and the existing caller and agent stay in place.
	    if (caller == null) {
	        log.warning("Cannot set caller to null!");
	        return;
	    }

	    this.caller = caller;
	    
	    // Callers that are ChannelTrackers are registered with this channel.
	    if (caller instanceof ChannelTracker)
            ((ChannelTracker) caller).track(this, 1);
	    
	    // The agent is cleared directly rather than through setChannelAgent, so no caller-ID
	    // rewrite takes place.
	    if (agent != null) {
	        log.info("Clearing old agent " + agent + " from " + this);
	        
	        agent = null;
	    }	        
	}    

    @Override
    public boolean equals(Object other) {        
        // Any Channel whose hashCode equals this one's numericID counts as equal; for another
        // ChannelImpl this means the same numeric id, whatever the string ids are.
        if (other == null)
            return false;
        
        if (!(other instanceof Channel))
            return false;
        
        Channel o = (Channel) other;
        
        if (o.hashCode() == this.hashCode())
            return true;
        else
            return false;        
    }
    
    @Override
    public Object consume(Object o) {
        // Anything that is not a Channel is refused, and this channel is returned unchanged.
        if (!(o instanceof Channel)) {
            log.warning(this + " Can only consume channels! " + o);            
            return this;
        }
        
        // Unwraps nested CoredChannel wrappers down to the core. The final cast requires that core
        // to be a ChannelImpl.
        for (;o instanceof CoredChannel;) {
            o = ((CoredChannel) o).getCore();
        }
        
        ChannelImpl channel = (ChannelImpl) o;
                        
        consumeChannel(channel);
                
        // Merging happens before the superclass consumes the object.
        return super.consume(o);
    }

    @Override
    public void disconnect() {
        log.info("Channel Disconnected: " + this);
        Helper.stack(log);
        // Under testRelease the call is never told of the disconnect.
        if (testRelease)
            return;
        
        if (call != null)
            call.onChannelDisconnect(this);
        
        log.info("Would do channel-specific disconnection stuff here.");
    }
    
    @Override
    public void addDialParameter(String dialstring) {        
        log.info("Adding dial parameter " + dialstring + " to " + this);
        if (dialstring == null) {
            this.dialParameters = null;
            return;
        }
        
        if (this.dialParameters == null) {
            dialParameters = dialstring;
        } else if (dialParameters instanceof String) {
            // The list starts with the earlier String, so the parameters stay in the order they
            // were added.
            ArrayList<String> temp = new ArrayList<String>();
            temp.add((String)dialParameters);
            dialParameters = temp;
            temp.add(dialstring);
        } else {
            ((ArrayList<String>)dialParameters).add(dialstring);
        }
    }
    
    @Override
    public Object getDialParameters() {        
        return dialParameters;
    }

    @Override
    public String getCallerIDNameFromNewchannel() {
        return callerIDNameFromNewchannel;
    }
    
    @Override
    public void setCallerIDNameFromNewchannel(String callerIDNameFromNewchannel) {
        log.info("Setting callerIDNameFromNewchannel to " + callerIDNameFromNewchannel + " on " + this);
        this.callerIDNameFromNewchannel = callerIDNameFromNewchannel;
    }
    
    @Override
    public void setCallerIDNameFromNewCallerID(String callerIDName) {
        log.info("Setting callerIDNameFromNewCallerID to " + callerIDName + " on " + this);
    	callerIDNameFromNewCallerID = callerIDName;
        // Only the first non-null name is recorded; a null call leaves the slot open for a later
        // one.
        if (firstCallerIDNameFromNewCallerID == null) {
            log.info("Setting firstCallerIDNameFromNewCallerID to " + callerIDName + " on " + this);
            firstCallerIDNameFromNewCallerID = callerIDNameFromNewCallerID;
        }
    }
    
    @Override
    public String getCallerIDNameFromNewCallerID() {    	
    	return callerIDNameFromNewCallerID;
    }

    @Override
    public String getFirstCallerIDNameFromNewCallerID() {
        return firstCallerIDNameFromNewCallerID;
    }
    
    
    @Override
    public void setReleased(boolean b) {
        log.info("Marking released as " + b + " on " + this);
        this.released = b;    
    }
    
    @Override
    public boolean isReleased() {
        return this.released;
    }
    
    @Override
    public void setReleaseChannel(Channel oldChannel) {
        // A channel equal to this one is refused, so a channel never points to itself as its
        // release channel.
        if (oldChannel != null && oldChannel.equals(this)) {
            log.info("Not setting release channel to self on " + this);
            return;
        }
        log.info("Setting release channel to " + oldChannel + " on " + this);
        this.releaseChannel = oldChannel;        
    }
        
    @Override
    public Channel getReleaseChannel() {
        return releaseChannel;
    }
    
}
