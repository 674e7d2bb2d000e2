/*
 * Keeps the channels seen on each ManagerClient in a map keyed by client and channel ID. A channel
 * is created as a CoredChannel the first time its ID is looked up and is removed when it is
 * released, and the last lookup is cached. On a channel rename, moveCallerChannel decides whether
 * the pair is a pickup, a transfer or a plain rename. It moves the caller onto the surviving
 * channel, merges the old channel into it and records the old name in a short-lived renamed table,
 * so late lookups of the old ID still resolve. The renamed table is shared under its own lock with
 * periodic(), which drops entries older than renameTimeout and cancels its scheduler once the
 * table is empty.
 */
package com.evdelix.acd.factory;

import com.evdelix.acd.agent.ACDMember;
import com.evdelix.acd.call.Call;
import com.evdelix.acd.call.PrivilegedCall;
import com.evdelix.acd.call.TransferDetails;
import com.evdelix.acd.call.TransferException;
import com.evdelix.acd.caller.ACDCaller;
import com.evdelix.acd.caller.PrivilegedCaller;
import com.evdelix.acd.channel.Channel;
import com.evdelix.acd.channel.CoredChannel;
import com.evdelix.acd.channel.PrivilegedChannel;
import com.evdelix.acd.channel.TMultiClientChannelMap;
import com.evdelix.acd.queue.ACDMonitor;
import com.evdelix.acd.queue.AsteriskAgentACDMonitor;
import com.evdelix.formatting.Helper;
import com.evdelix.orderlycalls.asterisk.manager.ManagerClient;
import com.evdelix.util.Schedulable;
import com.evdelix.util.Scheduler;

import gnu.trove.map.hash.THashMap;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Inherited calls such as getAgent, getMonitor, createCaller and purge come through
 * CallerFactoryDecorator around the ACDFactory given to the constructor. Implementing Schedulable
 * lets the renamed-table scheduler call periodic() on this instance.
 */
public class ChannelFactory extends CallerFactoryDecorator implements Schedulable {

    /**
     * When true, agentNameFromChannelStr returns null for every input, so no channel is ever
     * matched to an agent by its name.
     */
    private static boolean simulateDahdi = false;

    /**
     * Replaced by setLogger, which also passes the new logger to the superclass.
     */
    protected Logger log = Logger.getLogger("com.evdelix.acd.ACDFactory");
    /**
     * When true, every lookup and every removal writes the whole channelsByID map to the log.
     */
    public boolean logChannels = false;
    /**
     * One-entry lookup cache used by getChannelByID. It is cleared by releaseChannelFromFactory,
     * by releasing that ID, and by purge.
     */
    private String lastAskedChannelID;
    private Channel lastAskedChannel;
    /**
     * One-entry cache for agentNameFromChannelStr, keyed only by the raw channel ID string, so the
     * same ID on a different client returns the same cached name.
     */
    private String lastAskedName;
    private String lastAskedChannelIDForName;
    /**
     * Created in markRenamed and cancelled in periodic. Both read and write this field and
     * scheduled only while holding the renamed lock.
     */
    Scheduler scheduler = null;
    boolean scheduled = false;
    
    public static final int REGISTER = 1;

    
    /**
     * Only silences routine info logging. Lookup, creation and release behave the same either way.
     */
    public boolean suppress = false;

    /**
     * Every get, put and remove passes the ManagerClient together with the ID, so the same channel
     * ID seen on two clients maps to two separate channels.
     */
    public TMultiClientChannelMap<String, Channel> channelsByID = new TMultiClientChannelMap<String, Channel>();

    /**
     * Keyed by the client name, a dot and the old channel ID; for client "pbx1" and ID
     * "SIP/100-0001" the key is "pbx1.SIP/100-0001". Each value holds the channel that replaced
     * that ID.
     */
    public THashMap<String,RenamedEntry> renamed = new THashMap<String,RenamedEntry>();
    
    /**
     * Age in milliseconds after which a renamed entry is ignored by searchRenamed and removed by
     * periodic.
     */
    long renameTimeout = 5000L;
    
    /**
     * Pairs the surviving channel with the wall-clock time in milliseconds at which the rename was
     * recorded; that time is what the timeout checks compare against.
     */
    class RenamedEntry {
        public RenamedEntry(Channel channel) {
            this.channel = channel;
            
            when = System.currentTimeMillis();            
        }
        long when;
        Channel channel;
        
        public String toString() {
            return channel.toString();
        }
    }
      
    public ChannelFactory(ACDFactory factory) {
        super(factory);
        log.info("CREATED CHANNELFACTORY " + this);
    }

    /**
     * Unlike the other overloads, this one also consults the renamed table, so it can return a
     * channel whose own ID differs from channelID.
     */
    public Channel getChannelByIDUnsafe(ManagerClient client, String channelID) {
        return getChannelByID(client, channelID, true, true);
    }
    
    /**
     * Returns null both when no entry exists and when the entry is stale. An entry stored at 1000
     * and read at 6500 has an age of 5500, which is over 5000, so null is returned. Stale entries
     * are left in place for periodic to remove.
     */
    private Channel searchRenamed(ManagerClient client, String channelID) {

        synchronized(renamed) {
            
            RenamedEntry re;
    
            re = renamed.get(client.getName() + "." + channelID);
            
            if (re == null) {
                return null;
            }

            if (System.currentTimeMillis() - re.when > renameTimeout) {
                return null;
            }
           
            return re.channel;
        }
        
    }

    public Channel getChannelByID(ManagerClient client, String channelID) {
        return getChannelByID(client, channelID, true, false);
    }

    public Channel getChannelByID(ManagerClient client, String channelID, boolean doCreate) {
        return getChannelByID(client, channelID, doCreate, false);
    }

    /**
     * Resolution order: the one-entry cache, then channelsByID, then an ID validity check, then
     * the renamed table if asked, and finally creation if doCreate is set. A null or empty ID
     * returns null before any of these steps.
     */
    public Channel getChannelByID(ManagerClient client, String channelID, boolean doCreate, boolean searchRenamed) {

        if ((channelID == null) || ("".equals(channelID))) {
            return null;
        }

        // The cache hit also requires the same ManagerClient instance, because an identical ID on
        // another client is a different channel.
        if (channelID.equals(lastAskedChannelID) && (lastAskedChannel != null) && (lastAskedChannel.getManagerClient() == client)) {
            return lastAskedChannel;
        }

        Channel channel;

        if (logChannels) {
            log.info("ChannelsByID: " + channelsByID);
        }

        channel = channelsByID.get(client,channelID);

        if (channel != null) {

            lastAskedChannelID = channelID;
            lastAskedChannel = channel;

            return channel;
        }

        // An invalid ID never reaches the renamed table and never creates a channel, even with
        // doCreate set.
        if (!Helper.isValidChannel(channelID)) { // don't create a channel for an invalid
                                                   // channel id
            return null;
        }
        
        // A channel found through the renamed table is returned as is. It is not stored in
        // channelsByID and not put in the lookup cache.
        if (searchRenamed) {
            log.info("Searching for recently renamed channels for " + channelID);
            channel = searchRenamed(client, channelID);
            if (channel != null) {
                log.info("Found renamed channel " + channel + " for " + channelID);
                log.info("Renamed channel call is " + channel.getCall());
                log.info("Renamed channel caller is " + channel.getACDCaller());
                return channel;
            }
        }

        if (doCreate) {
            // not found, so must add a new channel
            if (!suppress) {
                log.info(this + " Creating channel for " + channelID);
            }

            // The factory, logger and ID are all set before the put, so the channel is complete by
            // the time other lookups can find it in the map.
            channel = new CoredChannel(client,getLogger());
            channel.setFactory(this);

            if (!suppress) {
                log.info("New channel is " + channelID + ":" + channel.getNumericID());
            }

            channel.setLogger(getLogger());
            channel.setID(channelID);

            // The local flag drives getOtherLocalChannel, getLocalChannelEnd and the partner
            // handling in moveCallerChannel and releaseChannel.
            if (channelID.startsWith("Local/")) {
                channel.setLocalChannel(true);
            }

            // Creating a channel also caches it, so an immediate second lookup of the same ID is
            // served from the cache.
            channelsByID.put(client,channelID, channel);

            lastAskedChannelID = channelID;
            lastAskedChannel = channel;

            return channel;
        } else {
            return null;
        }
    }

    /**
     * Clears both caches and swaps in an empty channel map. The old channels are dropped without
     * release(), and the renamed table and its scheduler are left untouched.
     */
    @Override
    public void purge() {
        lastAskedChannelID = null;
        lastAskedChannel = null;
        lastAskedName = null;
        lastAskedChannelIDForName = null;

        channelsByID = new TMultiClientChannelMap<String, Channel>();

        super.purge();
    }

    public void releaseChannel(Channel channel) {

        // The cast requires the channel to be a PrivilegedChannel. The linked release channel is
        // read first because the link is cleared before this channel is released.
        Channel releaseChannel = ((PrivilegedChannel) channel). getReleaseChannel();
        
        Channel otherChannel = null;

        if (channel.getOtherLocalChannel() != null) {
            otherChannel = channel.getOtherLocalChannel();
        } else if (channel.isLocalChannel()) {
            otherChannel = getOtherLocalChannel(channel);
        }
         
        // Clearing the link before recursing means that a chain leading back to this channel finds
        // no link on its second visit, and the recursion stops there.
        if (releaseChannel != null) {
            ((PrivilegedChannel) channel).setReleaseChannel(null);
        }
        
        // Releases by client and ID, so the channel is removed from the map, marked released and
        // has release() called on it.
        releaseChannel(channel.getManagerClient(), channel.getID());

        if (!suppress) {
            log.info("Release Other channel is " + otherChannel);
        }
        
        if (releaseChannel == null) { 
            return;
        }
        
        log.info("Channel marked for release " + releaseChannel);

        releaseChannel(releaseChannel);

    }


    /**
     * An invalid ID is ignored. For a valid ID that is not in the map, this only clears the lookup
     * cache if it pointed at that ID.
     */
    public void releaseChannel(ManagerClient client, String channelID) {
        
        if (!Helper.isValidChannel(channelID)) {
            return;
        }

        if (!suppress) {
            log.info("Releasing " + channelID);
        }

        Channel channel = null;

        // The map entry is removed first, and release() runs in the finally block, so a removed
        // channel is released even if the logging in between throws.
        try {
            channel = releaseChannelFromFactory(client, channelID);
            if (channel == null) {
                log.info("Channel is null for " + channelID);
                if (channelID.equals(lastAskedChannelID)) {
                    lastAskedChannelID = null;
                    lastAskedChannel = null;
                }
                return;
            }

            if (!suppress) {
                log.info("Released " + channel + ":" + channel.getNumericID());
            }

            if (channelID.equals(lastAskedChannelID)) {
                lastAskedChannel = null;
                lastAskedChannelID = null;
            }

        } catch (Exception e) {
            log.log(Level.WARNING, "Exception releasing " + channel, e);
        } finally {

            if (channel != null) {
                channel.release();
            }
        }
    }

    /**
     * Removes the entry, marks the channel released and clears the lookup cache, but does not call
     * release(). moveCallerChannelInner relies on this to detach an old name while keeping its
     * channel object alive and re-pointing its core.
     */
    private Channel releaseChannelFromFactory(ManagerClient client, String channelID) {

        if (!suppress) {
            log.info("Releasing " + channelID + " from factory.");
        }

        Channel channel = channelsByID.remove(client,channelID);

        if (channel != null) {
            channel.setReleased(true);
        }

        if (logChannels) {
            log.info("ChannelsByID: " + channelsByID);
        }

        // The cache is cleared whatever ID was removed, since it may still hold the channel that
        // was just dropped.
        lastAskedChannel = null;
        lastAskedChannelID = null;

        return channel;
    }

    /**
     * Drops everything up to and including the first slash of the agent name. If the agent name is
     * "SIP/trunk1" the result is "trunk1", and a name without a slash is returned unchanged.
     */
    public String trunkNameFromChannel(Channel channel) {
        String ret = agentNameFromChannel(channel);

        if (ret == null) {
            return ret;
        }

        int i = ret.indexOf("/");

        if (i == -1) {
            return ret;
        }

        return ret.substring(i + 1);
    }

    public String agentNameFromChannel(Channel channel) {

        if (channel == null) {
            return null;
        }

        // A Local channel that was blind transferred no longer identifies its agent, so no name is
        // extracted from it.
        if (channel.isLocalChannel() && channel.wasBlindTransferred()) {
            log.info("Channel was blind transferred - cannot extract name.");
            return null;
        }

        return agentNameFromChannelStr(channel.getID());

    }

    public static String extractTech(Channel channel) {
        return extractTechFromStr(channel.getID());
    }

    /**
     * Lowercases the ID and keeps the part before the first slash, so "SIP/100-00a1" gives "sip".
     * An ID without a slash is returned whole, lowercased.
     */
    public static String extractTechFromStr(String channelID) {
        if (channelID == null) {
            return null;
        }

        String ret = channelID.toLowerCase();

        int i = ret.indexOf("/");

        if (i != -1) {
            ret = ret.substring(0, i);
        }

        return ret;
    }

    private String agentNameFromChannelStr(String input) {
        if (simulateDahdi) {
            return null;
        }

        if (input == null) {
            return null;
        }

        // the name for the last asked channel id is cached

        if (input.equals(lastAskedChannelIDForName)) {
            return lastAskedName;
        }

        int i;

        // Cuts at the last hyphen before deriving the agent name. For "SIP/100-00000a1" the text
        // "SIP/100" is passed to ACDFactoryHelper.agentNameFromName, while an ID without a hyphen
        // is passed whole.
        i = input.lastIndexOf("-");

        if (i == -1) {
            lastAskedName = ACDFactoryHelper.agentNameFromName(input);
        } else {
            lastAskedName = ACDFactoryHelper.agentNameFromName(input.substring(0, i));
        }

        lastAskedChannelIDForName = input;

        return lastAskedName;
    }

    public void moveCallerChannel(ACDManagerEvent event, ManagerClient client, String oldName, String newName) throws TransferException {
        moveCallerChannel(event, client, oldName, newName, true);
    }

    /**
     * Returns without change unless both names are valid and the old name is already in the map.
     * The cast to CoredChannel holds because getChannelByID only ever creates CoredChannel
     * instances.
     */
    public void moveCallerChannel(ACDManagerEvent event, ManagerClient client, String oldName, String newName, boolean doRelease) throws TransferException {

        if (!Helper.isValidChannel(oldName) || !Helper.isValidChannel(newName)) {
            return;
        }

        CoredChannel oldChannel = null;
        Channel otherLocalChannel = null;
        ACDCaller caller = null;

        oldChannel = (CoredChannel) channelsByID.get(client,oldName);

        if (oldChannel == null) {
            log.info("No old channel for " + oldName);
            return;
        }

        // The partner end is looked up before any move. When the old channel is one end of a Local
        // pair, both ends are then folded into newName.
        if (oldChannel.isLocalChannel()) {
            log.info("Old Channel is a local channel!");
            otherLocalChannel = getOtherLocalChannel(oldChannel);
            log.info("Other end of local channel is " + otherLocalChannel);
        }

        moveCallerChannelInner(event, client, oldName, newName, oldChannel, doRelease);

        if (otherLocalChannel != null) {
            moveCallerChannelInner(event, client, otherLocalChannel.getID(), newName, (CoredChannel) otherLocalChannel, doRelease);
        }

        // The self-talk check runs on whatever channel now holds newName, after both ends have
        // been moved.
        Channel newChannel = channelsByID.get(client,newName);

        if (newChannel != null) {
            ((PrivilegedCall) newChannel.getCall()).checkSelfTalk();
        }

    }

    // new is replacing old by doing a pickup
    // we need to replace agent part of oldChannel.getCall - as that becomes
    // the queued call and oldCaller
    private boolean handlePickup(ACDManagerEvent event, Channel oldChannel, Channel newChannel, ACDCaller queuedACDCaller, ACDCaller pickingACDCaller) {
        
        // Returns false unless both channels carry calls and at least one of those calls is
        // flagged as a pickup. The queued and picking callers must also both have a channel with a
        // call.
        if ((oldChannel == null) || (newChannel == null) || (oldChannel.getCall() == null) || (newChannel.getCall() == null)) {
            return false;
        }

        if (!oldChannel.getCall().isPickup() && !newChannel.getCall().isPickup()) {
            log.info("No picking call.");
            return false;
        }

        PrivilegedCaller queuedCaller = (PrivilegedCaller) queuedACDCaller;
        PrivilegedCaller pickingCaller = (PrivilegedCaller) pickingACDCaller;

        if ((queuedCaller == null) || (queuedCaller.getChannel() == null) || (queuedCaller.getChannel().getCall() == null)) {
            return false;
        }
        
        if ((pickingCaller == null) || (pickingCaller.getChannel() == null) || (pickingCaller.getChannel().getCall() == null)) {
            return false;
        }

        Call queuedCall = queuedCaller.getChannel().getCall();
        Call pickingCall = pickingCaller.getChannel().getCall();

        Call agentCall = queuedCall;

        queuedCall.getAgent();
        ACDMember pickingAgent = pickingCall.getAgent();
        Channel pickingAgentChannel = ((PrivilegedCall) pickingCall).getAgentChannel();

        // When the picking call has no agent, the dialling agent and its channel are used in their
        // place.
        if (pickingAgent == null) { // fall back to the dialling agent
            pickingAgent = pickingCall.getDiallingAgent();
            pickingAgentChannel = ((PrivilegedCall) pickingCall).getDiallingAgentChannel();
            if (pickingAgent != null) {
                log.info("Got pickingAgent " + pickingAgent + " from diallingAgent on " + pickingCall + " using diallingAgentChannel "
                        + pickingAgentChannel);
            }
        }

        log.info("Queued " + queuedCaller + " " + queuedCall);
        log.info("Picking " + pickingCaller + " " + pickingCall);

        log.info("Picking agent is " + pickingAgent);
        log.info("Picking agentChannel " + pickingAgentChannel);

        if (queuedCall.getAgent() != null) { // if call already has an agent
            // (a queued call does not)
            if (pickingAgent == null) { // must be pickup to be a pickup!
                log.info("Picking call has null agent - not a pickup");
                return false;
            }

            if (queuedCall.getAgent().equals(pickingAgent)) { // same agent,
                // must not be
                // a pickup
                log.info("Same agent - not a pickup");
                return false;
            }

        } else {
            // assume that we're replacing the old agent call with the new
            // one.
            log.info("Call has null agent - normal for queued calls");
            // A queued call has no agent yet, so the agent side is taken from the old channel's
            // call instead. Without an agent on that call the pickup is rejected.
            agentCall = oldChannel.getCall();
            log.info("Setting agent call to " + agentCall + " from " + oldChannel);

            if ((agentCall == null) || (agentCall.getAgent() == null)) {
                log.info("Agent call is null");
                return false;
            }
        }

        // Both an old agent channel and a picking agent channel are needed to perform the swap, so
        // a missing one rejects the pickup.
        if (((PrivilegedCall) agentCall).getAgentChannel() == null) {
            log.info("Agent call has no agent channel - returning.");
            return false;
        }

        if (pickingAgentChannel == null) {
            log.info("Picking call has no agent channel - returning.");
            return false;
        }

        Channel queuedMatchChannel = ((PrivilegedCall) agentCall).getAgentChannel();

        // Once these checks pass, both pickup flags are cleared, so a later rename of the same
        // pair fails the flag check at the top and is not handled as a pickup again.
        log.info("Queued match channel is " + queuedMatchChannel);

        ((PrivilegedCall) oldChannel.getCall()).setPickup(false);
        ((PrivilegedCall) newChannel.getCall()).setPickup(false);

        log.info("Queued Call " + queuedCall);
        log.info("Agent call " + agentCall);
        log.info("Picking call " + pickingCall);

        // The queued call, the agent call and any distinct call on the old agent channel are all
        // updated. When the queued call has an agent, agentCall is the queued call itself and
        // appears twice in the list.
        ArrayList<Call> calls = new ArrayList<Call>();

        calls.add(queuedCall);
        calls.add(agentCall);

        Channel oldAgentChannel = ((PrivilegedCall) agentCall).getAgentChannel();
        Channel newAgentChannel = pickingAgentChannel;

        ACDMember oldAgent = agentCall.getAgent();
        ACDMember newAgent = pickingAgent;

        Call otherCall = oldAgentChannel.getCall();

        if ((otherCall != null) && !otherCall.equals(queuedCall)) {
            calls.add(otherCall);
        }

        log.info("Other call " + otherCall);

        // Each listed call has the old agent channel replaced by the picking agent's channel. True
        // is returned even when the inner handler skips a call because of a null.
        for (Call call : calls) {
            handlePickup(call, oldAgentChannel, oldAgent, newAgentChannel, newAgent);
        }

        return true;

    }

    /**
     * True only for the two literal queue names; null and any other name give false.
     */
    private boolean isIO(String name) {

        if ((!"INBOUND".equals(name)) && (!"OUTBOUND".equals(name))) {
            return false;
        }

        return true;
    }

    /**
     * Compares callers by identity. It returns the channel of the opposite party, or null when the
     * caller is on neither side or the called party is missing.
     */
    private Channel getOtherEnd(Call call, ACDCaller acdCaller) {

        PrivilegedCaller caller = (PrivilegedCaller) acdCaller;

        if (call.getCaller() == caller) {
            if (call.getCalled() != null) {
                return ((PrivilegedCaller) call.getCalled()).getChannel();
            } else {
                return null;
            }
        }

        if (call.getCalled() == caller) {
            return ((PrivilegedCaller) call.getCaller()).getChannel();
        } else {
            return null;
        }

    }

    /**
     * Points the caller's channel at the agent channel's call, then joins and answers that call on
     * the INBOUND monitor with the current time and labels it with the INBOUND queue.
     */
    public void addToInbound(ACDCaller testCaller, Channel agentChannel) {

        ACDMonitor inbound = getMonitor("INBOUND");
        ((PrivilegedChannel) agentChannel).getChannelAgent();

        ((PrivilegedCaller) testCaller).getChannel().setCall(agentChannel.getCall());

        inbound.join(testCaller.getCall(), new Date());
        inbound.answer(testCaller.getCall(), new Date());
        testCaller.getCall().setQueueName("INBOUND");

    }

    private ACDMember findTransferringAgent(Channel defunctChannel, Channel survivingChannel, boolean simpleFind) {

        // With simpleFind, the defunct channel must be the agent channel or the dialling-agent
        // channel of its own call, and that agent is returned; otherwise the result is null.
        Call transferCall = defunctChannel.getCall();

        if (simpleFind) {
            if (defunctChannel.equals(((PrivilegedCall) transferCall).getAgentChannel())) {
                return defunctChannel.getCall().getAgent();
            }

            if (defunctChannel.equals(((PrivilegedCall) transferCall).getDiallingAgentChannel())) {
                return defunctChannel.getCall().getDiallingAgent();
            }

            return null;
        }

        // more complex find - score the agents found on both calls

        Call origCall = survivingChannel.getCall();

        int highScore = 0;
        ACDMember transferringAgent = null;

        // Each distinct agent scores one point for every call it appears on. An agent who is both
        // agent and dialling agent on the same call is counted once for that call.
        HashMap<ACDMember, Integer> agentScores = new HashMap<ACDMember, Integer>();

        ACDMember agent = transferCall.getAgent();
        log.info("TransferCall agent is " + agent);
        if (agent != null) {
            log.info("Score A " + agent);
            agentScores.put(agent, 1);
        }

        ACDMember diallingAgent = transferCall.getDiallingAgent();
        log.info("TransferCall Dialling agent is " + diallingAgent);
        if ((diallingAgent != null) && (diallingAgent != agent)) {
            log.info("Score B " + diallingAgent);
            agentScores.put(diallingAgent, 1);
        }

        agent = origCall.getAgent();
        log.info("OrigCall agent is " + agent);
        if (agent != null) {
            int currentCount = 0;
            if (agentScores.get(agent) != null) {
                currentCount = agentScores.get(agent);
            }
            log.info("Score C " + agent);
            agentScores.put(agent, currentCount + 1);
        }

        diallingAgent = origCall.getDiallingAgent();
        log.info("origCall Dialling agent is " + diallingAgent);
        if ((diallingAgent != null) && (diallingAgent != agent)) {
            int currentCount = 0;
            if (agentScores.get(diallingAgent) != null) {
                currentCount = agentScores.get(diallingAgent);
            }
            log.info("Score D " + diallingAgent);
            agentScores.put(diallingAgent, currentCount + 1);
        }

        transferringAgent = null;
        // Finds the top score. For example, transfer call agent A and dialling agent B, plus
        // original call agent B, give A=1 and B=2, so highScore is 2.
        for (ACDMember a : agentScores.keySet()) {
            int score = agentScores.get(a);
            if (score > highScore) {
                {
                    transferringAgent = a;
                    highScore = score;
                }
            }
        }

        log.info("Highscore is " + highScore);

        // A top score of 1 means that no agent appears on both calls. An empty map leaves
        // highScore at 0 and also ends in null after the pruning below.
        if (highScore == 1) {
            log.info("Each agent only on once.  Who can say.");
            return null;
        }

        // prune those which are lower than the highscore
        // if there's more left, then we can't really tell

        for (Iterator it = agentScores.keySet().iterator(); it.hasNext();) {
            ACDMember a = (ACDMember) it.next();
            int score = agentScores.get(a);
            if (score < highScore) {
                it.remove();
            }
        }

        if (agentScores.size() > 1) {
            log.info("More than one high-scoring agent.");
            return null;
        }

        for (Iterator it = agentScores.keySet().iterator(); it.hasNext();) {
            ACDMember a = (ACDMember) it.next();
            return a;
        }

        return null;

    }

    /**
     * Reads the end number from the ID suffix, where ";1" or ",1" gives 1 and ";2" or ",2" gives
     * 2. A null or non-local channel, or any other suffix, gives 0.
     */
    public static int getLocalChannelEnd(Channel channel) {
        if ((channel == null) || !channel.isLocalChannel()) {
            return 0;
        }

        if (channel.getID().endsWith(";1") || channel.getID().endsWith(",1")) {
            return 1;
        }

        if (channel.getID().endsWith(";2") || channel.getID().endsWith(",2")) {
            return 2;
        }

        return 0;
    }
    
    public ACDCaller handleGeneralTransfer(Channel oldChannel, Channel newChannel, ACDManagerEvent e) {
       return  handleGeneralTransfer(oldChannel, newChannel, false, e);
    }

    /**
     * Both channels must already have callers, because they are dereferenced at once. A null
     * result means either that the transfer was skipped or that it was completed, and the caller
     * must be fetched again. oldCaller is returned only when both channels are already on the same
     * call.
     */
    public ACDCaller handleGeneralTransfer(Channel oldChannel, Channel newChannel, boolean simpleFind, ACDManagerEvent e) {

        ACDCaller oldCaller = oldChannel.getACDCaller();
        ACDCaller newCaller = newChannel.getACDCaller();

        log.info("OldCaller " + oldCaller + " " + oldCaller.getCall());
        log.info("NewCaller " + newCaller + " " + newCaller.getCall());

        if (ACDFactoryHelper.wasRecentlyAttendedTransferred(oldCaller) || ACDFactoryHelper.wasRecentlyAttendedTransferred(newCaller)) {
            log.info("Caller was recently transferred.");
            return null;
        }

        if (oldChannel.getCall().equals(newCaller.getCall())) {
            log.info("On same call!");
            return oldCaller;
        }

        Call transferCall = null;
        Call origCall = null;
        Channel transferringAgentChannel = null;

        ACDMember transferringAgent = findTransferringAgent(oldChannel, newChannel, simpleFind);
        ACDMember dumbTransferringAgent = null;

        if (transferringAgent == null) {
            // if we can't work it out, then just use the old one
            dumbTransferringAgent = oldCaller.getCall().getAgent();
        }

        // By default the old caller's call is the transfer call and the new caller's call is the
        // original. The checks below may flip that choice.
        boolean transferIsOldname = true;

        if (transferringAgent == null) {
            log.info("CAn't find transferring agent.");
        } else if ((oldCaller.getCall().getDiallingAgent() == transferringAgent) && (newCaller.getCall().getDiallingAgent() == transferringAgent)) {
            log.info("Both calls have transferring agent as the dialling agent.  Could assign either way.");

            // For example, if agent A dialled both calls and the old caller sits in OUTBOUND, the
            // new caller's call becomes the transfer call and the old caller's call becomes the
            // original.
            if ("OUTBOUND".equals(oldCaller.getQueueName()) || "INBOUND".equals(oldCaller.getQueueName())) {
                log.info("OldCaller is in outbound/internal - using newCaller as transfer");
                transferIsOldname = false;

            } else if ("OUTBOUND".equals(newCaller.getQueueName()) || "INBOUND".equals(newCaller.getQueueName())) {
                log.info("NewCaller is in a outbound/internal - using oldCaller as transfer");
                transferIsOldname = true;
            } else {
                log.info("Unhandled.");
                // cop-out and use old assignment above
            }

        } else if (oldCaller.getCall().getDiallingAgent() == transferringAgent) {
            log.info("Old caller has transferring agent as the dialling agent.  This is the transfer call.");
        } else if (newCaller.getCall().getDiallingAgent() == transferringAgent) {
            log.info("New caller has transferring agent as the dialling agent.  This is the transfer call.");
            transferIsOldname = false;
        } else {
            log.info("Neither call has transferring agent as the dialling agent. Hangup everything.");
        }

        if (transferIsOldname) {
            transferCall = oldCaller.getCall();
            origCall = newCaller.getCall();

        } else {
            transferCall = newCaller.getCall();
            origCall = oldCaller.getCall();

        }

        log.info("Orig call " + origCall);
        log.info("Transfer call " + transferCall);

        // The transferring agent channel is the transfer call's agent channel or its
        // dialling-agent channel, whichever role the agent holds. It stays null when the agent is
        // unknown or holds neither role.
        if (transferringAgent != null) {

            if (transferCall.getAgent() == transferringAgent) {
                transferringAgentChannel = ((PrivilegedCall) transferCall).getAgentChannel();

            } else if (transferCall.getDiallingAgent() == transferringAgent) {
                transferringAgentChannel = ((PrivilegedCall) transferCall).getDiallingAgentChannel();

            } else {

                // cannot complete this transfer

                log.info("Can't work out transferringAgentChannel - hang up everything.");
            }

        }

        // TransferDetails is built and completed even when the agent or its channel is null.
        // complete receives null here instead of the event.
        TransferDetails details = new TransferDetails(origCall, transferCall, transferringAgentChannel, transferringAgent, log, e);

        details.complete(null);

        log.info("Orig call AT END " + origCall);
        log.info("Transfer call AT END " + transferCall);

        log.info("OldChannel AT END " + oldChannel + " call " + oldChannel.getCall());
        log.info("NewChannel AT END " + newChannel + " call " + newChannel.getCall());

        return null; // IMPORTANT - refetch caller
    }

    // This can get called either during a rename or during a replaceCaller call
    // (because a caller channel has been hung up)
    // doRelease is false if this is just a replacement of a caller.

    private void moveCallerChannelInner(ACDManagerEvent event, ManagerClient client, String oldName, String newName, CoredChannel oldChannel, boolean doRelease)
            throws TransferException {

        // Classifies the caller pair, checks for a transfer, optionally moves the old caller onto
        // the new channel and merges the channels, then detaches the old name and records it as
        // renamed. When no channel yet holds newName, it returns after the classification.
        log.info("-------------------------------");
        log.info("Old name " + oldName + " New Name " + newName);

        ACDCaller chosenCaller;

        boolean isPickup = false;
        boolean isReallyTransfer = false;

        CoredChannel newChannel = (CoredChannel) channelsByID.get(client,newName);

        ACDCaller oldCaller = oldChannel.getACDCaller();
        ACDCaller newCaller = null;

        if (newChannel != null) {
            newCaller = newChannel.getACDCaller();
        }

        log.info("Old: " + oldCaller + " " + oldChannel);
        log.info("New: " + newCaller + " " + newChannel);

        if ((oldCaller == null) && (newCaller == null)) {
            log.info("Both Old and New are null.");
        } else if (oldCaller == null) {
            log.info("Old Caller is null");
        } else if (newCaller == null) {
            log.info("New Caller is null");
        } else if (oldCaller == newCaller) {
            log.info("Old and new callers are the same");
        } else if ((oldCaller.getACDCaller() == oldCaller) && (newCaller.getACDCaller() == newCaller)) {

            log.info("Old: " + oldCaller + " " + oldCaller.getQueueName());
            log.info("New: " + newCaller + " " + newCaller.getQueueName());

            if ((oldCaller.getQueueName() != null) && (newCaller.getQueueName() == null)) {
                log.info("Choosing " + oldCaller + " - Old is in queue " + oldCaller.getQueueName());
                AsteriskAgentACDMonitor.handleRecording(oldCaller, newCaller, getLogger(), false);
                isPickup = handlePickup(event, oldChannel, newChannel, oldCaller, newCaller);
            } else if ((oldCaller.getQueueName() == null) && (newCaller.getQueueName() != null)) {
                log.info("Choosing " + newCaller + " - New is in queue " + newCaller.getQueueName());
                ACDCaller temp = newCaller;
                newCaller = oldCaller;
                oldCaller = temp;
                AsteriskAgentACDMonitor.handleRecording(oldCaller, newCaller, getLogger(), false);
                isPickup = handlePickup(event, newChannel, oldChannel, oldCaller, newCaller);
            } else if ((oldCaller.getQueueName() != null) && (newCaller.getQueueName() != null)) {
                // transfer - both of these are queued

                if (oldChannel.getCall().equals(newChannel.getCall())) {
                    log.info("Channels are on the same call.");

                } else {
                    log.info("Linking different calls that are both queued - must be transfer.");
                    isReallyTransfer = true;
                }

            }

        } else {
            // one of these callers is a probe - so don't transfer.
            log.info("One of these callers is a probe - not transferring.");
            // Both callers are known to be non-null here, because the earlier branches handled
            // every null case.
            AsteriskAgentACDMonitor.handleRecording(oldCaller, newCaller, getLogger(), false);

            if ((oldCaller.getQueueName() != null) && (newCaller.getQueueName() == null)) {
                isPickup = handlePickup(event, oldChannel, newChannel, oldCaller, newCaller);
            } else if ((oldCaller.getQueueName() == null) && (newCaller.getQueueName() != null)) {
                isPickup = handlePickup(event, newChannel, oldChannel, newCaller, oldCaller);
            }

        }

        // An old call that is answered on a channel that is not Local counts as a transfer,
        // whatever the classification above decided.
        if ((oldCaller != null) && oldCaller.isAnswered()) {

            PrivilegedCall oldCall = (PrivilegedCall) oldCaller.getCall();

            log.info("Old call is " + oldCall);

            if ((oldCall.getAgentChannel() != null) && !oldCall.getAgentChannel().isLocalChannel()) {
                log.info("Old call already answered on real agent channel.  Must be SIP attended transfer.");
                isReallyTransfer = true;
            }

        }

        boolean ignoreRename = false;

        if (isReallyTransfer) {

            // The scoring search is skipped by passing simpleFind as true. A null result means the
            // transfer was fully handled, and oldCaller becomes null, so no caller is moved onto
            // the new channel.
            oldCaller = handleGeneralTransfer(oldChannel, newChannel, true, null);

            if (oldCaller == null) { // completely handled
                log.info("Transfer completely handled.  Just release old channel.");
                ignoreRename = true;
            }
        }

        if (ACDFactoryHelper.wasRecentlyAttendedTransferred(oldCaller)) {
            log.info("Caller " + oldCaller + " was recently transferred - ignoring.");
            ignoreRename = true;
        }

        if (ACDFactoryHelper.wasRecentlyAttendedTransferred(newCaller)) {
            log.info("Caller " + newCaller + " was recently transferred - ignoring.");
            ignoreRename = true;
        }

        // doConsume only stops the caller move and the channel merge. The old name is still
        // detached, its core re-pointed and the rename recorded.
        boolean doConsume = true;

        if (ignoreRename) {
            log.info("Ignoring rename.");
            doConsume = false;
        }

        chosenCaller = oldCaller;

        log.info("Chosen Caller is " + chosenCaller);

        if (newChannel == null) {
            log.info("New channel is null - returning.");
            return;
        }

        newChannel.getID();

        // A channel that belongs to an agent keeps its own caller; any other channel takes the old
        // caller unless consuming was turned off.
        if (doRelease) {
            // We shouldn't override an agent's caller
            
            if (newChannel.getChannelAgent() != null) {
                log.info("NewChannel is an agent channel. Not modifying.");
            } else {
                
                log.info("NewChannel is not an agent channel. Keeping old caller.");                                
                
                if (oldCaller == null) {
                    log.info("OldCaller is null - not modifying.");
                } else {   
                    if (doConsume) {
                        registerCaller(newChannel, oldCaller);
                    } else {
                        log.info("Told not to replace caller on " + newChannel + " with " + oldCaller + " - keeping " + newChannel.getChannelCaller());
                    }
                    
                }
            }
        }

        if (doRelease) {
            if (doConsume) {                
                // The merge runs only when both doRelease and doConsume hold.
                newChannel.consume(oldChannel);                                  
            }
        } 
        
        // Both branches detach the old name from the map without calling release() and give
        // oldChannel the new channel's core, so any code still holding oldChannel shares that
        // core. Here event must be non-null, because its client is used for the removal.
        if (doRelease) {
            
            log.info("Releasing oldChannel " + oldChannel);
            
            releaseChannelFromFactory(event.getClient(), oldName);

            log.info("Releasing oldName " + oldName);
            oldChannel.setCore(newChannel.getCore());
            
        }  else {

            log.info("Releasing oldName " + oldName);
            
            releaseChannelFromFactory(event.getClient(), oldName);
            
            log.info("Setting core on " + oldChannel + " to " + newChannel);
            
            oldChannel.setCore(newChannel.getCore());
        }
         
        log.info("Newchannel " + newChannel + " " + newChannel.getACDCaller() + " " + newChannel.getCall());          
      
        // Recording the rename lets getChannelByIDUnsafe resolve oldName to the new channel for
        // renameTimeout milliseconds.
        markRenamed(client, oldName, newChannel);
        
    }
    
    /**
     * Storing an entry again for the same client and old name replaces it with a fresh timestamp.
     * The scheduler is started only when none is running, and periodic resets the flag after
     * cancelling it.
     */
    public void markRenamed(ManagerClient client, String oldName, Channel newChannel) {
        synchronized(renamed) {
            
            // Important to remember the old channel as it might come back around later.
            log.info("Storing renamed channel on " + oldName + ": " + newChannel);
            
            Helper.stack(log);
            
            renamed.put(client.getName() + "." + oldName, new RenamedEntry(newChannel));
         
            // add a scheduler if there isn't one.
            
            if (!scheduled) {
                log.info("Starting renamed scheduler.");
                
                scheduler = new Scheduler(log, this, 20000L);
                scheduled = true;
            }
            
        }
    }

    public ACDCaller registerCaller(Channel channel, ACDCaller caller) {
        return registerCaller(channel, caller, null);
    }

    // a null caller keeps the existing caller on the channel
    public ACDCaller registerCaller(Channel channel, ACDCaller caller, ACDCaller callerForCheck) {

        // With callerForCheck, this acts as a compare-and-set: the caller is replaced only if the
        // channel's current caller equals the check. On a mismatch it returns null, which can also
        // be the result when the previous caller was null.
        log.info("Registering " + channel + " " + caller + " CHECK " + callerForCheck);

        if ((callerForCheck != null) && !callerForCheck.equals(((PrivilegedChannel) channel).getChannelCaller())) {
            log.info("Caller check failed for " + channel + " Current: " + ((PrivilegedChannel) channel).getChannelCaller()
                    + " Check:" + callerForCheck + " Set: " + caller);
            return null;
        }
       
        ACDCaller oldCaller = null;        
       
        oldCaller = channel.getACDCaller();       

        // A null caller leaves the channel unchanged and just returns its current caller.
        if (caller != null) {
            ((PrivilegedChannel) channel).setChannelCaller(caller);            
        }
       
        return oldCaller;
    }
 
    private ACDCaller createCaller(ManagerClient client, Channel channel) {
        try {
            // Links the new caller and the channel both ways before the agent lookup, so
            // channel.getCall() below can be reached through the channel. Any exception is logged
            // and gives null.
            ACDCaller caller = super.createCaller();
            if (!suppress) {
                log.info("Creating caller for channel " + channel + ":" + channel.getNumericID() + " " + caller);
            }

            ((PrivilegedCaller) caller).setChannel(channel);

            channel.setACDCaller(caller);

            ACDMember agent = (ACDMember) getAgentFromChannelDuringCreate(channel);

            if (agent != null) {
                ((PrivilegedCall) channel.getCall()).setAgent(agent);
            }

            // local channels - end 2 of an agent's local channel is marked for device use

            if ((agent != null) && channel.isLocalChannel() && (getLocalChannelEnd(channel) == 2)) {

                channel.setSuitableForDevice(0);
            }

            return caller;

        } catch (Exception e) {
            log.log(Level.SEVERE, "Could not instatiate new caller for " + channel, e);
            return null;
        }
    }

    public ACDCaller getOrCreateCaller(Channel channel) {

        ACDCaller caller = (ACDCaller) channel.getACDCaller();

        if (caller != null) {
            return caller;
        }

        caller = createCaller(channel.getManagerClient(), channel);

        if (caller == null) {
            log.warning("Channel " + channel + " has no caller.");
        }

        return caller;
    }

    public ACDCaller getOrCreateCaller(ManagerClient client, String callerChannel) {

        // Besides rejecting invalid IDs, the lookup below creates the channel when it is missing,
        // but it never consults the renamed table.
        if (!Helper.isValidChannel(callerChannel)) { // don't create caller for invalid
                                                       // channel
            log.warning("Cannot create caller for invalid channel " + callerChannel);
            return null;
        }

        Channel channel = getChannelByID(client, callerChannel);

        if (channel == null) {
            return null;
        }

        return getOrCreateCaller(channel);
    }

    public boolean isTransferringAgentChannel(ACDManagerEvent event, Channel channel) {

        if (null == channel) {
            return false;
        }

        Call call = channel.getCall();

        if (null == call) {
            return false;
        }

        // True only when this channel is the transferring agent channel recorded in its call's
        // attended transfer details. In that case the transfer is completed with the event, and
        // true is still returned if completion throws.
        TransferDetails details = call.getAttendedTransferDetails();

        log.info("Details is " + details);

        if (null == details) {
            return false;
        }

        if (channel.equals(details.getTransferringAgentChannel())) {
            log.info("This is a hangup from a dropping agent channel on a transfer.");

            try {
                handleTransfer(event, details);
            } catch (Exception ex) {
                log.log(Level.INFO, "Exception handling transfer", ex);
            }

            return true;
        }

        return false;
    }

    private ACDMember getAgentFromChannelDuringCreate(Channel channel) {
        if (channel == null) {
            return null;
        }

        String agentName = agentNameFromChannel(channel);

        if (!suppress) {
            log.info("agentName is " + agentName);
        }

        ACDMember agent = null;

        // The agent is looked up by the name taken from the channel ID, so a channel ID that
        // yields no name or an unknown name gives no agent.
        agent = (ACDMember) getAgent(agentName);

        if (agent == null) {
            return null;
        }

        if (!suppress) {
            log.info("Agent is " + agent.getName());
        }

        return agent;
    }

    public ACDCaller getCaller(Channel channel) {
        if (channel == null) {
            return null;
        }

        return channel.getACDCaller();
    }

    /**
     * Because getChannelByID is called with creation enabled, reading the caller for an unknown
     * valid ID also creates and registers a channel for it.
     */
    public ACDCaller getCaller(ManagerClient client, String callerChannel) {

        Channel channel = getChannelByID(client, callerChannel);

        if (channel == null) {
            return null;
        }

        return getCaller(channel);
    }

    /**
     * Returns true whenever details exist, after handing the event to complete.
     */
    public boolean handleTransfer(ACDManagerEvent event, TransferDetails details) {

        if (details == null) {
            log.info("Null details.");
            return false;
        }

        details.complete(event);

        return true;

    }

    // if we pick up async events for a blind transfers before this runs
    // then the old channel may not exist and we may be starting with
    // the transferred channel.
    
    public void handleTransferedChannel(ACDManagerEvent e, String channelStr, boolean ignoreMissingDetails) {

        // Only IDs that start with "Transfered/" are handled, and the prefix is stripped, so
        // "Transfered/SIP/200-0003" becomes "SIP/200-0003". The lookup creates the channel if it
        // is missing.
        if (channelStr == null) {
            log.info("Null channel str.");
            return;
        }

        if (!channelStr.startsWith("Transfered/")) {
            log.info("Cannot handle " + channelStr);
            return;
        }

        channelStr = channelStr.substring("Transfered/".length());

        Channel channel = getChannelByID(e.getClient(), channelStr);

        if (channel == null) {
            log.info("No channel for " + channelStr);
            return;
        }

        Call call = channel.getCall();

        if (call == null) {
            log.info("No call for " + channel);
        }

        log.info("Transfered call is " + call);

        try {

            TransferDetails details = TransferDetails.getAnyAttendedTransferDetails(channel, log);

            if (details != null) {

                log.info("Found transfer details " + details);

                Call transferCall = details.getTransferCall();

                if (transferCall != null) {
                    
                    ACDCaller defunctTransferCaller = transferCall.getCaller();

                    log.info("Defunct Transfer Caller is " + defunctTransferCaller);

                    Channel transferCallerChannel = ((PrivilegedCaller) defunctTransferCaller).getChannel();

                    // Regular attended transfer - propagate to the surviving channel
                    
                    if ((transferCallerChannel != null) && transferCallerChannel.isLocalChannel() && (details.getOrigCaller() != null)) {                    
                        log.info("Regular attended transfer - marking transferCallerChannel as renamed.");
                        
                        String id1 = transferCallerChannel.getID();
                        
                        String id2 = transferCallerChannel.getOtherLocalChannel().getID();
                        
                        Channel survivingCallerChannel = ((PrivilegedCaller) details.getOrigCaller()).getChannel();
                        
                        if (survivingCallerChannel != null) {
                        
                            markRenamed(e.getClient(), id1, survivingCallerChannel);
                            markRenamed(e.getClient(), id2, survivingCallerChannel);
                            
                        }
                                                
                    }
                    
                }

                handleTransfer(e, details);

            } else {

                // With ignoreMissingDetails, absent details are only logged; otherwise the
                // caller's channel may be hung up.
                if (ignoreMissingDetails) {
                    log.info("Missing transfer details");
                } else {
                    handleNullTransferDetails(channel);
                }

            }
        } catch (Exception ex) {
            log.log(Level.WARNING, "Exception handling transfer", ex);
        }
    }

    /**
     * Logs the caller's queue, then, unless the caller was recently attended-transferred, sets the
     * call's reason code to 5 and disconnects the caller's own channel.
     */
    private void handleNullTransferDetails(Channel channel) {
        ACDCaller caller = channel.getACDCaller();

        if (caller == null) {
            log.info("Null caller.");
            return;
        }

        log.info("Caller is " + caller + " " + caller.getCall());

        if ("INBOUND".equals(caller.getQueueName())) {
            log.info("Transfer of inbound call");

         } else if ("OUTBOUND".equals(caller.getQueueName())) {
            log.info("Transfer of outbound call");
        } else if (caller.getQueueName() != null) {
            // having null agent is normal for queued call.
            log.info("Transfer of call in queue " + caller.getQueueName());
        } else {
            log.info("Transfer caller is in no queue.");
        }

        if (ACDFactoryHelper.wasRecentlyAttendedTransferred(caller)) {
            log.info("Caller " + caller + " was recently transferred - ignoring.");
            return; // don't hang up here
        } else {
            log.info("Eeek no details for this attended transfer.  Try a hangup so it might get picked up with addToInbound.");

            if (caller.getCall() != null) {
                caller.getCall().setReason(5);
            }

            ((PrivilegedChannel) ((PrivilegedCaller) caller).getChannel()).disconnect();
        }
    }

    public Channel getOtherLocalChannel(Channel channel) {

        if (channel == null) {
            return null;
        }

        if (!channel.isLocalChannel()) {
            return null;
        }

        // The end number comes from Helper instead of getLocalChannelEnd. Only the last character
        // of the ID is swapped, so "Local/100@ctx-0001;1" looks up "Local/100@ctx-0001;2".
        int end = Helper.extractEndFromLocalChannel(channel.getID()); // don't rely on
                                                                        // asterisk for
                                                                        // this

        if (end == 2) {
            end = 1;
        } else if (end == 1) {
            end = 2;
        } else {
            return null;
        }

        // The lookup never creates a channel, so an unregistered partner gives null, and a hit can
        // update the last-lookup cache.
        return getChannelByID(channel.getManagerClient(), channel.getID().substring(0, channel.getID().length() - 1) + end, false, false);
    }

    // lowest level handler
    // replace agent part of origCall
    private void handlePickup(Call call, Channel oldAgentChannel, ACDMember oldAgent, Channel newAgentChannel, ACDMember newAgent) {

        // The agents are only used as guards here. If any channel or agent is missing, the call is
        // left unchanged.
        if ((oldAgentChannel == null) || (newAgentChannel == null) || (oldAgent == null) || (newAgent == null)) {
            return;
        }

        ((PrivilegedCall) call).replaceChannel(oldAgentChannel, newAgentChannel);

    }

    @Override
    public Logger getLogger() {
        return super.getLogger();
    }

    /**
     * Stores the logger locally and passes it on, so this class's log and the decorated factory's
     * logger stay in step.
     */
    @Override
    public void setLogger(Logger log) {
        this.log = log;
        super.setLogger(log);
    }

    /**
     * Removes entries older than renameTimeout and cancels the scheduler once the table is empty.
     * It holds the renamed lock throughout, so it cannot run between markRenamed adding an entry
     * and starting the scheduler. Exceptions are logged instead of being passed back to the
     * scheduler.
     */
    @Override
    public void periodic() {
        try {
        synchronized(renamed) {
            long now = System.currentTimeMillis();
            for (Iterator it = renamed.keySet().iterator(); it.hasNext();) {
                String key = (String) it.next();
                RenamedEntry entry = renamed.get(key);
                
                if (now - entry.when > renameTimeout) {
                    log.info("Removing renamed entry for " + key + ": " + entry);
                    it.remove();
                }
            }
            if (renamed.size() == 0) {
                log.info("Renamed is empty.");
                // The scheduled flag is reset only when a scheduler exists to cancel, which lets
                // the next markRenamed start a new one.
                if (scheduler != null) {
                    log.info("Cancelling renamed scheduler.");
                    scheduler.cancel();
                    scheduled = false;
                }
            }
        }
    } catch (Exception e) {        
        log.log(Level.SEVERE, "Exception in ChannelFactory", e);        
    }

        
    }

}
