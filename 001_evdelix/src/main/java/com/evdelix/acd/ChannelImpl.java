/*
 * Holds the state the ACD keeps for one channel: the call and caller attached to it, the probes,
 * ringing agents and caller IDs that refer to it, link and unlink bookkeeping, and the named lists
 * it belongs to. Local channels come in pairs joined through otherLocalChannel. The setters for
 * the call, the probe by probe channel, the ringing caller ID and device suitability copy their
 * value to the partner, and stop once both sides agree so the mutual calls end. When two channels
 * merge, consume links their calls and keeps this channel's values, taking the defunct channel's
 * only where this one has none. Static helpers parse and screen raw channel ID strings.
 */
package com.evdelix.acd;

import com.evdelix.formatting.Helper;
import com.evdelix.orderlycalls.asterisk.manager.ManagerClient;
import com.evdelix.orderlystats.acd.OrderlyStatsACDCaller;
import com.evdelix.orderlystats.acd.OrderlyStatsACDMember;
import com.evdelix.util.Keyed;

import gnu.trove.map.hash.THashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Logger;

/**
 * Basic implementation of an ACD Channel.
 */
public class ChannelImpl implements Channel, Comparable, Keyed
{
	boolean renamed = false;
	String groupName = null;
	String groupValue = null;
	
	/**
	 * Starts as a fresh call, so getCall is non-null until setCall(null) or onRelease;
	 * getACDCaller and getConnectedAgent check for null for that reason.
	 */
	ACDCoredCall call = new ACDCoredCall();
	boolean isLinked = false;
	boolean pendingTransfer = false;
	
	/**
	 * setOtherLocalChannel sets only this side, so each partner must be given the other for
	 * propagation to run both ways.
	 */
	Channel otherLocalChannel = null;
	private static long linkedAgentTimeCounter = 0;
	private long linkedAgentTime = 0;
	
	boolean transferHandled = false;
	boolean suitableForDevice = true;
	/**
	 * Maps a list's name to the list object; add, remove and getListedString lock on this map
	 * itself.
	 */
	THashMap<String, Object> listed = new THashMap();
	String lastAGI; // For debugging and knowing!
	ACDFactory factory;
	/**
	 * Stays -1 until setUnlinkTime is called.
	 */
	long unlinkTime = -1;
	/**
	 * Replacement for unlinked, held until the absolute millisecond time in pendingUnlinkedTime
	 * has passed; a pendingUnlinkedTime of 0 means nothing is pending.
	 */
	Channel pendingUnlinked;
	long pendingUnlinkedTime;
	
	/**
	 * Static, so it switches the ":hash" suffix of toString for every channel at once.
	 */
	public static boolean showHash = true;
	 
	/** Channel ID */
	String id;
	
	/** Manager client */
	ManagerClient managerClient;
	
	/** Logger */
	public Logger log = Logger.getLogger("com.evdelix.acd.Channel");
	
	// The ACDCaller a local channel is replacing
	ACDCaller replacedACDCaller;
	
	/**
	 * setProbeByProbeChannel copies this value to the partner local channel; the agent and caller
	 * probes are kept on this side only.
	 */
	ACDCaller probeByProbeChannel;

	ACDCaller probeByAgentChannel;

	ACDCaller probeByCallerChannel;

	private ACDCaller diallerProbeByProbeChannel; 

	/**
	 * The ringing agent, or a list of ringing agents.
	 */
	Object ringingAgents;
	
	/** Ringing caller */
	ACDCaller ringingCaller;
	
	/** Ringing CallerID name, if any */ 
	String ringingCallerID;
	
	ACDMember agentChannelFor;
	
	String outboundAgentName;
	
	/**
	 * setRingingAgent changes this only when it is given a non-null agent.
	 */
	boolean ringingSure = false;
	
	Channel connectedChannel = null;
	
	ACDCaller linkedLocalCaller;
	
	Channel doubleLinkedChannel = null;
	
	/**
	 * Unique per instance and used as the hash code, so it stays stable when setID changes the id.
	 */
	public final int numericID;
	
	private Channel unlinked;
	
	static volatile int numericIDCount = 1;

	/**
	 * -1 is the same "no end" value that extractEndFromLocalChannel returns.
	 */
	private int queuedEnd = -1;
	private ACDMember pausedAgent;

	public ChannelImpl(ManagerClient managerClient)
	{
		// The counter starts at 1, so the first channel gets 1, the next 2, and so on.
		synchronized (ChannelImpl.class)
		{
			numericID = numericIDCount ++;
		}
		this.managerClient = managerClient;
	}
	
	public int getNumericID()
	{
		return numericID;
	}
	
	public int hashCode()
	{
		// Based on numericID rather than id, so a channel stays findable in hash collections after
		// it is renamed.
		return numericID;
	}
	
	public void setLogger(Logger l)
	{
		log = l;
		// call is null after onRelease or setCall(null), so the logger is forwarded only while a
		// call is present.
		if (call!=null)
		{
			call.setLogger(l);
		}
	}
	/**
	 * Release all associated references.
	 */
	public void onRelease(Channel thisChannel)
	{
		log.info("onRelease: "+this);
		// Clearing the call first also clears it on the partner local channel through setCall. The
		// partner link, the unlinked channels, the paused agent and list membership are left as
		// they are.
		setCall(null);
		probeByProbeChannel = null;
		probeByAgentChannel = null;
		probeByCallerChannel = null;
		diallerProbeByProbeChannel = null;
		ringingAgents = null;
		ringingCaller = null;
		ringingCallerID = null;
		outboundAgentName = null;
		connectedChannel = null;
		replacedACDCaller = null;
		linkedLocalCaller = null;
	}

	
	/**
	 * Get ChannelID.
	 */
	public String getID()
	{
		return id;
	}
	
	/**
	 * Set Channel ID.
	 */
	public void setID(String id)
	{
		// Only a replacement is logged; the first assignment is silent.
		if (this.id != null)
		{
			log.info("Changing channel id FROM "+this.id+" TO "+id);
		}
			
		this.id = id;
	}
	
	/**
	 * Get ACDCaller relating to this channel.
	 */
	public ACDCaller getACDCaller()
	{
		if (call == null) 
		{
			return null;
		}
		
		return call.getCaller();
	}
	
	public Channel asKey()
	{
		return this;
	}
	
	/**
	 * Add an ACDCaller to this channel.
	 */
	public void setACDCaller(ACDCaller caller, Channel thisChannel)
	{
		log.info(id+" Setting ACDCaller to "+caller);
		// The caller is notified of thisChannel even when call is null, in which case the caller
		// is not stored anywhere.
		if (caller !=null ) caller.onSetACDCaller(thisChannel);
		
		if (call != null)
		{
			call.setCaller(caller);
		}
	}

	public String toString()
	{
		// Returns null while id is unset, so log lines built from this channel print "null".
		if (id==null) return null;
		
		if (!showHash)
		{
			return id.toString();
		}
		else
		{
			// With showHash on, an id "SIP/100-01" on the channel numbered 7 prints as
			// "SIP/100-01:7".
			return id.toString()+":"+hashCode();
		}
	}
	
	public int compareTo(Object o)
	{
		Channel other = (Channel) o;
		
		// Orders by id text. A non-Channel argument throws ClassCastException, and a null id on
		// either side throws NullPointerException.
		return getID().compareTo(other.getID());
	}

	/**
	 * Drops the suffix after the last comma; only when there is no comma does it fall back to the
	 * last semicolon. For example, "Local/100@ctx-0001;2" becomes "Local/100@ctx-0001", and a
	 * string with neither separator is returned unchanged.
	 */
	public static String stripComma(String channel)
	{
		if (channel==null) return null;
		int i = channel.lastIndexOf(',');
		
		if (i!=-1)
		{
			return channel.substring(0,i);
		}
		i = channel.lastIndexOf(';');
		if (i!=-1)
		{
			return channel.substring(0,i);
		}
		else return channel;
	}
	
	/**
	 * Is a given channel ID valid? (eg; non-null,non-zombie/masq,non-bridge,non-parked,non-agotochannel).
	 */
	public static boolean isValidChannel(String channel)
	{
		// Case-sensitive substring and prefix tests; any match rejects the id.
		if(channel==null 
		|| channel.indexOf("ZOMBIE")!=-1 
		|| channel.indexOf("MASQ")!=-1 
		|| channel.indexOf("Bridge")!=-1
		|| channel.indexOf("Parked")!=-1
		|| channel.startsWith("AsyncGoto/")
		|| channel.startsWith("Transfered/")) 
		{
			return false;
		}
		else
		{
			// Ids containing "/SIP/" still pass, but a notice is printed to standard output.
			if (channel.indexOf("/SIP/")!=-1)
			{
				System.out.println("SEVERE Channel.isValidChannel new channeltype? "+channel);
			}
			return true;
		}
	}
	
	public ACDCaller getDiallerProbeByProbeChannel() 
	{
		return diallerProbeByProbeChannel;
	}

	public void setDiallerProbeByProbeChannel(ACDCaller diallerProbe) 
	{
		diallerProbeByProbeChannel = diallerProbe;
	}
	
	public ACDCaller getProbeByProbeChannel() 
	{
		return probeByProbeChannel;
	}

	public void setProbeByProbeChannel(ACDCaller probe) 
	{
		log.info(this+" setting probeByProbeChannel to "+probe); Helper.stack(log);
		probeByProbeChannel = probe;
		
		// Copies to the partner only for ids starting "Local/". The inequality test ends the
		// recursion, because the partner's own call finds this side already holding the same
		// probe.
		if (isLocalChannel() && getOtherLocalChannel()!=null && getOtherLocalChannel().getProbeByProbeChannel()!= probe) 
		{
			getOtherLocalChannel().setProbeByProbeChannel(probe);
		}
	}
	
	
	
	public ACDCaller getProbeByAgentChannel() 
	{
		return probeByAgentChannel;
	}

	public void setProbeByAgentChannel(ACDCaller probeByAgentChannel) 
	{
		this.probeByAgentChannel = probeByAgentChannel;
	}

	public ACDCaller getProbeByCallerChannel() 
	{
		
		return probeByCallerChannel;
	}

	public void setProbeByCallerChannel(ACDCaller probeByCallerChannel) 
	{
		log.info(this+" settingProbeByCallerChannel to "+probeByCallerChannel);
		this.probeByCallerChannel = probeByCallerChannel;
	}

	
	
	public Object getRingingAgents() 
	{
		return ringingAgents;
	}

	public void setRingingAgents(Object ringingAgents) 
	{
		this.ringingAgents = ringingAgents;
	}
	
	
	/**
	 * ringingAgents holds null, a single ACDMember, or an ArrayList of members.
	 */
	public void endRingingAgent(ACDMember ringingAgent)
	{
		log.info(this+" ending ringing agent "+ringingAgent);
		if (ringingAgent==null)
		{
			log.warning("Do not call endRingingAgent with null!");
			return;
		}
		// Identity comparison: the single-agent form is cleared only for that exact object.
		if (ringingAgents==ringingAgent)
		{
			log.info(this+" setting ringingagent to null.");
			ringingAgents = null;
			return;
		}
		if (ringingAgents instanceof ArrayList)
		{
			ArrayList<ACDMember> ra = (ArrayList) ringingAgents;
			ra.remove(ringingAgent);
			// Collapses back to the single form. For example, removing A from [A, B] leaves [B],
			// which becomes just B. An agent not in the list leaves it unchanged.
			if (ra.size()==1)
			{
				ringingAgents = ra.get(0);
			}
		}
		log.info("Set ringingAgents to "+ringingAgents);
	}
	

	/**
	 * Set the ringing ACDAgent to this.
	 */
	public void setRingingAgent(ACDMember ringingAgent, boolean sure)
	{
		log.info(this+" setting ringing agent to "+ringingAgent+" "+sure);
		if (ringingAgent==null)
		{
			log.warning("Should not call SetRingingAgent with null!");
		}
		// The first agent is stored bare; ringing the same agent again is a no-op.
		if (ringingAgents == null || ringingAgents==ringingAgent)
		{
			ringingAgents = ringingAgent;
		}
		else
		{
			log.info("We already have a ringing agent for "+this.toString()+": "+ringingAgents);
			// Upgrades to a list on the second distinct agent. A then B gives [A, B]; adding C
			// gives [A, B, C]; adding B again changes nothing.
			if (ringingAgents instanceof ACDMember)
			{
				// Convert to ArrayList!
				ArrayList<ACDMember> ra = new ArrayList();
				ra.add((ACDMember)ringingAgents);
				ra.add(ringingAgent);
				ringingAgents = ra;
			}
			else if (ringingAgents instanceof ArrayList)
			{
				ArrayList<ACDMember> ra = (ArrayList)ringingAgents;
				if (!ra.contains(ringingAgent))
				{
					ra.add(ringingAgent);
				}
			}
		}
		
		// A null agent leaves the previous sureness in place.
		if (ringingAgent != null)
		{
			ringingSure = sure;
		}
		// Records the ID of the newest ringing agent on the caller, only when both the caller and
		// the agent are the stats types.
		if (this.getACDCaller()!=null && 
		          this.getACDCaller() instanceof OrderlyStatsACDCaller && 
		          ringingAgent!=null && 
		          ringingAgent instanceof OrderlyStatsACDMember)
		{
			OrderlyStatsACDCaller os = (OrderlyStatsACDCaller) this.getACDCaller();
			os.setRingingAgentID(((OrderlyStatsACDMember) ringingAgent).getID());
		}
	}
	
	public ACDMember getConnectedAgent()
	{
		if (call == null) return null;
		
		// The connected agent is read from the call, not stored on the channel, so merged or
		// shared calls report the same agent.
		return call.getAgent();		
	}
	
	public String getRingingCallerID() 
	{
		return ringingCallerID;
	}

	public void setRingingCallerID(String ringingCallerID) 
	{
		log.info(this+" setting ringingCallerID to "+ringingCallerID);
		this.ringingCallerID = ringingCallerID;
		// Unlike the probe, this propagates to any partner without checking for a Local id. Only
		// non-null values are copied, so clearing to null stays on this side.
		if (getOtherLocalChannel()!=null && ringingCallerID!=null && !ringingCallerID.equals(getOtherLocalChannel().getRingingCallerID()))
		{
			getOtherLocalChannel().setRingingCallerID(ringingCallerID);
		}
	}
	
	private void appendThing(StringBuffer sb, String name, Object thing)
	{
		// Null values are skipped, so report lists only what is set, e.g. "call:X
		// ringingCallerID:Y ".
		if (thing==null) return;
		sb.append(name);
		sb.append(":");
		sb.append(thing);
		sb.append(" ");
	}
	
	public String report()
	{
		StringBuffer sb = new StringBuffer();
		
		appendThing(sb,"call",call);
		appendThing(sb,"probeByProbeChannel",probeByProbeChannel);
		appendThing(sb,"probeByAgentChannel",probeByAgentChannel);
		appendThing(sb,"probeByCallerChannel",probeByCallerChannel);
		appendThing(sb,"ringingAgents",ringingAgents);
		appendThing(sb,"ringingCallerID",ringingCallerID);
		appendThing(sb,"diallerProbeByProbeChannel",diallerProbeByProbeChannel);
		return sb.toString();
		
	}

	public ACDCaller getRingingCaller() 
	{
		return ringingCaller;
	}

	public void setRingingCaller(ACDCaller ringingCaller) 
	{
		log.info(this+" setting ringingCaller to "+ringingCaller);
		this.ringingCaller = ringingCaller;
	}

	public String getOutboundAgentName() 
	{
		return outboundAgentName;
	}

	public void setOutboundAgentName(String outboundAgentName) 
	{
		log.info(this+" setting outbound agent name to "+outboundAgentName);
		this.outboundAgentName = outboundAgentName;
	}

	/**
	 * @return Returns the ringingSure.
	 */
	public boolean isRingingSure() {
		return ringingSure;
	}
	/**
	 * @param ringingSure The ringingSure to set.
	 */
	public void setRingingSure(boolean ringingSure) {
		this.ringingSure = ringingSure;
	}
	
	public boolean isLocalChannel()
	{
		// Requires id to be set; a null id throws NullPointerException.
		if (this.getID().startsWith("Local/"))
		{
			return true;
		}
		return false;
	}
	
	public boolean isDeprecatedAgentChannel()
	{
		if (this.getID().startsWith("Agent/"))
		{
			return true;
		}
		return false;
	}

	public void setConnectedChannel(Channel otherChannel) 
	{
		connectedChannel = otherChannel;
	}

	public Channel getConnectedChannel() 
	{
		return connectedChannel;
	}

	public ACDCaller getLinkedLocalCaller() 
	{
		return linkedLocalCaller;
	}

	/**
	 * @param linkedLocalCaller The linkedLocalCaller to set.
	 */
	public void setLinkedLocalCaller(ACDCaller linkedLocalCaller) 
	{
		this.linkedLocalCaller = linkedLocalCaller;
	}
	
	// A non-zero time defers the change until that time has passed.
	public void setUnlinkedChannel(Channel unlinked, long pendingTime)
	{
		// pendingTime is an absolute time compared with System.currentTimeMillis, not a delay. 0
		// applies at once and cancels any pending value; a second deferred call replaces the first
		// one's value and time.
		if (pendingTime==0)
		{
			this.pendingUnlinkedTime = 0;
			this.unlinked = unlinked;
		}
		else
		{
			this.pendingUnlinked = unlinked;
			this.pendingUnlinkedTime = pendingTime;
		}
	}
	
	public void setUnlinkedChannel(Channel unlinked)
	{
		log.info(this+" setting unlinkedChannel to "+unlinked);
		// Clearing the pending time stops an earlier deferred value from overwriting this one
		// later.
		this.pendingUnlinkedTime = 0;
		this.unlinked = unlinked;
	}

	public Channel getUnlinkedChannel()
	{
		// The deferred value is promoted lazily, on read, and only strictly after its time. With
		// pendingUnlinkedTime 1000, a read at 1000 still sees the old value; a read at 1001 sees
		// the new one.
		if (pendingUnlinkedTime>0 && System.currentTimeMillis()>pendingUnlinkedTime)
		{
			unlinked = pendingUnlinked;
			pendingUnlinkedTime = 0;
		}
			
		return unlinked;
	}


	public ManagerClient getManagerClient()
	{
		return managerClient;
	}	
	
	public void setManagerClient(ManagerClient mc)
	{
		this.managerClient = mc;
	}

	public int getQueuedEnd() {
		return queuedEnd;
	}

	public void setQueuedEnd(int queuedEnd) {
		// Logs only on a real change.
		if (this.queuedEnd != queuedEnd)
		{
			log.info("Setting queuedEnd to "+queuedEnd);
		}
		this.queuedEnd = queuedEnd;
	}
	/**
	 * Reads the number after the last comma, or after the last semicolon when there is no comma.
	 * For example, "Local/100@ctx-0001;2" gives 2. It returns -1 for ids not starting "Local",
	 * with no separator, or with a non-numeric tail; a null argument throws.
	 */
	public static int extractEndFromLocalChannel(String channelStr)
	{
		if (channelStr.startsWith("Local"))
		{
			int i = channelStr.lastIndexOf(",");
			if (i == -1)
			{
				i = channelStr.lastIndexOf(";");
			}
			if (i != -1)
			{
				try 
				{
					return Integer.parseInt(channelStr.substring(i+1));
				}
				catch(Exception e)
				{
					return -1;
				}
			}
		}
		return -1;
	}

	public Channel getDoubleLinkedChannel() 
	  {
		return doubleLinkedChannel;
	}

	public void setDoubleLinkedChannel(Channel doubleLinkedChannel) 
	{
		log.info(this+" setting doubleLinkedChannel to "+doubleLinkedChannel);
		this.doubleLinkedChannel = doubleLinkedChannel;
	}

	public void setPausedAgent(ACDMember pausedAgent) 
	{
		log.info(this+" setting pausedAgent to "+pausedAgent);
		this.pausedAgent = pausedAgent;
	}
	public ACDMember getPausedAgent() 
	{
		return pausedAgent;
	}

	public void setUnlinkTime(long time) 
	{
		log.info(this+" setting unlinkTime to "+time);
		this.unlinkTime = time;
	}

	public long getUnlinkTime() 
	{
		return unlinkTime;
	}

	public void addedToList(Object c) 
	{
		synchronized(listed)
		{
			String name = null;
			if (c instanceof Named)
			{
				name = ((Named)c).getName();
				log.info("LISTCHANGE "+this+" added to list "+name);
				// Keyed by name, so a second list with the same name replaces the first entry.
				// Objects that are not Named are logged and ignored.
				listed.put(name, c);
				log.info(this+" Listed is now "+getListedString());
			}
			else
			{
				log.severe("C is not named!");
			}
		}
	}

	public void removedFromList(Object c) 
	{
		synchronized(listed)
		{
			String name = null;
			if (c instanceof Named)
			{
				name = ((Named)c).getName();
				log.info("LISTCHANGE "+this+" removed from list "+name);
				// Removal is also by name, so whatever entry currently holds that name is dropped.
				listed.remove(name);
			}
			else
			{
				log.severe("C is not named!");
			}
		}
	}
	
	public Collection getListed()
	{
		return listed.values();
	}	

	public String getListedString() 
	{
		StringBuffer sb = new StringBuffer();
		synchronized(listed)
		{
			// Gives the list names in the map's bracketed form, e.g. "[queueA, queueB]".
			return listed.keySet().toString();
		}
	}

	public String getLastAGI() 
	{
		return lastAGI;
	}

	public void setLastAGI(String agi) 
	{
		lastAGI = agi;
	}

	public ACDFactory getFactory() {
		return factory;
	}

	public void setFactory(ACDFactory factory) {
		this.factory = factory;
	}

	public boolean transferHandled() 
	{
		return transferHandled ;
	}
	public void setTransferHandled(boolean th) 
	{
		log.info(this+" setting transfer handled to "+th); Helper.stack(log);
		this.transferHandled = th ;
	}

	public void consume(Channel defunct) 
	{
		log.severe("THIS SHOULD NEVER BE CALLED WHEN USING CORED CHANNELS");
		// Delegates with this as the surviving channel.
		consume(defunct,this);
	}
	
	public void consume(Channel defunct, Channel thisChannel)
	{
		// The calls are linked first, and setCall also hands the merged call to the partner local
		// channel.
		setCall(getCall().link(defunct.getCall()));
		
		// Each field below follows one rule: warn when both sides hold different non-null values,
		// then take the defunct value only where this side has none, so this channel's values
		// always win.
		if(defunct.getDiallerProbeByProbeChannel()!=null && defunct.getDiallerProbeByProbeChannel() != getDiallerProbeByProbeChannel() && getDiallerProbeByProbeChannel()!=null) 
		{
			log.warning("Dropping getDiallerProbeByProbeChannel "+defunct.getDiallerProbeByProbeChannel()+" for "+getDiallerProbeByProbeChannel());
		}
		if (getDiallerProbeByProbeChannel()== null && defunct.getDiallerProbeByProbeChannel()!=null)
		{
			this.setDiallerProbeByProbeChannel(defunct.getDiallerProbeByProbeChannel());
		}
		
		if(defunct.getPausedAgent()!=null && defunct.getPausedAgent() != getPausedAgent() && getPausedAgent()!=null) 
		{
			log.warning("Dropping getPausedAgent "+defunct.getPausedAgent()+" for "+getPausedAgent());
		}
		if (getPausedAgent()== null && defunct.getPausedAgent()!=null)
		{
			this.setPausedAgent(defunct.getPausedAgent());
		}
		
		if(defunct.getProbeByAgentChannel()!=null && defunct.getProbeByAgentChannel() != getProbeByAgentChannel() && getProbeByAgentChannel()!=null) 
		{
			log.warning("Dropping getProbeByAgentChannel "+defunct.getProbeByAgentChannel()+" for "+getProbeByAgentChannel());
		}
		if (getProbeByAgentChannel()== null && defunct.getProbeByAgentChannel()!=null)
		{
			this.setProbeByAgentChannel(defunct.getProbeByAgentChannel());
		}
		
		if(defunct.getProbeByCallerChannel()!=null && defunct.getProbeByCallerChannel() != getProbeByCallerChannel() && getProbeByCallerChannel()!=null) 
		{
			log.warning("Dropping getProbeByCallerChannel "+defunct.getProbeByCallerChannel()+" for "+getProbeByCallerChannel());
		}
		if (getProbeByCallerChannel()== null && defunct.getProbeByCallerChannel()!=null)
		{
			this.setProbeByCallerChannel(defunct.getProbeByCallerChannel());
		}
		
		if(defunct.getProbeByProbeChannel()!=null && defunct.getProbeByProbeChannel() != getProbeByProbeChannel() && getProbeByProbeChannel()!=null) 
		{
			log.warning("Dropping getProbeByProbeChannel "+defunct.getProbeByProbeChannel()+" for "+getProbeByProbeChannel());
		}
		if (getProbeByProbeChannel()== null && defunct.getProbeByProbeChannel()!=null)
		{
			this.setProbeByProbeChannel(defunct.getProbeByProbeChannel());
		}
		
		if(defunct.getRingingAgents()!=null && defunct.getRingingAgents() != getRingingAgents() && getRingingAgents()!=null) 
		{
			log.warning("Dropping getRingingAgents "+defunct.getRingingAgents()+" for "+getRingingAgents());
		}
		if (getRingingAgents()== null && defunct.getRingingAgents()!=null)
		{
			this.setRingingAgents(defunct.getRingingAgents());
		}

		if(defunct.getRingingCaller()!=null && defunct.getRingingCaller() != getRingingCaller() && getRingingCaller()!=null) 
		{
			log.warning("Dropping getRingingCaller "+defunct.getRingingCaller()+" for "+getRingingCaller());
		}
		if (getRingingCaller()== null && defunct.getRingingCaller()!=null)
		{
			this.setRingingCaller(defunct.getRingingCaller());
		}

		if(defunct.getRingingCallerID()!=null && defunct.getRingingCallerID() != getRingingCallerID() && getRingingCallerID()!=null) 
		{
			log.warning("Dropping getRingingCallerID "+defunct.getRingingCallerID()+" for "+getRingingCallerID());
		}
		if (getRingingCallerID()== null && defunct.getRingingCallerID()!=null)
		{
			this.setRingingCallerID(defunct.getRingingCallerID());
		}
		
		// Compared with equals. Calling getUnlinkedChannel on either side may promote that side's
		// deferred value as a side effect.
		if(defunct.getUnlinkedChannel()!=null && !defunct.getUnlinkedChannel().equals(getUnlinkedChannel()) && getUnlinkedChannel()!=null) 
		{
			log.warning("Dropping getUnlinkedChannel "+defunct.getUnlinkedChannel()+" for "+getUnlinkedChannel());
		}
		if (getUnlinkedChannel()== null && defunct.getUnlinkedChannel()!=null)
		{
			// setUnlinkedChannel also clears any pending change on this side.
			this.setUnlinkedChannel(defunct.getUnlinkedChannel());
		}

		// Unsuitability is sticky: if either side is unsuitable, the merged channel and its
		// partner become unsuitable.
		if (!isSuitableForDevice() || !defunct.isSuitableForDevice())
		{
			this.setSuitableForDevice(false);
		}
	}

	public void onRelease() 
	{
		log.severe("THIS SHOULD NEVER BE CALLED WHEN USING CORED CHANNELS");
		onRelease(this);
	}

	public void setACDCaller(ACDCaller caller) 
	{
		log.severe("THIS SHOULD NEVER BE CALLED WHEN USING CORED CHANNELS");
		setACDCaller(caller,this);
	}

	public void setReplacedACDCaller(ACDCaller caller) 
	{
		this.replacedACDCaller = caller;
	}

	public ACDCaller getReplacedACDCaller() 
	{
		return replacedACDCaller;
	}

	public void setOtherLocalChannel(Channel channel) 
	{
		this.otherLocalChannel = channel;
	}

	public Channel getOtherLocalChannel() 
	{
		return otherLocalChannel;
	}

	public void setLinked(boolean linked) 
	{
		log.info(this+" setting linked to "+linked);
		isLinked = linked;
	}

	public boolean isLinked()
	{
		return isLinked;
	}

	public ACDCall getCall()
	{
		return call;
	}

	public void setCall(ACDCall call) 
	{
		log.info(this+" setting call to "+call); Helper.stack(log);
		// The cast requires an ACDCoredCall; any other non-null ACDCall throws ClassCastException.
		this.call = (ACDCoredCall)call;
		
		// Mirrors the call onto the partner, including null. The comparison ends the recursion
		// once both sides hold the same call.
		if (getOtherLocalChannel() !=null)
		{
			if (call==null)
			{
				if (getOtherLocalChannel().getCall()!=null)
				{
					getOtherLocalChannel().setCall(null);
				}
			}
			else if (getOtherLocalChannel().getCall() != call)
			{
				getOtherLocalChannel().setCall(call);
			}
		}
	}

	public String getGroupName() 
	{
		return groupName;
	}

	public String getGroupValue() 
	{
		return groupValue;
	}

	public void setGroupName(String name) 
	{
		log.info(this+"setting group name to "+name);
		groupName = name;
	}

	public void setGroupValue(String value)
	{
		// An empty string is stored as null, so "" and unset read the same.
		if ("".equals(value)) value = null;
		log.info(this+"setting group value to "+value);
		groupValue = value;
	}

	public boolean isSuitableForDevice() 
	{
		return suitableForDevice;
	}

	public void setSuitableForDevice(boolean suitableForDevice) 
	{
		log.info(this+" setting suitableForDevice to "+suitableForDevice);
		this.suitableForDevice = suitableForDevice;
		// Mirrored to the partner; the comparison stops the partner's call from echoing back.
		if (getOtherLocalChannel()!=null && getOtherLocalChannel().isSuitableForDevice() != suitableForDevice)
		{
			getOtherLocalChannel().setSuitableForDevice(suitableForDevice);
		}
	}

	public boolean isRenamed() 
	{
		return renamed;
	}

	public void setRenamed(boolean renamed) 
	{
		// Logs only on a real change.
		if (renamed != this.renamed)
		{
			log.info(this+" setting renamed to "+renamed);
		}
		this.renamed = renamed;
	}
}
