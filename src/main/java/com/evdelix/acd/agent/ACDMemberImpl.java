/*
 * Keeps the live state of one ACD agent: the queues it is logged in to and paused on, the calls
 * ringing it and the calls it has answered, how often it was presented, and the ring and wrap
 * (pause) time it has built up, with running figures mirrored into an ACDMemberStats object. For a
 * call, ringing() starts the ring timer and may count a presentation, endRinging() stops the
 * timer, answer() moves the ring time onto the caller, and end() records the last hung-up caller
 * and marks the start of wrap time. Pause periods are timed from the later of lastPause and
 * lastEnd and summed into pauseTotal. The agent's device, extension@context and outbound caller ID
 * are registered with the ACDFactory when they change and again in setFactory, so factory lookups
 * by any of them find this agent.
 */
package com.evdelix.acd.agent;

import com.evdelix.acd.call.Call;
import com.evdelix.acd.caller.ACDCaller;
import com.evdelix.acd.caller.HasInnerCaller;
import com.evdelix.acd.factory.ACDFactory;
import com.evdelix.acd.factory.ACDFactoryHelper;
import com.evdelix.acd.factory.Device;
import com.evdelix.acd.queue.ACDMonitor;
import com.evdelix.formatting.Helper;
import com.evdelix.orderlycalls.asterisk.manager.event.ManagerEvent;
import com.evdelix.orderlystats.acd.OrderlyStatsACDCaller;
import com.evdelix.util.KeyedHashSet;

import gnu.trove.map.hash.THashMap;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Agents order by name alone; because Comparable is used raw, compareTo casts its argument to
 * ACDMember and throws ClassCastException for anything else.
 */
public class ACDMemberImpl extends MemberImpl implements Comparable, ACDMember
{
    /**
     * Millisecond time of the last counted presentation, used by ringing() to ignore a second
     * count within 700 ms.
     */
    long lastPresented;
    /**
     * setDynamic keeps a queue name in at most one of staticForQueue and dynamicForQueue, moving
     * it from one to the other.
     */
    public TreeSet<String> staticForQueue = new TreeSet<String>();
    public TreeSet<String> dynamicForQueue = new TreeSet<String>();
    /**
     * When true, answer and end log the whole answered set before and after each change.
     */
    public static boolean showCallers = true;

    ACDMemberStats memberStats = new ACDMemberStats();
    static boolean debugRinging = true;
    private Device receivedStateInterface = null;

    boolean debug = false;

    private ACDFactory factory;
    private Date lastRing;

    /**
     * Overall presented counter, kept apart from the per-queue counts in presentedByQueue and
     * bumped only by ringing().
     */
    int presented;
    ACDCaller lastAnswered;

    /**
     * Sentinel wrap codes; UNSET means no code, and setWrapCode copies the current code into
     * lastWrapCode whenever it is reset to UNSET.
     */
    public static final int WRAPCODE_UNSET = -65536;
    public static final int WRAPCODE_AUTOPAUSE = 4820384;
    public static final int WRAPCODE_OTHER = 329347;
    public static final int WRAPCODE_MANAGER = 3834739;

    /**
     * Created lazily by queuePresent; while it is null setPresented(queue, n) does nothing and
     * getPresented(queue) returns -1 rather than 0.
     */
    public THashMap<Object, Integer> presentedByQueue = null;
    /**
     * Created lazily by setLastHungup and dropped again by purge; holds the cloned caller per
     * queue name.
     */
    public THashMap<String, ACDCaller> lastHungUpByQueue = null;

    /**
     * Calls the agent is currently talking to; null and empty both mean not talking, and it is
     * created by setName, getAnswered or answer.
     */
    public KeyedHashSet<Call> answered = null;
    /**
     * Holds null when nothing rings, a single Call when one call rings, or a KeyedHashSet of Calls
     * when several do; addToRinging and removeFromRinging switch between these forms, and every
     * reader must handle all three.
     */
    public Object ringing = null;

    private Device device;

    /**
     * Queue name to monitor; hunt-group monitors are stored here but are not enough for
     * isLoggedIn() to return true.
     */
    private THashMap<String, ACDMonitor> loggedInByQueue = new THashMap();

    /**
     * Queue names the agent is paused on, with "ALLQUEUES" standing for a pause given with no
     * queue; getPaused hands out this same set.
     */
    private CopyOnWriteArraySet<String> pausedByQueue = new CopyOnWriteArraySet();

    /**
     * Extension@context kept while the agent is not logged in, applied by setLoggedIn when an
     * Agent/ member logs in without one.
     */
    private String pendingExtensionAndContext = null;

    ManagerEvent queueMemberEvent = null;
    private String acdQueueName;
    private String outboundCallerID;
    private String ringingUniqueID;
    private boolean dialling = false;
    private boolean noRelease = false;
    /**
     * Starts at -1, so isReady stays false until a status arrives; isReady accepts only 0 or 1,
     * and the code's own logs call 6 DEVICE_RINGING and 0 DEVICE_UNKNOWN.
     */
    private int talkStatus = -1;
    /**
     * Milliseconds of pause time summed since end() last reset it; getWrapTime reports it in
     * seconds.
     */
    long pauseTotal = 0;
    /**
     * Millisecond start of the current pause period, or -1 after setPaused has seen the agent
     * become fully unpaused.
     */
    public long lastPause = -1;
    /**
     * Millisecond time at which end() last started a wrap period; pause intervals are measured
     * from the later of this and lastPause.
     */
    public long lastEnd = -1;
    long lastRung = -1;
    /**
     * Milliseconds of ringing gathered by onChangeRinging while not talking, handed to the caller
     * and the stats by answer and then zeroed.
     */
    long ringTotal = 0;
    /**
     * -1 means no ring is being timed, 0 means ringing began while talking and will not be
     * counted, and a positive value is the ring start in milliseconds.
     */
    long ringStart = -1;
    private ACDCaller lastHungup;
    /**
     * Reset on each login change and on each hangup while logged in; null while the agent is
     * logged out.
     */
    private Date waitingSince = new Date();

    String agentExtension;
    String agentContext;
    private String extensionAndContext;
    private boolean needsExtensionAndContext = false;

    private int wrapCode = ACDMemberImpl.WRAPCODE_UNSET;

    private int lastWrapCode = ACDMemberImpl.WRAPCODE_UNSET;

    @Override
    public boolean isLineAgent()
    {
        // The member named "LINE" is special throughout: it is always logged in, never paused, and
        // ignores changes to pause, login, device, extension and caller ID.
        if ("LINE".equals(this.getName())) {
            return true;
        }

        return false;
    }

    /**
     * Register that a caller was presented to this agent for queue queueName.
     */
    @Override
    public void queuePresent(String queueName)
    {
        // Presentations that arrive while the agent already has an answered call are not counted.
        if (isTalking()) {
            return;
        }

        if (queueName == null) {
            return;
        }

        // The map must exist before setPresented is called, because setPresented ignores a null
        // map.
        if (presentedByQueue == null) {
            presentedByQueue = new THashMap();
        }

        // A queue with no entry counts as 0, so its first presentation stores 1; an entry of 4
        // becomes 5.
        Integer iInt = presentedByQueue.get(queueName);
        int i = 0;
        if (iInt != null) {
            i = iInt;
        }

        i++;
        this.setPresented(queueName, i);
        memberStats.present(queueName);
    }

    @Override
    public void setPresented(String queueName, int i)
    {
        if (presentedByQueue == null) {
            return;
        }

        log.info(this.getName() + " Setting presented for " + queueName + " to " + i);
        presentedByQueue.put(queueName, i);
    }

    @Override
    public int getPresented(String queueName)
    {
        // -1 tells "never presented for any queue" apart from 0, which means other queues were
        // counted but not this one.
        if (presentedByQueue == null) {
            return -1;
        }

        Integer iInt = presentedByQueue.get(queueName);
        int ret = 0;
        if (iInt != null) {
            ret = iInt;
        }

        log.info(this.getName() + " presented for " + queueName + " is " + ret);
        return ret;
    }

    /**
     * Set the talk status.
     */
    @Override
    public void setTalkStatus(int status)
    {
        // Only a change is logged; the value is stored every time.
        if (talkStatus != status) {
            log.info(this + " Setting " + name + " status to " + status);
        }
        talkStatus = status;
    }

    @Override
    public int getTalkStatus()
    {
        return talkStatus;
    }

    /**
     * Returns true if the agent is ready to receive a call, that is:
     * (1) Agent is logged in to at least one queue.
     * (2) Agent's talk status is 0 or 1.
     * (3) Agent is not paused for any queue.
     */
    @Override
    public boolean isReady()
    {
        // Unlike isWaiting, readiness depends on the reported talk status rather than on the
        // answered and ringing calls, so an agent with status 1 and a ringing call can still be
        // ready.
        if (!this.isLoggedIn()) {
            return false;
        }

        if ((talkStatus != 0) && (talkStatus != 1)) {
            return false;
        }

        if (this.isPaused()) {
            return false;
        }

        return true;
    }

    /**
     * Returns true if the agent is waiting and ready to receive a call, that is:
     * (1) Agent is logged in to at least one queue.
     * (2) Agent is not talking.
     * (3) Agent is not paused at all.
     * (4) Agent is not currently ringing.
     */
    @Override
    public boolean isWaiting()
    {
        // A hunt-group login alone does not count here, because isLoggedIn() skips hunt-group
        // monitors.
        if (!this.isLoggedIn()) {
            return false;
        }

        if (isTalking()) {
            return false;
        }

        if (this.isPaused()) {
            return false;
        }

        if (this.isRinging()) {
            return false;
        }

        return true;
    }

    /**
     * Checks to see whether the agent is available to be presented to, that is:
     * (1) Agent is logged in to at least one queue.
     * (2) Agent is not paused for any queue,
     * although (s)he could be ringing.
     *
     * To see whether the agent is both available and not ringing, use
     * {@link #isWaiting()}.
     */
    @Override
    public boolean isActive()
    {
        // Ringing and talking are both ignored, so an active agent may be busy on a call.
        if (!this.isLoggedIn()) {
            return false;
        }

        if (this.isPaused()) {
            return false;
        }

        return true;
    }

    /**
     * Return the agent's name.
     */
    @Override
    public String toString()
    {
        return this.getName();
    }

    @Override
    public boolean isDialling()
    {
        return dialling;
    }

    /**
     * Retrieve a reference to the caller that most recently hung up on
     * this agent.
     */
    @Override
    public ACDCaller getLastHungup()
    {
        return lastHungup;
    }

    /**
     * Retrieve a reference to the caller that most recently hung up on
     * this agent for the given queue.
     */
    @Override
    public ACDCaller getLastHungup(String queueName)
    {
        // The stored caller is the clone made by setLastHungup, keyed by the queue name it chose.
        if (lastHungUpByQueue == null) {
            return null;
        }

        return lastHungUpByQueue.get(queueName);
    }

    @Override
    public void setPenalty(String queueName, int penalty)
    {
        return;
    }

    /**
     * Remember that we just hung up on a particular caller.
     */
    @Override
    public void setLastHungup(ACDCaller lastCaller)
    {
        if (lastCaller == null) {
            return;
        }

        log.info(this.getName() + " Setting lastHungup to " + lastCaller);

        if (lastHungUpByQueue == null) {
            lastHungUpByQueue = new THashMap();
        }

        // The queue name is read from the caller as passed in, before any inner caller is
        // unwrapped, so a wrapper's queue is kept unless a stats queue name overrides it.
        String queueName = lastCaller.getQueueName();

        // A wrapper caller is replaced by its inner caller when it has one, so the stats caller
        // inside is what gets stored.
        if (lastCaller instanceof HasInnerCaller) {
            HasInnerCaller shell = (HasInnerCaller) lastCaller;
            log.info("Shell inner caller is " + shell.getInnerCaller());

            if (shell.getInnerCaller() != null) {
                lastCaller = (ACDCaller) shell.getInnerCaller();
            }
        }

        // A non-empty stats queue name wins over the caller's own queue name when choosing the map
        // key.
        if (lastCaller instanceof OrderlyStatsACDCaller) {
            OrderlyStatsACDCaller osLastCaller = (OrderlyStatsACDCaller) lastCaller;

            if ((osLastCaller.getStatsQueueName() != null) && !"".equals(osLastCaller.getStatsQueueName())) {
                queueName = osLastCaller.getStatsQueueName();
            }
        }

        // Clone the hungup caller so that its state isn't changed.
        ACDCaller lastCallerBeforeClone = lastCaller;

        try {
            // The stats clone is marked as ended, and its entry timestamp, read before
            // setCallEnded, is written back so that marking the call ended does not lose the entry
            // time.
            if (lastCaller instanceof OrderlyStatsACDCaller) {
                OrderlyStatsACDCaller osLastCaller = (OrderlyStatsACDCaller) (((OrderlyStatsACDCaller) lastCaller).clone());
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

        // A hangup while logged in starts a fresh waiting period.
        if (isLoggedIn()) {
            waitingSince = new Date();
            log.info(this.getName() + " setting waitingSince to " + waitingSince);
        }

        // With no queue name the caller is still kept as lastHungup, just not per queue.
        if (queueName != null) {
            lastHungUpByQueue.put(queueName, lastCaller);
        } else {
            log.severe("Caller " + lastCaller + " has no queueName!");
        }
    }

    @Override
    public int compareTo(Object o)
    {
        // Ordering uses names only, so two members with the same name compare as equal.
        ACDMember other = (ACDMember) o;

        return this.getName().compareTo(other.getName());
    }

    /**
     * Called when a caller is answered.
     *
     * Add the wrap time which has just ended to the total wrap time.
     */
    @Override
    public void onAnswerWhilePaused(String queueName)
    {
        // The interval runs from the later of the pause start and the last call end, so time
        // before a call ended is not counted twice; with lastPause 1,000, lastEnd 5,000 and now
        // 9,000, startTime is 5,000 and 4,000 ms is added.
        long startTime = Math.max(lastPause, lastEnd);
        long interval = System.currentTimeMillis() - startTime;

        pauseTotal += interval;
        memberStats.setTotalWrap(memberStats.getTotalWrap() + interval);

        log.info("Start time is " + new Date(startTime) + " duration " + interval + " total " + pauseTotal);
        // Restarting lastPause here keeps the agent paused while making the next interval begin at
        // this answer.
        lastPause = System.currentTimeMillis();
        log.info(this.getName() + " Setting lastPause to " + new Date(lastPause));
    }

    /**
     * Register an agent as being paused or unpaused for a particular queue.
     */
    @Override
    public void setPaused(boolean paused, String queueName)
    {
        log.info("Setting paused " + paused + ":" + queueName + " " + this);

        // Overall pause state is captured before the change so the timing below reacts only to
        // transitions between unpaused and paused.
        boolean oldPaused = this.isPaused();

        if ("LINE".equals(this.getName())) {
            return;
        }

        // Unpausing with no queue clears every queue pause, not only the "ALLQUEUES" entry.
        if ((queueName == null) && (!paused)) {
            pausedByQueue.clear();
        }

        if (queueName == null) {
            queueName = "ALLQUEUES";
        }

        if (paused) {
            pausedByQueue.add(queueName);
        } else {
            pausedByQueue.remove(queueName);
        }

        boolean newPaused = this.isPaused();

        // Adding a second queue pause while already paused leaves lastPause and the wrap code
        // alone; only the first pause starts timing.
        if (!oldPaused) {
            if (newPaused) {
                lastPause = System.currentTimeMillis();
                log.info(this.getName() + " Setting lastPause to " + new Date(lastPause));

                // A wrap code set before the pause is kept; otherwise the pause is tagged
                // WRAPCODE_OTHER.
                if (this.getWrapCode() == ACDMemberImpl.WRAPCODE_UNSET) {
                    this.setWrapCode(ACDMemberImpl.WRAPCODE_OTHER);
                }
            }
        } else if (!newPaused) {
            // Clearing the wrap code makes setWrapCode save the old code as lastWrapCode; then,
            // for example, lastPause 10,000, lastEnd 8,000 and now 16,000 add 6,000 ms to
            // pauseTotal and the stats.
            this.setWrapCode(ACDMemberImpl.WRAPCODE_UNSET);

            long startTime = Math.max(lastPause, lastEnd);
            long interval = System.currentTimeMillis() - startTime;
            pauseTotal += interval;
            memberStats.setTotalWrap(memberStats.getTotalWrap() + interval);
            log.info("Start time is " + new Date(startTime) + " duration " + interval + " total " + pauseTotal);
            lastPause = -1;
            log.info(this.getName() + " Setting lastPause to " + new Date(lastPause));
        }
    }

    @Override
    public boolean isPaused(String queueName)
    {
        if ("LINE".equals(this.getName())) {
            return false;
        }

        if (queueName == null) {
            queueName = "ALLQUEUES";
        }

        // Only an exact entry matches, so a pause stored as "ALLQUEUES" does not make
        // isPaused("Q1") true; use isPaused() for any pause.
        if (pausedByQueue.contains(queueName)) {
            return true;
        }

        return false;
    }

    @Override
    public boolean isPaused()
    {
        if ("LINE".equals(this.getName())) {
            return false;
        }

        if (pausedByQueue.size() == 0) {
            return false;
        }

        return true;
    }

    @Override
    public boolean isRinging()
    {
        // Talk status 6 or 7 counts as ringing even when no Call is held in the ringing field.
        if ((this.getTalkStatus() == 6) || (this.getTalkStatus() == 7) || (this.countRinging() > 0)) {
            return true;
        }

        return false;
    }

    @Override
    public int countRinging()
    {
        if (ringing == null) {
            return 0;
        }

        // A single Call is stored bare, not in a collection, so it counts as 1.
        if (ringing instanceof Call) {
            return 1;
        }

        return ((Collection) ringing).size();
    }

    @Override
    public THashMap<String, ACDMonitor> getLoggedIn()
    {
        // The live map is returned, so changes made through it change this agent's login state.
        return loggedInByQueue;
    }

    @Override
    public Set<String> getPaused()
    {
        // The live set is returned, so changes made through it change this agent's pause state.
        return pausedByQueue;
    }

    @Override
    public boolean isLoggedIn(String queueName)
    {
        if ("LINE".equals(this.getName())) {
            return true;
        }

        // No queue means the "ALLQUEUES" entry.
        if (queueName == null) {
            queueName = "ALLQUEUES";
        }

        // Unlike isLoggedIn(), a hunt-group entry counts here.
        if (loggedInByQueue.get(queueName) != null) {
            return true;
        }

        // INBOUND and OUTBOUND are treated as logged in for every agent even though setLoggedIn
        // refuses to log in to them.
        if (("INBOUND".equals(queueName)) || ("OUTBOUND".equals(queueName))) {
            return true;
        }

        return false;
    }

    @Override
    public boolean isLoggedIn()
    {
        if ("LINE".equals(this.getName())) {
            return true;
        }

        if (loggedInByQueue.keySet().size() == 0) {
            return false;
        }

        // Only monitors that are not hunt groups count as logged in.
        for (ACDMonitor mon : loggedInByQueue.values()) {
            if (!mon.isHuntGroup()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void setLoggedIn(boolean loggedIn, int penalty, ACDMonitor queue)
    {
        Helper.stack(log);

        String queueName = queue.getName();

        log.info(this.getName() + " logged in to " + queueName + ": " + loggedIn);

        if ("LINE".equals(this.getName())) {
            return;
        }

        if (queueName == null) {
            log.severe("Cannot log in to null queue.");
            return;
        }

        // These names can never be logged in to; each attempt is logged as severe and ignored.
        if (("INBOUND".equals(queueName)) || ("OUTBOUND".equals(queueName)) || ("INTERNAL".equals(queueName))) {
            log.severe("Cannot log in to " + queueName);
            return;
        }

        // A repeat login or logout for the same queue returns early, before any registration or
        // waitingSince change.
        boolean oldLoggedIn = this.isLoggedIn(queueName);

        if (oldLoggedIn == loggedIn) {
            log.info("No change to logged in for " + this.getName() + " with " + queueName + ": " + loggedIn + " - returning.");
            return;
        }

        // Membership of a hunt group is always recorded as static for that queue.
        if (queue.isHuntGroup()) {
            log.info(queueName + " is hunt group.");
            this.setDynamic(queueName, false);
        }

        if (loggedIn) {
            loggedInByQueue.put(queueName, queue);
        } else {
            loggedInByQueue.remove(queueName);
        }

        // Another member registered on a device built from this member's name is detached, and a
        // Local/ one also loses its extension@context, so one device maps to one agent.
        ACDMember oldAgent = this.getFactory().getAgentByDevice(Device.make(this.getName()));

        if ((oldAgent != this) && (oldAgent != null)) {
            log.info("Clearing old agent " + oldAgent.getName() + " from agentsByInterface on " + this.getName());

            // Clear out their interface, so we can't have two.
            oldAgent.setDevice(null, true);

            if (oldAgent.getName().startsWith("Local/")) {
                log.info("Clearing old agent " + oldAgent.getName() + " from agentsByExtensionAndContext");
                oldAgent.setExtensionAndContext(null);
            }
        }

        if (!loggedIn) {
            // When logging out leaves only the "ALLQUEUES" entry, that entry is dropped as well.
            if ((loggedInByQueue.keySet().size() == 1) && (loggedInByQueue.keySet().contains("ALLQUEUES"))) {
                loggedInByQueue.remove("ALLQUEUES");
            }
        }

        log.info(this + "Logged in " + this.isLoggedIn() + " " + loggedIn + " extenAndContext " + extensionAndContext + " pending " + this.getPendingExtensionAndContext());

        // On login without an extension@context, an Agent/ member uses its pending value and a
        // Local/ member takes its name after "Local/", so "Local/200@sales" gives "200@sales".
        if ((this.getName().startsWith("Local/")) || (this.getName().startsWith("Agent/"))) {
            if (loggedIn && (extensionAndContext == null)) {
                if (this.getName().startsWith("Agent/")) {
                    if (pendingExtensionAndContext != null) {
                        this.setExtensionAndContext(pendingExtensionAndContext);
                    }
                } else {
                    this.setExtensionAndContext(this.getName().substring(6));
                }
            } else if (!this.isLoggedIn()) {
            }
        }

        // Once fully logged out, the outbound caller ID is cleared and unregistered unless
        // ACDFactoryHelper.handleLoggedOff is set.
        if (!ACDFactoryHelper.handleLoggedOff && !this.isLoggedIn()) {
            this.setOutboundCallerID(null);
        }

        // Every login change restarts the waiting period, or clears it when no login remains that
        // isLoggedIn() counts.
        if (!this.isLoggedIn()) {
            waitingSince = null;
        } else {
            waitingSince = new Date();
            log.info(this.getName() + " 2setting waitingSince to " + waitingSince);
        }
    }

    @Override
    public Collection<Call> getAnswered()
    {
        if (answered == null) {
            initAnswered();
        }

        // The set is cast through a raw Collection to return it as a collection of Calls; it is
        // the live set, not a copy.
        return (Collection<Call>) (Collection) answered;
    }

    /**
     * Add a call to this Agent's "talking to" list.
     */
    private boolean answer(Call call)
    {
        log.info("Answer Adding to " + this.getName() + " " + call);

        if (showCallers) {
            log.info("Before Add: " + answered);
        }

        // The set is normally created by setName, so this covers members used before a name was
        // set.
        if (answered == null) {
            answered = new KeyedHashSet(this.getName() + ".answered");
        }

        // The same Call twice is rejected, and so is a different Call carrying the same caller
        // object, compared by identity.
        if (answered.contains(call)) {
            log.info("Already answered " + call);

            return false;
        }

        ACDCaller caller = call.getCaller();

        log.info("Caller is " + caller);

        for (Call answeredCall : answered) {
            log.info("In answered: " + answeredCall);

            if (answeredCall.getCaller() != null) {
                if (answeredCall.getCaller() == call.getCaller()) {
                    log.info("This caller is already talking to this agent - not adding.");
                    return false;
                }
            }
        }

        log.info("Ringstart is " + ringStart + " ringTotal is " + ringTotal);

        // ringTotal is in milliseconds and ring time in seconds, so 2,500 ms adds 2.5 to the
        // caller; the agent's total is then zeroed so the next call starts from nothing.
        caller.setRingTime(caller.getRingTime() + (ringTotal / 1000.0));
        memberStats.incTotalRing(ringTotal);
        log.info("Setting agent's ringTotal to 0");
        ringTotal = 0;

        boolean added = answered.add(call);

        if (!added) {
            log.info("Call already added " + call);
        } else {
            // Answer statistics are counted only when the call was really added.
            memberStats.answer(call.getQueueName());
        }

        if (showCallers) {
            log.info("After Add: " + answered);
        }

        // lastAnswered is updated even when the set reports the call as already present.
        lastAnswered = caller;
        return added;
    }

    /**
     * Remove a caller from this Agent's "talking to" list.
     */
    private boolean end(Call call)
    {
        // A call with no agent is refused before the answered set is touched.
        if (call.getAgent() == null) {
            log.severe("Call has no agent!");
            return false;
        }

        boolean ret = false;
        log.info("Removing call from agent " + this + " " + call);

        if (showCallers) {
            log.info("Before remove: " + answered);
        }

        if (answered == null) {
            return false;
        }

        // Removal depends on the set's own idea of equality; the talk status is updated afterwards
        // by the public end method.
        ret = answered.remove(call);

        if (showCallers) {
            log.info("After remove: " + answered);
        }

        return ret;
    }

    @Override
    public boolean isTalkingTo(ACDCaller caller)
    {
        if (caller == null) {
            return false;
        }

        // This looks at the caller's own connected agent, not at the answered set, unlike
        // isTalkingTo(Call).
        if (caller.getConnectedAgent() == this) {
            return true;
        }

        return false;
    }

    @Override
    public boolean isTalking()
    {
        if (answered == null) {
            return false;
        }

        if (answered.size() > 0) {
            return true;
        }

        return false;
    }

    @Override
    public String getACDQueueName()
    {
        return acdQueueName;
    }

    @Override
    public void setACDQueueName(String acdQueueName)
    {
        this.acdQueueName = acdQueueName;
    }

    private void initAnswered()
    {
        answered = new KeyedHashSet(this.getName() + ".answered");
    }

    @Override
    public void purge()
    {
        log.info("Purging agent " + name);
        // Calls, logins, pauses and per-queue hangups are reset; presented counts, statistics,
        // wrap state and device registrations are left as they were.
        answered = null;
        ringing = null;
        loggedInByQueue = new THashMap();
        pausedByQueue = new CopyOnWriteArraySet();
        lastHungUpByQueue = null;
    }

    @Override
    public ManagerEvent getQueueMemberEvent()
    {
        return queueMemberEvent;
    }

    @Override
    public void setQueueMemberEvent(ManagerEvent queueMemberEvent)
    {
        this.queueMemberEvent = queueMemberEvent;
    }

    @Override
    public void setName(String name)
    {
        // A set is created only when none exists, so an existing answered set keeps the label made
        // from the old name.
        super.setName(name);

        if (answered == null) {
            answered = new KeyedHashSet(this.getName() + ".answered");
        }
    }

    private boolean addToRinging(Call call)
    {
        if (call == null) {
            return false;
        }

        // The first ringing call is stored bare; a second distinct call turns the field into a set
        // holding both.
        if (ringing == null) {
            ringing = call;
            return true;
        }

        if (ringing instanceof Call) {
            // Ringing again with the same single call adds nothing and returns false.
            if (call.equals(ringing)) {
                return false;
            }

            KeyedHashSet<Call> cRinging = new KeyedHashSet(this.getName() + ".ringing");
            cRinging.add((Call) ringing);
            cRinging.add(call);
            ringing = cRinging;
            return true;
        }

        Collection cRinging = (Collection) ringing;

        // With a set already in place, a duplicate is rejected by the set's add returning false.
        return cRinging.add(call);
    }

    private boolean removeFromRinging(Call call)
    {
        if (call == null) {
            return false;
        }

        if (ringing == null) {
            return false;
        }

        if (ringing instanceof Call) {
            if (call.equals(ringing)) {
                ringing = null;
                return true;
            }

            return false;
        }

        Collection cRinging = (Collection) ringing;
        boolean ret = cRinging.remove(call);

        // When a removal leaves one call, the field goes back to that bare Call so countRinging
        // and setRingStatus see the single-call form.
        if (cRinging.size() == 1) {
            ringing = cRinging.iterator().next();
        }

        return ret;
    }

    @Override
    public boolean ringing(Call oldCall, Call newCall)
    {
        if (newCall == null) {
            log.info("Not suitable for ringing " + newCall);
            return false;
        }

        // The count and ringing state are taken before any change so that presentation counting
        // and the ring timer react only to the agent starting to ring.
        int oldNumRinging = this.countRinging();
        boolean oldRinging = this.isRinging();

        if (debugRinging) {
            log.info(this.getName() + " rung by call " + newCall);

            if (oldCall != null) {
                log.info("Replacing old call " + oldCall);
            }
        }

        lastRing = new Date();

        boolean ret = false;
        boolean incPresented = true;
        boolean replacing = false;

        // The old call is swapped out only if it is actually ringing this agent, and a swap never
        // counts as a new presentation.
        if ((oldCall != null) && (this.isBeingRungBy(oldCall))) {
            replacing = true;
            this.removeFromRinging(oldCall);
        }

        ret = this.addToRinging(newCall);

        if (!ret) {
            incPresented = false;
        }

        if (replacing) {
            incPresented = false;
        }

        ACDCaller caller = newCall.getCaller();

        log.info(this.isTalking() + " " + incPresented + " " + oldNumRinging);

        // A ringing call whose caller is in OUTBOUND means the agent is dialling out.
        if ((caller != null) && caller.isInQueue("OUTBOUND")) {
            dialling = true;
        }

        // A presentation counts only when the agent is not talking, the call is new, nothing else
        // was ringing, and over 700 ms have passed; with lastPresented 10,000 a ring at 10,500 is
        // skipped and one at 10,800 counts.
        if ((!this.isTalking()) && (incPresented) && (oldNumRinging == 0) && (System.currentTimeMillis() > (lastPresented + 700))) {
            log.info("Incing presented");
            lastPresented = System.currentTimeMillis();

            this.setPresented(this.getPresented() + 1);
            memberStats.incRawPresented();
        }

        // Only a change from not ringing starts the ring timer; further calls on an already
        // ringing agent leave ringStart alone.
        if (!oldRinging) {
            this.onChangeRinging(false, true);
        }

        return ret;
    }

    private void setRingStatus()
    {
        log.info(this.getName() + " Setting ring status.");

        int numRinging = this.countRinging();

        // With nothing left ringing, the agent stops dialling and its talk status drops to 0.
        if (numRinging == 0) {
            log.info(this + " has no more ringing callers.");
            dialling = false;
            this.setTalkStatus(0);
            return;
        }

        // One ringing call is stored bare, so the field can be cast straight to Call.
        if (numRinging == 1) {
            Call call = (Call) ringing;

            ACDCaller caller = call.getCaller();

            log.info("Caller is " + caller);

            if (caller == null) {
                log.warning("Caller is null for call " + call);
            } else {
                if (caller.isInQueue("OUTBOUND")) {
                    log.info(this.getName() + " is still dialling.");
                    dialling = true;
                    return;
                }
            }

            log.info(this.getName() + " is not dialling.");
            dialling = false;
            return;
        }

        Collection cRinging = (Collection) ringing;

        // With several calls, any one whose caller is in OUTBOUND keeps the agent marked as
        // dialling.
        for (Iterator it = cRinging.iterator(); it.hasNext();) {
            Call call = (Call) it.next();
            ACDCaller caller = call.getCaller();

            log.info("Caller is " + caller);

            if ((caller != null) && caller.isInQueue("OUTBOUND")) {
                log.info(this.getName() + " is still dialling.");
                dialling = true;
                return;
            }
        }

        log.info(this.getName() + " is not dialling.");
        dialling = false;
        return;
    }

    @Override
    public boolean endRinging(Call call, boolean isLink)
    {
        boolean ret = false;

        // Ringing state is read before removal so onChangeRinging can stop the ring timer on the
        // change to not ringing.
        boolean oldRinging = this.isRinging();

        if (debugRinging) {
            log.info(this.getName() + " end ring from call " + call);
            Helper.stack(log);
        }

        // With nothing ringing the method returns at once and the ring timer is left untouched.
        if (ringing == null) {
            return false;
        }

        // Removal returns false for a call that was not ringing this agent, and then setRingStatus
        // is skipped.
        ret = this.removeFromRinging(call);

        if ((!ret) && (debug)) {
            log.info("Call was not ringing " + call);
        }

        if (ret) {
            // Set ring status so that OUTBOUND can see whether the agent is still dialling.
            this.setRingStatus();
        }

        boolean newRinging = this.isRinging();

        this.onChangeRinging(oldRinging, newRinging);

        return ret;
    }

    @Override
    public Object getRinging()
    {
        return ringing;
    }

    private void setRinging(boolean ringing)
    {
        // The talk status alone drives isRinging here, with 6 for ringing and 0 otherwise, and
        // onChangeRinging times the change.
        boolean oldRinging = this.isRinging();

        if (ringing) {
            log.info(this + " Setting talkstatus to DEVICE_RINGING");
            this.setTalkStatus(6);
        } else {
            log.info(this + " Setting talkstatus to DEVICE_UNKNOWN");
            this.setTalkStatus(0);
        }

        boolean newRinging = this.isRinging();

        this.onChangeRinging(oldRinging, newRinging);
    }

    private boolean onChangeRinging(boolean oldRinging, boolean newRinging)
    {
        // No change in ringing state means no timing change, and false is returned.
        if (oldRinging == newRinging) {
            return false;
        }

        log.info("Before: ringStart is " + ringStart + " ringTotal is " + ringTotal);

        if ((!oldRinging) && (newRinging)) {
            // Take note that we started ringing; update ringTotal when we learn we've stopped ringing.
            if (!isTalking()) {
                // A start while talking is recorded as 0, so the matching stop finds no positive
                // start and adds nothing.
                ringStart = System.currentTimeMillis();
                log.info("Ring start reset");
            } else {
                log.info("Ring start while talking - ignoring.");
                ringStart = 0;
            }
        } else {
            // Update ringTotal with a record of the time for which we were ringing.
            if (ringStart > 0) {
                // A ring that started at 20,000 and stops at 23,500 adds 3,500 ms, but only if the
                // agent is not talking when it stops.
                long interval = System.currentTimeMillis() - ringStart;

                if (!isTalking()) {
                    ringTotal += interval;
                    log.info("Ring time " + interval + " - added to ringTotal " + ringTotal);
                } else {
                    log.info("Ignoring ring time " + interval + " - talking.");
                }

                // Resetting to -1 stops a later stop event from counting the same ring again.
                ringStart = -1;
            } else {
                log.info("End of ring with no start - ignoring.");
            }
        }

        log.info("After: ringStart is " + ringStart + " ringTotal is " + ringTotal);

        return true;
    }

    @Override
    public ACDFactory getFactory()
    {
        return factory;
    }

    @Override
    public void setFactory(ACDFactory factory)
    {
        log.info("Setting " + this.getName() + " acdFactory to " + factory);
        this.factory = factory;

        if (factory != null) {
            // The factory's logger is passed on to this member and its statistics.
            this.setLogger(factory.getLogger());

            // Identifiers set before a factory was attached are registered now, so setters may run
            // before or after setFactory.
            if (outboundCallerID != null) {
                factory.registerAgentByOutboundCallerID(this, this.outboundCallerID);
            }

            if (extensionAndContext != null) {
                factory.registerAgentByExtensionAndContext(this, this.extensionAndContext);
            }

            if (device != null) {
                factory.registerAgentByDevice(this, this.device);
            }
        }
    }

    @Override
    public boolean answer(ACDMonitor originator, Call call, Date time)
    {
        // The originator and time are not used; only the call is recorded.
        return this.answer(call);
    }

    @Override
    public int countAnswered()
    {
        if (answered == null) {
            return 0;
        }

        return answered.size();
    }

    @Override
    public int countAnswered(String queueName)
    {
        return this.countAnswered(queueName, 0.0);
    }

    @Override
    public int countAnswered(String queueName, double maxTalkTime)
    {
        if (answered == null) {
            return 0;
        }

        if (queueName == null) {
            // A null queue means every answered call is counted.
            return this.countAnswered();
        }

        int ret = 0;
        // maxTalkTime is in seconds and compared in milliseconds; 30.0 becomes 30,000.
        long maxTalkTimeMillis = (long) (maxTalkTime * 1000);
        long now = System.currentTimeMillis();

        for (Call call : answered) {
            ACDCaller caller = call.getCaller();

            if (caller == null) {
                log.warning("call has no caller for " + this.getName());
                continue;
            }

            if (queueName == null) {
                continue;
            }

            if (!queueName.equals(caller.getQueueName())) {
                continue;
            }

            // With no limit every call in the queue counts; with a limit, a caller whose getLeft
            // is not positive counts, and otherwise left 100,000 and now 125,000 counts because
            // 25,000 is below 30,000.
            if (maxTalkTime <= 0.0) {
                ret++;
            } else if (caller.getLeft() <= 0) {
                ret++;
            } else {
                if ((now - caller.getLeft()) < maxTalkTimeMillis) {
                    ret++;
                }
            }
        }

        return ret;
    }

    @Override
    public String showCalls()
    {
        if (answered == null) {
            return "";
        }

        return answered.toString();
    }

    /**
     * Remember that an agent ended a call.
     */
    @Override
    public boolean end(ACDMonitor originator, Call call, Date time, int reason)
    {
        log.info("End call between " + this.getName() + " and " + call);

        boolean ret = this.end(call);

        // The talk status is recalculated even when the call was not found: 6 if still ringing, 0
        // if idle, and 2 while other calls remain answered.
        if (this.countAnswered() == 0) {
            if (this.isRinging()) {
                this.setTalkStatus(6);
            } else {
                this.setTalkStatus(0);
            }
        } else {
            this.setTalkStatus(2);
        }

        if (!ret) {
            return false;
        }

        ACDCaller caller = call.getCaller();

        // After this line getCallerForWrapTime returns the clone made for this call's caller, so
        // the checks below look at that clone.
        this.setLastHungup(caller);

        boolean resetPauseTotal = true;

        if ((this.getCallerForWrapTime() == null) || ((this.getCallerForWrapTime() != null) && (this.getCallerForWrapTime().isCallEnded()))) {
            // Starting to wait
            lastEnd = time.getTime();

            log.info("Caller for wrap time is " + this.getCallerForWrapTime());

            try {
                // pauseTotal is kept when the wrap caller is a different stats caller whose wrap
                // time has not been written yet, so that time is not lost; any exception here just
                // leaves pauseTotal to be reset.
                if ((this.getCallerForWrapTime() != null) && (!this.getCallerForWrapTime().equalsForWrapTime(caller)) && (this.getCallerForWrapTime() instanceof OrderlyStatsACDCaller)) {
                    OrderlyStatsACDCaller osWrapCaller = (OrderlyStatsACDCaller) this.getCallerForWrapTime();

                    if (!osWrapCaller.isWrapTimeWritten()) {
                        log.info("Caller has not had wrap time written - not resetting PauseTotal");
                        resetPauseTotal = false;
                    }
                }
            } catch (Exception e) {
                log.log(Level.WARNING, "Exception with wrap time", e);
            }

            if (resetPauseTotal) {
                log.info("Setting pauseTotal to 0");
                pauseTotal = 0;
            } else {
                log.info("Not resetting pauseTotal " + this.isTalking() + " " + resetPauseTotal);
            }
        } else {
            log.info("Caller " + this.getCallerForWrapTime() + " is not ended - not resetting Pause data");
        }

        // A positive getLeft is treated as a millisecond time, so the call length is now minus
        // that value, and it is recorded against the originator's name when there is one.
        if (caller.getLeft() > 0) {
            long callTime = System.currentTimeMillis() - caller.getLeft();
            log.info("Stats Call End with callTime " + callTime + ": " + caller);

            if (originator != null) {
                memberStats.callEnd(originator.getName(), System.currentTimeMillis() - caller.getLeft());
            }
        }

        return ret;
    }

    @Override
    public String getAgentExtension()
    {
        return agentExtension;
    }

    private void setAgentExtension(String agentExtension)
    {
        log.info("Setting agent extension to " + agentExtension);

        // Changing from one non-null extension to another detaches the current device.
        if ((agentExtension != null) && (!agentExtension.equals(this.agentExtension))) {
            if (this.agentExtension != null) {
                this.setDevice(null, true);
            }
        }

        this.agentExtension = agentExtension;
        // String concatenation turns a null part into the text "null", so extension "200" with no
        // context gives "200@null" until setExtensionAndContext overwrites it with the full value.
        extensionAndContext = this.agentExtension + '@' + this.agentContext;
    }

    @Override
    public String getAgentContext()
    {
        return agentContext;
    }

    private void setAgentContext(String agentContext)
    {
        log.info("Setting agent context to " + agentContext);

        // Changing from one non-null context to another detaches the current device.
        if ((agentContext != null) && (!agentContext.equals(this.agentContext))) {
            if (this.agentContext != null) {
                this.setDevice(null, true);
            }
        }

        this.agentContext = agentContext;
        extensionAndContext = this.agentExtension + '@' + this.agentContext;
    }

    @Override
    public Device getDevice()
    {
        return this.device;
    }

    @Override
    public void setDevice(Device newDevice, boolean allowDahdi)
    {
        log.info(this + " setting device to " + newDevice + " (was " + device + ")");
        Helper.stack(log);

        // Clearing a device that is already clear does nothing and stores nothing.
        if ((device == null) && (newDevice == null)) {
            return;
        }

        if (this.isLineAgent()) {
            return;
        }

        // Interface members keep their own device unless they are Local interfaces.
        if ((this.isInterface()) && (!this.isLocalInterface())) {
            return;
        }

        // A non-null device must pass ACDFactoryHelper.isValidDevice; allowDahdi is passed through
        // to that check.
        if ((newDevice != null) && (!ACDFactoryHelper.isValidDevice(newDevice, allowDahdi, log))) {
            return;
        }

        if ((device != null) && (device.equals(newDevice))) {
            log.info(this.getName() + " already registered on " + device.getFullDeviceID());

            if (newDevice == null) {
                return;
            }

            // For equal devices, isBetterThan decides: 1 (same) and 2 (stored better) keep the
            // stored device, while 0, 3, 4 and any other value go on to replace it with the new
            // one.
            int better = device.isBetterThan(newDevice);

            switch (better) {
                case 0:
                    log.info("Stored device " + device.getFullDeviceID() + " is different.");
                    break;

                case 1:
                    log.info("Stored device " + device.getFullDeviceID() + " is the same.");
                    return;
                case 2:
                    log.info("Stored device " + device.getFullDeviceID() + " is better.");
                    return;

                case 3:

                    log.info("Stored device " + device.getFullDeviceID() + " is worse.");
                    break;

                case 4:
                    log.info("Stored device " + device.getFullDeviceID() + " is subtly different.");
                    break;

                default:
                    break;
            }
        }

        log.info("Changing device for " + this.getName() + " to " + newDevice);

        Helper.stack(log);

        device = newDevice;

        // The new device, or null, is registered with the factory so that lookups by device follow
        // this member.
        if (this.getFactory() != null) {
            this.getFactory().registerAgentByDevice(this, newDevice);
        }

        // The change is persisted unless the member is still being loaded.
        if (!this.isLoading()) {
            this.store();
        }
    }

    @Override
    public void setExtensionAndContext(String newExtensionAndContext)
    {
        // The one-argument form always resets the device when the extension@context changes.
        this.setExtensionAndContext(newExtensionAndContext, true);
    }

    /**
     * Set the extension and context for this agent, optionally resetting the device when they change.
     */
    public void setExtensionAndContext(String newExtensionAndContext, boolean resetDevice)
    {
        String oldExtensionAndContext = extensionAndContext;

        log.info(this.getName() + " setting extenAndContext to " + newExtensionAndContext);
        Helper.stack(log);

        if (this.isLineAgent()) {
            return;
        }

        // A non-interface member that is not logged in only records the value as pending;
        // setLoggedIn applies it on login.
        if ((!this.isInterface()) && (!this.isLoggedIn()) && (newExtensionAndContext != null)) {
            log.info("Agent is not logged in - storing " + newExtensionAndContext + " for future use.");
            this.setPendingExtensionAndContext(newExtensionAndContext);
            return;
        }

        // Setting the same value again is ignored.
        if ((newExtensionAndContext != null) && (newExtensionAndContext.equals(extensionAndContext))) {
            log.info("Agent " + this.getName() + " already available at " + newExtensionAndContext);
            return;
        }

        if ((newExtensionAndContext != null) && (!"".equals(newExtensionAndContext))) {
            // The value is split at the first '@', so "200@sales" gives extension "200" and
            // context "sales"; a value with no '@' changes nothing here, though it may still be
            // stored below.
            int j = newExtensionAndContext.indexOf('@');

            if (j != -1) {
                this.setAgentExtension(newExtensionAndContext.substring(0, j));
                this.setAgentContext(newExtensionAndContext.substring(j + 1));
                // The full string is written back here because setAgentExtension and
                // setAgentContext rebuild it one part at a time.
                extensionAndContext = newExtensionAndContext;
                this.getFactory().registerAgentByExtensionAndContext(this, newExtensionAndContext);

                // A real change from a previous non-empty value detaches the device when
                // resetDevice is true.
                if (((oldExtensionAndContext != null) && (!"".equals(oldExtensionAndContext)) && (!oldExtensionAndContext.equals(newExtensionAndContext)))) {
                    log.info("Extension and context have changed from " + oldExtensionAndContext + " to " + newExtensionAndContext + ": Resetting Device.");

                    if (resetDevice) {
                        this.setDevice(null, true);
                    }
                }
            }

            if ((((oldExtensionAndContext == null) && (newExtensionAndContext != null) || (!oldExtensionAndContext.equals(newExtensionAndContext))))) {
                this.store();
            }

            return;
        }

        // Only an empty string reaches this point as non-null; it is kept as pending before
        // everything is cleared.
        if (newExtensionAndContext != null) {
            // Store information for future use when agent does log in.
            this.setPendingExtensionAndContext(newExtensionAndContext);
        }

        this.setAgentExtension(null);
        this.setAgentContext(null);
        extensionAndContext = null;
        // Registering null removes this member's extension@context entry from the factory.
        this.getFactory().registerAgentByExtensionAndContext(this, null);

        if (((oldExtensionAndContext != null) && (!"".equals(oldExtensionAndContext)) && (!oldExtensionAndContext.equals(newExtensionAndContext)))) {
            log.info("Extension and context have changed from " + oldExtensionAndContext + " to " + newExtensionAndContext + ": Resetting Device.");

            if (resetDevice) {
                this.setDevice(null, true);
            }
        }
    }

    @Override
    public String getExtensionAndContext()
    {
        if (extensionAndContext == null) {
            // For a Local interface the value is derived lazily from the name after the first '/',
            // so "Local/300@ctx" gives "300@ctx"; resetDevice is false so this getter never
            // detaches the device.
            if (this.isLocalInterface()) {
                if (this.getName() != null) {
                    int i = this.getName().indexOf("/");
                    if (i != -1) {
                        try {
                            this.setExtensionAndContext(this.getName().substring(i + 1), false);
                        } catch (Exception e) {
                            log.log(Level.WARNING, "Exception getting extension and context", e);
                        }
                    }
                }
            }
        }

        return extensionAndContext;
    }

    @Override
    public String getPendingExtensionAndContext()
    {
        return pendingExtensionAndContext;
    }

    @Override
    public void setPendingExtensionAndContext(String pendingExtensionAndContext)
    {
        log.info(this + " setting pendingExtensionAndContext to " + pendingExtensionAndContext);
        Helper.stack(log);
        this.pendingExtensionAndContext = pendingExtensionAndContext;
    }

    @Override
    public String getOutboundCallerID()
    {
        return this.outboundCallerID;
    }

    @Override
    public void setOutboundCallerID(String callerID)
    {
        if (this.isLineAgent()) {
            return;
        }

        // An unknown caller ID is stored as null, so the factory registration for it is cleared.
        if (Helper.isUnknown(callerID)) {
            log.info("Attempt to register " + this.getName() + " on unknown " + callerID);
            callerID = null;
        }

        outboundCallerID = callerID;

        if (this.getFactory() != null) {
            this.getFactory().registerAgentByOutboundCallerID(this, outboundCallerID);
        }
    }

    @Override
    public void setNeedsExtensionAndContext(boolean b)
    {
        needsExtensionAndContext = b;
    }

    @Override
    public boolean needsExtensionAndContext()
    {
        return needsExtensionAndContext;
    }

    @Override
    public boolean isNoRelease()
    {
        if (name == null) {
            return false;
        }

        // Only Local/ and Agent/ members report the flag; every other name reports false.
        if (name.startsWith("Local/")) {
            return noRelease;
        } else if (name.startsWith("Agent/")) {
            return noRelease;
        }

        return false;
    }

    @Override
    public void setNoRelease(boolean noRelease)
    {
        this.noRelease = noRelease;
    }

    @Override
    public int getPresented()
    {
        return presented;
    }

    @Override
    public void setPresented(int presented)
    {
        log.info(this.getName() + " setting presented to " + presented);
        this.presented = presented;
    }

    @Override
    public double getWrapTime()
    {
        // Milliseconds become seconds, so a pauseTotal of 4,500 gives 4.5.
        return pauseTotal / 1000.0;
    }

    @Override
    public String getRingingUniqueID()
    {
        return ringingUniqueID;
    }

    @Override
    public void setRingingUniqueID(String ringingUniqueID)
    {
        this.ringingUniqueID = ringingUniqueID;
    }

    /**
     * Return the time since which the agent has been waiting.
     */
    @Override
    public Date getWaitingSince()
    {
        return waitingSince;
    }

    @Override
    public Date getPausedSince()
    {
        // No pause start means no paused-since time.
        if (lastPause == -1) {
            return null;
        }

        if (waitingSince != null) {
            // The later of the pause start and the waiting start is used, so a pause that began
            // before the last hangup is reported from that hangup.
            return new Date(Math.max(lastPause, waitingSince.getTime()));
        } else if (lastPause != -1) {
            return new Date(lastPause);
        }

        return null;
    }

    @Override
    public ACDMemberStats getMemberStats()
    {
        return memberStats;
    }

    @Override
    public void setMemberStats(ACDMemberStats memberStats)
    {
        this.memberStats = memberStats;
    }

    @Override
    public void fromShowQueue(String line, String queueName)
    {
        //As yet unimplemented
    }

    @Override
    public int getWrapCode()
    {
        return wrapCode;
    }

    @Override
    public int getLastWrapCode()
    {
        return lastWrapCode;
    }

    @Override
    public void setWrapCode(int wrapCode)
    {
        // Only a reset from a set code to UNSET records the old code as lastWrapCode.
        if ((wrapCode == ACDMemberImpl.WRAPCODE_UNSET) && (this.wrapCode != ACDMemberImpl.WRAPCODE_UNSET)) {
            log.info(this + " Setting lastWrapCode to " + this.wrapCode);
            lastWrapCode = this.wrapCode;
        }

        log.info(this + " Setting wrapCode to " + wrapCode);
        this.wrapCode = wrapCode;
    }

    @SuppressWarnings("unchecked")
    @Override
    public TreeSet<String> getStaticForQueue()
    {
        // A copy of the set is returned, so callers cannot change this member's static queues
        // through it.
        return (TreeSet) staticForQueue.clone();
    }

    @Override
    public void setDynamic(String queueName, boolean isDynamic)
    {
        // The factory must be set, because the queue's monitor is looked up through it; a
        // hunt-group queue is always marked static.
        if (this.getFactory().getMonitor(queueName) != null) {
            if (this.getFactory().getMonitor(queueName).isHuntGroup()) {
                log.info("Queue " + queueName + " is hunt group");
                isDynamic = false;
            }
        }

        // Pseudo-queues are never marked static or dynamic.
        if (("INBOUND".equals(queueName)) || ("OUTBOUND".equals(queueName)) || ("INTERNAL".equals(queueName)) || ("IGNOREME".equals(queueName))) {
            return;
        }

        log.info("Marking " + this.getName() + " as dynamic agent: " + isDynamic + " for queue " + queueName);

        if (isDynamic) {
            staticForQueue.remove(queueName);
            dynamicForQueue.add(queueName);
        } else {
            log.info("Marking " + this.getName() + " as static for " + queueName);
            staticForQueue.add(queueName);
            dynamicForQueue.remove(queueName);
        }
    }

    @Override
    public boolean isDynamic()
    {
        // Non-interface members always count as dynamic; interface members count as dynamic if any
        // queue is dynamic or none is static.
        if (!this.isInterface()) {
            return true;
        }

        if (dynamicForQueue.size() > 0) {
            return true;
        }

        if (staticForQueue.size() == 0) {
            return true;
        }

        return false;
    }

    @Override
    public boolean isDynamic(String queueName)
    {
        // An interface member is dynamic for a queue unless that queue is marked static for it.
        if (!this.isInterface()) {
            return true;
        }

        if (!staticForQueue.contains(queueName)) {
            return true;
        }

        return false;
    }

    @Override
    public void setLoginChannel(Device loginChannel)
    {
    }

    @Override
    public void setLogger(Logger log)
    {
        // The statistics object shares the member's logger.
        super.setLogger(log);
        memberStats.setLogger(log);
    }

    /**
     * Find out who this agent was/is talking to.
     */
    @Override
    public ACDCaller getLastAnswered()
    {
        return lastAnswered;
    }

    @Override
    public Date getLastRing()
    {
        return lastRing;
    }

    @Override
    public ACDCaller getCallerForWrapTime()
    {
        // Wrap time is worked out from the last hung-up caller, which is the clone stored by
        // setLastHungup.
        return this.getLastHungup();
    }

    @Override
    public Device getReceivedStateInterface()
    {
        return receivedStateInterface;
    }

    @Override
    public void setReceivedStateInterface(Device receivedStateInterface)
    {
        if (("".equals(receivedStateInterface)) || (receivedStateInterface == null)) {
            this.receivedStateInterface = null;
        }

        log.info(this + " setting receivedStateInterface to " + receivedStateInterface);
        this.receivedStateInterface = receivedStateInterface;
    }

    @Override
    public boolean isTalkingTo(Call call)
    {
        if (answered == null) {
            return false;
        }

        // This tests membership in the answered set, unlike isTalkingTo(ACDCaller), which asks the
        // caller.
        return answered.contains(call);
    }

    @Override
    public boolean isBeingRungBy(Call call)
    {
        if (ringing == null) {
            return false;
        }

        // All three forms of the ringing field are handled: none, a single Call, or a set of
        // Calls.
        if (ringing instanceof Call) {
            return ringing.equals(call);
        }

        return ((Collection) ringing).contains(call);
    }
}
