/*
 * Keeps per-call queue statistics on top of an ACD caller and works out hold, talk and call
 * durations in seconds whenever one of its four timestamps changes. joinQueue starts a new queue
 * visit: it clears the per-visit outcome fields and decides whether the overall entry time carries
 * over from the previous queue. postStore puts the stats identifiers and positions back to their
 * sentinels and then leaves the queue. The class also manages call recordings: a current
 * recording, a list of displaced recordings not yet stored that getRecordingForStore drains, and
 * stop requests sent through a manager client on a background executor. When a note is set on an
 * inserted caller, onSetNote pushes the change to the stats monitor of the queue where the call
 * was last answered.
 */
package com.evdelix.orderlystats.acd;

import com.evdelix.acd.agent.ACDMember;
import com.evdelix.acd.caller.ACDCallerImpl;
import com.evdelix.acd.caller.Caller;
import com.evdelix.acd.channel.Channel;
import com.evdelix.acd.factory.ACDFactory;
import com.evdelix.acd.queue.ACDMonitor;
import com.evdelix.acd.queue.AgentACDMonitorDecorator;
import com.evdelix.formatting.Helper;
import com.evdelix.orderlycalls.asterisk.manager.ManagerClient;
import com.evdelix.orderlycalls.asterisk.manager.action.ManagerResponse;
import com.evdelix.orderlycalls.base.Service;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;

public class OrderlyStatsACDCaller extends ACDCallerImpl {
    /**
     * setRecordingStopped stamps whenStopped when this flag changes; writing the public field
     * directly skips that.
     */
    public boolean recordingStopped = false;
    public String writtenACDCallID = null;
    boolean wrapTimeWritten = false;
    /**
     * Created lazily; holds recordings that were replaced before their stored flag was set, oldest
     * first.
     */
    ArrayList<Recording> pendingRecordings = null;
    /**
     * Shared by every instance; each Recording built from a path takes the next value as its
     * ordering number.
     */
    static long recordingOrder = 0;
    public Recording recording;
    /**
     * Global switch: while false, dump() returns plain toString() output.
     */
    public static boolean doLongDumps = false;
    public int presented;
    /**
     * Starts at -1, the same value as UNKNOWN.
     */
    public int recordingState = -1;

    /**
     * BOTH has the value READ | WRITE (2 | 1).
     */
    public static final int BOTH = 3;
    public static final int READ = 2;
    public static final int WRITE = 1;
    public static final int OFF = 0;

    Caller relatedCaller;
    Caller shellCaller;
    public static final int UNKNOWN = -1;
    private String statsQueueName = null;
    private String statsGroupName = null;
    private String asteriskQueueName = null;
    private boolean inserted = false;
    private boolean answeredEarlier = false;
    /**
     * -20 marks an identifier that is not set; postStore puts these three back to -20.
     */
    private int statsQueueID = -20;
    private int statsGroupID = -20;
    private int acdQueueID = -20;
    private int id;
    private int oqID;
    /**
     * -1 marks a count, position or duration that is not known; duration() also returns -1 when a
     * timestamp is missing.
     */
    private int oqNumCalls = -1;
    private double oqAnnounced = -1;
    private int oqEntryPos = -1;
    private int oqExitPos = -1;
    private double oqHoldTime = -1;
    private int acdEntryPos = -1;
    private int acdExitPos = -1;
    private double acdHoldTime = -1;
    private double holdTime = -1;
    private int agentID = -1;
    private double talkTime = -1;
    private double callTime = -1;
    private double wrapTime = -1;
    private int calledBack = -1;

    private int ringingAgentID = -1;
    private Timestamp entry;
    private Timestamp acdEntry;
    private Timestamp exit;
    private Timestamp callEnd;
    /**
     * Sentinel for a note code that has never been set.
     */
    public static final int UNSET_NOTECODE = -65536;
    private int noteCode = UNSET_NOTECODE;
    private String note;
    private String lastAnsweredQueueName;
    private boolean overdue;
    /**
     * Deadline in epoch milliseconds; a value of zero or below turns off the time check in
     * isOverdue.
     */
    private long overdueTime = -1;
    private int vip = 0;
    private int wrapCode;
    private Date whenStopped;
    public Integer sourceExtenID;
    /**
     * -1 means no override; any other value is returned by getReason in place of the base class
     * reason.
     */
    private int dbReason = -1;

    /**
     * Clears the stats identifiers (-20), positions, counts and agent fields (-1), the OQ id (0)
     * and the shell caller, then leaves the current queue. Timestamps, durations, note fields and
     * recordings are left unchanged.
     */
    public void postStore() {
        setStatsQueueName(null);
        setOQNumCalls(-1);
        setAsteriskQueueName(null);
        setStatsGroupName(null);
        setAnsweredEarlier(false);
        setStatsQueueID(-20);
        setStatsGroupID(-20);
        setACDQueueID(-20);
        setOQID(0);
        setOQNumCalls(-1);
        setOQAnnounced(-1);
        setOQEntryPos(-1);
        setOQExitPos(-1);
        setACDEntryPos(-1);
        setACDExitPos(-1);
        setAgentID(-1);
        setWrapTime(-1);
        setCalledBack(-1);
        setRingingAgentID(-1);
        setShellCaller(null);
        leaveQueue(getQueueName());
    }

    /**
     * entry is the start of the whole wait and acdEntry is the start of this queue visit. entry
     * restarts only for a first queue, a different queue, or the same queue with a reason
     * recorded. Example: joined Q at t=0, then rejoined Q at t=30 with reason -1; entry stays 0
     * and acdEntry becomes 30, so oqHoldTime is 30.
     */
    @Override
    public void joinQueue(String name, Date joined) {
        if (doLog)
            log.info("Old queue " + getQueueName() + " new queue" + name);
        if (name != null) {
            if (getQueueName() == null && name != null) {
                setEntry(new Timestamp(joined.getTime()));
            } else if (!getQueueName().equals(name)) {
                setEntry(new Timestamp(joined.getTime()));
            } else if (getReason() != -1) {
                if (doLog)
                    log.info("Old reason is " + getReason());
                setEntry(new Timestamp(joined.getTime()));
            }
        }
        super.joinQueue(name, joined);
        // acdEntry is set on every join, even when entry is kept, so the ACD hold is measured from
        // this visit only.
        setACDEntry(new Timestamp(joined.getTime()));
        // Clears the outcome of the earlier visit. setCallEnd(null) and setExit(null) each run
        // calcTimes again, so the talk and call durations return to -1.
        setInserted(false);
        setAgentID(-1);
        setRingingAgentID(-1);
        setWrapTime(-1);
        setACDExitPos(-1);
        setOQExitPos(-1);
        setCallEnd(null);
        setCalledBack(-1);
        setExit(null);
        setOverdue(false);
        setOverdueTime(-1);
        setWrapTimeWritten(false);
    }

    public Timestamp getACDEntry() {
        return acdEntry;
    }

    /**
     * If no overall entry is set yet, it takes this value, so oqHoldTime comes out as 0 rather
     * than -1.
     */
    public void setACDEntry(Timestamp entry) {
        if (doLog)
            log.info("Setting acdEntry to " + entry);
        acdEntry = entry;
        if (this.entry == null)
            this.setEntry(acdEntry);
        calcTimes();
    }

    public Timestamp getExit() {
        return exit;
    }

    /**
     * Copies the exit time into the base class "left" value only while that value is still -1.
     * Later exits, or passing null, leave it unchanged.
     */
    public void setExit(Timestamp exit) {
        this.exit = exit;
        if (getLeft() == -1 && exit != null) {
            this.setLeft(exit.getTime());
        }
        calcTimes();
    }

    public int getACDQueueID() {
        return acdQueueID;
    }

    public void setACDQueueID(int queueID) {
        acdQueueID = queueID;
    }

    public int getAgentID() {
        return agentID;
    }

    public void setAgentID(int agentID) {
        if (doLog)
            log.info("Setting caller " + getCallerID() + ":" + getChannel() + " agentID to " + agentID);
        this.agentID = agentID;
    }

    public String getAsteriskQueueName() {
        return asteriskQueueName;
    }

    public void setAsteriskQueueName(String asteriskQueueName) {
        this.asteriskQueueName = asteriskQueueName;
    }

    public Timestamp getCallEnd() {
        return callEnd;
    }

    public void setCallEnd(Timestamp callEnd) {
        this.callEnd = callEnd;
        calcTimes();
    }

    public int getACDEntryPos() {
        return acdEntryPos;
    }

    public void setACDEntryPos(int acdEntryPos) {
        this.acdEntryPos = acdEntryPos;
    }

    public int getACDExitPos() {
        return acdExitPos;
    }

    public void setACDExitPos(int acdExitPos) {
        this.acdExitPos = acdExitPos;
    }

    public int getID() {
        return id;
    }

    public void setID(int id) {
        this.id = id;
    }

    public int getOQNumCalls() {
        return oqNumCalls;
    }

    public void setOQNumCalls(int oqNumCalls) {
        if (doLog)
            log.info(this + " Setting oqNumCalls to " + oqNumCalls);
        this.oqNumCalls = oqNumCalls;
    }

    public double getOQAnnounced() {
        return oqAnnounced;
    }

    public void setOQAnnounced(double oqAnnounced) {
        this.oqAnnounced = oqAnnounced;
    }

    public Timestamp getEntry() {
        return entry;
    }

    public void setEntry(Timestamp entry) {
        if (doLog)
            log.info("Setting entry to " + entry);
        this.entry = entry;
        calcTimes();
    }

    public double getOQHoldTime() {
        return oqHoldTime;
    }

    public int getStatsQueueID() {
        return statsQueueID;
    }

    public void setStatsQueueID(int statsQueueID) {
        this.statsQueueID = statsQueueID;
    }

    public int getStatsGroupID() {
        return statsGroupID;
    }

    public void setStatsGroupID(int statsGroupID) {
        this.statsGroupID = statsGroupID;
    }

    public double getTalkTime() {
        return talkTime;
    }

    public double getHoldTime() {
        return holdTime;
    }

    public double getCallTime() {
        return callTime;
    }

    /**
     * Falls back to the Asterisk queue name. getStatsQueueNameForStore below returns the raw
     * field, so it can be null when this getter is not.
     */
    public String getStatsQueueName() {
        if (statsQueueName != null)
            return statsQueueName;
        return asteriskQueueName;
    }

    public String getStatsQueueNameForStore() {
        return statsQueueName;
    }

    public void setStatsQueueName(String statsQueueName) {
        if (doLog)
            log.info("setting statsQueueName to " + statsQueueName + " was " + this.statsQueueName + " " + this);
        if (statsQueueName == null) {
            this.statsQueueName = null;
        } else {
            this.statsQueueName = statsQueueName;
        }
    }

    public String getStatsGroupName() {
        return statsGroupName;
    }

    public void setStatsGroupName(String statsGroupName) {
        if (doLog)
            log.info("setting statsGroupName to " + statsGroupName + " " + this);
        this.statsGroupName = statsGroupName;
    }

    public double getACDHoldTime() {
        return acdHoldTime;
    }

    public int getOQEntryPos() {
        return oqEntryPos;
    }

    public void setOQEntryPos(int oqEntryPos) {
        this.oqEntryPos = oqEntryPos;
    }

    public int getOQExitPos() {
        return oqExitPos;
    }

    public void setOQExitPos(int oqExitPos) {
        this.oqExitPos = oqExitPos;
    }

    public int getOQID() {
        return oqID;
    }

    public void setOQID(int oqID) {
        this.oqID = oqID;
    }

    public double getWrapTime() {
        return wrapTime;
    }

    public void setWrapTime(double wrapTimeNew) {
        wrapTime = wrapTimeNew;
    }

    /**
     * Recomputes every duration from entry, acdEntry, exit and callEnd. When entry→acdEntry is
     * known, acdHoldTime is acdEntry→exit (or →callEnd) and holdTime is entry→exit (or →callEnd);
     * otherwise hold runs to exit or callEnd and acdHoldTime is -1. Example: entry 10:00:00,
     * acdEntry 10:00:20, exit 10:01:00, callEnd 10:05:00 gives oqHold 20, acdHold 40, hold 60,
     * talk 240, call 300.
     */
    public void calcTimes() {
        if (doLog)
            log.info("Calulating times");
        oqHoldTime = duration(entry, acdEntry);
        // No acdEntry, or no entry: fall back to a hold measured up to exit, or failing that up to
        // callEnd.
        if (oqHoldTime == -1) {
            oqHoldTime = duration(entry, exit);
            if (oqHoldTime == -1) {
                oqHoldTime = duration(entry, callEnd);
                holdTime = oqHoldTime;
                acdHoldTime = -1;
            } else {
                holdTime = oqHoldTime;
                acdHoldTime = -1;
            }
        } else {
            acdHoldTime = duration(acdEntry, exit);
            if (acdHoldTime == -1) {
                acdHoldTime = duration(acdEntry, callEnd);
                holdTime = duration(entry, callEnd);
            } else {
                holdTime = duration(entry, exit);
            }
        }

        // Talk runs from leaving the queue to the end of the call; it is -1 until both are known.
        talkTime = duration(exit, callEnd);
        callTime = duration(entry, callEnd);

        // A value below -1 means a timestamp was out of order; it is only logged, and the values
        // are kept.
        if (talkTime < -1 || holdTime < -1) {
            if (doLog)
                log.warning("BAD TIMES " + talkTime + " " + holdTime + " " + getCallerID() + " " + entry + " " + exit + " " + callEnd + " (normal with queue change)");
        }
    }

    /**
     * Returns fractional seconds from the millisecond difference, for example 1500 ms gives 1.5.
     * If either end is null it returns -1.
     */
    private double duration(Timestamp start, Timestamp end) {
        if (start == null || end == null)
            return -1;
        double duration = (end.getTime() - start.getTime()) / 1000.0;
        return duration;
    }

    public int getCalledBack() {
        return calledBack;
    }

    public void setCalledBack(int calledBack) {
        this.calledBack = calledBack;
    }

    public boolean isAnsweredEarlier() {
        return answeredEarlier;
    }

    public void setAnsweredEarlier(boolean answeredEarlier) {
        this.answeredEarlier = answeredEarlier;
    }

    public boolean isInserted() {
        return inserted;
    }

    public void setInserted(boolean inserted) {
        this.inserted = inserted;
    }

    public void setRingingAgentID(int ringingAgentID) {
        this.ringingAgentID = ringingAgentID;
    }

    public int getRingingAgentID() {
        return ringingAgentID;
    }

    public Caller getRelatedCaller() {
        return relatedCaller;
    }

    public void setRelatedCaller(Caller relatedCaller) {
        if (doLog)
            log.info(this + " setting related caller to " + relatedCaller);
        this.relatedCaller = relatedCaller;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        OrderlyStatsACDCaller ret = (OrderlyStatsACDCaller) super.clone();
        if (acdEntry != null)
            ret.acdEntry = (Timestamp) acdEntry.clone();
        if (entry != null)
            ret.entry = (Timestamp) entry.clone();
        if (exit != null)
            ret.exit = (Timestamp) exit.clone();
        if (callEnd != null)
            ret.callEnd = (Timestamp) callEnd.clone();
        if (doLog)
            log.info("Original: " + this.dump());
        if (doLog)
            log.info("Clone: " + ret.dump());
        ret.setInserted(true);
        return ret;
    }

    @Override
    public void setCallEnded(boolean callEnded) {
        super.setCallEnded(callEnded);
        if (callEnded)
            this.setEntry(null);
    }

    public int getNoteCode() {
        return noteCode;
    }

    public void setNoteCode(int noteCode) {
        this.noteCode = noteCode;
        if (doLog)
            log.info("Setting noteCode to " + noteCode + " " + this.isInserted() + " " + this);
    }

    /**
     * Runs only for a caller already marked inserted. It looks up the monitor of the last answered
     * queue through the connected agent's factory, finds the OrderlyStatsACDMonitor in its
     * decorator chain and asks it to update this caller. If any link is missing it logs a warning
     * (when logging is on) and stops.
     */
    public void onSetNote() {
        if (!isInserted())
            return;
        if (getConnectedAgent() == null) {
            if (doLog)
                log.log(Level.WARNING, "No agent for " + this);
            return;
        }
        ACDFactory acdFactory = getConnectedAgent().getFactory();
        if (acdFactory == null) {
            if (doLog)
                log.log(Level.WARNING, "No factory! " + this);
            return;
        }
        if (getLastAnsweredQueueName() == null) {
            if (doLog)
                log.log(Level.WARNING, "No queue name! " + this);
            return;
        }
        ACDMonitor monitor = acdFactory.getMonitor(getLastAnsweredQueueName());
        if (monitor == null) {
            if (doLog)
                log.log(Level.WARNING, "No monitor! " + this);
            return;
        }
        // The monitor may be wrapped in decorators; a null result is treated as meaning the chain
        // has no stats monitor.
        OrderlyStatsACDMonitor osMonitor = (OrderlyStatsACDMonitor) AgentACDMonitorDecorator.getMonitorOfClass(monitor, OrderlyStatsACDMonitor.class);
        if (osMonitor == null) {
            if (doLog)
                log.log(Level.WARNING, "No OSMonitor! " + this);
            return;
        }
        if (doLog)
            log.info("Updating.");
        osMonitor.update(this);
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        if (doLog)
            log.info("Setting note to " + note + " " + this.isInserted() + " " + this);
        this.note = note;
    }

    public String getLastAnsweredQueueName() {
        return lastAnsweredQueueName;
    }

    public void setLastAnsweredQueueName(String lastAnsweredQueueName) {
        this.lastAnsweredQueueName = lastAnsweredQueueName;
    }

    @Override
    public void agentAnswer(ACDMonitor m, ACDMember a, Date now) {
        super.agentAnswer(m, a, now);
        setLastAnsweredQueueName(getQueueName());
        if (isOverdue())
            setOverdueAtAnswer(true);
    }

    @Override
    public String dump() {
        if (!doLongDumps)
            return toString();
        return super.dump() + "\n" + "ACDEntry:" + getACDEntry() + ",\n" +

        "ACDEntryPos:" + getACDEntryPos() + ",\n" + "ACDExitPos:" + getACDExitPos() + ",\n" + "ACDHoldTime:" + getACDHoldTime() + ",\n" + "AgentID:" + getAgentID() + ",\n" +

        "AsteriskQueueName:" + getAsteriskQueueName() + ",\n" + "CalledBack:" + getCalledBack() + ",\n" + "CallEnd:" + getCallEnd() + ",\n" + "CallTime:" + getCallTime() + ",\n" + "Entry:" + getEntry() + ",\n" +

        "Exit:" + getExit() + ",\n" + "HoldTime:" + getHoldTime() + ",\n" +

        "ID:" + getID() + ",\n" + "LastAnsweredQueueName:" + getLastAnsweredQueueName() + ",\n" +

        "Note:" + getNote() + ",\n" + "NoteCode:" + getNoteCode() + ",\n" +

        "OQAnnounced:" + getOQAnnounced() + ",\n" + "OQEntryPos:" + getOQEntryPos() + ",\n" + "OQID:" + getOQID() + ",\n" + "OQNumCalls:" + getOQNumCalls() + ",\n" +

        "RelatedCaller:" + getRelatedCaller() + ",\n" + "RingingAgentID:" + getRingingAgentID() + ",\n" +

        "StatsQueueID:" + getStatsQueueID() + ",\n" + "StatsQueueName:" + getStatsQueueName() + ",\n" + "StatsGroupID:" + getStatsGroupID() + ",\n" + "StatsGroupName:" + getStatsGroupName() + ",\n" +

        "TalkTime:" + getTalkTime() + ",\n" + "WrapTime:" + getWrapTime();
    }

    /**
     * Reads the base class joined value as epoch milliseconds.
     */
    public Date getCalled() {
        return new Date(getJoined());
    }

    /**
     * Latches: once the deadline has passed, overdue becomes true and stays true until
     * setOverdue(false) or a new joinQueue. Example: with overdueTime set to now + 5000, it
     * returns false for 5 s and true from then on.
     */
    public boolean isOverdue() {
        if (overdue)
            return true;
        if (overdueTime > 0 && System.currentTimeMillis() > overdueTime) {
            overdue = true;
            return true;
        }
        return overdue;
    }

    public void setOverdue(boolean overdue) {
        this.overdue = overdue;
    }

    /**
     * Calls the base class getCallerID directly, so any override further down the class hierarchy
     * is skipped.
     */
    public String getCallerIDForInsert() {
        String ret = super.getCallerID();
        return ret;
    }

    public void setVIP(int vip) {
        this.vip = vip;
    }

    /**
     * Any positive value counts; zero or a negative value does not.
     */
    public boolean isVIP() {
        if (vip > 0)
            return true;
        else
            return false;
    }

    public int getVIP() {
        return vip;
    }

    public void setWrapCode(int wrapCode) {
        if (doLog)
            log.info(this + " setting wrapCode to " + wrapCode);
        if (doLog)
            Helper.stack(log);
        this.wrapCode = wrapCode;
    }

    public int getWrapCode() {
        return wrapCode;
    }

    public void setRecording(Recording recording) {
        setRecording(recording, true);
    }

    public void setRecording(String recording, Channel channel) {
        setRecording(recording, channel, true);
    }

    /**
     * A null path clears the current recording without moving it to pending. The same path as the
     * current one does nothing, so the original channel and order are kept. Otherwise, if doStore
     * is set, an unstored current recording moves to pending before a new one is created with the
     * next order number.
     */
    public void setRecording(String recording, Channel channel, boolean doStore) {
        if (doLog)
            log.info(this + " setting recording to " + recording);
        if (recording == null) {
            this.recording = null;
            return;
        }
        if (this.recording != null && recording.equals(this.recording.path))
            return;
        if (doStore && this.recording != null && !this.recording.stored) {
            if (pendingRecordings == null)
                pendingRecordings = new ArrayList<Recording>();
            if (doLog)
                log.info("Storing previous recording " + this.recording);
            pendingRecordings.add(this.recording);
        }
        this.recording = new Recording();
        this.recording.time = recordingOrder++;
        this.recording.path = recording;
        this.recording.recordingChannel = channel;
        if (doLog)
            log.info("Created new Recording object " + this.recording);
    }

    /**
     * Unlike the String overload, a null argument still moves an unstored current recording to
     * pending (when doStore is set) before clearing it. Equality is decided by Recording.equals.
     */
    public void setRecording(Recording recording, boolean doStore) {
        if (doLog)
            log.info(this + " setting recording to " + recording);
        if (recording != null && recording.equals(this.recording))
            return;
        if (doStore && this.recording != null && !this.recording.stored) {
            if (pendingRecordings == null)
                pendingRecordings = new ArrayList<Recording>();
            if (doLog)
                log.info("Storing previous recording " + this.recording);
            pendingRecordings.add(this.recording);
        }
        this.recording = recording;
    }

    /**
     * Returns an empty string rather than null when there is no recording or no path.
     */
    public String getRecordingPath() {
        if (recording == null)
            return "";
        if (recording.path == null)
            return "";
        return recording.path;
    }

    /**
     * Removes pending entries oldest first and skips those already stored. It returns the first
     * unstored one, or the current recording once the list is empty. Example: pending [A stored, B
     * unstored] returns B and leaves the list empty, so the next call returns the current
     * recording.
     */
    public Recording getRecordingForStore() {
        if (pendingRecordings == null)
            return recording;
        while (pendingRecordings.size() > 0) {
            Recording ret = pendingRecordings.remove(0);
            if (!ret.stored) {
                if (doLog)
                    log.info("Returning unstored recording " + ret);
                return ret;
            }
            if (doLog)
                log.info("Ignoring stored recording " + ret);
        }
        return recording;
    }

    public Recording getRecording() {
        return recording;
    }

    /**
     * Returns the ordering number from recordingOrder, not a clock time; 0 when there is no
     * recording.
     */
    public long getRecordingTime() {
        if (recording == null)
            return 0;
        return recording.time;
    }

    public long getOverdueTime() {
        return overdueTime;
    }

    public void setOverdueTime(long overdueTime) {
        this.overdueTime = overdueTime;
    }

    public int getRecordingState() {
        return recordingState;
    }

    public void setRecordingState(int recordingState) {
        this.recordingState = recordingState;
    }

    public void setWrapTimeWritten(boolean wrapTimeWritten) {
        this.wrapTimeWritten = wrapTimeWritten;
    }

    public boolean isWrapTimeWritten() {
        return wrapTimeWritten;
    }

    public String getWrittenACDCallID() {
        return writtenACDCallID;
    }

    public void setWrittenACDCallID(String writtenACDCallID) {
        log.info("Settting writtenACDCallID to " + writtenACDCallID);
        this.writtenACDCallID = writtenACDCallID;
    }

    public boolean isRecordingStopped() {
        return recordingStopped;
    }

    /**
     * whenStopped is set only on a false→true change and cleared on true→false, so repeated true
     * calls keep the first stop time.
     */
    public void setRecordingStopped(boolean recordingStopped) {
        if (this.recordingStopped == false && recordingStopped == true) {
            whenStopped = new Date();
        } else if (this.recordingStopped == true && recordingStopped == false) {
            whenStopped = null;
        }
        this.recordingStopped = recordingStopped;
    }

    /**
     * Runs one stopMixMonitor request for the recording's channel. Any exception is logged and not
     * passed on.
     */
    class RecordingStopper implements Runnable {
        ManagerClient mc;
        Recording recording;

        public RecordingStopper(ManagerClient mc, Recording r) {
            this.mc = mc;
            this.recording = r;
        }

        public void run() {
            try {
                ManagerResponse response = mc.stopMixMonitor(recording.recordingChannel.getID(), "OrderlyQ");
                log.info("Response to StopMixMonitor is " + response);
            } catch (Exception e) {
                log.log(Level.WARNING, "Exception stopping recording for " + this, e);
            }
        }

    }

    /**
     * Recordings without a channel are skipped. The request runs on the shared executor, so this
     * returns without waiting for the manager response.
     */
    private void stopRecording(Recording recording, ManagerClient mc) {
        if (mc == null) {
            log.warning("Cannot stop recording with null manager client!");
            return;
        }
        if (recording == null || recording.recordingChannel == null)
            return;
        RecordingStopper rs = new RecordingStopper(mc, recording);
        Service.getExecutorService().execute(rs);
    }

    /**
     * Marks the caller stopped first, then sends a stop request for the current recording and one
     * for each pending one. It walks a copy of the list, so adds or removes during the loop do not
     * disturb it. Pending entries stay in the list.
     */
    public void stopRecordings(ManagerClient mc) {
        setRecordingStopped(true);
        Recording r = getRecording();
        if (r != null) {
            stopRecording(r, mc);
        }
        if (pendingRecordings == null || pendingRecordings.size() == 0)
            return;
        ArrayList<Recording> pending = (ArrayList<Recording>) pendingRecordings.clone();
        Iterator<Recording> it = pending.iterator();
        while (it.hasNext()) {
            Recording r2 = (Recording) it.next();
            stopRecording(r2, mc);
        }
    }

    public Date getWhenStopped() {
        return whenStopped;
    }

    public void setSourceExtenID(Integer sourceExtenID) {
        this.sourceExtenID = sourceExtenID;
    }

    public Integer getSourceExtenID() {
        return sourceExtenID;
    }

    @Override
    public boolean isStorable() {
        if (getEntry() == null)
            return false;
        return super.isStorable();
    }

    public Caller getShellCaller() {
        return shellCaller;
    }

    public void setShellCaller(Caller shellCaller) {
        log.info("Setting shellCaller to " + shellCaller + " on " + this);
        this.shellCaller = shellCaller;
    }

    /**
     * Setting -1 returns getReason to the base class value.
     */
    public void setDBReason(int dbReason) {
        this.dbReason = dbReason;
    }

    @Override
    public int getReason() {
        if (dbReason != -1)
            return dbReason;
        return super.getReason();
    }

    public int getPresented() {
        return presented;
    }

    public void setPresented(int presented) {
        this.presented = presented;
    }
}
