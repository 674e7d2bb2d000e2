/*
 * Turns a call's own lifecycle callbacks into queue events on this monitor chain. join registers
 * this decorator as a listener on the call and clears its answered flag, then adds the call to the
 * chain. Later, connect becomes answer. Disconnect becomes abandon or end, and caller replacement
 * becomes an answered or in-queue replacement. Each of these is ignored when the queue does not
 * hold the call. Disconnect and release remove the listener.
 */
package com.evdelix.acd.queue;

import com.evdelix.acd.call.Call;
import com.evdelix.acd.call.CallListener;
import com.evdelix.acd.call.PrivilegedCall;
import com.evdelix.acd.caller.ACDCaller;
import com.evdelix.acd.caller.PrivilegedCaller;
import com.evdelix.acd.channel.PrivilegedChannel;
import com.evdelix.formatting.Helper;
import com.evdelix.util.Notifier;

import java.util.Date;
import java.util.logging.Level;

public class CallACDMonitorDecorator extends
		ManagerAgentACDMonitorDecorator implements CallListener {

	public void onDisconnect(Call call, int reason) {

		log.info("onDisconnect "+this+" "+call);
	
		
		// The finally block removes the listener on every path, including the early return and any
		// exception. Exceptions from abandon or end are logged and not thrown on.
		try {
		if (!contains(call))
		{
			log.info(this+" does not contain "+call);
			return;
		}
		if (!call.isAnswered())
		{
			log.info("Abandoning "+call);
			abandon(call,getNow());
			
		} else
		{
			log.info("Ending "+call);
			// The end code passed down the chain is the caller's reason.
			int endReason=call.getCaller().getReason();
			end(call,getNow(),endReason);
			
		}
		} catch (Exception ph)
		{
			log.log(Level.WARNING,"Exception during disconnect!",ph);
		} finally 
		{
			((Notifier)call).removeListener(this);
		}
	}

	public void join(Call call, Date when) {
		
		log.info("Got join on "+this+" of "+call);
		
		// A repeat join returns before adding the listener, so the call is never registered twice.
		if (contains(call))
		{
			log.info("Already in this queue "+call);
			return;
		}
		
		// If the call carries another queue's name, the answered case sets reason code 5 and the
		// caller's channel is disconnected. The join here still goes ahead.
		if (call.getQueueName()!=null&&!call.getQueueName().equals(getName())) 
		{
			log.info("Call is already in queue "+call.getQueueName());
			if (call.getCaller()!=null&&call.getCaller().isAnswered()) call.setReason(5);
			if (call.getCaller()!=null) ((PrivilegedChannel)((PrivilegedCaller)call.getCaller()).getChannel()).disconnect();
			
		}
		
		// Clearing the answered flag means a disconnect before onConnnect is recorded as an
		// abandon.
		if (call!=null) {
		    ((Notifier) call).addListener(this);
		    ((PrivilegedCall) call).setAnswered(false);
		}
		
		
		super.join(call, when);
	}

	public void onConnnect(Call call) {
		log.info("onAnswer "+this+" with call "+call);
		if (call==null)
		{
			log.warning("null call!");
			return;
		}
		Helper.stack(log);
		if (!contains(call))
			{
			log.warning(this+" does not contain "+call);
		    ((Notifier) call).removeListener(this);
				return;
		}
		// A connect with no agent is given the factory's agent named "LINE" before the answer is
		// recorded.
		if (call.getAgent()==null) 
		{
			log.info("Call has no agent "+call);
			((PrivilegedCall)call).setAgent(getFactory().getAgent("LINE"));
		}
		
		
		answer(call,getNow());
	}

	public void onRelease(Object o) {
		if (!(o instanceof Call)) 
		{
			log.info(this+" onRelease of "+o);
		    ((Notifier) o).removeListener(this);
			return;
		}

		log.info("Got release on "+this+" of "+o);

		log.info("Next monitor is "+getMonitor());
		
		

		Call call=(Call)o;
	    ((Notifier) call).removeListener(this);
		// The listener is already removed at this point. A call the queue still holds is handled
		// as a disconnect with reason 0.
		if (!contains(call))
		{
			log.info("Call not contained in "+this+" - "+call);
				return;
		}
		log.warning(this+" still contains releasing call! "+call);
		onDisconnect(call,0);
	}

	public void onReplaceCall(Call surviving, Call defunct) {
		log.info("ReplaceCall Surviving: "+surviving);
        log.info("ReplaceCall Defunct: "+defunct);
	}

	public void onReplaceCaller(Call call, ACDCaller defunctCaller,
			ACDCaller survivingCaller) {
		
		log.info("onEnd "+this+" "+call);
		
		if (!contains(call))
		{
			log.warning(this+" does not contain "+call);
				return;
		}
		
		// The defunct caller's answered state decides which replacement event the chain gets.
		if (defunctCaller.isAnswered()) {
			onReplaceAnsweredCaller(defunctCaller,survivingCaller);
			
		} else	{
			onReplaceCallerInQueue(defunctCaller,survivingCaller);

		}
	}

	
}
