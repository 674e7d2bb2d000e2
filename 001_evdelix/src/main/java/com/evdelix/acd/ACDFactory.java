/*
 * Holds the shared registries of an ACD system (channels per manager client, queue monitors, and
 * agents by name, device, extension-and-context and outbound caller ID) and creates agents,
 * callers and channels on demand. When a channel is renamed, moveCallerChannel picks the caller to
 * keep, puts it on the new channel and moves that channel into every collection the old one was
 * listed in. pickCalls and handleTransfer decide which of two linked callers survives and swap it
 * into the queue monitor. One-entry lookup caches must be cleared whenever these maps change, and
 * the constructor starts a loop that tidies devices and ignored channels every minute.
 */
package com.evdelix.acd;

import com.evdelix.formatting.Helper;
import com.evdelix.orderlycalls.asterisk.manager.ManagerClient;
import com.evdelix.orderlycalls.base.Service;

import gnu.trove.map.hash.THashMap;
import gnu.trove.procedure.TObjectObjectProcedure;
import gnu.trove.procedure.TObjectProcedure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Makes ACD Objects. Knows about the Monitor, Caller and Member
 */

public class ACDFactory implements Runnable {

	/**
	 * Shared by every factory; createAgent notifies it before each agent is instantiated, and a
	 * null value means nobody is notified.
	 */
	static public CreationListener creationListener;

	/**
	 * Result of pickCalls: the caller to drop, the caller to keep, and whether the transfer may go
	 * ahead. doHandleTransfer starts true and is only set false by sortWhich or by the failure
	 * path of pickCalls.
	 */
	class SurviveResult {
		ACDCaller defunctCaller;
		ACDCaller survivingCaller;
		boolean doHandleTransfer = true;

		/** Pre:  Defunct and Surviving are not the same object, but MAY have the same agent */
		public void sortWhich(ACDMember defunctAgent) {
			// Try to make sure the Surviving Caller has been here longest
			if((survivingCaller.getJoined()!=-1 && defunctCaller.getJoined() != -1) && survivingCaller.getJoined()>defunctCaller.getJoined()) {
				// A joined value of -1 on either caller skips this ordering. Otherwise the earlier
				// joiner is kept: joined 200 for surviving and 100 for defunct gives a swap, so
				// the caller with 100 survives.
				log.info("Surviving caller is more recent than defunctCaller - swapping");
				ACDCaller temp = defunctCaller;
				defunctCaller = survivingCaller;
				survivingCaller = temp;
			}
			// Now try to ensure Surviving Caller is not talking to defunctCaller
			ACDCaller c1 = defunctCaller;//default
			ACDCaller c2 = survivingCaller;//default
			// Two callers on the same agent, unless it is a line agent, cannot be transferred to
			// each other. The flag is cleared and the defunctAgent swap below is skipped.
			if(c1.getAgent()!=null && c2.getAgent()!=null && c1.getAgent()==c2.getAgent() && !c1.getAgent().isLineAgent()) {
				log.info("Ouch - both callers are talking to "+c2.getAgent());
				doHandleTransfer = false;
				return;
			}
			// Keeps the caller talking to defunctAgent as the survivor by swapping when the
			// defunct caller is on that agent. pickCalls passes its most-called agent here, or
			// null when there was no counting.
			if(defunctAgent != null && defunctCaller.getAgent()==defunctAgent) {
				log.info("Swapping as defunctCaller "+defunctCaller+" is talking to defunctAgent "+defunctAgent);
				ACDCaller temp = defunctCaller;
				defunctCaller = survivingCaller;
				survivingCaller = temp;				
			}
		}

	}

	/**
	 * Loop condition of run; set it false and the loop ends after its current sleep and checks
	 * have finished.
	 */
	public boolean running = true;
	/**
	 * When true, the whole channel map is logged on every channel lookup and release, which can be
	 * large.
	 */
	public boolean logChannels = false;
	/**
	 * When true, realGetAgent logs the extension index and, while it has fewer than 10 entries,
	 * the device index.
	 */
	public static boolean logAgents = false;

	static public boolean handleLoggedOff = true;

	/**
	 * Passed to every agent and caller through prepareAgent and prepareCaller, and pushed to all
	 * existing agents by setLogger.
	 */
	protected Logger log = Logger.getLogger("com.evdelix.acd.ACDFactory");

	/**
	 * getAgentInstance instantiates agentClass through its no-arg constructor and createCaller
	 * does the same with callerClass. They must be assignable to ACDMember and ACDCaller, or the
	 * casts there fail.
	 */
	private Class agentClass = ACDMemberImpl.class;
	private Class callerClass = ACDCaller.class;

	/**
	 * Channels are stored and looked up by manager client together with channel ID. purge replaces
	 * this map with a new empty one.
	 */
	public TMultiClientChannelMap<String,Channel> channelsByID = new TMultiClientChannelMap();

	// Monitors by name
	public THashMap<String,ACDMonitor> monitors = new THashMap();

	/**
	 * Primary agent registry, filled by createAgent and emptied only by removeAgent; purge leaves
	 * it in place while it replaces the other indexes.
	 */
	public THashMap<String,ACDMember> agentsByName = new THashMap();

	/**
	 * Maps the text after "Local/" to an agent. registerAgentByExtensionAndContext keeps each
	 * agent under a single key.
	 */
	public THashMap<String,ACDMember> agentsByExtensionAndContext = new THashMap();

	/**
	 * Maps a device string to an agent. registerAgentByDevice keeps one device per agent, and
	 * checkAgentDevices reconciles it with each agent's own device every minute.
	 */
	public THashMap<String,ACDMember> agentsByDevice = new THashMap();

	/**
	 * Maps an outbound caller ID to an agent. registerAgentByOutboundCallerID hands a contested ID
	 * to the LINE agent.
	 */
	public THashMap<String,ACDMember> agentsByOutboundCallerID = new THashMap();
	
	/**
	 * Counts only agentsByName. Agents that are reachable just by device or extension are not
	 * included.
	 */
	public int countAgents() {
		return agentsByName.size();
	}

	/**
	 * One minute in milliseconds: 1000 × 60 × 1 = 60000.
	 */
	static public long IGNORED_TIMEOUT = 1000l * 60l * 1l;
	/**
	 * Sorted by clear time and then by channel ID, so the first entry is always the next one due.
	 * Code locks the set itself before walking or changing it.
	 */
	public TreeSet<IgnoredEntry> ignored = new TreeSet<IgnoredEntry>();

	/**
	 * Pairs a channel with the time at which clearIgnored may release it.
	 */
	class IgnoredEntry implements Comparable {
		Date clear;
		Channel channel;

		public IgnoredEntry(Date clear, Channel channel) {
			this.clear = clear;
			this.channel = channel;
		}

		/**
		 * Two entries with the same time and the same channel ID compare equal, so the TreeSet
		 * keeps only the first of them.
		 */
		public int compareTo(Object arg0) {
			IgnoredEntry other = (IgnoredEntry)arg0;

			if(this.clear.getTime()<other.clear.getTime()) return -1;
			if(this.clear.getTime()>other.clear.getTime()) return 1;

			// If timed out at same time, clear them in channel alpha order
			return this.channel.getID().compareTo(other.channel.getID());
		}

		public String toString() {
			return this.channel+" "+this.clear;
		}
	}

	/**
	 * Walks the entries from the earliest and releases each due channel by manager client and ID.
	 * It returns at the first entry still in the future: with now 1000 and clear times 900, 1000
	 * and 1100, the first two are released and removed, and the third stays.
	 */
	public void clearIgnored() {
		log.info(""+this+" running clearIgnored()");
		long now = System.currentTimeMillis();
		synchronized(this.ignored) {
			Iterator<IgnoredEntry> it = ignored.iterator();
			while(it.hasNext()) {
				IgnoredEntry entry = it.next();
				log.info("Considering "+this.ignored);
				// Entries are ordered by clear time, so stop at the first one not yet due
				if(now<entry.clear.getTime()) return;
				Channel channel = entry.channel;
				log.info(channel+" is now timed out - removing from factory");
				it.remove();
				// Runs while the ignored set is locked, and releaseChannel also synchronizes on
				// the factory, so both locks are held during the release.
				releaseChannel(channel.getManagerClient(), channel.getID());
			}
		}
	}

	/**
	 * Every instance hands itself to the shared executor at construction, so its run loop starts
	 * at once. The loop's first action is a one-minute sleep, which gives subclass constructors
	 * and setup time to finish before the first check.
	 */
	public ACDFactory() {
		System.out.println("NEW FACTORY");
		ExecutorService es = Service.getExecutorService();
		es.execute(this);
	}

	/** Instantiates the agent class for this agent name; may be overridden for the type of Agent your PBX needs */
	public ACDMember getAgentInstance(String agentName) throws AgentNotCreatedException, InstantiationException, IllegalAccessException {
		// Goes through getAgentClass(agentName), so a subclass can choose a class per name.
		// newInstance needs an accessible no-arg constructor, and its failures come out as the two
		// checked exceptions that createAgent logs.
		return (ACDMember)(this.getAgentClass(agentName).newInstance());
	}

	/**
	 * One-entry cache for getAgent; null results are cached too. Every register method clears it,
	 * or getAgent would keep returning a stale agent or a stale null.
	 */
	private String lastAskedGetAgentName;
	private ACDMember lastAskedGetAgent;

	/**
	 * Clears the cache only when it holds this name, so an agent created after a cached miss for
	 * its name becomes visible.
	 */
	private void clearAgentCache(String agentName) {
		if(agentName == null || !agentName.equals(this.lastAskedGetAgentName)) {
			return;
		}
		clearAgentCache();
	}

	private void clearAgentCache() {
		this.lastAskedGetAgentName = null;
		this.lastAskedGetAgent = null;
	}

	/**
	 * Notifies the listener, then instantiates and registers the agent under the agentsByName lock
	 * so two creators cannot interleave there. The name, logger and factory are set only after the
	 * agent is already in agentsByName.
	 */
	public ACDMember createAgent(String agentName) throws AgentNotCreatedException {
		try {
			if(this.creationListener != null) this.creationListener.onCreateAgent(this, agentName);
			clearAgentCache(agentName);
			log.info("Factory Creating agent "+agentName);
			ACDMember agent;
			synchronized(agentsByName) {
				agent = getAgentInstance(agentName);
				// A null instance returns null and nothing is registered.
				if(agent==null) return null;
				agentsByName.put(agentName,agent);
			}
			agent.setName(agentName);

			prepareAgent(agent);

			return agent;
		} catch(InstantiationException ie) {
			log.log(Level.SEVERE, "Could not instantiate new agent "+agentName, ie);
		} catch(IllegalAccessException iax) {
			log.log(Level.SEVERE, "Could not instantiate new agent "+agentName, iax);
		}

		// Reached only when instantiation threw one of the two caught exceptions. The caller gets
		// null; AgentNotCreatedException can come only from the listener or getAgentInstance.
		return null;
	}

	/** 
	 * Test if agentname is valid
	 * Returns true for LINE and for names of the form Prefix/rest
	 * Agent/ names must be followed only by digits, * or #
	 * Returns false if the name has no slash, or contains a space or a double quote
	 */
	static public boolean isValidAgentName(String name) {
		// Examples: "LINE" is valid; "SIP" has no slash and is invalid; "SIP/a b" has a space and
		// is invalid; "Agent/12*#" is valid; "Agent/12a" is invalid.
		if(name==null) return false;
		if("LINE".equals(name)) return true;//special case

		int i = name.indexOf('/');
		if(i==-1) return false;//No slash - bad

		if(i!= -1) {
			// Has a slash - not valid if any spaces
			if(name.indexOf(' ')!=-1) return false;
			if(name.indexOf('\"')!=-1) return false;
			
			// Agent/number is valid
			if("Agent".equals(name.substring(0,i))) {
				// Only the text after the first slash is checked. An empty id, as in "Agent/",
				// passes, because the loop has nothing to reject.
				String id = name.substring(i+1);
				char[] c = id.toCharArray();
				for(int j = 0; j<c.length; j++) {
					if(Character.isDigit(c[j])) continue;
					if(c[j]=='*' || c[j]=='#') continue;
					return false;
				}
				return true;//It's a valid Asterisk Agent Name
			}
		}

		// Any other Prefix/rest name without spaces or double quotes is accepted, for example
		// "SIP/100" or "Local/200@ctx".
		return true;//SIP/account, and local channels, as example - valid
	}

	/**
	 * The prefix test ignores case and the suffix test does not. "LOCAL/200@ctx/n" gives true,
	 * "Local/200@ctx/N" gives false and "SIP/100/n" gives false.
	 */
	static public boolean isNoRelease(String agentName) {
		// Must be local channel
		if(!agentName.toLowerCase().startsWith("local/")) return false;
		// Must end /n
		if(!agentName.endsWith("/n")) return false;
		return true;
	}

	/**
	 * The "/n" flag is read before normalizing because agentNameFromName strips a trailing "/n".
	 * For example, "local/200@ctx/n" gives noRelease true and the agent name "Local/200@ctx".
	 */
	public synchronized ACDMember getOrCreateAgent(String agentName) throws AgentNotCreatedException {

		boolean noRelease = isNoRelease(agentName);		
		agentName = agentNameFromName(agentName);

		// An invalid name throws an unchecked exception instead of returning null, so callers of
		// getAgent("LINE") and similar must pass names that survive normalization.
		if(!isValidAgentName(agentName)) throw new IllegalStateException("Attempt to create invalid agent: "+agentName);

		ACDMember agent = null;
		boolean created = false;
		// Lookup and creation share the agentsByName lock inside a factory-synchronized method, so
		// through this method one name yields one agent.
		synchronized(agentsByName) {
			agent = (ACDMember)agentsByName.get(agentName);
			if(agent==null) {
				agent = createAgent(agentName);
				created = true;
			}
		}
		// noRelease is applied only to an agent created by this call. An agent that already exists
		// keeps whatever setting it has.
		if(agent!=null && created && noRelease) {
			// Newly created from a Local/.../n name
			log.info("Agent has noRelease");
			agent.setNoRelease(noRelease);
		}

		return agent;
	}

	/**
	 * Hook run on every new agent after it is registered; it gives the agent the factory's logger
	 * and a reference back to the factory.
	 */
	public void prepareAgent(ACDMember agent) {
		agent.setLogger(this.log);
		agent.setFactory(this);
	}

	/**
	 * Links the caller and the channel both ways (caller.setChannel and channel.setACDCaller), so
	 * a later channel.getACDCaller finds it. Any exception during creation, setup or logging is
	 * logged, and null is returned.
	 */
	private ACDCaller createCaller(ManagerClient client, Channel channel) {
		try { 
			ACDCaller caller = (ACDCaller)callerClass.newInstance();
			log.info("Creating caller for channel "+channel+":"+channel.getNumericID()+" "+caller+":"+caller.getOQUniqueID());
			prepareCaller(caller);
			caller.setChannel(channel);
			caller.setManagerClient(client);
			channel.setACDCaller(caller);
			return caller;
		} catch(Exception e) {
			log.log(Level.SEVERE, "Could not instatiate new caller for "+channel, e);
			return null;
		}
	}

	/**
	 * One-entry cache for getChannelByID, keyed by channel ID alone. releaseChannel and purge
	 * clear it when the cached ID goes away.
	 */
	private String lastAskedChannelID;

	private Channel lastAskedChannel;

	public synchronized Channel getChannelByID(ManagerClient client, String channelID) {
		return getChannelByID(client, channelID, true);
	}
	/**
	 * Order of checks: a null or empty ID gives null, then the cache is tried, then an invalid ID
	 * gives null, then the map lookup runs. With doCreate false a miss returns null and leaves the
	 * cache unchanged. Otherwise a new CoredChannel is made and becomes the cached entry.
	 */
	public synchronized Channel getChannelByID(ManagerClient client, String channelID, boolean doCreate) {
		if(channelID == null || "".equals(channelID)) {
			return null;
		}
		// Caching
		if(channelID.equals(lastAskedChannelID) && lastAskedChannel != null && lastAskedChannel.getManagerClient() == client) return lastAskedChannel;

		if(!Helper.isValidChannel(channelID)) return null;

		Channel channel;
		synchronized(channelsByID) {
			if(logChannels) log.info("ChannelsByID: "+channelsByID);
			channel = (Channel)channelsByID.get(client, channelID);
			if(channel == null) {
				if( ! doCreate ) return null;
				log.info(""+this+" Creating channel for "+channelID );
				// The new channel gets its factory, logger and ID before it is put in the map, so
				// lookups under the map lock only find complete channels.
				channel = new CoredChannel(client);
				channel.setFactory(this);
				log.info("New channel is "+channelID+":"+channel.getNumericID());
				channel.setLogger(this.getLogger());
				channel.setID(channelID);
				channelsByID.put(client, channelID,channel);
			}
		}
		// Cache
		this.lastAskedChannelID = channelID;
		this.lastAskedChannel = channel;
		return channel;
	}

	/**
	 * A caller already on the channel wins. Otherwise a new caller is built with the channel's own
	 * manager client, and null comes back, with a warning, if that fails.
	 */
	public synchronized ACDCaller getOrCreateCaller(Channel channel) {
		ACDCaller caller = channel.getACDCaller();
		if(caller != null) {
			return(caller);
		}

		caller = createCaller(channel.getManagerClient(), channel);
		if(caller==null) log.warning("Channel "+channel+" has no caller.");
		return(caller);
	}

	/**
	 * The ID is validated first so that an invalid name is logged here. A valid unknown ID creates
	 * and registers a new channel before the caller is made.
	 */
	public synchronized ACDCaller getOrCreateCaller(ManagerClient client, String callerChannel) {
		if(!Helper.isValidChannel(callerChannel)) {
			log.warning("Cannot create caller for invalid channel "+callerChannel);
			return null;
		}
		Channel channel = getChannelByID(client, callerChannel);
		if(channel==null) return null;
		return getOrCreateCaller(channel);
	}

	/**
	 * Never creates a caller, only reads the one attached to the channel.
	 */
	public ACDCaller getCaller(Channel channel) {
		if(channel == null) return(null);
		return(channel.getACDCaller());
	}

	/**
	 * Does not create a caller, but getChannelByID runs with doCreate true here, so an unknown
	 * valid ID still gets an empty channel registered in channelsByID.
	 */
	public ACDCaller getCaller(ManagerClient client, String callerChannel) {
		Channel channel = getChannelByID(client, callerChannel);
		if(channel == null) return(null);

		return(getCaller(channel));
	}

	/**
	 * Calls the device and extension register methods with null, which removes this agent's
	 * entries and clears the agent cache, before dropping the agent by name.
	 */
	public void removeAgent(ACDMember agent) {
		if(agent==null) return;
		log.info("Removing "+agent);
		this.registerAgentByDevice(agent, null);
		this.registerAgentByExtensionAndContext(agent, null);
		agentsByName.remove(agent.getName());
	}

	/**
	 * Searches the device index by default; see the cache note on the two-argument form.
	 */
	public ACDMember getAgent(String agentName) {
		return getAgent(agentName, true);
	}

	/**
	 * The cache is keyed by name only and ignores searchDevices. A call with false right after a
	 * call with true for the same name returns the earlier result, including a cached null.
	 */
	public ACDMember getAgent(String agentName, boolean searchDevices) {

		if(agentName==null) return null;

		ACDMember cached = lastAskedGetAgent;
		if(agentName.equals(lastAskedGetAgentName)) {
			return cached;
		}
		lastAskedGetAgentName = null;
		ACDMember agent = realGetAgent(agentName, searchDevices);
		lastAskedGetAgent = agent;
		lastAskedGetAgentName = agentName;
		return agent;
	}

	/**
	 * Search order: LINE, created if it is missing; then, for "Local/" names, the extension index
	 * with its device fallback; then the device index under the full name; and finally
	 * agentsByName. For example, "Local/200@ctx" is looked up first as extension "200@ctx".
	 */
	private ACDMember realGetAgent(String agentName, boolean searchDevices) {
		agentName = agentNameFromName(agentName);

		if("LINE".equals(agentName)) {
			try {
				return getOrCreateAgent("LINE");
			} catch(AgentNotCreatedException e) {
			}
		}

		// The size check limits the device dump to small installations, keeping the log readable.
		if(logAgents && agentsByDevice.size() < 10) { 
			synchronized(agentsByDevice)    {
				log.info("Agents by interface: "+agentsByDevice);
			}
		}

		ACDMember agent = null;

		if ( agentName.startsWith("Local/") ) {

			if(logAgents) {
				synchronized(agentsByExtensionAndContext) {
					log.info("Agents by extenandcontext: "+agentsByExtensionAndContext);
				}
			}
			String extenAndContext = agentName.substring("Local/".length());
			agent = this.getAgentByExtensionAndContext(extenAndContext);
			if(agent!=null) return agent;
		}

		if(searchDevices) {
			agent = this.getAgentByDevice(agentName);
			if(agent!=null) return agent;
		}

		synchronized(agentsByName) {
			agent = (ACDMember)agentsByName.get(agentName);
		}
		if(agent!=null) return agent;

		return null;
	}

	// Methods that may be overridden

	public void prepareCaller(ACDCaller caller) {
		// Override hook run by createCaller before the channel and client are attached; the
		// default only sets the logger.
		caller.setLogger(this.log);
	}

	/** Sets the description of the agent; may be overridden to describe the agent from the raw line entered */
	public void describeAgent(ACDMember agent, String agentDesc) {
		agent.setDescription(agentDesc);
	}

	public Class getAgentClass() {
		return agentClass;
	}

	/**
	 * The default ignores the name; getAgentInstance calls this form so that a subclass can return
	 * a different class per agent name.
	 */
	public Class getAgentClass(String agentName) {
		return agentClass;
	}

	public void setAgentClass(Class agentClass) {
		this.agentClass = agentClass;
	}

	public Class getCallerClass() {
		return callerClass;
	}

	public void setCallerClass(Class callerClass) {
		this.callerClass = callerClass;
	}

	/**
	 * Clears both lookup caches and calls purge on every agent. It then replaces the channel,
	 * monitor and three secondary agent maps with new empty ones, while agentsByName and the
	 * ignored set keep their contents. Anyone holding a reference to an old map still sees the old
	 * entries.
	 */
	public void purge() {
		log.info("Purging Factory "+this);
		this.lastAskedChannel = null;
		this.lastAskedChannelID = null;
		this.lastAskedGetAgentName = null;
		this.lastAskedGetAgent = null;
		agentsByName.forEachValue(new TObjectProcedure<ACDMember>() {
			public boolean execute(ACDMember agent) {
				if(agent==null) return true;
				agent.purge();
				return true;
			}
		});
		this.channelsByID = new TMultiClientChannelMap();
		this.monitors = new THashMap();
		this.agentsByExtensionAndContext = new THashMap();
		this.agentsByDevice = new THashMap();
		this.agentsByOutboundCallerID = new THashMap();
	}

	/**
	 * Returns the live map, so changes made through it affect the factory directly.
	 */
	public THashMap<String,ACDMember> getAgentsByName() {
		return this.agentsByName;
	}

	/** Releases the channel; for Local channels the other end is looked up and logged
	 * @param channel is a channel that needs to be released
	 */
	public void releaseChannel(Channel channel) {
		// The other end is taken from the stored link or, for a Local channel, computed from the
		// ID without creating a channel. It is only logged and not released here.
		Channel otherChannel = null;
		if(channel.getOtherLocalChannel()!=null) otherChannel = channel.getOtherLocalChannel();
		else if(channel.isLocalChannel()) otherChannel = getOtherLocalChannel(channel);//OK, try to find it (messy)

		releaseChannel(channel.getManagerClient(), channel.getID());
		log.info("Release Other channel is "+otherChannel);
	}

	/**
	 * Removes the channel from the map under the map lock, then removes it from each collection
	 * recorded in its listed set. It clears the cache if the cache named this ID and calls
	 * onRelease last. An invalid ID returns silently, and an unknown ID only clears the cache.
	 */
	public synchronized void releaseChannel(ManagerClient client, String channelID) {
		if(!Helper.isValidChannel(channelID)) return;
		log.info("Releasing "+channelID);

		Channel channel;
		synchronized(this.channelsByID) {
			channel = (Channel)channelsByID.remove(client, channelID);
			if(logChannels) log.info("ChannelsByID: "+channelsByID);
		}
		if(channel == null) {
			log.info("Channel is null for "+channelID);
			if(channelID.equals(this.lastAskedChannelID)) {
				this.lastAskedChannelID = null;
				this.lastAskedChannel = null;
			}
			return;
		}

		if(channel.getListed()!= null && channel.getListed().size()>0) {
			synchronized(channel.getListed()) {
				log.info("Before release channel is in "+channel.getListedString());
				ArrayList c = new ArrayList();// to get around comodification exception
				// removedFromList changes the channel's listed set during the loop, so the set is
				// copied first and the copy is walked.
				for(Iterator it = channel.getListed().iterator(); it.hasNext(); ) c.add(it.next());
				for(Iterator it = c.iterator(); it.hasNext(); ) {
					Object thing = it.next();
					// HashComparable wrappers are unwrapped to the collection they hold before the
					// type checks.
					if(thing instanceof HashComparable) thing = ((HashComparable)thing).thing;//LEGACY!
					// Maps are cleared by key while locked on themselves. Only ArrayLists also
					// report the removal back to the channel through removedFromList.
					if(thing instanceof THashMap) {
						synchronized(thing) {
							THashMap t = (THashMap)thing;
							t.remove(channel);
						}
					}else if(thing instanceof LinkedHashMap) {
						synchronized(thing) {
							Map t = (Map)thing;
							t.remove(channel);
						}
					}else if(thing instanceof ArrayList) {
						ArrayList list = (ArrayList)thing;
						list.remove(channel);
						channel.removedFromList(list);
					}else {

						// A collection of any other type keeps its reference to the channel; only
						// the log records it.
						log.severe("channel is in "+thing+" "+thing.getClass().getCanonicalName()+" - cannot handle this collection class!");
					}
				}
				String str = channel.getListedString();
				if( "{}".equals(str)) {
					log.info("Not in any more lists.");
				}else {
					log.warning("After release channel is still in "+str);
				}
			}
		}
		log.info("Released "+channel+":"+channel.getNumericID());

		// The cache is cleared only after list cleanup, and onRelease runs last, when the channel
		// is already out of the map and its lists.
		if(channelID.equals(this.lastAskedChannelID)) {
			this.lastAskedChannel = null;
			this.lastAskedChannelID = null;
		}

		channel.onRelease();
	}

	/** Ends the call in the monitor of origCaller's queue */
	public void hangUpMonitor(ACDCaller origCaller, int reason) { 
		// Finds the monitor by the caller's queue name. If that monitor lacks the caller, it tries
		// the internal caller, then the monitor from getMonitorForHangUpMonitor with the same
		// internal-caller fallback. Answered callers end with callEnd against their agent;
		// unanswered ones end with callerHangUpOnHold, which does not receive the reason.
		ACDMonitor monitor = this.getMonitor(origCaller.getQueueName());
		if(monitor != null) {
			// check monitor contains caller
			if(!monitor.containsCaller(origCaller)) {
				if(monitor.containsCaller(origCaller.getInternalCaller())) {
					origCaller = origCaller.getInternalCaller();
				}else {
					if( monitor.getMonitorForHangUpMonitor() != monitor ) {
						monitor = monitor.getMonitorForHangUpMonitor();
						if(!monitor.containsCaller(origCaller) && monitor.containsCaller(origCaller.getInternalCaller())) {
							origCaller = origCaller.getInternalCaller();
						}
					}
				}
			}
			log.info("Ending call for "+origCaller+" "+origCaller.getQueueName());
			if(monitor.containsCaller(origCaller)) {
				if(origCaller.isAnswered()) monitor.callEnd(origCaller.getAgent(), origCaller, this.getNow(), reason);
				else monitor.callerHangUpOnHold(origCaller, this.getNow());
			}else {
				log.warning("Monitor "+monitor+" does not contain "+origCaller);
			}
		}else {
			log.warning("No monitor found for "+origCaller);
		}
	}

	/**
	 * getRingingAgents holds either one ACDMember or an ArrayList of them, and each agent is told
	 * to end ringing for this channel.
	 */
	public void endRinging(Channel channel, boolean isLink) {
		if(channel.getRingingAgents()==null) {
			log.info("Channel not ringing anyone.");
			return;
		}
		log.info(channel.getID()+" Ringing agents is "+channel.getRingingAgents());
		if(channel.getRingingAgents() instanceof ACDMember) {
			ACDMember agent = (ACDMember)channel.getRingingAgents();
			agent.endRingingCallerByRingingChannel(channel, isLink);
		}else {
			// The list is cloned before the loop, so changes to the channel's list made while
			// agents end ringing do not disturb the iteration.
			ArrayList<ACDMember> ra = (ArrayList<ACDMember>)((ArrayList)channel.getRingingAgents()).clone();
			ACDMember ret = ra.get(0);
			for(Iterator<ACDMember> it = ra.iterator(); it.hasNext(); ) {
				it.next().endRingingCallerByRingingChannel(channel, isLink);
			}
		}
	}

	/** Returns true if handled */
	public boolean handleTransfer(ACDManagerEvent event, ACDCaller defunctCaller, ACDCaller survivingCaller) {
		// Returns true only when replaceAgent succeeds or the three-argument form reports the
		// transfer as handled. Identical callers clear the pending-transfer flag and return false.
		log.info("Asked to handle transfer for "+defunctCaller+" and "+survivingCaller);

		if(defunctCaller == survivingCaller) {
			log.info("Callers are the same!");
			survivingCaller.setPendingTransfer(false);
			return false;
		}

		log.info("Call 1 "+defunctCaller.getChannel().getCall());
		log.info("Call 2 "+survivingCaller.getChannel().getCall());

		// When only one side is queued, the queued caller is later passed as the defunct one, so
		// it is the caller replaced in its own queue's monitor. When neither side is queued, both
		// checks fall through to pickCalls.
		if(defunctCaller.getQueuedChannel() == null) {
			log.info("Caller 1 is not queued.");
			if(survivingCaller.getQueuedChannel() != null) {
				log.info("But Caller 2 is!");
				if(defunctCaller.getChannel().equals(defunctCaller.getChannel().getCall().getAgentChannel()) && "OUTBOUND".equals(survivingCaller.getQueueName())) {
					log.info("defunctCaller "+defunctCaller+" is an agent channel: "+defunctCaller.getChannel().getCall());
					try {
						// An OUTBOUND queued caller whose partner channel is its call's agent
						// channel gets that agent and channel swapped in. Any exception, including
						// a missing monitor, is logged, and control goes on to the three-argument
						// call below.
						this.getMonitor(survivingCaller.getQueueName()).replaceAgent(survivingCaller, defunctCaller.getChannel(), defunctCaller.getChannel().getCall().getAgent());
						return true;
					}catch(Exception e) {
						log.log(Level.WARNING, "Exception while replacing agent", e);
					}
				}else if("OUTBOUND".equals(survivingCaller.getQueueName()) && defunctCaller.getChannel().getCall().getAgent()==null)  {
					// An OUTBOUND queued caller whose partner call has no agent ends both calls
					// with reason 5 and reports not handled.
					log.info("Merging outbound callers 1");
					hangUpMonitor(defunctCaller, 5);
					hangUpMonitor(survivingCaller, 5);
					return false;
				}
				return handleTransfer(survivingCaller, defunctCaller, false);
			}
		}
		// Same cases as above with the two callers' roles reversed.
		if(survivingCaller.getQueuedChannel() == null) {
			log.info("Caller 2 is not queued.");
			if(defunctCaller.getQueuedChannel() != null) {
				log.info("But Caller 1 is!");
				if(survivingCaller.getChannel().equals(survivingCaller.getChannel().getCall().getAgentChannel()) && "OUTBOUND".equals(defunctCaller.getQueueName())) {
					try {
						log.info("survivingCaller "+survivingCaller+" is an agent channel: "+survivingCaller.getChannel().getCall());
						this.getMonitor(defunctCaller.getQueueName()).replaceAgent(defunctCaller, survivingCaller.getChannel(), survivingCaller.getChannel().getCall().getAgent());
						return true;
					}catch(Exception e) {
						log.log(Level.WARNING, "Exception while replacing agent", e);
					}
				}else if("OUTBOUND".equals(defunctCaller.getQueueName()) && survivingCaller.getChannel().getCall().getAgent()==null)  {
					log.info("Merging outbound callers 2");
					hangUpMonitor(defunctCaller, 5);
					hangUpMonitor(survivingCaller, 5);
					return false;
				}
				return handleTransfer(defunctCaller, survivingCaller, false);
			}
		}

		// pickCalls may swap the pair or replace either caller with one of their internal callers,
		// so both variables are reassigned.
		SurviveResult res = pickCalls(event, defunctCaller, survivingCaller);
		defunctCaller = res.defunctCaller;
		survivingCaller = res.survivingCaller;
		log.info("After pick defunct: "+defunctCaller+" surviving: "+survivingCaller);

		// Ends both internal callers first and then both main callers, each with reason 5, and
		// reports the transfer as not handled.
		if(!res.doHandleTransfer) {
			// We cannot transfer these callers, so we exit them (and their internal callers) from the queue
			if(defunctCaller.getInternalCaller()!=null)
				hangUpMonitor(defunctCaller.getInternalCaller(), 5);
			if(survivingCaller.getInternalCaller()!=null)
				hangUpMonitor(survivingCaller.getInternalCaller(), 5);

			hangUpMonitor(defunctCaller, 5);
			hangUpMonitor(survivingCaller, 5);

			return false;
		}

		// Either caller can veto the transfer, and each is asked about the other.
		if(defunctCaller.dontHandleTransfer(survivingCaller) || survivingCaller.dontHandleTransfer(defunctCaller)) {
			log.info("Told not to handle transfer.");
			return false;
		};

		boolean useSurvivingCallerChannel = false;//default - most likely to resolve to defunctCallerChannel
		// An answered defunct caller makes the surviving caller's queued channel the one handed to
		// the monitor. The three-argument form falls back to the surviving caller's own channel if
		// that is null.
		if(defunctCaller.isAnswered()) {
			log.info("Defunct Caller has been answered - using survivingCallerChannel as a precaution.");
			useSurvivingCallerChannel = true;
		}else {
			log.info("Defunct Caller has not been answered - usind defunctCallerChannel");			
		}

		return handleTransfer(defunctCaller, survivingCaller, useSurvivingCallerChannel);
	}

	/** Replaces defunctCaller with survivingCaller in the monitor of defunctCaller's queue.
	 *  Returns true if handled
	 */
	public boolean handleTransfer(ACDCaller defunctCaller, ACDCaller survivingCaller, boolean useSurvivingCallerChannel) {

		// After the replacement, this channel gets a fresh empty ACDCoredCall, so it no longer
		// refers to the transferred call.
		Channel droppingAgentChannel = null;

		if(survivingCaller != null) {
			// We actually want the channel that dropped the transfer
			droppingAgentChannel = survivingCaller.getAgentChannel();
			log.info("defunct caller "+defunctCaller+" on dropping agent channel "+droppingAgentChannel);
		}

		// Asked again here because the early-return paths of the event form and handlePickup reach
		// this method without the event form's veto check.
		if(survivingCaller.dontHandleTransfer(defunctCaller) || defunctCaller.dontHandleTransfer(survivingCaller)) {
			log.info("Told not to handle transfer!");
			return false;
		}

		if(survivingCaller.equals(defunctCaller)) {
			log.info("Surviving and defunct callers are the same!");
			return false;
		}

		// Channel choice: the defunct caller's queued channel by default, the surviving caller's
		// queued channel when requested, and the surviving caller's own channel when the chosen
		// one is null.
		Channel queuedChannel = defunctCaller.getQueuedChannel();
		if(useSurvivingCallerChannel) queuedChannel = survivingCaller.getQueuedChannel();
		if(queuedChannel==null) queuedChannel = survivingCaller.getChannel();//Fall back to the surviving caller's own channel

		log.info("Handing transfer defunct "+defunctCaller+" in queue "+defunctCaller.getQueueName()+" surviving "+survivingCaller+" in "+survivingCaller.getQueueName()+" using queuedChannel "+queuedChannel);

		// If survivingCaller is already queued, end its own call first
		if(survivingCaller.getQueuedChannel() != null) {
			// A surviving caller already in a queue has its own monitor call ended with reason 5
			// before it takes over the defunct caller's place.
			hangUpMonitor(survivingCaller, 5);
		}
		AsteriskAgentACDMonitor.handleRecording(defunctCaller, survivingCaller, this.getLogger(), false);
		// The defunct caller's queue's monitor receives the swap. If no monitor is registered
		// under that name, nothing is replaced, but true is still returned.
		ACDMonitor survivingMonitor = this.getMonitor(defunctCaller.getQueueName());
		log.info("Surviving Monitor is "+survivingMonitor );
		// The ring-group marking moves to the surviving caller, so the marking stays with the call
		// after the swap.
		if(defunctCaller != null && survivingCaller != null && defunctCaller.wasRingGroup) {
			log.info("Marking surviving caller "+survivingCaller+" as ringGroup");
			survivingCaller.wasRingGroup = true;
		}
		if( survivingMonitor != null) {
			survivingMonitor.replaceCaller(defunctCaller, survivingCaller, queuedChannel);
		}
		if(droppingAgentChannel != null) {
			log.info("Dissocciating dropping agent channel "+droppingAgentChannel+" from call "+droppingAgentChannel.getCall());
			droppingAgentChannel.setCall(new ACDCoredCall());
		}
		return true;
	}

	/**
	 * Looks up the opposite end of a Local channel by replacing the ID's last character: an end of
	 * 1 becomes 2 and an end of 2 becomes 1, so an ID ending in "1" is looked up ending in "2".
	 * Any other end gives null. The lookup never creates a channel.
	 */
	public Channel getOtherLocalChannel(Channel channel) {
		if(channel == null)return null;
		if(!channel.isLocalChannel()) return null;
		int end = Helper.extractEndFromLocalChannel(channel.getID());
		if(end==2) end = 1;
		else if (end==1) end = 2;
		else return null;

		return getChannelByID(channel.getManagerClient(),channel.getID().substring(0,channel.getID().length()-1)+end,false);
	}

	/**
	 *	Chooses the defunct and the surviving caller of c1, c2 and their internal callers
	 */
	private SurviveResult pickCalls(ACDManagerEvent e, ACDCaller c1, ACDCaller c2) {

		// 1. Build a set of calls consisting of caller 1, caller 2 and the internal callers
		// 2. Build a hashmap of number of calls against agent
		// 3. Remove the agent with most calls unless that's only 1
		// 4. Exit with the two callers


		//--------------------------------------
		// Look to see if we are a SIP Attended Transfer
		// This will be detected through a Transfer Event
		// The Source and Target channels of the event, and the internal callers of their callers,
		// are used to find the exact callers that should be used.
		//--------------------------------------

		boolean fromSipAttended = false;
		// Source and target channels of the Transfer event. They are only set when the event is a
		// SIP attended transfer.
		Channel sipAttendedChannel = null;
		Channel sipAttendedTarget = null;

		// We may end up with more than two calls if both caller 1 and caller 2 have internals,
		// so the previous candidate is kept as a save
		ACDCaller sipAttendedDefunct = null;
		// Each save slot holds the previous, different candidate whenever a later caller
		// overwrites the current one, so the checks after the loop can fall back to it.
		ACDCaller sipAttendedDefunctSave = null;
		ACDCaller sipAttendedSurviving = null;
		ACDCaller sipAttendedSurvivingSave = null;

		// Stays null when there is no SIP attended set and no internal caller, which selects the
		// simple two-caller result below.
		LinkedHashSet<ACDCaller> callers = null;

		try {

			// All three event fields must match. fromSipAttended is set only when both channels
			// exist and differ. Any exception while reading the event is logged at INFO, and the
			// generic path continues.
			if(e!=null && "Transfer".equals(e.getType()) && "SIP".equals(e.getValue("TransferMethod")) && "Attended".equals(e.getValue("TransferType"))) {
				log.info("Detected SIP attended transfer");
				sipAttendedChannel = e.getChannel();
				sipAttendedTarget = e.getChannel("TargetChannel");
				if(sipAttendedChannel!=null && sipAttendedTarget!=null && !sipAttendedChannel.equals(sipAttendedTarget)) {
					fromSipAttended = true;

					callers = new LinkedHashSet<ACDCaller>();

					log.info("Caller for Channel "+sipAttendedChannel+" is "+sipAttendedChannel.getACDCaller());
					log.info("Caller for Target "+sipAttendedTarget+" is "+sipAttendedTarget.getACDCaller());

					// Build the callers
					if(sipAttendedChannel.getACDCaller()!=null) callers.add(sipAttendedChannel.getACDCaller());
					// The LinkedHashSet keeps insertion order and drops duplicates, so a caller
					// that is both an event side and an internal caller is counted once.
					if(sipAttendedChannel.getACDCaller()!=null && sipAttendedChannel.getACDCaller().getInternalCaller()!=null ) {
						log.info("Internal Caller for Channel "+sipAttendedChannel+" is "+sipAttendedChannel.getACDCaller().getInternalCaller());
						callers.add(sipAttendedChannel.getACDCaller().getInternalCaller());
					}
					if(sipAttendedTarget.getACDCaller()!=null) callers.add(sipAttendedTarget.getACDCaller());
					if(sipAttendedTarget.getACDCaller()!=null && sipAttendedTarget.getACDCaller().getInternalCaller()!=null ) {
						log.info("Internal Caller for Target "+sipAttendedTarget+" is "+sipAttendedTarget.getACDCaller().getInternalCaller());
						callers.add(sipAttendedTarget.getACDCaller().getInternalCaller());
					}

				}else {
					log.info("Cannot process "+sipAttendedChannel+" targetting "+sipAttendedTarget);
				}
			}
		}catch(Exception ex) {
			log.log(Level.INFO, "Exception determining transfer type", ex);
		}

		SurviveResult ret = new SurviveResult();

		// If there are no internal callers, c1 and c2 are the defunct and the surviving callers
		if(c1.getInternalCaller()!=null) {
			// The set is created only when needed. c1 and c2 are appended after the internals,
			// giving the order: event callers, internal callers, then c1 and c2.
			if(callers==null) callers = new LinkedHashSet<ACDCaller>();
			log.info("C1 caller "+c1+" has internalCaller "+c1.getInternalCaller());
			callers.add(c1.getInternalCaller());
		}
		if(c2.getInternalCaller()!=null) {
			if(callers==null) callers = new LinkedHashSet<ACDCaller>();
			log.info("C2 caller "+c2+" has internalCaller "+c2.getInternalCaller());
			callers.add(c2.getInternalCaller());
		}

		// With no event set and no internal callers, c1 and c2 are ordered by sortWhich without a
		// defunct agent.
		if(callers==null) {
			log.info("No internal callers - that was easy :)");
			ret.defunctCaller = c1;
			ret.survivingCaller = c2;
			ret.sortWhich(null);
			return ret;
		}else {
			callers.add(c1);
			callers.add(c2);
		}

		// Number of callers in the set per agent; callers without an agent are not counted.
		HashMap<ACDMember, Integer> counts = new HashMap<ACDMember, Integer>();
		for(Iterator it = callers.iterator(); it.hasNext(); ) {
			ACDCaller caller = (ACDCaller)it.next();
			ACDMember agent = caller.getAgent();

			log.info("Caller "+caller+" is in queue "+caller.getQueueName()+" talking to "+caller.getAgent()+" on "+caller.getAgentChannel());

			if(agent!=null) {
				if(fromSipAttended) {
					// A caller whose agent channel is one of the event channels becomes a
					// surviving candidate. When several callers match, the last one checked wins,
					// and the one before it moves to the save slot.
					if(caller.getAgentChannel()!=null && caller.getAgentChannel().equals(sipAttendedTarget)) {
						log.info("Caller "+caller+" is surviving (agentChannel is target)");
						if(sipAttendedSurviving!=null && !sipAttendedSurviving.equals(caller)) sipAttendedSurvivingSave = sipAttendedSurviving;
						sipAttendedSurviving = caller;
					}
					if(caller.getAgentChannel()!=null && caller.getAgentChannel().equals(sipAttendedChannel)) {
						log.info("Caller "+caller+" is surviving (agentChannel is channel)");
						if(sipAttendedSurviving!=null && !sipAttendedSurviving.equals(caller)) sipAttendedSurvivingSave = sipAttendedSurviving;
						sipAttendedSurviving = caller;
					}

					// Four defunct tests, on the caller's own or queued channel against either
					// event channel, run in order, and the last match wins.
					if(sipAttendedDefunct == null || sipAttendedDefunct.getAgent()!=null) {//Once a caller without agent is defunct, keep it
						if(caller.getQueuedChannel()!=null && caller.getQueuedChannel().equals(sipAttendedChannel)) {
							log.info("Caller "+caller+" is defunct (queuedChannel is channel)");
							if(sipAttendedDefunct!=null&&!sipAttendedDefunct.equals(caller)) sipAttendedDefunctSave = sipAttendedDefunct;
							sipAttendedDefunct = caller;
						}
						if(caller.getChannel()!=null && caller.getChannel().equals(sipAttendedChannel)) {
							log.info("Caller "+caller+" is defunct (channel is channel)");
							if(sipAttendedDefunct!=null&&!sipAttendedDefunct.equals(caller)) sipAttendedDefunctSave = sipAttendedDefunct;
							sipAttendedDefunct = caller;
						}
						if(caller.getChannel()!=null && caller.getChannel().equals(sipAttendedTarget)) {
							log.info("Caller "+caller+" is defunct (channel is target)");
							if(sipAttendedDefunct!=null&&!sipAttendedDefunct.equals(caller)) sipAttendedDefunctSave = sipAttendedDefunct;
							sipAttendedDefunct = caller;
						}
						if(caller.getQueuedChannel()!=null && caller.getQueuedChannel().equals(sipAttendedTarget)) {
							log.info("Caller "+caller+" is defunct (queuedChannel is target)");
							if(sipAttendedDefunct!=null&&!sipAttendedDefunct.equals(caller)) sipAttendedDefunctSave = sipAttendedDefunct;
							sipAttendedDefunct = caller;
						}
					}
				}

				int i = 0;
				if(counts.get(agent)!=null) {
					i = counts.get(agent);
				}
				counts.put(agent, i+1);
			}else {
				// NULL agent is almost certainly the defunct one
				if(fromSipAttended) {
					log.info("Caller "+caller+" is defunct (no agent) - stop looking for defunct.");
					// A caller with no agent overrides every earlier defunct candidate and clears
					// the save. After this the tests above are skipped, unless a later caller with
					// no agent replaces it.
					sipAttendedDefunct = caller;
					sipAttendedDefunctSave = null;
				}
			}
		}

		// Drops a candidate that is the other's internal caller in favour of its save. With both
		// saves, or only a defunct save, a defunct that is the survivor's internal is replaced by
		// the defunct save. With only a surviving save, a survivor that is the defunct's internal
		// is replaced by the surviving save.
		if(fromSipAttended && sipAttendedSurviving!=null && sipAttendedDefunct!=null) {
			log.info("-------------------------------");
			log.info("SIP Attended Surviving "+sipAttendedSurviving+" Save "+sipAttendedSurvivingSave);
			log.info("SIP Attended Defunct "+sipAttendedDefunct+" Save "+sipAttendedDefunctSave);
			if(sipAttendedSurvivingSave==null && sipAttendedDefunctSave==null) {
				log.info("OK - only got two.");
			}else if(sipAttendedSurvivingSave!=null && sipAttendedDefunctSave!=null) {
				log.info("Eeek - got four!");
				if(sipAttendedDefunct.equals(sipAttendedSurviving.getInternalCaller())) {
					log.info("Defunct is the internal of Surviving - using Defunct Save");
					sipAttendedDefunct = sipAttendedDefunctSave;
				}
			}else if(sipAttendedSurvivingSave==null) {
				if(sipAttendedDefunct.equals(sipAttendedSurviving.getInternalCaller())) {
					log.info("Defunct is the internal of Surviving - using Defunct Save");
					sipAttendedDefunct = sipAttendedDefunctSave;
				}
			}else if(sipAttendedDefunctSave==null) {
				if(sipAttendedSurviving.equals(sipAttendedDefunct.getInternalCaller())) {
					log.info("Surviving is the internal of Defunct - using Surviving Save");
					sipAttendedSurviving = sipAttendedSurvivingSave;
				}
			}
		}
		// The SIP result is accepted only when the two callers differ and the survivor is not the
		// defunct's internal caller. sortWhich is not applied, so the event alone decides the
		// roles; otherwise counting is used.
		if(fromSipAttended && sipAttendedSurviving!=null && sipAttendedDefunct!=null && !sipAttendedSurviving.equals(sipAttendedDefunct)) {

			if(sipAttendedSurviving.equals(sipAttendedDefunct.getInternalCaller())) {
				log.info("Surviving and defunct cannot be internals of each other.");
			}else {
				log.info("Got surviving "+sipAttendedSurviving+" defunct "+sipAttendedDefunct);
				ret.survivingCaller = sipAttendedSurviving;
				ret.defunctCaller = sipAttendedDefunct;
				ret.doHandleTransfer = true;
				return ret;
			}
		}

		//-------------------------------------------
		// 3. Remove the agent with most calls unless that's only 1
		//-------------------------------------------

		// Now look at dropping the one with most calls from set as it's the looping back one
		Iterator<ACDMember> ait = counts.keySet().iterator();
		// Finds the agent with the most callers, for example counts X:2 and Y:1 give X with 2. On
		// a tie, the first agent in the HashMap's iteration order is kept.
		int max = -1;
		ACDMember maxAgent = null;
		for(;ait.hasNext();) {//Find the agent with the most calls
			ACDMember agent = ait.next();
			int count = counts.get(agent);
			if(count>max) {
				max = count;
				maxAgent = agent;
			}
		}
		log.info("Highest scoring agent is "+maxAgent+" with "+max);

		// Only an agent with two or more callers is removed, along with all its callers. For
		// example, A on X, B on X, C on Y and D with no agent leaves C and D.
		if(maxAgent != null && max>1) {
			for(Iterator<ACDCaller> cit = callers.iterator(); cit.hasNext(); ) {
				ACDCaller caller = cit.next();
				if(caller.getAgent()==maxAgent) {
					log.info("Discarding "+caller);
					cit.remove();
				}
			}
		}

		// With exactly two left, the earlier one in set order becomes defunct and the later one
		// surviving, and sortWhich may then reorder them.
		if(callers.size() == 2) {
			log.info("Success: Whittled it down to two calls!");
			Iterator<ACDCaller> cit = callers.iterator();
			ret.defunctCaller = (ACDCaller)cit.next();
			ret.survivingCaller = (ACDCaller)cit.next();
			ret.sortWhich(null);
			return ret;
		}else if(callers.size() == 1) {
			// With one left, it is taken as defunct, and its partner is whichever of c1 or c2 it
			// is not, or is not the internal caller of. maxAgent goes to sortWhich for its final
			// swap.
			Iterator<ACDCaller> cit = callers.iterator();
			ret.defunctCaller = (ACDCaller)cit.next();
			log.info("Found definite defunct caller "+ret.defunctCaller);
			if(ret.defunctCaller==c1) {
				log.info("That's c1 - using c2");
				ret.survivingCaller = c2;
				ret.sortWhich(maxAgent);
				return ret;
			}else if(ret.defunctCaller==c2) {
				log.info("That's c2 - using c1");
				ret.survivingCaller = c1;
				ret.sortWhich(maxAgent);
				return ret;
			}else if(ret.defunctCaller==c1.getInternalCaller()) {
				log.info("That's c1's internal caller - using c2");
				ret.survivingCaller = c2;
				ret.sortWhich(maxAgent);
				return ret;
			}else if(ret.defunctCaller==c2.getInternalCaller()) {
				log.info("That's c2's internal caller - using c1");
				ret.survivingCaller = c1;
				ret.sortWhich(maxAgent);
				return ret;
			}


		}

		// Zero, three or more callers left, or one unrelated to c1 and c2: falls back to c1 and c2
		// with doHandleTransfer false. Both callers of pickCalls then hang up both sides.
		log.info("Failure: calls is now "+callers);

		ret.defunctCaller = c1;
		ret.survivingCaller = c2;
		ret.sortWhich(maxAgent);
		ret.doHandleTransfer = false;
		return ret;
	}

	/** Moves the caller of channel oldName onto channel newName (and the other end of a Local channel too) */
	public synchronized MoveResult moveCallerChannel(ACDManagerEvent event, ManagerClient client, String oldName, String newName) throws TransferException {
		// We can only move a channel if both the old and new names are valid
		if(!Helper.isValidChannel(oldName) || !Helper.isValidChannel(newName)) return null;

		MoveResult ret = null;

		CoredChannel oldChannel = null;
		Channel otherLocalChannel = null;

		synchronized(this.channelsByID) {

			// We cannot move from an unseen channel
			oldChannel = (CoredChannel)channelsByID.remove(client, oldName);
			// The old channel is removed from the map before the move; if it was not there, null
			// is returned and nothing changes. Stored channels are cast to CoredChannel, which is
			// what getChannelByID creates.
			if(oldChannel==null) {
				log.info("No old channel for "+oldName);
				return null;
			}
			// For a Local channel, the other end is found while it is still in the map. It is
			// moved onto the same new name in a second pass after the first end.
			if(oldChannel.isLocalChannel()) {
				log.info("Old Channel is a local channel!");
				otherLocalChannel = getOtherLocalChannel(oldChannel);
				log.info("Other end of local channel is "+otherLocalChannel);
			}
			moveCallerChannelInner(event, client, oldName, newName, oldChannel);
			if(otherLocalChannel != null) {
				moveCallerChannelInner(event, client, otherLocalChannel.getID(), newName, (CoredChannel)otherLocalChannel);
			}

			return ret;
		}
	}
	
	/**
	 * Rewrites one call for a pickup. The agent channel is always replaced, and the originating
	 * channel only when it is set. The agent and originating agent are replaced through thaw, set
	 * and freeze, which keeps any frozen state. Any null argument returns with nothing changed.
	 */
	private void handlePickup(ACDCall call, Channel oldAgentChannel, ACDMember oldAgent, Channel newAgentChannel, ACDMember newAgent) {
		if(oldAgentChannel==null || newAgentChannel==null || oldAgent==null || newAgent==null) return;
		boolean haveSet = false;
		
		// The replacement is done blindly, without testing the current agent channel first
		call.setAgentChannel(newAgentChannel);
		haveSet = true;
		
		if(call.getOriginatingAgentChannel()!=null)  {
			call.setOriginatingAgentChannel(newAgentChannel);
			haveSet = true;
		}
		
        // A frozen agent must be thawed before it can be replaced
        boolean wasFrozen = call.agentFrozen();
        if(wasFrozen) call.thawAgent();
				
		call.setAgent(newAgent);

        if(wasFrozen) call.freezeAgent();
				
				haveSet = true;
				
				if(call.getOriginatingAgent()!=null)  {
        wasFrozen = call.originatingAgentFrozen();
        if(wasFrozen) call.thawOriginatingAgent();
				
				call.setOriginatingAgent(newAgent);

        if(wasFrozen) call.freezeOriginatingAgent();
				
				haveSet = true;
				}
				
				// A positive ID is negated, 42 becoming -42, which marks the call as rewritten. An
				// ID already zero or negative is left alone, so a call passed twice is flipped
				// only once.
				if(haveSet && call.getID()>0) {
					log.info("Reversing id for "+call);
					call.setID(-1l*call.getID());
					log.info("Call is now "+call);
				}

	}

	/**
	 * Returns true only after the affected calls have been rewritten. It returns false when either
	 * channel has no call, when neither call is flagged as a pickup, or when either caller lacks a
	 * channel call.
	 */
	private boolean handlePickup(ACDManagerEvent event, Channel oldChannel, Channel newChannel, ACDCaller queuedCaller, ACDCaller pickingCaller) {
		if(oldChannel==null || newChannel==null) return false;
		if(oldChannel.getCall()==null || newChannel.getCall()==null) return false;
		if(!oldChannel.getCall().isPickup() && !newChannel.getCall().isPickup()) {
			log.info("No picking call.");
			return false;
		}
		if( queuedCaller ==null || queuedCaller.getChannel()==null || queuedCaller.getChannel().getCall() == null) return false;
		if( pickingCaller ==null || pickingCaller.getChannel()==null || pickingCaller.getChannel().getCall() == null) return false;
		
		//---------------------------------------------------
		// QUEUED CHANNEL, or queuedCall
		//---------------------------------------------------
		ACDCall queuedCall = queuedCaller.getChannel().getCall();
		
		//---------------------------------------------------
		// PICKING CHANNEL, or pickingCall
		//---------------------------------------------------
		ACDCall pickingCall = pickingCaller.getChannel().getCall();
		
		//---------------------------------------------------
		// AGENT CHANNEL, or agentCall
		//---------------------------------------------------
		ACDCall agentCall = queuedCall;
		
		queuedCall.getAgent();
		// When the picking call has no agent, its originating agent and originating agent channel
		// are used instead.
		ACDMember pickingAgent = pickingCall.getAgent();
		Channel pickingAgentChannel = pickingCall.getAgentChannel();
		
		if( pickingAgent==null) {
			// Fall back to the originating agent
			pickingAgent = pickingCall.getOriginatingAgent();
			pickingAgentChannel = pickingCall.getOriginatingAgentChannel();
			if(pickingAgent!=null) {
				log.info("Got pickingAgent "+pickingAgent+" from originatingAgent on "+pickingCall+" using originatingAgentChannel "+pickingAgentChannel);
			}
		}
	
		log.info("Queued "+queuedCaller+" "+queuedCall);
		log.info("Picking "+pickingCaller+" "+pickingCall);
		log.info("Picking agent is "+pickingAgent);
		log.info("Picking agentChannel "+pickingAgentChannel);

		// When the queued call has an agent, a different picking agent is required. When it has
		// none, as is usual in a queue, the old channel's call becomes the agent call and must
		// have an agent.
		if(queuedCall.getAgent()!=null) {
			if( pickingAgent==null) {
				log.info("Picking call has null agent - not a pickup");
				return false;
			}
			if(queuedCall.getAgent().equals(pickingAgent)) {
				log.info("Same agent - not a pickup");
				return false;
			}
		} else {
			log.info("Call has null agent - normal for queued calls");
			// Set agentCall to the call of the oldChannel
			agentCall = oldChannel.getCall();
			log.info("Setting agent call to "+agentCall+" from "+oldChannel);
			if(agentCall==null) {
				log.info("Agent call is null");
				return false;
			}

			if(agentCall.getAgent()==null) {
				log.info("Agent call is null");
				return false;
			}
		}
		if(agentCall.getAgentChannel()==null) {
			log.info("Agent call has no agent channel - returning.");
			return false;
		}
		if(pickingAgentChannel==null) {
			log.info("Picking call has no agent channel - returning.");
			return false;
		}
		
		// For OUTBOUND queues the match channel is the queued caller's queued channel rather than
		// the agent call's agent channel.
		Channel queuedMatchChannel = agentCall.getAgentChannel();
		if("OUTBOUND".equals(queuedCall.getCaller().getQueueName())) {
			queuedMatchChannel = queuedCall.getCaller().getQueuedChannel();
		}
		log.info("Queued match channel is "+queuedMatchChannel);
		
		// Both pickup flags are cleared before either outcome, so a later move of the same calls
		// is not treated as a pickup again.
		oldChannel.getCall().setPickup(false);
		newChannel.getCall().setPickup(false);
		
		// When the queued caller has an internal caller, that caller is ended and the move is
		// handled as a transfer through the event form. false is returned, so it does not count as
		// a pickup.
		ACDCaller internal = queuedCaller.getInternalCaller();
		if(internal!=null) {
			hangUpMonitor(internal, 5);
			handleTransfer(event, queuedCaller, pickingCaller);
			return false;
		}
		
		log.info("Queued Call "+queuedCall);
		log.info("Agent call "+agentCall);
		log.info("Picking call "+pickingCall);
		
		// Calls to rewrite: the queued call and the agent call, which may be the same object, plus
		// the old agent channel's current call when it differs from the queued call.
		ArrayList<ACDCall> calls = new ArrayList<ACDCall>();
		calls.add(queuedCall);
		calls.add(agentCall);
		
		Channel oldAgentChannel = agentCall.getAgentChannel();
		
		Channel newAgentChannel = pickingAgentChannel;
		ACDMember oldAgent = agentCall.getAgent();
		ACDMember newAgent = pickingAgent;
		
		// Make sure the old agent channel is left with no calls of the old agent either
		ACDCall otherCall = oldAgentChannel.getCall();
		if(otherCall!=null && !otherCall.equals(queuedCall)) {
			calls.add(otherCall);
		}
		
		log.info("Other call "+otherCall);
		
		for(Iterator<ACDCall> it = calls.iterator(); it.hasNext(); ) {
			ACDCall call = it.next();
			this.handlePickup(call, oldAgentChannel, oldAgent, newAgentChannel, newAgent);
		}
		
		return true;
	}



	/**
	 * First decides which caller is kept, through transfer, pickup or the probe branch. It then
	 * puts that caller on the new channel, lets the new channel consume the old one, and
	 * substitutes the new channel in every collection that listed the old one. Finally it releases
	 * the old channel and moves its call across.
	 */
	private MoveResult moveCallerChannelInner(ACDManagerEvent event, ManagerClient client, String oldName, String newName, CoredChannel oldChannel) throws TransferException {
		// Either callerChannel is a probe for an agent announcement and is to be disregarded
		// or callerChannel corresponds to a caller and the caller's id is about to change
		// or callerChannel corresponds to an agent and is about to change

		log.info("-------------------------------");
		log.info("Old name "+oldName+" New Name "+newName);

		boolean isPickup = false;

		synchronized(channelsByID) {

			// The new channel is only looked up, never created. If it is missing, the caller
			// decision still runs, but the method returns before any re-registration.
			CoredChannel newChannel = (CoredChannel)channelsByID.get(client, newName);
			// Set oldCaller and newCaller

			ACDCaller oldCaller = oldChannel.getACDCaller();
			ACDCaller newCaller;

			if(newChannel != null) newCaller = newChannel.getACDCaller();
			else newCaller = null;

			log.info("Old: "+oldCaller+" "+oldChannel);
			log.info("New: "+newCaller+" "+newChannel);

			// Transfer or pickup logic runs only when both channels have callers and the callers
			// are distinct.
			if(oldCaller==null && newCaller==null) {
				log.info("Both Old and New are null.");
			}else if(oldCaller == null) {
				log.info("Old Caller is null");
			}else if(newCaller == null) {
				log.info("New Caller is null");
			}else if(oldCaller == newCaller) {
				// The move has happened from one channel to the same caller
				log.info("Old and new callers are the same");
			}else if (oldCaller.getACDCaller() == oldCaller && newCaller.getACDCaller() == newCaller) {
				// Reached only when each caller's getACDCaller returns the caller itself. Any
				// other pair goes to the probe branch below.
				log.info("Old: "+oldCaller+" "+oldCaller.getQueueName());
				log.info("New: "+newCaller+" "+newCaller.getQueueName());

				// When exactly one side is queued, the queued caller is kept as oldCaller,
				// swapping when it is the new side, and the pair is checked for a pickup.
				if(oldCaller.getQueueName() != null && newCaller.getQueueName() == null) {
					log.info("Choosing "+oldCaller+" - Old is in queue "+oldCaller.getQueueName());
					AsteriskAgentACDMonitor.handleRecording(oldCaller, newCaller, this.getLogger(), false);
					isPickup = handlePickup(event, oldChannel, newChannel, oldCaller, newCaller);
				}else if(oldCaller.getQueueName() == null && newCaller.getQueueName() != null) {
					log.info("Choosing "+newCaller+" - New is in queue "+newCaller.getQueueName());
					// The queued caller is the one to keep
					ACDCaller temp = newCaller;
					newCaller = oldCaller;
					oldCaller = temp;
					AsteriskAgentACDMonitor.handleRecording(oldCaller, newCaller, this.getLogger(), false);
					isPickup = handlePickup(event, newChannel, oldChannel, oldCaller, newCaller);
				}else if(oldCaller.getInternalCaller()!=null && oldCaller.getInternalCaller().equals(newCaller) && newCaller.getInternalCaller()!=null && newCaller.getInternalCaller().equals(oldCaller)) {
					log.info("Local channels masqing out for internal call.");
					// Each caller is the internal caller of the other - do nothing
				}else if(oldCaller.getQueueName() != null && newCaller.getQueueName() != null) {
					// Two channels in queues have just become linked
					// We need to choose the caller that predated this event

					SurviveResult res = pickCalls(event, oldCaller, newCaller);
					ACDCaller defunctCaller = res.defunctCaller;
					ACDCaller survivingCaller = res.survivingCaller;
					
					if(!res.doHandleTransfer) {
						// We cannot transfer these callers - hang them up now
						if(defunctCaller.getInternalCaller()!=null)
							hangUpMonitor(defunctCaller.getInternalCaller(), 5);
						if(survivingCaller.getInternalCaller()!=null)
							hangUpMonitor(survivingCaller.getInternalCaller(), 5);

						hangUpMonitor(defunctCaller, 5);
						hangUpMonitor(survivingCaller, 5);
					} else if(defunctCaller.dontHandleTransfer(survivingCaller) || survivingCaller.dontHandleTransfer(defunctCaller)) {
						log.info("Told not to handle transfer.");
					} else {// a known true transfer

						boolean useSurvivingCallerChannel = false;//default - most likely to resolve to defunctCallerChannel
						if(defunctCaller.isAnswered()) {
							log.info("Defunct Caller has been answered - using survivingCallerChannel as a precaution.");
							useSurvivingCallerChannel = true;
						}

						handleTransfer(defunctCaller, survivingCaller, useSurvivingCallerChannel);
					}

					// The surviving caller from pickCalls goes onto the new channel, whether the
					// transfer went ahead, was vetoed or ended in hang-ups.
					oldCaller = survivingCaller;
				}
			}else {
				// No transfer happens here. Recording is handled, and the pickup check still runs
				// when exactly one side is queued, without swapping the callers.
				log.info("One of these callers is a probe - not transferring.");
				AsteriskAgentACDMonitor.handleRecording(oldCaller, newCaller, this.getLogger(), false);

				if(oldCaller.getQueueName() != null && newCaller.getQueueName() == null) {
					isPickup = handlePickup(event, oldChannel, newChannel, oldCaller, newCaller);
				}else if(oldCaller.getQueueName() == null && newCaller.getQueueName() != null) {
					isPickup = handlePickup(event, newChannel, oldChannel, newCaller, oldCaller);
				}
			}

			log.info("Chosen Caller is "+oldCaller); 

			// A missing new channel ends the move here, after the caller decision; the old channel
			// has already been removed from the map.
			if(newChannel==null) {
				log.info("New channel is null - returning.");
				return null;
			}
			newChannel.getID();

			// Associate chosen caller with new channel
			registerCaller(newChannel, oldCaller);

			// Consume the oldchannel information
			newChannel.consume(oldChannel);

			// Then Remove the old channel by replacing it in every collection it is in
			synchronized(newChannel.getListed()) {
				// Locks are taken on the new channel's listed set first and then on the old one;
				// any other code that locks both should use the same order.
				synchronized(oldChannel.getListed()) {

					log.info("Before replace New channel "+newChannel+" is in "+newChannel.getListedString());
					log.info("Before replace Old channel "+oldChannel+" is in "+oldChannel.getListedString()+" - these must be replaced with NewChannel");
					ArrayList c = new ArrayList();// to get around comodification exception
					for(Iterator it = oldChannel.getListed().iterator(); it.hasNext(); ) c.add(it.next());
					for(Iterator it = c.iterator(); it.hasNext(); ) {
						Object thing = it.next();
						log.info("----------------------------------------------------------");
						if(thing instanceof Named) {
							Named named = (Named)thing;
							log.info("LIST Considering "+named.getName());
						}else {
							log.info("LIST Considering "+thing);
						}
						if(thing instanceof HashComparable) {
							log.info("Substituting for HashComparable");
							thing = ((HashComparable)thing).thing;//LEGACY!
						}
						// Map entries keep their value under the new channel key, and a null value
						// is logged and not re-added. In lists the new channel is appended at the
						// end, not at the old position, and both channels are told.
						if(thing instanceof THashMap) {
							synchronized(thing) {
								THashMap t = (THashMap)thing;
								Object stored = t.remove(oldChannel);
								log.info("HashMap stored is "+stored);
								if(stored!=null)t.put(newChannel,stored);
								else log.severe("Null value for "+oldChannel);
							}
						}else if(thing instanceof LinkedHashMap) {
							synchronized(thing) {
								Map t = (Map)thing;
								Object stored = t.remove(oldChannel);
								log.info("LinkedHashMap stored is "+stored);
								if(stored!=null)t.put(newChannel,stored);
								else log.severe("Null value for "+oldChannel);
							}
						}else if(thing instanceof ArrayList) {
							ArrayList list = (ArrayList)thing;
							list.remove(oldChannel);
							oldChannel.removedFromList(list);
							list.add(newChannel);
							newChannel.addedToList(list);
						}else {
							// A collection of any other type keeps the old channel; only the log
							// records it.
							log.severe("OldChannel is in "+thing+" "+thing.getClass().getCanonicalName()+" - cannot handle this collection class!");
						}
					}
					log.info("After replace Old channel "+oldChannel+" is in "+oldChannel.getListedString()+" - should be empty");
					log.info("After replace New channel "+newChannel+" is in "+newChannel.getListedString());
				}
			}
			// The call is read before releaseChannel. Because oldName was already removed from the
			// map, that release only clears the cache for it; list cleanup and onRelease run only
			// for a channel still mapped, such as the other Local end.
			ACDCall call = oldChannel.getCall();
			log.info("Kept call is "+call);
			// Release (close) the old channel when we are done
			releaseChannel(oldChannel);
			// The new channel takes over the old channel's call, and the old channel is pointed at
			// the new channel's core.
			newChannel.setCall(call);
			oldChannel.setCore(newChannel.getCore());

			// For a Local channel that is its caller's queued channel, the end number of the new
			// name is recorded on the channel.
			if(newChannel.isLocalChannel() && newChannel.getACDCaller()!=null && newChannel.equals(newChannel.getACDCaller().getQueuedChannel())) {
				log.info(newChannel+" is a queued channel!");
				// For a local channel, remember which end is the queued end
				newChannel.setQueuedEnd(Helper.extractEndFromLocalChannel(newName));
			}

			log.info("Newchannel "+newChannel+" "+newChannel.getACDCaller()+" "+newChannel.getCall());

			return null;
		}
	}

	/**
	 * Returns a fresh Date on each call; hangUpMonitor passes it to the monitor as the end time.
	 */
	public Date getNow() {
		return(new Date());
	}

	/**
	 * Static one-entry cache for agentNameFromChannelStr, shared by every factory.
	 */
	static private String lastAskedChannelIDForName;
	static private String lastAskedName;

	static public String agentNameFromChannel(Channel channel) {
		if(channel==null) return null;

		return agentNameFromChannelStr(channel.getID());
	}

	/**
	 * Cuts the ID at its last dash and then normalizes the rest. For example, "SIP/100-0001"
	 * becomes "SIP/100", "SIP/my-phone-0001" becomes "SIP/my-phone", and "agent/1001" has no dash
	 * and becomes "Agent/1001".
	 */
	static public String agentNameFromChannelStr(String input) {
		if(input==null) return null;

		if(input.equals(lastAskedChannelIDForName)) {
			return lastAskedName;
		}

		int i = input.lastIndexOf("-");
		if(i==-1) {
			lastAskedName = agentNameFromName(input);
		}else {
			lastAskedName = agentNameFromName(input.substring(0,i));
		}
		lastAskedChannelIDForName = input;

		return lastAskedName;
	}

	/**
	 * A trailing "/n" is removed and the prefix before the first slash is uppercased. AGENT and
	 * LOCAL prefixes are then rewritten as "Agent" and "Local", while other prefixes stay
	 * uppercase. For example, "local/200@ctx/n" becomes "Local/200@ctx", "sip/100" becomes
	 * "SIP/100" and "line" becomes "LINE".
	 */
	static public String agentNameFromName(String input) {
		if(input==null) return null;

		int i = input.lastIndexOf("/n");
		if(i!=-1 && i==input.length()-2) input = input.substring(0,i);

		i = input.indexOf("/");
		String uinput;
		if(i!=-1) {
			uinput = input.substring(0,i).toUpperCase();//Local -> LOCAL
			uinput+=input.substring(i);
		}else uinput = input.toUpperCase();

		if(uinput.startsWith("AGENT")) {

			uinput = "Agent"+input.substring("AGENT".length());//Agent/1
		}else if(uinput.startsWith("LOCAL")) {

			uinput = "Local"+input.substring("LOCAL".length());

		}else {//May have a format like SIP/account-46 that does not have an agentname
			input = uinput;
		}
		return uinput;
	}

	/** Sets the caller of the channel and returns the previous one */
	public ACDCaller registerCaller(Channel channel, ACDCaller caller) {

		// Overwrites any caller already on the channel and returns it; moveCallerChannelInner uses
		// this to put the chosen caller on the new channel.
		log.info("Registering "+channel+" "+caller);
		ACDCaller oldCaller = null;

		oldCaller = channel.getACDCaller();
		channel.setACDCaller(caller);

		return oldCaller;
	}

	/**
	 * Returns null for a queue name with no registered monitor, which hangUpMonitor and
	 * handleTransfer treat as no monitor.
	 */
	public ACDMonitor getMonitor(String name) {
		return (ACDMonitor)monitors.get(name);
	}

	/**
	 * A monitor with the same name replaces the earlier one, and the earlier one is returned.
	 */
	public ACDMonitor registerMonitor(ACDMonitor monitor) {
		return (ACDMonitor)monitors.put(monitor.getName(),monitor);
	}

	public ACDMonitor releaseMonitor(String name) {
		return (ACDMonitor)monitors.remove(name);
	}

	/**
	 * Keeps each agent under at most one key. The key is taken from any other agent, whose own
	 * field is cleared only when it names the same key. Then the first other key found for this
	 * agent is removed and the new one is put; a null key only removes that entry.
	 */
	void registerAgentByExtensionAndContext(ACDMember member, String extensionAndContext) {
		if(member==null) {
			log.warning("Attempt to register null agent at "+extensionAndContext);
			Helper.stack(log);
		}
		clearAgentCache();
		if(extensionAndContext!=null && agentsByExtensionAndContext.get(extensionAndContext)==member) {
			log.info("Agent "+member+" already available at "+extensionAndContext);
			return;
		}
		log.info("Registering "+member.getName()+" as available at "+extensionAndContext);

		if(extensionAndContext!=null) {
			ACDMember oldMember = (ACDMember)agentsByExtensionAndContext.remove(extensionAndContext);
			if(oldMember!=null && !oldMember.equals(member)) {
				if(extensionAndContext.equals(oldMember.getExtensionAndContext())) {
					log.info("Unregistering old member "+oldMember+" from exten "+extensionAndContext);
					oldMember.setExtensionAndContext(null);
				}else {
					log.warning("Extension mismatch: "+extensionAndContext+" "+oldMember.getExtensionAndContext());
				}
			}
		}

		for(Iterator<String> it = agentsByExtensionAndContext.keySet().iterator(); it.hasNext(); ) {
			String key = (String)it.next();
			ACDMember candMember = (ACDMember)agentsByExtensionAndContext.get(key);
			if(candMember!=member) continue;
			if(key.equals(extensionAndContext)) return;
			it.remove();
			break;
		}
		if(extensionAndContext!=null)agentsByExtensionAndContext.put(extensionAndContext, member);
	}

	/**
	 * A miss falls back to the device index under "Local/" plus the same text.
	 */
	public ACDMember getAgentByExtensionAndContext(String extensionAndContext) {
		ACDMember ret = (ACDMember)agentsByExtensionAndContext.get(extensionAndContext);
		if(ret != null) return ret;

		return getAgentByDevice("Local/"+extensionAndContext);
	}

	/**
	 * A null member with an ID clears that ID unless LINE holds it. When another agent holds the
	 * ID, LINE takes it instead of the new member, or keeps it if it already has it. An unknown ID
	 * becomes null, which only removes this member's first existing entry.
	 */
	public void registerAgentByOutboundCallerID(ACDMember member, String callerID) {
		clearAgentCache();
		if(member==null) {
			log.info("Attempt to register null agent at "+callerID);
			if(callerID!=null) {
				ACDMember candMember = (ACDMember)agentsByOutboundCallerID.get(callerID);
				// getAgent("LINE") creates the LINE agent if it does not exist yet, so lineAgent
				// is normally non-null here.
				ACDMember lineAgent = getAgent("LINE");
				if(lineAgent!=null && candMember == lineAgent) {
					log.info("Leaving LINE as having callerID "+callerID);
					return;
				}
				log.info("Clearing callerID "+callerID);
				agentsByOutboundCallerID.remove(callerID);
				return;
			}

			Helper.stack(log);
		}
		if(callerID!=null) {
			ACDMember candMember = (ACDMember)agentsByOutboundCallerID.get(callerID);
			if(candMember == member) {
				log.info("Agent "+member+" already registered on "+callerID);
				return;
			}		
			if(candMember != null) {
				// We always favour the LINE agent over any other agent
				ACDMember lineAgent = getAgent("LINE");
				if(lineAgent!=null) {
					if( candMember == lineAgent) {
						log.info("LINE already has callerID "+callerID);
						return;
					}
					log.info(candMember.getName()+" already on "+callerID+" - replacing with LINE.");
					member = lineAgent;
				}
			}
		}
		if(Helper.isUnknown(callerID)) {
			log.info("Attempt to register "+member.getName()+" on unknown "+callerID);
			callerID = null;//so we clear it effectively
		}
		log.info("Registering "+member.getName()+" as having callerID "+callerID);

		for(Iterator<String> it = agentsByOutboundCallerID.keySet().iterator(); it.hasNext(); ) {
			String key = (String)it.next();
			ACDMember candMember = (ACDMember)agentsByOutboundCallerID.get(key);
			if(candMember!=member) continue;
			if(key.equals(callerID)) return;
			it.remove();
			break;
		}
		if(callerID!=null) agentsByOutboundCallerID.put(callerID, member);		
	}

	public ACDMember getAgentByOutboundCallerID(String callerID) {
		synchronized(agentsByOutboundCallerID) {
			return (ACDMember)agentsByOutboundCallerID.get(callerID);
		}
	}

	/** Registers this member as listening on the device, removing its other devices
	 * A null device clears the member's devices
	 */
	void registerAgentByDevice(ACDMember member, String device) {
		// A device held by another agent is taken from it, and that agent's device is cleared only
		// when its own device is the same string. Helper.stack logs a stack on every call, and a
		// null device removes all of the member's devices.
		if(member==null) {
			log.warning("Attempt to register null agent on "+device);
		}else {
			log.info("Registering "+member.getName()+" as listening on "+device);
		}
		clearAgentCache();
		Helper.stack(log);
		synchronized(agentsByDevice) {

			if(device!=null && agentsByDevice.get(device)==member) {
				log.info("Agent "+member+" already listening on "+device);
				return;
			}

			if(device!=null) {
				ACDMember oldMember = (ACDMember)agentsByDevice.remove(device);
				if(oldMember!=null && !oldMember.equals(member)) {
					if(device.equals(oldMember.getDevice())) {
						log.info("Unregistering old member "+oldMember+" from "+device);
						oldMember.setDevice(null,true);
					}else {
						log.warning("Device mismatch: "+device+" "+oldMember.getDevice());
					}
				}
			}

			// Unlike the extension and caller-ID versions, this loop removes every key of the
			// member, not just the first one.
			for(Iterator<String> it = agentsByDevice.keySet().iterator(); it.hasNext(); ) {
				String key = (String)it.next();
				ACDMember candMember = (ACDMember)agentsByDevice.get(key);
				if(candMember!=member) continue;
				it.remove();
			}
			if(member==null) {
				log.info("Device "+device+" cleared.");
				return;
			}
			if(device==null) {
				log.info("Interfaces for "+member.getName()+" cleared.");
				return;
			}
			agentsByDevice.put(device,member);
		}
	}

	/** If someone passes in a collection of interfaces, we must ensure that no other agent is referenced by these interfaces, or we lose recall for the lost agent
	 * This method can remove all interfaces from this member, by setting the collection to null
	 */
	void registerAgentByInterfacesDEFUNCT(ACDMember member, Collection<String> interfaces) {
		// Replaces all of the member's keys with the given collection. An agent already mapped
		// under one of these keys is overwritten in the map without its own device field being
		// changed.
		if(member==null) {
			log.warning("Attempt to register null agent on "+interfaces);
		}else {
			log.info("Registering "+member.getName()+" as listening on "+interfaces);
		}
		clearAgentCache();
		Helper.stack(log);
		synchronized(agentsByDevice) {
			for(Iterator<String> it = agentsByDevice.keySet().iterator(); it.hasNext(); ) {
				String key = (String)it.next();
				ACDMember candMember = (ACDMember)agentsByDevice.get(key);
				if(candMember!=member) continue;
				it.remove();
			}
			if(interfaces==null) {
				log.info("Interfaces for "+member.getName()+" cleared.");
				return;
			}
			for(Iterator<String> it = interfaces.iterator(); it.hasNext(); ) {
				String key = (String)it.next();
				agentsByDevice.put(key,member);
			}
		}
	}

	public ACDMember getAgentByDevice(String device) {
		//Note sometimes we get a null device
		synchronized(agentsByDevice) {
			return (ACDMember)agentsByDevice.get(device);
		}
	}

	public Logger getLogger() {
		return(this.log);
	}

	public void setLogger(Logger log) {
		this.log = log;
		// Pass the new logger on to every agent
		agentsByName.forEachValue(new TObjectProcedure<ACDMember>() {
			public boolean execute(ACDMember agent) {
				if(agent==null) return true;
				agent.setLogger(ACDFactory.this.log);
				return true;
			}
		});
	}

	public THashMap<String,ACDMonitor> getMonitors() {
		return this.monitors;
	}

	/**
	 * Two passes run under the device lock, which registerAgentByDevice re-enters because Java
	 * monitors are reentrant. The first re-registers each agent whose own device does not map to
	 * it. The second unregisters map entries whose agent reports a different device and
	 * re-registers that agent on the device it reports.
	 */
	public void checkAgentDevices() {
		synchronized(this.agentsByDevice) {
			this.agentsByName.forEachValue(new TObjectProcedure<ACDMember>() {//Check every agent by name
				public boolean execute(ACDMember agent) {
					if(agent==null) return true;
					String device = agent.getDevice();
					if(device==null) return true;
					ACDMember testAgent = getAgentByDevice(device);
					if(testAgent==agent) return true;
					if(testAgent==null) {
						log.warning("DEVICE MISMATCH Agent "+agent+" has device "+device+" but is not in agentsByDevice - adding.");
					}else {
						log.warning("DEVICE MISMATCH Agent "+agent+" has device "+device+" but agentsByDevice has "+testAgent+" - replacing.");
					}
					// So we give the agent the correct device
					registerAgentByDevice(agent, agent.getDevice());
					return true;
				}
			});
			new THashMap<String,ACDMember>(this.agentsByDevice).forEachEntry(new TObjectObjectProcedure<String,ACDMember>() {
				public boolean execute(String device, ACDMember agent) {

					if(device==null || agent == null) return true;
					if (!device.equals(agent.getDevice())) {
						// Reset agent correctly
						log.warning("DEVICE MISMATCH Agent "+agent+" has device "+agent.getDevice()+" but agentsByDevice has "+device);
						log.info("Unregistering "+device);
						registerAgentByDevice(null, device);
						// An agent for a local channel may have correctly reregistered themselves over the agent for the id channel
						if(agent.getDevice()!=null) {
							log.info("Reregistering "+device);
							registerAgentByDevice(agent, agent.getDevice());
						}
					}
					return true;
				}
			});
		}
	}

	/**
	 * Every minute, after the sleep, devices are checked and due ignored channels are released.
	 * Every exception is logged and the loop goes on, an InterruptedException included, so only
	 * running=false ends it.
	 */
	public void run() {
		while(running) {
			try {
				Thread.sleep(1000l*60l*1l);
				checkAgentDevices();
				clearIgnored();
			}catch(Exception e) {
				log.log(Level.SEVERE, "Exception while checking devices",e);
			}
		}
	}

	/**
	 * Rules: Agent/ and Local/ devices are rejected, and so is anything containing "@"; DAHDI/ and
	 * ZAP/ devices are rejected unless allowDahdi is set. More than one slash is also rejected
	 * unless allowDahdi is set: "DAHDI/g1/200" has 12 − 10 = 2 slashes, and "SIP/100" is valid.
	 */
	static public boolean isValidDevice(String device, boolean allowDahdi, Logger log) {
		if(device==null) {
			log.info("Null devices are not valid");
			return false;
		}
		if(device.startsWith("Agent/")) {
			log.info("Agent devices are not valid "+device);
			return false;
		}
		if(!allowDahdi && device.startsWith("DAHDI/")) {
			log.info("DAHDI devices are not valid "+device);
			return false;
		}
		if(!allowDahdi && device.startsWith("ZAP/")) {
			log.info("ZAP devices are not valid "+device);
			return false;
		}
		if(device.startsWith("Local/")) {
			log.info("Local channel devices are not valid "+device);
			return false;
		}
		if(device.indexOf("@")!=-1) {
			log.info("Trunks not valid "+device);
			return false;
		}
		int numSlashes = (device.length() - device.replace("/", "").length());
		if(numSlashes>1 && !allowDahdi) {// Devices with more than one slash are only allowed together with DAHDI
			log.info("Trunks not valid "+device);
			return false;
		}
		return true;
	}

	/**
	 * With allowDahdi true this prints false, true, true and false: the Agent prefix fails, the
	 * plain SIP device passes, the two-slash device passes because allowDahdi is set, and the
	 * device containing "@" fails.
	 */
	static public void main(String[] args) {
		Logger log = Logger.getLogger("TestLog");
		System.out.println(isValidDevice("Agent/1001",true,log));
		System.out.println(isValidDevice("SIP/10034839",true,log));
		System.out.println(isValidDevice("SIP/trunk/93473",true,log));		
		System.out.println(isValidDevice("SIP/01632960000@magrathea",true,log));		
	}
}
