/*
 * Tracks one attended transfer, in which an agent on the original call sets up a consultation call
 * and then hands the original party over to it. The constructor links both calls back to this
 * object, picks the party being transferred and finds the channel on the original call that
 * belongs to the transferring agent. onDial and onAnswer record and clear any extra calls dialled
 * from the consultation call. complete then moves the party onto the consultation call, either by
 * replacing its caller, by rejoining the dialled calls to a queue, or by the threeway path. Its
 * finally block always detaches the calls and resets the transferring agent's channels.
 */
package com.evdelix.acd.call;

import com.evdelix.acd.agent.ACDMember;
import com.evdelix.acd.caller.ACDCaller;
import com.evdelix.acd.caller.PrivilegedACDCaller;
import com.evdelix.acd.caller.PrivilegedCaller;
import com.evdelix.acd.channel.Channel;
import com.evdelix.acd.channel.PrivilegedChannel;
import com.evdelix.acd.factory.ACDFactory;
import com.evdelix.acd.factory.ACDManagerEvent;
import com.evdelix.acd.queue.ACDMonitor;
import com.evdelix.orderlystats.acd.OrderlyStatsACDCaller;
import com.evdelix.util.KeyedHashSet;

import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TransferDetails 
{
    /**
     * Assigned only at the end of the constructor, so the constructor itself logs through its
     * parameter while every other method uses this field.
     */
    Logger log;
    private Channel transferringAgentChannel;
    private Channel channelOnOrigCallConnectedToTransferringAgent;
    private ACDMember transferringAgent;
    private PrivilegedCall origCall = null;
    private PrivilegedCall transferCall = null;
    private ACDCaller origCaller;
    private ACDCaller origOtherEnd = null;
    private ACDCaller transferOtherEnd = null;
    /**
     * Starts at INIT, and complete sets it to COMPLETE; a second call to complete returns at once
     * when it sees that value.
     */
    public int status = INIT;
    public static final int INIT = 0;
    public static final int CONNECTED_TO_TRANSFERRING_AGENT = 1;
    public static final int ANSWERED = 2;
    public static final int DISCONNECTED_FROM_TRANSFERRING_AGENT = 3;
    public static final int COMPLETE = 3;
    
    /**
     * Set by the constructor only when the event is an AttendedTransfer whose DestType is
     * Threeway; complete then takes the threeway path.
     */
    private boolean isThreeway = false;
    
    /**
     * Kept only for threeway transfers; completeThreeway reads its TransferTargetChannel and gives
     * up when this is null.
     */
    private ACDManagerEvent attendedTransferEvent = null;
    
    /**
     * Created lazily by the first onDial, keyed by the consultation call's hash code, and set back
     * to null by onAnswer and by both branches of complete.
     */
    private KeyedHashSet<Call> dialledTransferCalls = null;
    
    
    
    /**
     * Records a call dialled from the consultation call so that complete can later hand its far
     * end to the original caller's call.
     */
    public void onDial(Call dialledCall)
    {
        log.info("TransferDetails adding dialled call " + dialledCall);
        
        if (dialledTransferCalls == null)
            dialledTransferCalls = new KeyedHashSet<Call>(transferCall.hashCode() + ".transferDials");
        
        dialledTransferCalls.add(dialledCall);
    }
    
    /**
     * Once the consultation is answered, the dialled calls are dropped, so complete will not
     * rejoin any of them.
     */
    public void onAnswer()
    {
        log.info("Clearing dialled calls");
        dialledTransferCalls = null;
    }
    
    /*
     * origCall is the call being transferred, transferCall the consultation call.
     * origCaller is normally the caller of origCall, but it is the called party
     * when the transferring agent is the dialling agent of origCall.
     */
    public TransferDetails(Call origCall, 
                           Call transferCall, 
                           Channel transferringAgentChannel,
                           ACDMember transferringAgent,
                           Logger log,
                           ACDManagerEvent attendedTransferEvent)
    {
        // The casts require both calls to be PrivilegedCall implementations, because the back
        // links below use setAttendedTransferDetails.
        this.origCall = (PrivilegedCall) origCall;
        this.transferCall = (PrivilegedCall) transferCall;
        this.transferringAgentChannel = transferringAgentChannel;
        this.transferringAgent = transferringAgent;
        
        log.info("OrigCall: " + origCall);
        log.info("TransferCall: " + transferCall);
        log.info("TransferringAgent: " + transferringAgent);
        log.info("TransferringAgentChannel: " + transferringAgentChannel);
        
        // Only an AttendedTransfer event with DestType Threeway changes anything here; any other
        // event type is logged and the transfer is treated as normal.
        if (attendedTransferEvent != null)
        {
            if ("AttendedTransfer".equals(attendedTransferEvent.getType()))
            {
                String destType = (String) attendedTransferEvent.get("DestType");
                
                if ("Threeway".equals(destType))
                {
                    log.info("THIS IS A THREEWAY TRANSFER");
                    isThreeway = true;
                    this.attendedTransferEvent = attendedTransferEvent;
                }
            }
            else
                log.info("TransferDetails created with wrong event: " + attendedTransferEvent.getType());
        }
        
        if (origCall == null 
                || 
            transferCall == null)
            log.warning("Null origCall/transferCall " + 
                origCall + 
                " " + 
                transferCall) ;
        
        /*
         * Back link origCall and transferCall to these transfer details.
         */
        this.origCall.setAttendedTransferDetails(this);
        this.transferCall.setAttendedTransferDetails(this);

        
        // Chooses the party being transferred. For example, if the original call's agent is A, its
        // dialling agent is B and B transfers, the called party is taken; if A transfers, or the
        // call has only one agent, or no transferring agent is given, the caller is taken.
        if (transferringAgent != null)
        {
            if (origCall.getAgent()  != null
                    &&
                origCall.getDiallingAgent() !=  null
                &&
                origCall.getAgent() != origCall.getDiallingAgent())
            {
                log.info("Case 1");
                
                if (transferringAgent == origCall.getDiallingAgent())
                {
                    origCaller = ((Call) origCall).getCalled();
                    log.info("Case 2");
                }
                else
                {
                    origCaller = ((Call) origCall).getCaller();
                    log.info("Case 3");
                }
            }
            else
            {
                origCaller = ((Call) origCall).getCaller();
                log.info("Case 4");
            }
        }
        else
        {
            origCaller = ((Call) origCall).getCaller();
            log.info("Case 5");
        }
        
        log.info("Created TransferDetails: ");
        
        // Looks first at the caller's channel and then at the called party's channel for the one
        // whose channel agent is the transferring agent; that channel gets a fresh call in
        // complete's finally block.
        PrivilegedCaller testOrigCaller = (PrivilegedCaller) origCall.getCaller();
        if (testOrigCaller != null
                &&
            testOrigCaller.getChannel() != null
                &&
            ((PrivilegedChannel) testOrigCaller.getChannel()).getChannelAgent() == transferringAgent)
        {
            channelOnOrigCallConnectedToTransferringAgent = testOrigCaller.getChannel();
        }
        
        if (channelOnOrigCallConnectedToTransferringAgent == null )
        {
            testOrigCaller = (PrivilegedCaller) origCall.getCalled();
            if (testOrigCaller != null
                    &&
                testOrigCaller.getChannel() != null
                    &&
                ((PrivilegedChannel) testOrigCaller.getChannel()).getChannelAgent() == transferringAgent)
                channelOnOrigCallConnectedToTransferringAgent = testOrigCaller.getChannel();
        }

        log.info("Orig caller " + origCaller + " from " + origCall);
        log.info("Transfer agent " + transferringAgent + " on channel " + transferringAgentChannel + " of call " + transferCall);
        
        log.info("Channel on orig call connected to transferring agent: " + channelOnOrigCallConnectedToTransferringAgent);
        
        this.log = log;
    }
    
    @Override
    public String toString()
    {
        // The status shows as a bare number, such as Status0 for INIT.
        return "Status" + status + " for " + 
            transferringAgentChannel +
            "|" + transferringAgent +
            " orig: " + origCaller + 
            " origCall: " + origCall +
            " transfer: " + transferCall;

    }
    
    /*
     * Returns the attended transfer details attached to the channel's call, if any.
     */
    public static TransferDetails getAnyAttendedTransferDetails(Channel channel, Logger log)
    {
        // Returns null for a null channel or a channel with no call; otherwise it returns whatever
        // details the call holds, which may also be null.
        if (channel == null) return null;
        
        Call call = channel.getCall();
        
        if (call == null)
        {
            log.info("Null call.");
            return null;
        }
        
        
            TransferDetails att = call.getAttendedTransferDetails();

            

            if (att != null) return att;
        
        return att;
    }
    
    /*
     * Not called.
     */
    private boolean isInvolvedInner(Call call)
    {
        if (call.equals(origCall))
        {
            log.info("Call is origCall " + call);
            return true;
        }
            
        if (call.equals(transferCall))
        {
            log.info("Call is transferCall " + call);
            return true;
        }
        
        return false;
    }

    /*
     * Figures out the caller that is being transferred from the channel
     * of a TransferStart: the caller when the channel is the call's agent
     * channel, the called party when it is the dialling agent channel.
     */
    public static ACDCaller getCallerThatIsBeingTransferredForTransferStart(Channel channel, Logger log)
    {
        // Returns null when the channel has no call or is neither the call's agent channel nor its
        // dialling agent channel.
        if (channel == null) return null;
        
        Call acdc = channel.getCall();
                
        if (acdc == null)
        {
            log.info("Null call");
            return null;
        }
        
        log.info("Call is " + acdc);
        ACDCaller caller = acdc.getCaller();
        if (channel.equals(((PrivilegedCall) acdc).getAgentChannel()))
        {
            log.info("Channel is call's agent channel. Returning caller " + caller);
            return caller;
        }
        
        if (channel.equals(((PrivilegedCall) acdc).getDiallingAgentChannel()))
        {
            caller = acdc.getCalled();
            log.info("Channel is call's dialling agent channel. Returning called." + caller);
            return caller;
        }
        
        return null;
    }
    

    
    public Call getOrigCall()
    {
        return (Call) origCall;
    }
    
    public Call getTransferCall()
    {
        return (Call) transferCall;
    }
    
    /**
     * Returns the end of the call opposite the given channel. When the channel is the dialled
     * side, the dialling side is returned; in every other case, including a channel on neither
     * side, the dialled side is returned.
     */
    private Channel getOtherEnd(CallImpl acdc, Channel channel)
    {
        if (acdc.dialled != null)
            if (acdc.dialled.equals(channel))
                return (Channel) acdc.dialling;

        return (Channel) acdc.dialled;
    }
    
    /**
     * Does nothing when either caller is null or when the caller is the transferring party itself.
     * Otherwise it overwrites the caller ID and name with the event's ConnectedLineNum and
     * ConnectedLineName between thaw and freeze calls.
     */
    private void testAndResetCallerIDOn(ACDCaller caller, ACDCaller transferring, ACDManagerEvent e)
    {
        log.info("Test and reset on caller " + caller + " transferring caller " + transferring);
        if (caller == null || transferring == null) return;
        
        if (caller.equals(transferring))
        {
            log.info("Same caller - not setting.");
            return;
        }
        
        caller.thawCallerID();
        caller.setCallerID(e.getValue("ConnectedLineNum"));
        caller.setCallerIDName(e.getValue("ConnectedLineName"));
        caller.freezeCallerID();
    }
    
    private CallImpl getCallImpl(Call call)
    {
        // Unwrap cored calls down to the underlying implementation
        while (call instanceof CoredCall)
            call = ((CoredCall) call).getCore();
        
        return (CallImpl) call;
    }

    
    
    /**
     * Runs from complete after status is COMPLETE. It clones the caller on the transfer target
     * channel, gives the clone the original party's caller ID, name and OQNumCalls, and replaces
     * the transfer caller with the clone. Any early return leaves both calls unchanged apart from
     * the threeway linking done in complete's finally block.
     */
    public void completeThreeway(ACDManagerEvent event)
    {
        log.info("COMPLETING THREEWAY");
        log.info("Orig call " + origCall);
        log.info("Transfer call " + transferCall);

        // Both ends are found against the transferring agent before any caller is changed;
        // origOtherEnd supplies the caller ID and queue name copied below.
        origOtherEnd = getOtherEnd((Call) this.origCall, transferringAgent);
        transferOtherEnd = getOtherEnd((Call) this.transferCall, transferringAgent);

        log.info("Before complete origOtherEnd " + origOtherEnd);
        log.info("Before complete transferOtherEnd " + transferOtherEnd);
        
        if (attendedTransferEvent == null)
        {
            log.warning("Cannot process threeway: Null event.");
            return;
        }
        
        if (origOtherEnd == null)
        {
            log.warning("Cannot process threeway: Null origOtherEnd.");
            return;
        }
        
        Channel transferTargetChannel = attendedTransferEvent.getChannel("TransferTargetChannel");
        log.info("Transfer target channel is " + transferTargetChannel);
        if (transferTargetChannel == null) return ;
        
        log.info("Tranfer target channel call is " + transferTargetChannel.getCall());
        log.info("Tranfer target channel caller is " + transferTargetChannel.getACDCaller());
        
        log.info("Changing callerID on the caller of the transfer call to match the caller of the original call");
        
        ACDCaller transferCaller = transferTargetChannel.getACDCaller();
        log.info("Transfer caller: " + transferCaller);
        
        ACDCaller survivingCaller = null;
        try 
        {
            // A failed clone aborts the whole threeway completion after logging, since every later
            // step needs the surviving caller.
            survivingCaller = (ACDCaller) transferCaller.clone();
        } 
        catch (Exception e) 
        {
            log.log(Level.WARNING, "Exception cloning transfer caller", e);
            return;
        }
        log.info("Surviving caller (clone): " + survivingCaller);
        
        survivingCaller.thawCallerID();
        survivingCaller.setCallerID(origOtherEnd.getCallerID());
        survivingCaller.setCallerIDName(origOtherEnd.getCallerIDName());
        survivingCaller.freezeCallerID();
        
        ((OrderlyStatsACDCaller) survivingCaller).setOQNumCalls(((OrderlyStatsACDCaller) origOtherEnd).getOQNumCalls());
        
        CallImpl transferCallImpl = getCallImpl((Call) transferCall);
        /*
         * Remove the agent from the transfer target channel so it is not
         * kept in the queue.
         */
        log.info("Clearing dialling agent from transfer call.");
        ((PrivilegedChannel) transferTargetChannel).setChannelAgent(null);
        
        log.info("Sending notification for change of callerID on the caller of the transfer call to match the caller of the original call");
        // Read before the caller is replaced and stored as the survivor's source extension
        // afterwards, so the survivor keeps the original party's queue name.
        String oldQueueName = origOtherEnd.getQueueName();
        transferCaller.getCall().setReason(10);
        transferCaller.onAttendedTransfer();
        
        transferCallImpl.notifyReplaceCaller(transferCaller, survivingCaller);
        
        ((PrivilegedACDCaller) survivingCaller).setSourceExten(oldQueueName);
    }
    
    /**
     * Performs the transfer. The order matters: the other ends are computed first, status is set
     * to COMPLETE before any risky step so a repeat call is ignored even after an exception, and
     * the finally block resets channels whatever happens.
     */
    public void complete(ACDManagerEvent event)
    {
        if (status == COMPLETE)
        {
            log.info("Details already complete.");
            return;
        }
        
        try
        {
            log.info("Orig call at start of transfer: " + origCall);
            log.info("Transfer call at start of transfer: " + transferCall);
            
            // Computed while both calls are still intact; doOtherEnds and completeThreeway depend
            // on these two values later.
            origOtherEnd = getOtherEnd((Call) this.origCall, transferringAgent);
            transferOtherEnd = getOtherEnd((Call) this.transferCall, transferringAgent);

            log.info("Before complete origOtherEnd " + origOtherEnd);
            log.info("Before complete transferOtherEnd " + transferOtherEnd);

            
            ((Call) origCall).setReason(10);
                
            status = COMPLETE;
            
            // The original call is detached here, so getAnyAttendedTransferDetails on its channels
            // returns null from now on.
            origCall.setAttendedTransferDetails(null);
            // The original party's call caller is skipped here, and origCaller is skipped when it
            // is that caller or is origOtherEnd, so the same party is not flagged twice.
            if (origOtherEnd != null && origOtherEnd != ((Call) origCall).getCaller()) 
            {
                log.info("Also flagging ATTENDEDTRANSFER on origOtherEnd");
                origOtherEnd.onAttendedTransfer();
            }
            
            if (origCaller != null  && origCaller != ((Call) origCall).getCaller() && origCaller != origOtherEnd)
            {
                log.info("Also flagging ATTENDEDTRANSFER on origCaller");
                origCaller.onAttendedTransfer();
            }
            
            // The threeway path returns early, but the finally block still runs and links the two
            // calls to each other.
            if (this.isThreeway)
            {
                completeThreeway(event);
                return;
            }
            
            // Captured before the caller is moved, and later stored as the source extension of the
            // caller that survives on the transfer call.
            String oldQueueName = origCaller.getQueueName();
            
            /*
             * When connected line data is present and the transferring agent is not
             * the agent of the original call, reset the caller IDs on the transfer call.
             */
            if (event != null && event.getValue("ConnectedLineNum") != null 
                    &&
                !transferringAgentChannel.equals(origCall.getAgentChannel())
                    &&
                ((Call) origCall).getDiallingAgent() != null)
            {
                // Only the case where the transferring agent is on the original call's caller
                // channel rewrites caller IDs; a transfer by the dialling agent or any other
                // layout is only logged.
                if (transferringAgentChannel.equals(origCall.getDiallingAgentChannel()))
                {
                    log.info("We have an internal call being transferred by calling agent. ");
                }
                else
                    if (transferringAgentChannel.equals(((PrivilegedCaller) ((Call) origCall).getCaller()).getChannel()))
                {
                    log.info("Caller is transferring agent.");
                    
                    ACDCaller transferringCaller = transferringAgentChannel.getACDCaller();
                    testAndResetCallerIDOn(((Call) transferCall).getCaller(), transferringCaller, event);
                    testAndResetCallerIDOn(((Call) transferCall).getCalled(), transferringCaller, event);
                }
                else
                    log.info("Unhandled attended transfer complete.  Good luck!");
            }

            log.info("Disconnecting origCall");
            ((PrivilegedChannel) ((PrivilegedCaller) origCaller).getChannel()).disconnect();

            /*
             * The defunct caller is the caller on the transfer call.  If it is on
             * a local channel, the called party is kept on the transfer call instead.
             */
            ACDCaller defunctCaller = ((Call) transferCall).getCaller();
            // If the consultation caller sits on a local channel, the called party is the one left
            // on the transfer call instead.
            ACDCaller callerToLeaveTransferWith = defunctCaller;
            if (callerToLeaveTransferWith != null
                    &&
                ((PrivilegedCaller) callerToLeaveTransferWith).getChannel() != null
                    &&
                ((PrivilegedCaller) callerToLeaveTransferWith).getChannel().isLocalChannel())
            {
                callerToLeaveTransferWith = ((Call) transferCall).getCalled();
            }

            log.info("In complete defunct caller is " + defunctCaller);
            log.info("In complete caller to leave transfer with is " + callerToLeaveTransferWith);
            
            CallImpl transferCallImpl = getCallImpl((Call) transferCall);

            String transferQueueName = ((Call) transferCall).getQueueName();
                
            // A transfer call with no queue name, or with the INBOUND or OUTBOUND queue name, is
            // treated as unqueued: the consultation caller is disconnected and replaced, and
            // dialled calls are rejoined.
            if (transferQueueName == null
                    ||
                "INBOUND".equals(transferQueueName)
                    ||
                "OUTBOUND".equals(transferQueueName))
            {
                log.info("Transfer call is not Queued.  Disconnecting.");
                defunctCaller.getCall().setReason(10);
                defunctCaller.onAttendedTransfer();
                transferCall.setAttendedTransferDetails(null);
                
                ((PrivilegedChannel) ((PrivilegedCaller) defunctCaller).getChannel()).disconnect();
                transferCall.replaceCaller(callerToLeaveTransferWith);
                
                /*
                 * Dialled transfers: attach the other end of each dialled call
                 * to the original caller's call and join it to the queue.
                 */
                log.info("Dialled Transfer Calls: " + dialledTransferCalls);
                
                if (this.dialledTransferCalls != null)
                {
                    Iterator<Call> i = dialledTransferCalls.iterator();
                    for (; i.hasNext(); )
                    {
                        PrivilegedCall ci = (PrivilegedCall) i.next();
                        
                        log.info("Dialled Transfer Call Replacing caller with " + origOtherEnd + " on " + ci);
                        
                        // The far end of each dialled call is taken relative to the defunct
                        // caller's channel. It is disconnected from that call, dialled from the
                        // original caller's call, and then joined to a queue.
                        Channel dialledOtherEnd = getOtherEnd(this.getCallImpl((Call) ci), ((PrivilegedCaller) defunctCaller).getChannel());
                        log.info("Dialled other end is " + dialledOtherEnd);

                        ((Call) ci).getQueueName();
                        ((PrivilegedChannel) dialledOtherEnd).disconnect();

                        ((PrivilegedCall) origCaller.getCall()).dial(dialledOtherEnd.getCall());

                        // An OUTBOUND transfer joins its dialled ends to the INBOUND monitor,
                        // while an INBOUND one keeps INBOUND. A null queue name skips the join.
                        String queueName = transferQueueName;
                        if ("OUTBOUND".equals(queueName))
                            queueName = "INBOUND";

                        if (queueName != null)
                        {
                            ACDFactory af = dialledOtherEnd.getFactory();
                            ACDMonitor monitor = af.getMonitor(queueName);
                            log.info("Monitor is " + monitor);

                            monitor.join(dialledOtherEnd.getCall(), new Date());
                        }
                    }
                    
                    
                // Cleared after the loop so that a later path through complete cannot process the
                // same dialled calls again.
                dialledTransferCalls = null;

                }
                log.info("Orig call at end of transfer: " + origCall);
                log.info("Transfer call at end of transfer: " + transferCall);
                doOtherEnds();
            }
            else
            {
                // For a queued transfer call, the original caller takes the consultation caller's
                // place. It first inherits both of that caller's queue names so the queue records
                // carry on under the original party.
                log.info("Transfer call is queued.");
                dialledTransferCalls = null;
                defunctCaller.getCall().setReason(10);
                defunctCaller.onAttendedTransfer();
                ((OrderlyStatsACDCaller) origCaller).setAsteriskQueueName(((OrderlyStatsACDCaller) defunctCaller).getAsteriskQueueName());
                ((OrderlyStatsACDCaller) origCaller).setStatsQueueName(((OrderlyStatsACDCaller) defunctCaller).getStatsQueueName());
                
                transferCallImpl.notifyReplaceCaller(defunctCaller, origCaller);

                ((PrivilegedACDCaller) origCaller).setSourceExten(oldQueueName);
                doOtherEnds();
            }
        }
        finally
        {
            /*
             * For a threeway transfer the two calls are linked to each other.
             * Otherwise the channels of the transferring agent get fresh calls.
             */
            if (isThreeway)
            {
                transferCall.setAttendedTransferDetails(null);
                origCall.setAttendedTransferDetails(null);
                origCall.setThreeway((Call) transferCall);
                transferCall.setThreeway((Call) origCall);
            }
            else
            {
                log.info("Resetting call on transferringAgentChannel " + transferringAgentChannel);
                if (transferringAgentChannel != null)
                {
                    CoredCall cc = new CoredCall (log);
                    cc.setLogger(log);
                    CallImpl ci = cc.getCore();
                    ci.dialling = (PrivilegedChannel) transferringAgentChannel;
                    transferringAgentChannel.setCall(cc);
                }

                log.info("Consider Resetting call on orig call channel connected to transferring agent: " + channelOnOrigCallConnectedToTransferringAgent);

                // The agent's channel on the original call is reset only if its current call does
                // not already have that channel as its dialling or dialled side; a null current
                // call is also replaced.
                if (channelOnOrigCallConnectedToTransferringAgent != null)
                {
                    boolean doReplace = true;
                    Call call = channelOnOrigCallConnectedToTransferringAgent.getCall();
                    if (call != null)
                    {
                        log.info("Current call for " + channelOnOrigCallConnectedToTransferringAgent + " is " + call);
                        CallImpl callCore = getCallImpl(call);

                        if (channelOnOrigCallConnectedToTransferringAgent.equals(callCore.dialling))
                        {
                            log.info("Not replacing - dialling channel.");
                            doReplace = false;
                        }

                        if (channelOnOrigCallConnectedToTransferringAgent.equals(callCore.dialled))
                        {
                            log.info("Not replacing - dialled channel.");
                            doReplace = false;
                        }
                    }

                    if (doReplace)
                    {
                        CoredCall cc = new CoredCall (log);
                        cc.setLogger(log);
                        CallImpl ci = cc.getCore();
                        ci.dialling = (PrivilegedChannel) channelOnOrigCallConnectedToTransferringAgent;
                        channelOnOrigCallConnectedToTransferringAgent.setCall(cc);
                    }
                }
            }
        }
    }
    
    
    /**
     * Moves the surviving caller onto the consultation call and detaches this object from it. The
     * defunct caller argument is not used.
     */
    public void innerComplete(ACDCaller defunctCaller, ACDCaller survivingCaller)
    {
        transferCall.replaceCaller(survivingCaller);
        transferCall.setAttendedTransferDetails(null);
    }
    
    /**
     * Finds the party on the call that is not the agent. It takes the caller when the agent is the
     * call's agent, or the called party when the agent is its dialling agent. It returns null when
     * the agent is null, neither role matches, or the candidate's channel also belongs to that
     * agent.
     */
    private ACDCaller getOtherEnd(Call acd, ACDMember agent)
    {
        if (agent == null) return null;
        PrivilegedCaller cand = null;
        if (acd.getAgent() == agent)
            cand = (PrivilegedCaller) acd.getCaller();
        else
            if (acd.getDiallingAgent() == agent)
                cand = (PrivilegedCaller) acd.getCalled();

        log.info("Cand is " + cand + " Agent is " + agent);
        
        if (cand == null)
        {
            log.info("Null candidate!");
            return null;
        }

        if (cand.getChannel() != null
                &&
            agent == ((PrivilegedChannel) cand.getChannel()).getChannelAgent()) // Can be no channel if splitting on some other ends happeend
        {
            log.info("Call has no end that is not " + agent + " on " + acd);
            cand = null;
        }
        
        return (ACDCaller) cand;
    }
    
    public ACDCaller getOrigCaller()
    {
        return origCaller;
    }

    
    public Channel getTransferringAgentChannel()
    {
        return transferringAgentChannel;
    }

    /**
     * Links the two other ends only when both exist, at least one of their channels has an agent,
     * and neither of their calls has a queue name.
     */
    private void doOtherEnds()
    {
        if (origOtherEnd == null)
            log.info("Orig other end is null");
        else
            log.info("Orig other end is " + origOtherEnd + " " + origOtherEnd.getCall());

        if (transferOtherEnd == null)
            log.info("Transfer other end is null");
        else
            log.info("Transfer other end is " + transferOtherEnd + " " + transferOtherEnd.getCall());
        
        if (origOtherEnd == null || transferOtherEnd == null)
            return;
        
        if (((PrivilegedChannel) ((PrivilegedCaller) origOtherEnd).getChannel()).getChannelAgent() == null
            &&
            ((PrivilegedChannel) ((PrivilegedCaller) transferOtherEnd).getChannel()).getChannelAgent() == null)
        {
            log.info("Not handling - no agents.");
            return;
        }
        
        if (origOtherEnd.getCall().getQueueName() != null || transferOtherEnd.getCall().getQueueName() != null)
        {
            log.info("Not handling - not in queue.");
            return;
        }

        // Link the end without an agent to the call of the end with an agent
        if (((PrivilegedChannel) ((PrivilegedCaller) origOtherEnd).getChannel()).getChannelAgent() != null)
        {
                ((PrivilegedCall) transferOtherEnd.getCall()).link(origOtherEnd.getCall());
                ((PrivilegedCaller) transferOtherEnd).getChannel().getFactory().addToInbound(transferOtherEnd, ((PrivilegedCaller) origOtherEnd).getChannel());
        }
        else
        {
                ((PrivilegedCall) origOtherEnd.getCall()).link(transferOtherEnd.getCall());
                ((PrivilegedCaller) origOtherEnd).getChannel().getFactory().addToInbound(origOtherEnd, ((PrivilegedCaller) transferOtherEnd).getChannel());
        }
    }
}
