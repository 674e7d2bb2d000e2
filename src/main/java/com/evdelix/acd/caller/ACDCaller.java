package com.evdelix.acd.caller;

import com.evdelix.acd.agent.ACDMember;
import com.evdelix.acd.channel.Channel;
import com.evdelix.acd.queue.ACDMonitor;

import java.util.Date;

public interface ACDCaller extends Caller {
	static final int UNSET = -1;
	static final int CALLER = 0;
	static final int AGENT = 1;
	static final int HANGUP = 2;
	static final int JUMPED = 3;
	static final int TIMEDOUT = 4;
	static final int TRANSFER = 5;
	static final int PARKED = 6;
	static final int DONTSTORE = 7;
	static final int FORWARDED = 8;
	static final int PICKEDUP = 9;
	static final int ATTENDEDTRANSFER = 10;
	static final int MAX_CALLERS = 1000;

	public abstract boolean callListener();
	public abstract void setCallListener(boolean val);
	/**
	 * whether this caller should be stored in the call history
	 */
	public abstract boolean isStorable();

	public abstract void setStorable(boolean val);

	public abstract int getReason();

	/**
	 * since attendedTransfer is just a setting in Call
	 * this method can be used to flag when it happens
	 */
	void onAttendedTransfer();

	public abstract long getJoined();

	public abstract void setJoined(long val);

	public abstract long getLeft();

	public abstract void setLeft(long val);

	public abstract ACDMember getConnectedAgent();

	public abstract ACDMember getDirectRingingAgent();

	public abstract boolean isAnswered();

	public abstract boolean isTimedOut();

	public abstract void setTimedOut(boolean timedOut);

	public abstract int getACDAgents();

	public abstract void setACDAgents(int acdAgents);

	public abstract int getWorking();

	public abstract void setWorking(int working);

	public abstract String getQueueName();

	public abstract void joinQueue(String queue, Date now);

	public abstract void leaveQueue(String queue);

	public abstract boolean isInQueue(String queue);

	public abstract boolean isJoinedAsteriskQueue();

	public abstract void setJoinedAsteriskQueue(boolean joinedAsteriskQueue);

	public abstract boolean wasOverdueAtAnswer();

	public abstract void setOverdueAtAnswer(boolean overdue);

	public abstract int getNeeded();

	public abstract void setNeeded(int needed);

	public abstract boolean isTransferred();

	public abstract void setTransferred(boolean transferred);

	public abstract void callEnd(ACDMonitor m, ACDMember agent, Date now,
			int reason);

	public abstract void agentAnswer(ACDMonitor m, ACDMember agent, Date now);

	public abstract boolean isCallEnded();

	public abstract void setCallEnded(boolean callEnded);

	public abstract double getRingTime();

	public abstract void setRingTime(double ringTime);

	/**
	 * true once the call has ended
	 */
	public abstract boolean isRecycled();

	public abstract ACDCaller getACDCaller();

	/**
	 * Create a copy of this ACDCaller.
	 */
	public abstract Object clone() throws CloneNotSupportedException;

	public abstract void musicStart();

	public abstract void musicStop();

	/**
	 * time in seconds spent on hold music
	 */
	public abstract double getMusicTime();

	public abstract void setMusicTime(double val);

	public abstract void clearMusicTime();

	/**
	 * hook for flagging devices and other extras
	 * 
	 * @param channel
	 *            the ACDCaller channel
	 */
	public abstract void onSetACDCaller(Channel channel);

	/**
	 * some calls or caller types need to be converted
	 * BEFORE they are selected into calls in the ACDQueue
	 * 
	 * @param callerToCancel
	 *            the other caller of the transfer
	 * @return true if we must stop immediately and not handle the transfer by
	 *         putting the channel into the queue
	 */
	public abstract boolean dontHandleTransfer(ACDCaller callerToCancel);

	public abstract long getLastAttendedTransfer();

	public abstract void clearLastAttendedTransfer();

	/**
	 * whether the given caller counts as the same caller
	 * when checking wrap time.
	 * 
	 * @param caller
	 */
	public abstract boolean equalsForWrapTime(ACDCaller caller);
}
