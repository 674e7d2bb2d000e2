/*
 * Keeps the live state of one queue member. This includes which queues it is logged into and
 * paused in, which callers are ringing its channels, which callers are connected, and the ring and
 * pause timers that feed memberStats. Ringing goes through ringingCallerByRingingChannel and
 * endRingingCallerByRingingChannel, which update the ringing map and presented counts. Each
 * ringing on/off transition then goes through onChangeRinging, which builds ringTotal. addCaller
 * moves that ringTotal into the answered caller. callEnd removes the caller, records it as last
 * hung up and decides whether to reset pauseTotal. Login and extension changes keep the factory's
 * lookups current through setDevice, setExtensionAndContext and setOutboundCallerID, and
 * setFactory re-registers any values set before a factory existed.
 */
package com.evdelix.acd;

import com.evdelix.formatting.Helper;
import com.evdelix.orderlycalls.asterisk.manager.event.ManagerEvent;
import com.evdelix.orderlystats.acd.OrderlyStatsACDCaller;
import com.evdelix.util.SHashMap;

import gnu.trove.map.hash.THashMap;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Members sort by name through compareTo. The raw Comparable means a non-ACDMember argument throws
 * ClassCastException.
 */
public class ACDMemberImpl extends MemberImpl implements Comparable, ACDMember {
    /**
     * Millisecond time of the last presentation counted by ringingCallerByRingingChannel. A new
     * ring within 700 ms of it is not counted.
     */
    long lastPresented;
    /**
     * setDynamic moves a queue name between this set and dynamicForQueue, so a name is never in
     * both through that method.
     */
    public TreeSet<String> staticForQueue = new TreeSet<String>();
    public TreeSet<String> dynamicForQueue = new TreeSet<String>();
    /**
     * When true, addCaller and removeCaller log the whole callers map before and after each
     * change.
     */
    public static boolean showCallersByAgentChannel = false;
    /**
     * When true, setLoggedIn returns at once if the queue's login state would not change. When
     * false, it re-runs the registration and waitingSince updates even with no change.
     */
    public static boolean returnEarly = true;
    ACDMemberStats memberStats = new ACDMemberStats();
    /**
     * When true, the ringing methods log the full ringing map before and after each change instead
     * of a one-line summary.
     */
    static boolean debugRinging = false;

    private String loginStateInterface = null;
    boolean debug = false;

    @Override
    public boolean isLineAgent () {
        // The check is an exact, case-sensitive match on "LINE". Such a member is always logged
        // in, never paused, and ignores device, extension and caller ID changes.
        if ("LINE".equals(getName())) return true;
        return false;
    }

    @Override
    public void queuePresent (String queueName) {
        // While the member is talking, presentations are not counted at all.
        if (isTalking()) return;

        if (queueName == null) return;

        // The map is created here on first use. Until then setPresented ignores calls and
        // getPresented returns -1. Example: the first present for "sales" stores 1 and the next
        // stores 2.
        if (presentedByQueue == null) presentedByQueue = new THashMap();
        Integer presentedCount = presentedByQueue.get(queueName);
        int count = 0;
        if (presentedCount != null) count = presentedCount.intValue();
        count++;
        setPresented (queueName, count);
        memberStats.present(queueName);
    }

    @Override
    public void setPresented(String queueName, int count) {
        // This does nothing before queuePresent has created the map, so an early direct call is
        // lost.
        if (presentedByQueue == null) return;

        log.info (getName() + " Setting presented for " + queueName + " to " + count);
        presentedByQueue.put(queueName, count);
    }

    @Override
    public int getPresented (String queueName) {
        // -1 means no presentation was ever recorded for any queue. 0 means the map exists but
        // this queue has none.
        if (presentedByQueue == null) return -1;

        Integer presentedCount = presentedByQueue.get(queueName);
        int ret = 0;
        if (presentedCount != null) ret = presentedCount.intValue();
        log.info(getName() + " presented for " + queueName + " is " + ret);
        return ret;
    }

    public void setTalkStatus (int status) {
        if (talkStatus != status) log.info(this + " Setting " + name + " status to " + status);
        talkStatus = status;
    }

    public int getTalkStatus () {
        return talkStatus;
    }

    /**
     * talkStatus starts at -1, so a new member is not ready until a device state has been set,
     * even if it is logged in.
     */
    public boolean isReady () {
        if (!isLoggedIn()) return false;
        // Ready only in device state 0 (unknown) or 1 (not in use)
        if ((talkStatus != 0 && talkStatus != 1) || isPaused()) return false;
        return true;
    }

    /**
     * This uses the callers map and isRinging rather than the raw device state. It can therefore
     * be true when isReady is false, for example with talkStatus 2 but no tracked callers.
     */
    public boolean isWaiting () {
        if (!isLoggedIn()) return false;
        if (isTalking()) return false;
        if (isPaused()) return false;
        if (isRinging()) return false;
        return true;
    }

    public boolean isActive () {
        if (!isLoggedIn()) return false;
        if (isPaused()) return false;
        return true;
    }

    public String toString () {
        return getName();
    }

    private ACDFactory factory;
    private Date lastRing;

    /**
     * This is the overall presentation count, separate from presentedByQueue. Only
     * ringingCallerByRingingChannel increments it.
     */
    int presented;

    ACDCaller lastAnswered;

    /**
     * WRAPCODE_UNSET marks that no wrap code is set. setWrapCode copies the current code into
     * lastWrapCode only when clearing to this value.
     */
    public static final int WRAPCODE_UNSET = -65536;
    public static final int WRAPCODE_AUTOPAUSE = 4820384;
    public static final int WRAPCODE_OTHER = 329347;
    public static final int WRAPCODE_MANAGER = 3834739;

    /**
     * Presentation counts keyed by queue name. It stays null until the first queuePresent.
     */
    public THashMap<Object,Integer> presentedByQueue = null;

    /**
     * Keyed by the caller's queue name, or by its stats queue name when that is non-empty.
     */
    public THashMap<String,ACDCaller> lastHungUpByQueue = null;

    /**
     * Connected callers keyed by the agent-side channel. A non-empty map means the member is
     * talking. Access is guarded by synchronizing on the map itself. The map is created lazily and
     * reset to null by purge.
     */
    public SHashMap<Channel, ACDCaller> callersByAgentChannel = null;

    /**
     * Callers ringing this member, keyed by the ringing channel. The locking and lifecycle are the
     * same as callersByAgentChannel. Any entry makes isRinging true.
     */
    public SHashMap<Channel, ACDCaller> ringingCallersByRingingChannel = null;

    private String device;
    /**
     * The key is the queue name. "ALLQUEUES" stands for a login with no specific queue. Only
     * non-hunt-group values make isLoggedIn() true.
     */
    private THashMap<String, ACDMonitor> loggedInByQueue = new THashMap();
    /**
     * Queue names the member is paused in, with "ALLQUEUES" for a pause with no queue. Being a
     * copy-on-write set, it can be read and iterated while setPaused changes it.
     */
    private CopyOnWriteArraySet<String> pausedByQueue = new CopyOnWriteArraySet<String>();

    /**
     * An extension@context received while logged out. setLoggedIn applies it on login for "Agent/"
     * members.
     */
    private String lastExtensionAndContext = null;
    ManagerEvent queueMemberEvent = null;

    private String acdQueueName;
    private String outboundCallerID;
    private String ringingUniqueID;
    private boolean dialling = false;
    private boolean noRelease = false;

    /**
     * -1 means no device state has been received yet.
     */
    private int talkStatus = -1;

    /**
     * Milliseconds paused since the last call end reset. getWrapTime reports it in seconds.
     */
    long pauseTotal = 0;
    /**
     * Start of the current pause interval, or -1 when not paused.
     */
    public long lastPause = -1;
    /**
     * Time the last call ended. Pause intervals start at the later of this and lastPause.
     */
    public long lastEnd = -1;

    long lastRung = -1;

    /**
     * Milliseconds spent ringing while not talking. It is drained into the next caller answered by
     * addCaller.
     */
    long ringTotal = 0;
    /**
     * -1 means no ring is being timed. 0 means ringing began while talking, so the end of that
     * ring is not timed. Any larger value is the start time in milliseconds.
     */
    long ringStart = -1;

    private ACDCaller lastHungup;
    /**
     * Starts at construction time. It is null while logged out and reset on login and after each
     * hang-up while logged in.
     */
    private Date waitingSince = new Date();

    String agentExtension;
    String agentContext;

    private String extensionAndContext;
    private boolean needsExtensionAndContext = false;

    private int wrapCode = WRAPCODE_UNSET;
    private int lastWrapCode = WRAPCODE_UNSET;


    public boolean isDialling () {
        return dialling;
    }

    public ACDCaller getLastHungup() {
        return lastHungup;
    }

    public ACDCaller getLastHungup (String queueName) {
        if (lastHungUpByQueue == null) return null;
        return (ACDCaller) lastHungUpByQueue.get(queueName);
    }

    public void setPenalty (String queueName, int penalty) {

    }

    /**
     * The stored value is a clone of the caller, taken after unwrapping any inner caller. If
     * cloning throws, the caller is logged and stored uncloned. A null argument changes nothing.
     */
    public void setLastHungup(ACDCaller lastCaller) {
        if (lastCaller == null) return;
        log.info(getName() + " Setting lastHungup to " + lastCaller);

        if (lastHungUpByQueue == null) {
            lastHungUpByQueue = new THashMap();
        }

        // The queue name comes from the outer caller before unwrapping. A non-empty stats queue
        // name on the unwrapped caller overrides it.
        String queueName = lastCaller.getQueueName();
        if (lastCaller instanceof HasInnerCaller) {
            HasInnerCaller shell = (HasInnerCaller) lastCaller;
            log.info("Shell inner caller is " + shell.getInnerCaller());
            if (shell.getInnerCaller() != null) lastCaller = shell.getInnerCaller();
        }
        if (lastCaller instanceof OrderlyStatsACDCaller) {
            OrderlyStatsACDCaller osLastCaller = (OrderlyStatsACDCaller) lastCaller;
            if (osLastCaller.getStatsQueueName() != null && !"".equals(osLastCaller.getStatsQueueName())) {
                queueName = osLastCaller.getStatsQueueName();
            }
        }
        
        ACDCaller lastCallerBeforeClone = lastCaller;

        try {
            if (lastCaller instanceof OrderlyStatsACDCaller) {
                // The entry timestamp is read before setCallEnded and written back after it, so
                // the clone keeps the entry time it had whatever setCallEnded does.
                OrderlyStatsACDCaller osLastCaller = (OrderlyStatsACDCaller) lastCaller.clone();
                Timestamp entry = osLastCaller.getEntry();
                osLastCaller.setCallEnded(true);
                osLastCaller.setEntry(entry);
                lastCaller = osLastCaller;
            } else {
                lastCaller = (ACDCaller) lastCaller.clone();
            }
        } catch (Exception e) {
            log.log(Level.SEVERE, "Error while cloning " + lastCaller, e);
        }

        lastHungup = lastCaller;
        // waitingSince is only refreshed while logged in, so a logged-out member keeps null.
        if (isLoggedIn()) {
            waitingSince = new Date();
            log.info(getName() + " setting waitingSince to " + waitingSince);
        }
        // lastHungup is updated even when the queue name is null. Only the per-queue map is
        // skipped in that case.
        if (queueName != null) {
            lastHungUpByQueue.put(queueName, lastCaller);
        } else {
            log.severe("Caller " + lastCaller + " has no queueName!");
        }
    }

    public int compareTo(Object o) {
        ACDMember other = (ACDMember) o;
        return getName().compareTo(other.getName());
    }

    /**
     * This closes the pause interval up to now into pauseTotal and the stats, then starts a new
     * one at now, so the member stays paused. Example: lastPause 10:00:00, lastEnd 10:00:30, now
     * 10:01:00 adds 30 s.
     */
    public void onAnswerWhilePaused (String queueName) {
        long startTime = Math.max(lastPause, lastEnd);
        long interval = System.currentTimeMillis() - startTime;
        pauseTotal += interval;
        memberStats.setTotalWrap(memberStats.getTotalWrap() + interval);
        log.info("Start time is " + new Date(startTime) + " duration " + interval + " total " + pauseTotal);
        lastPause = System.currentTimeMillis();
        log.info(getName() + " Setting lastPause to " + new Date(lastPause));
    }

    public void setPaused (boolean paused, String queueName) {
        log.info("Setting paused " + paused + ":" + queueName + " " + this);
        // oldPaused is read before the change so the two branches below fire only on a real
        // transition.
        boolean oldPaused = isPaused();
        if ("LINE".equals(getName())) return;

        // A null queue is stored as "ALLQUEUES". Any entry in the set makes isPaused() true.
        if (queueName == null) queueName = "ALLQUEUES";
        if (paused) {
            pausedByQueue.add(queueName);
        } else {
            pausedByQueue.remove(queueName);
        }
        boolean newPaused = isPaused();
        // Only the change from not paused to paused starts the timer, so pausing in a second queue
        // does not restart it. The wrap code becomes WRAPCODE_OTHER only if none was already
        // chosen.
        if (!oldPaused &&  newPaused) {
            lastPause = System.currentTimeMillis();
            log.info(getName() + " Setting lastPause to " + new Date(lastPause));
            if (getWrapCode() == WRAPCODE_UNSET) setWrapCode (WRAPCODE_OTHER);
        } else if (oldPaused && !newPaused) {
            setWrapCode(WRAPCODE_UNSET);
            long startTime = Math.max(lastPause, lastEnd);
            long interval = System.currentTimeMillis() - startTime;
            pauseTotal += interval;
            memberStats.setTotalWrap(memberStats.getTotalWrap() + interval);
            log.info("Start time is " + new Date(startTime) + " duration " + interval + " total " + pauseTotal);
            lastPause = -1;
            log.info(getName() + " Setting lastPause to " + new Date(lastPause));
        }
    }

    /**
     * This is an exact membership test. After setPaused(true, null), isPaused("sales") is false
     * while isPaused() is true.
     */
    public boolean isPaused (String queueName) {
        if ("LINE".equals(getName())) return false;
        if (queueName == null) queueName = "ALLQUEUES";
        if (pausedByQueue.contains(queueName)) return true;
        return false;
    }

    public boolean isPaused () {
        if ("LINE".equals(getName())) return false;
        if (pausedByQueue.size() == 0) return false;
        return true;
    }

    public boolean isRinging () {
        // Device states 6 (ringing) and 7 (ringing while in use)
        if ((getTalkStatus() != 6) && (getTalkStatus() != 7) && (countRinging() <= 0)) return false;
        return true;
    }

    /**
     * Taking the max with 0 just yields the map size, read under the map's lock.
     */
    public int countRinging() {
        int ringing = 0;
        if (ringingCallersByRingingChannel != null) {
            synchronized (ringingCallersByRingingChannel) {
                ringing = Math.max(ringing,ringingCallersByRingingChannel.keySet().size());
            }
        }
        return ringing;
    }

    public THashMap<String,ACDMonitor> getLoggedIn() {
        return loggedInByQueue;
    }

    public Set<String> getPaused() {
        return pausedByQueue;
    }

    /**
     * "INBOUND" and "OUTBOUND" always count as logged in, as does any queue stored in the map. A
     * null queue checks the "ALLQUEUES" entry.
     */
    public boolean isLoggedIn(String queueName) {
        if ("LINE".equals(getName())) return true;
        if (queueName == null) queueName = "ALLQUEUES";        
        if (loggedInByQueue.get(queueName) != null) return true;
        if ("INBOUND".equals(queueName) || "OUTBOUND".equals(queueName)) return true;
        return false;
    }

    /**
     * Hunt-group monitors are skipped, so a member logged only into hunt groups counts as logged
     * out.
     */
    public boolean isLoggedIn() {
        if ("LINE".equals(getName())) return true;
        if (loggedInByQueue.keySet().size() == 0) return false;
        for (Iterator<ACDMonitor> it = loggedInByQueue.values().iterator();it.hasNext();) {
            ACDMonitor mon = it.next();
            if (mon.isHuntGroup()) continue;
            return true;
        }
        return false;
    }

    public void setLoggedIn (boolean loggedIn, ACDMonitor queue) {
    	// queue must be non-null, because its name is read before any check.
    	Helper.stack(log);
        String queueName = queue.getName();
        log.info(getName() + " logged in to " + queueName + ": " + loggedIn);
        if ("LINE".equals(getName())) return;

        if (queueName == null) {
            log.severe("Cannot log in to null queue.");
            return;
        }

        // These names are never stored as logins, which is why isLoggedIn(queue) answers for
        // INBOUND and OUTBOUND itself.
        if ("INBOUND".equals(queueName) || "OUTBOUND".equals(queueName) || "INTERNAL".equals(queueName)) {
            log.severe ("Cannot log in to " + queueName);
            return;
        }

        boolean oldLoggedIn = isLoggedIn(queueName);

        if (oldLoggedIn == loggedIn && returnEarly) {
            log.info("No change to logged in for " + getName() + " with " + queueName + ": " + loggedIn + " - returning.");
            return;
        }

        // A hunt group always makes the queue static for this member. setDynamic acts only for
        // interface members.
        if (queue.isHuntGroup()) {
            log.info (queueName + " is hunt group.");
            setDynamic (queueName, false);
        }

        if (loggedIn) {
            loggedInByQueue.put(queueName, queue);
        } else {
            loggedInByQueue.remove(queueName);
        }

        // If the factory maps this member's name as a device to another member, that member's
        // device is cleared. A "Local/" member also loses its extension registration.
        ACDMember oldAgent = getFactory().getAgentByDevice(getName());
        if (oldAgent != this && oldAgent != null) {
            log.info("Clearing old agent " + oldAgent.getName() + " from agentsByInterface on " + getName());
            oldAgent.setDevice(null, true);
            if (oldAgent.getName().startsWith("Local/")) {
                log.info("Clearing old agent " + oldAgent.getName() + " from agentsByExtensionAndContext");
                oldAgent.setExtensionAndContext(null);
            }
        }

        // A lone leftover "ALLQUEUES" is dropped on logout. Example: logged into "sales" and
        // "ALLQUEUES", logging out of "sales" leaves the member fully logged out.
        if (!loggedIn && (loggedInByQueue.keySet().size() == 1) && loggedInByQueue.keySet().contains("ALLQUEUES")) {
            loggedInByQueue.remove("ALLQUEUES");
        }

        // On login without an extension, "Agent/" members restore the one saved while logged out.
        // "Local/" members take the text after the first six characters, so "Local/201@agents"
        // becomes "201@agents".
        if (getName().startsWith("Local/") || getName().startsWith("Agent/")) {
            if (isLoggedIn() && extensionAndContext == null) {
                if (getName().startsWith("Agent/")) {
                    setExtensionAndContext(lastExtensionAndContext);
                } else {
                    setExtensionAndContext(getName().substring(6));
                }
            } else if (!isLoggedIn()) {
            }
        }

        // On full logout the outbound caller ID is cleared, unless the factory's handleLoggedOff
        // flag is set.
        if (!ACDFactory.handleLoggedOff && !isLoggedIn()) {
            setOutboundCallerID(null);
        }

        if (!isLoggedIn()) {
            waitingSince = null;
        } else {
            waitingSince = new Date();
            log.info(getName() + " 2setting waitingSince to " + waitingSince);
        }
    }

    public THashMap<Channel, ACDCaller> getCallersByAgentChannel() {
        return callersByAgentChannel;
    }

    public ACDCaller getCallerByAgentChannel(Channel agentChannel) {
        if (callersByAgentChannel == null) return null;
        if (agentChannel == null) return null;

        log.info(getName() + " Looking for " + agentChannel + " in " + callersByAgentChannel);

        synchronized (callersByAgentChannel) {
            return (ACDCaller) callersByAgentChannel.get(agentChannel);
        }
    }

    /**
     * Returns the caller previously mapped to the same agent channel, or null. It also returns
     * null without changes when the caller has no agent channel.
     */
    public ACDCaller addCaller(ACDCaller caller) {
        log.info("Adding " + caller + " to " + getName() + " on " + caller.getAgentChannel());
        if (showCallersByAgentChannel) log.info("Before Add: " + callersByAgentChannel);

        if (caller.getAgentChannel() == null) {
            log.log(Level.SEVERE, "Cannot add caller with no agent channel!");
            return null;
        }

        log.info("Ringstart is " + ringStart + " ringTotal is " + ringTotal);
        // ringTotal is in milliseconds and the caller's ring time is in seconds. Example: 4500 ms
        // adds 4.5 to the caller, then ringTotal resets to 0.
        caller.setRingTime(caller.getRingTime() + (ringTotal / 1000.0));
        memberStats.incTotalRing(ringTotal);
        log.info("Setting agent's ringTotal to 0");

        ringTotal = 0;

        log.info("Caller's agent channel is " + caller.getAgentChannel());
        if (callersByAgentChannel == null) {
            callersByAgentChannel = new SHashMap (getName() + ".callersByAgentChannel");
        }

        ACDCaller oldCaller;
        synchronized (callersByAgentChannel) {
            oldCaller = callersByAgentChannel.put(caller.getAgentChannel(), caller);
        }
        // The answer is counted in the stats only for a new channel entry, so a replacement on the
        // same channel is not counted twice.
        if (oldCaller != null) {
            log.info("Caller " + caller.getChannel() + " replacing " + oldCaller);
        } else {
            memberStats.answer(caller.getQueueName());
        }
        if (showCallersByAgentChannel) log.info("After Add: " + callersByAgentChannel);
        lastAnswered = caller;
        return oldCaller;
    }

    /**
     * When the caller has no agent channel it is returned itself, not null. disassociateCaller
     * then treats it as stored.
     */
    public ACDCaller removeCaller(ACDCaller caller) {
        if (caller.getAgentChannel() == null) {
            log.severe("Caller has no agent channel!");
            return caller;
        }
        ACDCaller ret = null;
        log.info("Removing caller " + caller + " on channel " + caller.getAgentChannel());
        if (showCallersByAgentChannel) log.info("Before remove: " + callersByAgentChannel);
        if (callersByAgentChannel == null) return null;
        synchronized (callersByAgentChannel) {
            ret = (ACDCaller) callersByAgentChannel.remove(caller.getAgentChannel());
            // Make sure it's not in the list WITHOUT the right channel.
            for (Iterator<Channel> it = callersByAgentChannel.keySet().iterator(); it.hasNext();) {
                Channel channel = it.next();
                ACDCaller cand = (ACDCaller)callersByAgentChannel.get(channel);
                if (cand != null && cand == caller) {
                    log.severe("Caller " + caller + " has agentChannel " + caller.getAgentChannel() + " but is stored in callersByAgentChannel as " + channel);
                    it.remove();
                    ret = cand;
                }
            }
        }
        if (showCallersByAgentChannel) log.info("After remove: " + callersByAgentChannel);
        return ret;
    }

    /**
     * This checks the caller's own agent reference, not callersByAgentChannel.
     */
    public boolean isTalkingTo(ACDCaller caller) {
        if (caller == null) return false;
        if (caller.getAgent() == this) return true;
        return false;
    }

    public boolean isTalkingOn(Channel agentChannel) {
        if (agentChannel == null) return false;
        if (callersByAgentChannel == null) return false;
        synchronized (callersByAgentChannel) {
            if (callersByAgentChannel.containsKey(agentChannel)) return true;
        }
        return false;
    }

    public boolean isTalking() {
        if (callersByAgentChannel == null) return false;
        synchronized (callersByAgentChannel) {
            if (callersByAgentChannel.size() > 0) return true;
            return false;
        }
    }

    public String getACDQueueName() {
        return acdQueueName;
    }

    public void setACDQueueName(String acdQueueName) {
        this.acdQueueName = acdQueueName;
    }

    /**
     * This replaces any existing map, discarding its entries.
     */
    public void initCallersByAgentChannel() {
        callersByAgentChannel = new SHashMap(getName() + ".callersByAgentChannel");
    }

    /**
     * The login and pause collections are replaced rather than cleared. References already
     * obtained through getLoggedIn or getPaused keep the old contents.
     */
    public void purge() {
        log.info("Purging agent " + name);

        callersByAgentChannel = null;
        ringingCallersByRingingChannel = null;
        loggedInByQueue = new THashMap();
        pausedByQueue = new CopyOnWriteArraySet<String>();
        lastHungUpByQueue = null;
    }

    public ManagerEvent getQueueMemberEvent() {
        return queueMemberEvent;
    }

    public void setQueueMemberEvent(ManagerEvent queueMemberEvent) {
        this.queueMemberEvent = queueMemberEvent;
    }

    /**
     * The method locks this member as well as the map. ringingChannel must be non-null whenever
     * caller is non-null, because it is dereferenced below. A null caller returns null after only
     * updating the channel's call.
     */
    public synchronized ACDCaller ringingCallerByRingingChannel (Channel ringingChannel, ACDCaller caller, boolean sure) {
        if (ringingChannel != null && ringingChannel.getCall() != null) {
            if (ringingChannel.getCall().getCaller() != null && ringingChannel.getCall().getCaller().getInternalCaller() != null) {
                log.info("Ignoring internal call on " + ringingChannel.getCall());
            } else {
                ringingChannel.getCall().setAgent(this);
                ringingChannel.getCall().setAgentChannel(ringingChannel);
            }
        }
        // oldRinging is taken before the map changes, so the ring timer starts only on the first
        // ring of an episode.
        boolean oldRinging = isRinging();

        if (caller == null) {
            return null;
        }

        if (!debugRinging) log.info(getName() + " rung by caller " + caller + " on " + ringingChannel + " (" + caller.getChannel() + ")");
        if (ringingCallersByRingingChannel == null) ringingCallersByRingingChannel = new SHashMap(getName() + ".ringingCallersByRingingChannel");

        if (caller != null && caller.getQueueName() != null) {
            log.info("Caller is in queue " + caller.getQueueName());
            ringingChannel.setRingingCaller(caller);
        }

        lastRing = new Date();

        // If the channel already had a caller, this is a re-ring and is not counted as a new
        // presentation.
        boolean incPresented = true;
        ACDCaller oldCaller;
        synchronized (ringingCallersByRingingChannel) {
            if (debugRinging) log.info(getName() + " rung by caller " + ringingChannel + " " + caller + " Before:" + ringingCallersByRingingChannel);
            oldCaller = (ACDCaller) ringingCallersByRingingChannel.put(ringingChannel, caller);
            if (oldCaller != null) incPresented = false;
            ringingChannel.setRingingAgent(this, sure);
        }
        if (debugRinging) {
            synchronized (ringingCallersByRingingChannel) {
                log.info(getName() + " rung by caller " + ringingChannel + " " + caller + " After:" + ringingCallersByRingingChannel);
            }
        }

        // Outbound calls set dialling and are never counted. Otherwise a presentation counts only
        // when the member is not talking, the channel is new, it was not already ringing, and 700
        // ms have passed. Example: a ring starting 500 ms after the last counted one is skipped.
        if (caller.isInQueue("OUTBOUND")) {
            dialling = true;
        } else {
            if (!isTalking() && incPresented && !oldRinging && (System.currentTimeMillis() > (lastPresented + 700))) {
                lastPresented = System.currentTimeMillis();
                setPresented(getPresented() + 1);
                memberStats.incRawPresented();
            }
        }

        // The direct-ringing channel is recorded once, and only for a channel that is not the
        // caller's own, its queued channel, or a local channel.
        if (this == caller.getDirectRingingAgent()
                && caller.getDirectRingingChannel() == null
                && !ringingChannel.equals(caller.getChannel())
                && !ringingChannel.isLocalChannel()
                && !ringingChannel.equals(caller.getQueuedChannel())) {
            log.info("Found ringing channel for directRingingAgent " + ringingChannel);
            caller.directRinging(this, ringingChannel);
        }

        if (!oldRinging) {
            onChangeRinging(false, true);
        }
        return oldCaller;
    }

    /**
     * This runs after a ringing entry is removed. With none left, dialling ends and the device
     * state returns to 0. Otherwise dialling stays true while any remaining ringing caller is in
     * "OUTBOUND".
     */
    private void setRingStatus () {
        log.info(getName() + " Setting ring status.");
        if (countRinging() == 0) {
            // If we don't have any more callers ringing, we aren't dialling.
            log.info (this + " has no more ringing callers.");
            dialling = false;
            // Device state 0 (unknown)
            setTalkStatus(0);
            return;
        }
        synchronized (ringingCallersByRingingChannel) {
            for (Iterator<ACDCaller> it = ringingCallersByRingingChannel.values().iterator();it.hasNext();) {
                ACDCaller caller = it.next();
                log.info("Caller is " + caller);
                if (caller.isInQueue("OUTBOUND")) {
                    log.info(getName() + " is still dialling.");
                    Helper.stack(log);
                    dialling = true;
                    return;
                }
            }
        }
        log.info(getName() + " is not dialling.");
        dialling = false;
    }

    /**
     * An unknown channel returns null but still passes through onChangeRinging. setRingStatus can
     * set talkStatus to 0, which may end ringing that was due to state 6 or 7.
     */
    public synchronized ACDCaller endRingingCallerByRingingChannel (Channel ringingChannel, boolean isLink) {
        ACDCaller ret = null;
        boolean oldRinging = isRinging();
        if (!debugRinging) log.info (getName() + " end ring on ringing channel " + ringingChannel);
        if (ringingCallersByRingingChannel != null) {
            synchronized (ringingCallersByRingingChannel) {
                if (ringingCallersByRingingChannel.containsKey(ringingChannel)) {
                    if (debugRinging) log.info (getName() + " end ring on ringing channel " + ringingChannel + " Before: " + ringingCallersByRingingChannel);
                    ret = (ACDCaller) ringingCallersByRingingChannel.remove(ringingChannel);
                    ringingChannel.endRingingAgent(this);
                    if (debugRinging) log.info (getName() + " end ring on ringing channel " + ringingChannel + " After: " + ringingCallersByRingingChannel);
                }
            }
        }

        if (ret == null) {
            if (debug) log.info("No caller found for " + ringingChannel);
        } else {
            log.info ("Got caller " + ret.getChannel() + " - calling endRingingCallerByCaller");
        }
        if (ret != null) {
            setRingStatus();
        }
        boolean newRinging = isRinging();
        onChangeRinging(oldRinging, newRinging, ringingChannel);
        return ret;
    }

    public THashMap<Channel, ACDCaller> getRingingCallers() {
        return ringingCallersByRingingChannel;
    }

    /**
     * This drives ringing only through the device state. Tracked ringing callers still keep
     * isRinging true after setRinging(false).
     */
    public void setRinging(boolean ringing) {
        boolean oldRinging = isRinging();
        if (ringing) {
            log.info (this + " Setting talkstatus to DEVICE_RINGING");
            setTalkStatus(6);
        } else {
            log.info (this + " Setting talkstatus to DEVICE_UNKNOWN");
            setTalkStatus(0);
        }
        boolean newRinging = isRinging();
        onChangeRinging(oldRinging, newRinging);
    }

    private boolean onChangeRinging(boolean oldRinging, boolean newRinging) {
        return onChangeRinging (oldRinging, newRinging, null);
    }

    /**
     * Returns true only when ringing actually changed. Example: a ring starting at 10:00:00.000
     * and ending at 10:00:03.200 while not talking adds 3200 to ringTotal. If the member is
     * talking when it ends, that time is dropped.
     */
    private boolean onChangeRinging(boolean oldRinging, boolean newRinging, Channel permittedChannel) {
        if (oldRinging == newRinging) return false;

        log.info ("Before: ringStart is " + ringStart + " ringTotal is " + ringTotal);
        if (!oldRinging && newRinging) {
            // Just became ringing - set ringStart
            if (!isTalking()) {
                ringStart = System.currentTimeMillis();
                log.info ("Ring start reset");
            } else {
                log.info ("Ring start while talking - ignoring.");
                ringStart = 0;
            }
        } else if (ringStart > 0) {
            // Just stopped ringing - calculate ring time interval
            long interval = System.currentTimeMillis() - ringStart;

            if (!isTalking()) {
                ringTotal += interval;
                log.info("Ring time " + interval + " - added to ringTotal " + ringTotal);
            } else {
                log.info ("Ignoring ring time " + interval + " - talking.");
            }
            ringStart = -1;
        } else {
            log.info("End of ring with no start - ignoring.");
        }
        log.info ("After: ringStart is " + ringStart + " ringTotal is " + ringTotal);
        return true;
    }

    public ACDFactory getFactory() {
        return factory;
    }

    /**
     * Values set before a factory existed are registered now. The member and its stats adopt the
     * factory's logger.
     */
    public void setFactory(ACDFactory factory) {
        log.info("Setting " + getName() + " acdFactory to " + factory);
        this.factory = factory;
        if (factory != null) {
            setLogger(factory.getLogger());
            if (outboundCallerID != null) factory.registerAgentByOutboundCallerID(this, outboundCallerID);
            if (extensionAndContext != null) {
                factory.registerAgentByExtensionAndContext(this, extensionAndContext);
            }
            if (device != null) {
                factory.registerAgentByDevice(this, device);
            }
        }
    }

    /**
     * Only the caller is used. The originator name and time are ignored.
     */
    public ACDCaller answer(String originatorName, ACDCaller caller, Date time) {
        return addCaller(caller);
    }

    public int countCallers () {
        if (callersByAgentChannel == null) return 0;
        synchronized (callersByAgentChannel) {
            return callersByAgentChannel.size();
        }
    }

    public int countCallers (String queueName) {
        return countCallers(queueName, 0);
    }

    /**
     * maxTalkTime is in seconds, and zero or less means no limit. A caller with getLeft of zero or
     * less always counts. Example: with 30, a caller whose getLeft is 20 s ago counts and one 40 s
     * ago does not.
     */
    public int countCallers (String queueName, double maxTalkTime) {
        if (callersByAgentChannel == null) return 0;
        // A null queue counts every connected caller, with no talk-time limit.
        if (queueName == null) return countCallers();        
        int ret = 0;
        long maxTalkTimeMillis = (long) (maxTalkTime * 1000);
        long now = System.currentTimeMillis();
        synchronized (callersByAgentChannel) {
            for (Iterator<ACDCaller> it = callersByAgentChannel.values().iterator();it.hasNext();) {
                ACDCaller caller = (ACDCaller) it.next();
                if (caller == null) {
                    log.warning("Null entry in callersByAgentChannel for " + getName());
                    continue;
                }

                if (queueName != null) {
                    if (queueName.equals(caller.getQueueName())) {
                        if (maxTalkTime <= 0) {
                            ret++;
                            continue;
                        }
                        if (caller.getLeft() <= 0) {
                            ret++;
                            continue;
                        }
                        if ((now - caller.getLeft()) < maxTalkTimeMillis) ret++;
                    }
                }
            }
            return ret;
        }
    }

    public String showCallers() {
        if (callersByAgentChannel == null) return "";
        synchronized (callersByAgentChannel) {
            return callersByAgentChannel.values().toString();
        }
    }

    /**
     * Returns the caller object actually stored, which can differ from the argument, or null when
     * none was associated.
     */
    public ACDCaller disassociateCaller(ACDCaller caller) {
        ACDCaller storedCaller = removeCaller(caller);
        if (storedCaller == null) {
            log.info("Caller " + caller + " is not associated with this agent " + this);
            return null;
        }
        if (storedCaller != caller) {
            log.info("Stored caller is " + storedCaller);
        }
        return storedCaller;
    }

    public void callEnd(ACDMonitor originator, ACDCaller caller, Date time, int reason) {
        log.info("End call between " + getName() + " and caller " + caller);

        ACDCaller storedCaller = disassociateCaller(caller);

        // Device states: 6 ringing, 0 unknown, 2 in use
        if (countCallers() == 0) {
            if (isRinging()) {
                setTalkStatus(6);
            } else {
                setTalkStatus(0);
            }
        } else {
            setTalkStatus(2);
        }

        // A caller unknown to this member stops here, so no last-hung-up record, pause reset or
        // stats are written.
        if (storedCaller == null) return;

        setLastHungup(storedCaller);

        boolean resetPauseTotal = true;

        // time must be non-null. pauseTotal resets unless the wrap-time caller is a different
        // stats caller whose wrap time has not yet been written. An open wrap-time caller leaves
        // both lastEnd and pauseTotal unchanged.
        if (getCallerForWrapTime() == null || (getCallerForWrapTime() != null && getCallerForWrapTime().isCallEnded())) {
            lastEnd = time.getTime();
            log.info("Caller for wrap time is " + getCallerForWrapTime());
            try {
                if (getCallerForWrapTime() != null && !getCallerForWrapTime().getChannel().equals(caller.getChannel()) && (getCallerForWrapTime() instanceof OrderlyStatsACDCaller)) {
                    OrderlyStatsACDCaller osWrapCaller = (OrderlyStatsACDCaller) getCallerForWrapTime();
                    if (!osWrapCaller.isWrapTimeWritten()) {
                        log.info ("Caller has not had wrap time written - not resetting PauseTotal");
                        resetPauseTotal = false;
                    }
                }
            } catch (Exception e) {
                log.log (Level.WARNING, "Exception with wrap time", e);
            }

            if (resetPauseTotal) {
                log.info("Setting pauseTotal to 0");
                pauseTotal = 0;
            } else {
                log.info ("Not resetting pauseTotal " + isTalking() + " " + resetPauseTotal);
            }
        } else {
            log.info("Caller " + getCallerForWrapTime() + " is not ended - not resetting Pause data");
        }

        // Call duration is added to the stats only when getLeft is positive and there is an
        // originator, keyed by the originator's name.
        if (caller.getLeft() > 0) {
            long callTime = System.currentTimeMillis() - caller.getLeft();
            log.info("Stats Call End with callTime " + callTime + ": " + caller);
            if (originator != null) memberStats.callEnd(originator.getName(), System.currentTimeMillis() - caller.getLeft());
        }
    }

    public String getAgentExtension() {
        return agentExtension;
    }

    /**
     * Changing from one non-null extension to another clears the device. The combined value is
     * rebuilt from both parts, so a missing context gives text such as "201@null".
     */
    private void setAgentExtension(String agentExtension) {
        log.info("Setting agent extension to " + agentExtension);

        if (agentExtension != null && !agentExtension.equals(this.agentExtension)) {
            if (this.agentExtension != null) {
                setDevice(null, true);
            }
        }
        this.agentExtension = agentExtension;

        extensionAndContext = agentExtension + '@' + agentContext;
    }

    public String getAgentContext() {
        return agentContext;
    }

    /**
     * Changing from one non-null context to another clears the device, as with the extension.
     */
    private void setAgentContext(String agentContext) {
        log.info("Setting agent context to " + agentContext);

        if (agentContext != null && !agentContext.equals(this.agentContext)) {
            if (this.agentContext != null) {
                setDevice(null, true);
            }
        }
        this.agentContext = agentContext;

        extensionAndContext = agentExtension + '@' + agentContext;
    }

    public String getDevice() {
        return device;
    }

    /**
     * Checks run in order: same device is a no-op, null to null is a no-op, then LINE members,
     * then non-local interfaces, then invalid devices are rejected. A null device is still
     * registered with the factory, then store() is called.
     */
    public void setDevice(String newDevice, boolean allowDahdi) {
        if (device != null && device.equals(newDevice)) {
            log.info(getName() + " already registered to " + newDevice);
            return;
        }

        if (device == null && newDevice== null) return;

        if (isLineAgent()) return;

        if (isInterface() && !isLocalInterface()) return;

        if (newDevice != null && !ACDFactory.isValidDevice(newDevice, allowDahdi, log)) return;

        log.info("Setting device for " + getName() + " to " + newDevice);

        Helper.stack(log);

        device = newDevice;
        if (getFactory() != null) {
            getFactory().registerAgentByDevice(this, newDevice);
        }
        store();
    }

    /**
     * A non-interface member that is logged out only saves a non-null value for later. A non-empty
     * value without '@' is ignored. Both registration paths need a non-null factory.
     */
    public void setExtensionAndContext(String newExtensionAndContext) {
        if (isLineAgent()) return;
        if (!isInterface() && !isLoggedIn() && newExtensionAndContext != null) {
            log.info("Agent is not logged in - storing " + newExtensionAndContext + " for future use.");
            lastExtensionAndContext = newExtensionAndContext;
            return;
        }

        if (newExtensionAndContext != null && newExtensionAndContext.equals(extensionAndContext)) {
            log.info("Agent " + getName() + " already available at " + newExtensionAndContext);
            return;
        }
        String oldExtensionAndContext = extensionAndContext;

        // Example: "201@agents" gives extension "201" and context "agents". A changed previous
        // value then also clears the device.
        if (newExtensionAndContext != null && !"".equals(newExtensionAndContext)) {
            int atIndex = newExtensionAndContext.indexOf('@');
            if (atIndex != -1) {
                setAgentExtension(newExtensionAndContext.substring(0, atIndex));
                setAgentContext(newExtensionAndContext.substring(atIndex + 1));
                extensionAndContext = newExtensionAndContext;
                getFactory().registerAgentByExtensionAndContext(this, newExtensionAndContext);
                if (oldExtensionAndContext != null && !"".equals(oldExtensionAndContext)) {
                    if (!oldExtensionAndContext.equals(newExtensionAndContext)) {
                        log.info("Extension and context have changed from " + oldExtensionAndContext + " to " + newExtensionAndContext + ": Resetting Device.");
                        setDevice(null, true);
                    }
                }
                return;
            }
        } else {
            // An empty string clears extension and context and is saved as
            // lastExtensionAndContext. A null clears them without saving.
            if (newExtensionAndContext != null) {
                lastExtensionAndContext = newExtensionAndContext;
            }
            setAgentExtension(null);
            setAgentContext(null);
            extensionAndContext = null;
            getFactory().registerAgentByExtensionAndContext(this, null);
            if (oldExtensionAndContext != null && !"".equals(oldExtensionAndContext)) {
                if (!oldExtensionAndContext.equals(newExtensionAndContext)) {
                    log.info("Extension and context have changed from " + oldExtensionAndContext + " to " + newExtensionAndContext + ": Resetting Device.");
                    setDevice(null, true);
                }
            }
        }
    }

    public String getExtensionAndContext() {
        return extensionAndContext;
    }

    public String getOutboundCallerID() {
        return outboundCallerID;
    }

    /**
     * Values that Helper.isUnknown rejects are stored and registered as null.
     */
    public void setOutboundCallerID(String callerID) {
        if (isLineAgent()) return;
        if (Helper.isUnknown(callerID)) {
            log.info("Attempt to register " + getName() + " on unknown " + callerID);
            callerID = null;
        }
        outboundCallerID = callerID;
        if (getFactory() != null) getFactory().registerAgentByOutboundCallerID (this, outboundCallerID);
    }

    public void setNeedsExtensionAndContext (boolean b) {
        needsExtensionAndContext = b;
    }

    public boolean needsExtensionAndContext () {
        return needsExtensionAndContext;
    }

    /**
     * The flag applies only to "Local/" members or a member with no name. Others always report
     * false.
     */
    public boolean isNoRelease() {
        if (name != null && !name.startsWith("Local/")) return false;
        return noRelease;
    }

    public void setNoRelease(boolean noRelease) {
        this.noRelease = noRelease;
    }

    public int getPresented() {
        return presented;
    }

    public void setPresented(int presented) {
        log.info(getName() + " setting presented to " + presented);

        this.presented = presented;
    }

    /**
     * Example: a pauseTotal of 45000 ms gives 45.0.
     */
    public double getWrapTime() {
        return pauseTotal / 1000.0;
    }

    public String getRingingUniqueID() {
        return ringingUniqueID;
    }

    public void setRingingUniqueID(String ringingUniqueID) {
        this.ringingUniqueID = ringingUniqueID;
    }

    public Date getWaitingSince() {
        return waitingSince;
    }

    /**
     * While paused, this is the later of the pause start and waitingSince. Example: paused at
     * 10:00 and a call hung up at 10:05 gives 10:05.
     */
    public Date getPausedSince() {
        if (lastPause == -1) return null;
        if (waitingSince != null) {
            return new Date(Math.max(lastPause, waitingSince.getTime()));
        } else if (lastPause != -1){
            return new Date(lastPause);
        } else {
            return null;
        }
    }

    public ACDMemberStats getMemberStats() {
        return memberStats;
    }

    public void setMemberStats(ACDMemberStats memberStats) {
        this.memberStats = memberStats;
    }

    public void fromShowQueue(String line, String queueName) {
         
    }

    public int getWrapCode() {
        return wrapCode;
    }
    
    public int getLastWrapCode() {
        return lastWrapCode;
    }

    /**
     * lastWrapCode is captured only when clearing to WRAPCODE_UNSET from a different code.
     * Example: OTHER then UNSET leaves lastWrapCode at OTHER.
     */
    public void setWrapCode(int wrapCode) {
        if (wrapCode == WRAPCODE_UNSET && this.wrapCode != wrapCode) {
            log.info (this + " Setting lastWrapCode to " + this.wrapCode);
            lastWrapCode = this.wrapCode;
        }
        log.info (this + " Setting wrapCode to " + wrapCode);
        this.wrapCode = wrapCode;
    }

    public TreeSet<String> getStaticForQueue() {
        // A copy is returned so callers cannot change the member's static set.
        return (TreeSet<String>) staticForQueue.clone();
    }

    /**
     * This acts only for interface members and needs a factory. A hunt-group queue is forced
     * static, and the pseudo-queue names are ignored.
     */
    public void setDynamic (String queueName, boolean isDynamic) {
        if (!isInterface()) return;
        if (getFactory().getMonitor(queueName) != null && getFactory().getMonitor(queueName).isHuntGroup()) {
            log.info ("Queue " + queueName + " is hunt group");
            isDynamic = false;
        }
        if ("INBOUND".equals(queueName) || "OUTBOUND".equals(queueName) || "INTERNAL".equals(queueName) || "IGNOREME".equals(queueName)) return;
        log.info("Marking " + getName() + " as dynamic agent: " + isDynamic + " for queue " + queueName);
        if (isDynamic) {
            staticForQueue.remove(queueName);
            dynamicForQueue.add(queueName);
        } else {
            log.info ("Marking " + getName() + " as static for " + queueName);
            staticForQueue.add(queueName);
            dynamicForQueue.remove(queueName);
        }
    }

    /**
     * Non-interface members are always dynamic. Interface members are dynamic when any queue is
     * dynamic or none is static.
     */
    public boolean isDynamic() {
        if (!isInterface()) return true;
        if (dynamicForQueue.size() > 0) return true;
        if (staticForQueue.size() == 0) return true;
        return false;
    }

    /**
     * An interface member is dynamic for a queue unless that queue was explicitly marked static.
     */
    public boolean isDynamic(String queueName) {
        if (!isInterface()) return true;
        if (!staticForQueue.contains(queueName)) return true;
        return false;
    }

    /**
     * The stats object receives the logger too. A stats object swapped in later by setMemberStats
     * gets it only on the next call.
     */
    public void setLogger (Logger log) {
        super.setLogger(log);
        memberStats.setLogger(log);
    }

    public ACDCaller getLastAnswered() {
        return lastAnswered;
    }

    public Date getLastRing () {
        return lastRing;
    }

    public ACDCaller getCallerByRingingChannel(Channel cand) {
        if (ringingCallersByRingingChannel == null) return null;
        synchronized (ringingCallersByRingingChannel) {
            return (ACDCaller)ringingCallersByRingingChannel.get(cand);
        }
    }

    /**
     * The wrap-time caller is the last hung-up caller, so callEnd reads the record it has just
     * stored.
     */
    public ACDCaller getCallerForWrapTime() {
        return getLastHungup();
    }

    public String getLoginStateInterface() {
        return loginStateInterface;
    }

    /**
     * An empty string is stored as null.
     */
    public void setLoginStateInterface(String loginStateInterface) {
        if ("".equals(loginStateInterface)) loginStateInterface = null;
        log.info(this + " setting loginStateInterface to " + loginStateInterface);
        this.loginStateInterface = loginStateInterface;
    }
}
