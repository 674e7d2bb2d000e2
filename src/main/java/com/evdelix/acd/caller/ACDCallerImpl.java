/*
 * Holds the state of one caller in an ACD queue: join and leave times, timeout and transfer flags,
 * agent counters, ring and hold-music time, and an end-of-call flag. Agent, queue name and reason
 * are read through getCall(), which goes through the channel set in CallerImpl, so a caller
 * without a channel or call reports null or UNSET. joinQueue with a non-null name freezes the
 * caller ID and resets the per-queue flags. agentAnswer clears the timeout and the music time.
 * setCallEnded(true) marks the caller recycled and clears joinedAsteriskQueue.
 */
package com.evdelix.acd.caller;

import com.evdelix.acd.agent.ACDMember;
import com.evdelix.acd.call.EndPoint;
import com.evdelix.acd.call.PrivilegedCall;
import com.evdelix.acd.channel.Channel;
import com.evdelix.acd.queue.ACDMonitor;
import com.evdelix.formatting.Helper;

import java.util.Date;

public class ACDCallerImpl extends CallerImpl implements ACDCaller,
		PrivilegedACDCaller, Cloneable, EndPoint {
	/**
	 * Used only as the type label in toString, so subclasses show their own simple name.
	 */
	String className = getClass().getSimpleName();

	long uniqueID = -1;
	/**
	 * set once the call has ended
	 */
	// FIXME is not being reset:
	private boolean recycled = false;
	private boolean overdueAtAnswer = false;
	private boolean transferred = false;
	public boolean isRealCaller = true;
	private boolean hasAgentEvents = false;
	/**
	 * Both times use -1 for not set; joinQueue resets left to -1 on each new queue.
	 */
	private long joined = -1; // When call joined the queue
	private long left = -1; // When call left the queue
	private boolean joinedAsteriskQueue = false;
	boolean timedOut = false;
	/**
	 * These three counters use -1 for unknown; joinQueue puts all three back to -1.
	 */
	private int working = -1;
	private int needed = -1;
	private int acdAgents = -1;
	private boolean callEnded = false;

	@Override
	public boolean callListener() {
		return callListener;
	}

	@Override
	public void setCallListener(boolean val) {
		callListener = val;
	}

	/**
	 * musicStart is -1 when no hold interval is open; musicTime is the sum of closed intervals, in
	 * seconds.
	 */
	long musicStart = -1;
	double musicTime = 0;
	private boolean callListener = true;

	public boolean wasHuntGroup = false;
	public static final int MAX_CALLERS = 1000;

	/**
	 * whether this caller should be stored in the call history
	 */
	boolean storable = true;
	private double ringTime = 0;
	private boolean markedForDevice = false;

	/**
	 * the source extension; system extensions s, h, i and t are ignored
	 */
	private String source;

	@Override
	public void setSourceExten(String source) {
		// A system extension leaves the earlier source in place; a null source is stored.
		if (source != null
				&& ("s".equals(source) || "h".equals(source) || "i"
						.equals(source)) || "t".equals(source)) {
			log.info("Ignoring system extension " + source + " for " + this);
			return;
		}
		log.info(this + " setting source to " + source);
		this.source = source;
	}

	@Override
	public String getSourceExten() {
		return source;
	}

	@Override
	public boolean isStorable() {
		return storable;
	}

	@Override
	public void setStorable(boolean storable) {
		this.storable = storable;
	}

	/**
	 * The order sets the priority: a caller that is both timed out and transferred reports
	 * TIMEDOUT (4), not TRANSFER (5); only when neither flag is set does the call's own reason
	 * apply.
	 */
	@Override
	public int getReason() {
		if (isTimedOut())
			return TIMEDOUT;
		if (isTransferred())
			return TRANSFER;
		if (getCall() != null)
			return getCall().getReason();
		else
			return UNSET;
	}

	/**
	 * since attendedTransfer is just a setting in Call
	 * this method can be used to flag when it happens
	 */
	@Override
	public void onAttendedTransfer() {
		log.info("Flagging attended transfer on " + this);
		// Wall-clock milliseconds; -1 means none, as set by clearLastAttendedTransfer.
		this.lastAttendedTransfer = System.currentTimeMillis();
	}

	@Override
	public String toString() {
		// The queue part is added only while the call carries a queue name, so the same caller
		// prints differently before and after leaving a queue.
		String ret = created + "@" + className + ":" + getCallerID() + ":"
				+ getChannel();
		if (getQueueName() != null)
			ret += ":" + getQueueName();
		return ret;
	}

	@Override
	public long getJoined() {
		return joined;
	}

	@Override
	public void setJoined(long joined) {
		if (doLog)
			log.info("Caller " + this + " Setting joined to " + joined);
		this.joined = joined;
	}

	@Override
	public long getLeft() {
		return left;
	}

	@Override
	public void setLeft(long left) {
		this.left = left;
	}

	/**
	 * the tricky thing is it shouldn't return anything if the call is still
	 * ringing
	 */
	@Override
	public ACDMember getConnectedAgent() {
		// While the call still rings this returns null; getDirectRingingAgent is the mirror case
		// and returns the agent only before the answer.
		if (getCall() == null || !getCall().isAnswered())
			return null;
		return getCall().getAgent();
	}

	@Override
	public ACDMember getDirectRingingAgent() {
		if (getCall() == null || getCall().isAnswered())
			return null;
		return getCall().getAgent();
	}

	@Override
	public Channel getAgentChannel() {
		if (getChannel() == null)
			return null;
		else {
			// The cast needs the channel's call to be a PrivilegedCall, or it throws
			// ClassCastException.
			if (getChannel().getCall() == null)
				return null;
			else
				return ((PrivilegedCall) getChannel().getCall())
						.getAgentChannel();
		}
	}

	@Override
	public boolean isAnswered() {
		// Answered means a connected agent exists, so an answered call with no agent still counts
		// as not answered.
		if (getConnectedAgent() != null) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isTimedOut() {
		return timedOut;
	}

	@Override
	public void setTimedOut(boolean timedOut) {
		if (doLog)
			log.info("Setting timedout to " + timedOut);
		this.timedOut = timedOut;
	}

	@Override
	public int getACDAgents() {
		return acdAgents;
	}

	@Override
	public void setACDAgents(int acdAgents) {
		this.acdAgents = acdAgents;

	}

	@Override
	public int getWorking() {
		return working;
	}

	@Override
	public void setWorking(int simCalls) {
		log.info("Setting working to " + simCalls + " on " + this);
		Helper.stack(log);
		this.working = simCalls;
	}

	@Override
	public String getQueueName() {
		if (getCall() == null)
			return null;
		else
			return getCall().getQueueName();
	}

	@Override
	public void joinQueue(String name, Date now) {
		if (doLog)
			log.info(getChannel() + " Setting queue name to " + name);
		if (name != null) {
			// Once in a queue, later setCallerID values go to realCallerID and the shown caller ID
			// stays fixed.
			freezeCallerID();
		}
		// Rejoining the queue already on the call keeps the first join time. With no call,
		// getQueueName is null, so any non-null name stamps the time.
		if (name != null && !name.equals(getQueueName())) {
			setJoined(now.getTime());
		}
		// The queue name lives on the Call, not here; without a call the name is dropped and
		// isInQueue stays false.
		if (getCall() != null) {
			log.info("Setting Queue Name to: " + name);
			getCall().setQueueName(name);
			getCall().setReason(UNSET);
		}

		// A null name only clears the call's queue and reason; the per-queue flags below are kept.
		if (name == null)
			return;

		// reset the per-queue state
		setCallEnded(false);
		setTimedOut(false);
		setLeft(-1);
		setOverdueAtAnswer(false);
		setTransferred(false);
		setAgentEvents(false);
		setTimedOut(false);
		setWorking(-1);
		setNeeded(-1);
		setACDAgents(-1);
	}

	@Override
	public void leaveQueue(String name) {
		if (doLog)
			log.info(getChannel() + " Setting queue name to null");
		// The name argument is not checked; whatever queue the call holds is cleared.
		if (getCall() != null)
			getCall().setQueueName(null);
	}

	@Override
	public boolean isInQueue(String name) {
		// A null name never matches, even when the caller is in no queue.
		if (name != null && name.equals(getQueueName()))
			return true;
		else
			return false;
	}

	@Override
	public void setChannel(Channel channel) {
		if (doLog)
			log.info(this + " setting channel to " + channel);

		super.setChannel(channel);
	}

	@Override
	public boolean isJoinedAsteriskQueue() {
		return joinedAsteriskQueue;
	}

	@Override
	public void setJoinedAsteriskQueue(boolean joinedAsteriskQueue) {
		if (doLog)
			log.info(getChannel() + " Setting joinedAsteriskQueue to "
					+ joinedAsteriskQueue);
		this.joinedAsteriskQueue = joinedAsteriskQueue;
	}

	@Override
	public boolean wasOverdueAtAnswer() {
		return overdueAtAnswer;
	}

	@Override
	public void setOverdueAtAnswer(boolean overdue) {
		this.overdueAtAnswer = overdue;
	}

	@Override
	public int getNeeded() {
		return needed;
	}

	@Override
	public void setNeeded(int needed) {
		this.needed = needed;

	}

	@Override
	public boolean hasAgentEvents() {
		return hasAgentEvents;
	}

	@Override
	public void setAgentEvents(boolean hasAgentEvents) {
		this.hasAgentEvents = hasAgentEvents;
	}

	/**
	 * true once the caller has been transferred
	 */
	@Override
	public boolean isTransferred() {
		return transferred;
	}

	@Override
	public void setTransferred(boolean transferred) {
		// Setting true also stamps TRANSFER as the call's reason; setting false clears only the
		// flag and leaves the call's reason as it was.
		if (transferred) {
			if (doLog)
				log.info(getChannel() + " Setting transferred");
			if (doLog)
				Helper.stack(log);
			if (getCall() != null)
				getCall().setReason(TRANSFER);
		}
		this.transferred = transferred;
	}

	@Override
	public void callEnd(ACDMonitor m, ACDMember myMember, Date now, int reason) {
		if (doLog && myMember != null)
			log.info(this + " End call with " + myMember.getName());
		// m, now and reason are not used here; the only effect is setCallEnded(true).
		setCallEnded(true);
	}

	@Override
	public void agentAnswer(ACDMonitor m, ACDMember agent, Date now) {
		if (doLog)
			log.info(this + " Agent Answer with " + agent.getName());
		// Written directly instead of through setCallEnded, so recycled and joinedAsteriskQueue
		// are left unchanged.
		callEnded = false;

		setTimedOut(false);
		clearMusicTime();
	}

	@Override
	public boolean isCallEnded() {
		return callEnded;
	}

	@Override
	public void setCallEnded(boolean callEnded) {
		if (doLog)
			log.info(this + " setting callEnded to " + callEnded);
		this.callEnded = callEnded;
		// Only the true case has side effects; setting false does not clear recycled.
		if (callEnded) {
			recycled = true;
			setJoinedAsteriskQueue(false);
		}
	}

	/**
	 * clones the ACDCallerImpl, giving the copy a new creation index
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// createdIndex is the static counter shared with the CallerImpl constructor: if it is 7,
		// the copy gets 7 and the counter moves to 8, while the original keeps its own index.
		ACDCaller clone = (ACDCaller) super.clone();
		clone.setCreated(createdIndex++);
		return clone;
	}

	@Override
	public double getRingTime() {
		return ringTime;
	}

	@Override
	public void setRingTime(double ringTime) {
		if (doLog)
			log.info(this + " setting ringTime to " + ringTime);
		this.ringTime = ringTime;
	}

	@Override
	public String dump() {
		String ret = super.dump() + "\n" + "ACDAgents:" + getACDAgents()
				+ ",\n" + "Agent:" + getConnectedAgent() + ",\n"
				+ "AgentChannel:" + getAgentChannel() + ",\n" + "Joined:"
				+ getJoined() + ",\n" + "Left:" + getLeft() + ",\n" + "Needed:"
				+ getNeeded() + ",\n" + "QueueName:" + getQueueName() + ",\n"
				+ "Reason:" + getReason() + ",\n" + "RingTime:" + getRingTime()
				+ ",\n" + "Working:" + getWorking();
		return ret;
	}

	/**
	 * true once the call has ended
	 */
	@Override
	public boolean isRecycled() {
		return recycled;
	}

	@Override
	public ACDCaller getACDCaller() {
		return this;
	}

	@Override
	public void musicStart() {
		if (doLog)
			log.info("Music start for " + this);
		// music time is only tracked while connected to an agent
		if (getConnectedAgent() != null) {
			musicStart = System.currentTimeMillis();
		}
	}

	@Override
	public void musicStop() {
		if (doLog)
			log.info("Music stop for " + this);

		// Time is added only if an interval was opened and an agent is still connected: start at
		// 10,000 ms and stop at 13,500 ms adds 3.5 s. If the agent has gone, the interval is not
		// counted and musicStart stays set.
		if (getConnectedAgent() != null && musicStart > -1) {
			musicTime += (System.currentTimeMillis() - musicStart) / 1000.0;
			musicStart = -1;
		}
	}

	@Override
	public double getMusicTime() {
		return musicTime;
	}

	@Override
	public void setMusicTime(double val) {
		musicTime = val;
	}

	@Override
	public void clearMusicTime() {
		// musicStart is not touched, so an open interval still counts at the next musicStop.
		musicTime = 0;
	}

	@Override
	public void onSetACDCaller(Channel channel) {
		// do nothing by default
	}

	@Override
	public boolean dontHandleTransfer(ACDCaller callerToCancel) {
		// False by default, so the transfer goes on to be handled by putting the channel into the
		// queue.
		return false;
	}

	@Override
	public boolean isMarkedForDevice() {
		return markedForDevice;
	}

	@Override
	public void setMarkedForDevice(boolean b) {
		markedForDevice = b;
	}

	/**
	 * Milliseconds of the last attended transfer, or -1 for none.
	 */
	long lastAttendedTransfer = -1;

	@Override
	public long getLastAttendedTransfer() {
		return lastAttendedTransfer;
	}

	@Override
	public void clearLastAttendedTransfer() {
		log.info("Clearing lastAttendedTransfer " + this);
		lastAttendedTransfer = -1;
	}

	/**
	 * a time check is not performed; callers on the same channel are
	 * considered equal.
	 */
	@Override
	public boolean equalsForWrapTime(ACDCaller caller) {
		// two nulls shouldn't work:
		if (caller == null) {
			return false;
		}
		// otherwise channel is enough
		if (getChannel() != null
				&& getChannel().equals(((ACDCallerImpl) caller).getChannel())) {
			return true;
		}
		return false;
	}

	/**
	 * A non-null value marks the caller laggy; the text is stored as given.
	 */
	String laggy = null;

	@Override
	public boolean isLaggy() {
		if (laggy != null) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void setLaggy(String newLaggy) {
		// Compares references, so an equal string in a new object is still logged.
		if (newLaggy != laggy) {
			log.info("Setting laggy to " + newLaggy + " on " + this);
		}
		laggy = newLaggy;
	}

	@Override
	public String getLaggy() {
		return laggy;
	}

}
