/*
 * Pauses an agent automatically when they answer a real caller from a queue whose auto-pause value
 * is non-zero, and schedules an automatic unpause once the call on that same agent channel ends.
 * answer() records the paused channel, queue and wrap code and sends the pause. end() passes the
 * finished call's agent channel to onHangUp(), which hands a Resumer to a new Scheduler using the
 * queue's auto-pause value times 1000. pauseFor() reuses the same Resumer path for a timed pause.
 * The resumer and scheduler fields are shared by these paths under the synch lock, and
 * lastPauseSent covers the gap between sending a pause and its confirmation through setPaused().
 */
package com.evdelix.orderlyq.realtime;

import com.evdelix.acd.call.Call;
import com.evdelix.acd.caller.ACDCaller;
import com.evdelix.acd.caller.ACDCallerImpl;
import com.evdelix.acd.caller.HasInnerCaller;
import com.evdelix.acd.caller.PrivilegedACDCaller;
import com.evdelix.acd.channel.Channel;
import com.evdelix.acd.queue.ACDMonitor;
import com.evdelix.orderlystats.acd.OrderlyStatsACDCaller;
import com.evdelix.util.Schedulable;
import com.evdelix.util.Scheduler;

import java.sql.Timestamp;
import java.util.Date;
import java.util.logging.Level;

public class AutoPauseMember extends ActiveMember {
	long autoUnpauseTime;
	/**
	 * Queue and agent channel captured by answer() when it pauses; onHangUp() only schedules a
	 * resume when the hung-up channel equals pausedChannel.
	 */
	String pausedQueue = null;
	Channel pausedChannel = null;
	
	/**
	 * Called from end() with the finished call's agent channel. It goes on only when the agent is
	 * paused, or when a pause was sent under 5000 ms ago and may not yet be confirmed: a pause
	 * sent at 1000 ms and a hangup at 4000 ms differ by 3000, so it continues.
	 */
	public void onHangUp(Channel channel) {
		log.info(this + " onHangUp " + pausedQueue + " " + pausedChannel);
		if (isPaused() == false) {
			if(System.currentTimeMillis() - lastPauseSent < 5000) {
				//Could be in the process of pausing - allow execution to continue
				log.info("Could be in the process of pausing - allow execution to continue");
			} else {
				log.info("Not paused.");
				return;
			}
		}
		if(pausedQueue == null) {
			log.info("No paused queue.");
			return;
		}
		if(pausedChannel != null && pausedChannel.equals(channel)) {
			ActiveQueue aq = getFactory().getActiveQueueByName(pausedQueue);
			log.info(pausedQueue + " Active Queue is " + aq);
			if(aq == null)
				return;
			// A value of 0 turns auto-pause off for the queue; any other value is multiplied by
			// 1000 for the Scheduler, so 30 becomes 30000.
			int autoPause = aq.getAutoPause();
			if(autoPause == 0) {
				log.info("Auto Pause disabled");
				return;
			}
			try {
				// Not paused with the 5000 ms window passed means the agent unpaused during the
				// call, so no resume is scheduled.
				if(isPaused() == false && System.currentTimeMillis() - lastPauseSent >= 5000) {
					log.info("Agent unpaused during call");
					return;
				}
				synchronized(synch) {
				// A resumer already tied to this channel means this hangup was already handled,
				// and scheduling another would duplicate it.
				if(resumer != null && resumer.resumeChannel != null && resumer.resumeChannel.equals(pausedChannel)) {
					log.info("Already resuming on " + pausedChannel);
					return;
				}

				// Clearing running makes the older resumer's periodic() return early, so only the
				// newest one can unpause.
				if(resumer != null) {
					log.info("Cancelling old Resumer");
					resumer.running = false;							
				}
				
				resumer = new Resumer(pausedChannel);
				scheduler = new Scheduler(resumer, autoPause*1000, true, log);
				}
			} catch(Exception ex) {
				log.log(Level.WARNING, "Exception pausing agent " + getName(), ex);
			}
		} else {
			log.info("PausedChannel is " + pausedChannel + " hangup is " + channel);
		}		
	}

	/**
	 * Scheduled task that unpauses the agent once; resumeChannel is the channel it was created
	 * for, or null when started by pauseFor().
	 */
	class Resumer implements Schedulable {
		public Resumer(Channel resumeChannel) {
			this.resumeChannel = resumeChannel;
		}

		boolean running = true;
		Channel resumeChannel = null;

		public void periodic() {
			try {
				// Does nothing if cancelled, if the agent is no longer paused, or if a newer
				// resumer has taken this one's place in the resumer field.
				if(!running) return;
				if(isPaused() == false) {
					return;
				}
				if(resumer != this) return;
				// Only these two wrap codes allow the auto-unpause; answer() sets the first, so a
				// pause made with any other code is left in place.
				if(AutoPauseMember.this.getWrapCode() != 4820384 && AutoPauseMember.this.getWrapCode() != 3834739) {
					log.info("Ignoring resume as now paused with wrap code " + AutoPauseMember.this.getWrapCode());
					return;
				}
				try {
					log.info("Auto-Unpausing " + AutoPauseMember.this);
					sendPaused(false);
				} catch(Exception ex) {
					log.log(Level.WARNING, "Exception resuming agent " + getName(), ex);
				}
			} finally {
				// Clears the shared field only while it still points at this instance, so a newer
				// resumer installed meanwhile is kept; this one is marked finished either way.
				synchronized(synch) {
					if(resumer == this) {
						resumer = null;
					}
				}

				running = false;
			}
		}
	}

	Resumer resumer;
	Scheduler scheduler;

	/**
	 * Lock guarding resumer and scheduler across answer(), onHangUp(), pauseFor() and
	 * Resumer.periodic().
	 */
	Object synch = "AutoPauseMemberSynch";
	

	/**
	 * When the hung-up caller is the one held for wrap time, a clone of it (or of its inner
	 * caller, if it has one) replaces the held reference and is marked ended, so later changes to
	 * the live caller do not alter the wrap record. The entry timestamp is read before
	 * setCallEnded(true) and written back after it. A failed clone or cast is logged and the held
	 * caller stays as it was.
	 */
	public void setLastHungup(ACDCaller caller) {
		if(caller != null && callerForWrapTime == caller) {
			log.info("Set lastHungUp with callerForWrapTime " + callerForWrapTime + " " + callerForWrapTime.getEntry());
			ACDCaller lastCaller = callerForWrapTime;

			if(lastCaller instanceof HasInnerCaller) {
				HasInnerCaller shell = (HasInnerCaller) lastCaller;
				log.info("Shell inner caller is " + shell.getInnerCaller());
				if(shell.getInnerCaller() != null) {
					log.info("Replacing " + lastCaller + " with " + shell.getInnerCaller());
					lastCaller = shell.getInnerCaller();
				}
			}

			try {
				lastCaller = (ACDCaller) lastCaller.clone();
				callerForWrapTime = (OrderlyStatsACDCaller) lastCaller;

				Timestamp entry = callerForWrapTime.getEntry();
				callerForWrapTime.setCallEnded(true);
				callerForWrapTime.setEntry(entry);
			} catch(Exception e) {
				log.log(Level.SEVERE, "Error while cloning " + lastCaller, e);
			}
		}	
		
		super.setLastHungup(caller);
	}

	/**
	 * The caller is cast to PrivilegedACDCaller to get its agent channel, which goes to onHangUp()
	 * before the superclass handles the end.
	 */
	public boolean end(ACDMonitor originator, Call call, Date completionTime, int reason) {
		ACDCaller caller = call.getCaller();
		if(caller != null) {
			log.info("Caller is " + caller + " agent channel " + ((PrivilegedACDCaller)caller).getAgentChannel());
			onHangUp(((PrivilegedACDCaller)caller).getAgentChannel());
		}
		
		return super.end(originator, call, completionTime, reason);
	}

	boolean disableAfterUnpause = true;

	/**
	 * Time of the last pause sent, or -1 when none is pending. It is set by sendPaused(true) and
	 * reset by sendPaused(false) and by a confirmed setPaused(true).
	 */
	long lastPauseSent = -1;

	public void sendPaused(boolean status) {
		if(status) {
			lastPauseSent = System.currentTimeMillis();
		}
		else
			lastPauseSent = -1;
		
		super.sendPaused(status, null);
	}

	/**
	 * Pauses only for a real caller, on a queue with non-zero auto-pause that the agent is logged
	 * into. The queue name falls back from the stats queue name to the caller's queue name, then
	 * to the originator's name.
	 */
	public boolean answer(ACDMonitor originator, Call call, Date callAnswerTime) {
		boolean ret = super.answer(originator, call, callAnswerTime);
		if(call == null) {
			log.info("Null call!");
			return ret;
		}
		ACDCaller caller = call.getCaller();

		if(caller==null) {
			return ret;
		}
		if(((ACDCallerImpl) caller).isRealCaller == false) {
			log.info("Caller " + caller + " is not real - not pausing");
			return ret;
		}
		OrderlyStatsACDCaller osCaller = (OrderlyStatsACDCaller) caller;

		String queueName = osCaller.getStatsQueueName();

		if(queueName == null)
			queueName = osCaller.getQueueName();
		if(queueName == null)
			queueName = originator.getName();

		ActiveQueue aq = getFactory().getActiveQueueByName(queueName);
		log.info("Active Queue is " + aq);
		if(aq == null)
			return ret;
		int autoPause = aq.getAutoPause();
		if(autoPause == 0) {
			log.info("AutoPause disabled for " + queueName);
			return ret;
		}
		
		if(isLoggedIn(queueName)== false) {
			log.info("Agent is not logged in to queue " + queueName);
			return ret;
		}

		// Any pending resume is cancelled first, so a resume scheduled for an earlier call cannot
		// unpause the agent during this one.
		synchronized(synch) {
			if(resumer !=null) {
				log.info("Cancelling already-running resumer");
				resumer.running = false;
				resumer = null;
			}
		}
		
		try {
			// An agent who is already paused is left as is, and no auto-pause state is recorded.
			if(isPaused() == true)
				return ret;
			PrivilegedACDCaller pCaller = (PrivilegedACDCaller) caller;
			log.info("Pausing on " + pCaller.getAgentChannel());
			if(pCaller.getAgentChannel() == null)
				return ret;

			setWrapCode(4820384);

			pausedChannel = pCaller.getAgentChannel();
			pausedQueue = queueName;
			pCaller.getAgentChannel().setPausedAgent(this);
			sendPaused(true);

			// The new caller replaces the held one either way; the warning only marks that the
			// earlier wrap time was never written.
			if(callerForWrapTime != null && callerForWrapTime.isWrapTimeWritten() == false) {
				log.warning("Replacing callerForWrapTime " + callerForWrapTime + " with " + caller + " when earlier wrap time NOT WRITTEN!");
			} else {
				log.info("Setting callerForWrapTime to " + caller);
			}
			callerForWrapTime = (OrderlyStatsACDCaller) caller;

		} catch(Exception ex) {
			log.log(Level.WARNING, "Exception pausing agent " + getName(), ex);
		}
		return ret;
	}

	/**
	 * A confirmed pause ends the pending window, so onHangUp() then relies on isPaused() alone.
	 */
	public void setPaused(boolean paused, String queueName) {
		if(lastPauseSent != -1 && paused==true) {
			log.info("Clearing lastPauseSent");
			lastPauseSent = -1;
		}
		
		super.setPaused(paused, queueName);
	}

	OrderlyStatsACDCaller callerForWrapTime;

	/**
	 * Cancels any earlier resumer, schedules one with no channel using time times 1000, and pauses
	 * the agent if not already paused.
	 */
	public void pauseFor(int time) {
		synchronized(synch) {
			if(resumer != null) {
				log.info("Cancelling old Resumer");
				resumer.running = false;
			}

			resumer = new Resumer(null);
			scheduler = new Scheduler(resumer, time*1000, true, log);
		}

		try {
			if(isPaused() == false) {
				sendPaused(true);
			}

		} catch(Exception ex) {
			log.log(Level.WARNING, "Exception pausing agent " + getName(), ex);
		}
	}


	/**
	 * Returns the caller recorded here until its wrap time has been written, then drops it and
	 * falls back to the superclass's caller.
	 */
	public ACDCaller getCallerForWrapTime() {
		if(callerForWrapTime != null) {
			if(callerForWrapTime.isWrapTimeWritten() == false) {
				log.info("Returning " + callerForWrapTime);
				return callerForWrapTime;
			} else {
				log.info("Already written wrap for " + callerForWrapTime + " - clearing and using " + super.getCallerForWrapTime() + " instead.");
				callerForWrapTime = null;
			}
		}

		return super.getCallerForWrapTime();
	}

}
