/*
 * Declares the contract for a queue agent: per-queue login, pause, penalty, dynamic and
 * presented-call state, the callers it is ringing or talking to, and its device, wrap-time and
 * statistics data. Callers are held in two Channel-keyed maps: one by the agent's channel
 * (addCaller, removeCaller, getCallerByAgentChannel) and one by the ringing channel
 * (ringingCallerByRingingChannel, endRingingCallerByRingingChannel, getRingingCallers). Many
 * queries come in a per-queue form and an overall form, such as isPaused, isLoggedIn, getPresented
 * and countCallers. The constants supply integer device-state codes, integer pause codes and
 * boolean pause flags.
 */
package com.evdelix.acd;

import com.evdelix.orderlycalls.asterisk.manager.event.ManagerEvent;

import gnu.trove.map.hash.THashMap;

import java.util.Date;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

/** <p>interface ACDMember</p>

<p>Common interface of the ACD member (agent) types.</p>
*/
public interface ACDMember extends Member, Named
{

    public boolean isLineAgent();

    /**  
      * @param queueName Name of the queue
    */
    public void queuePresent(String queueName);
    /**  
      * @param queueName Name of the queue
        * @param presented The number presented for the given queue
    */
    public void setPresented(String queueName, int presented);
        /**  
      * @param queueName Name of the queue
        * @return The number presented for the given queue
    */
    public int getPresented(String queueName);
    public void setTalkStatus(int talkingTo);

    public int getTalkStatus();

    public ACDFactory getFactory();

    public void setFactory(ACDFactory factory);



    public boolean isReady();

    public boolean isWaiting();

    public boolean isActive();

    public boolean isDialling();

    public ACDCaller getLastHungup();

    public ACDCaller getCallerForWrapTime();

    public ACDCaller getLastHungup(String queueName);

    public ACDCaller getLastAnswered();

    public void setPenalty(String queueName, int penalty);

    public void setLastHungup(ACDCaller caller);

    /**
     * Takes Object rather than a typed member, so implementations must handle arbitrary arguments
     * themselves.
     */
    public int compareTo(Object other);

    public void setPaused(boolean paused, String queueName);

    public boolean isPaused(String queueName);

    public boolean isPaused();

    public boolean isRinging();


    public int countRinging();

    /**
     * Values are ACDMonitor objects keyed by String; setLoggedIn(boolean, ACDMonitor) and
     * isLoggedIn(String) work against this same login state.
     */
    public THashMap<String, ACDMonitor> getLoggedIn();

    public Set<String> getPaused();
    
    public boolean isLoggedIn(String queueName);

    public boolean isLoggedIn();

    public void setLoggedIn(boolean loggedIn, ACDMonitor queue);


    /**
     * Interface fields are implicitly public static final, so this limit is a compile-time
     * constant shared by every implementation.
     */
    public static final int MAX_AGENTS = 200;  

    /**
     * The DEVICE_ codes form the contiguous range 0 to 8; although written without public,
     * interface fields are still public static final and visible to any caller.
     */
    static final int DEVICE_UNKNOWN = 0;

    static final int DEVICE_NOTINUSE = 1;

    static final int DEVICE_INUSE = 2;

    static final int DEVICE_BUSY = 3;

    static final int DEVICE_INVALID = 4;

    static final int DEVICE_UNAVAILABLE = 5;

    static final int DEVICE_RINGING = 6;

    static final int DEVICE_RINGINUSE = 7;

    static final int DEVICE_ONHOLD = 8;


    /**
     * Both the map accessor and the single lookup read the agent-channel map that addCaller,
     * removeCaller and initCallersByAgentChannel maintain.
     */
    public THashMap<Channel, ACDCaller> getCallersByAgentChannel();

    public ACDCaller getCallerByAgentChannel(Channel channel);

    public ACDCaller addCaller(ACDCaller caller);


    /**  Removes caller from Member callersByAgentChannel hashtable.
    @param caller The Caller object to remove from the hashtable.
    @return The caller that was removed from the hash collection.
    */
    public ACDCaller removeCaller(ACDCaller caller);

    public boolean isTalkingTo(ACDCaller caller);

    public boolean isTalkingOn(Channel channel);

    public boolean isTalking();

    public String getACDQueueName();

    public void setACDQueueName(String name);

    public void initCallersByAgentChannel();

    /**
     * Shares the value -1 that the IPAUSED comment gives for the no-state case.
     */
    static final int INIT = -1;

    public void purge();

    static final int IPAUSED = 1; /* One for paused, zero for unpaused, -1 for no state (queue log hasn't caught up) */
    static final int IUNPAUSED = 0;
    public ManagerEvent getQueueMemberEvent();
    public void setQueueMemberEvent(ManagerEvent queueMemberEvent);

    /**
     * Ringing callers live in a separate Channel-keyed map from active callers; getRingingCallers
     * exposes that map.
     */
    public ACDCaller ringingCallerByRingingChannel(Channel ringingChannel,
            ACDCaller caller,
            boolean addRing);

    public ACDCaller endRingingCallerByRingingChannel(Channel ringingChannel, boolean timeOutCaller);


    public THashMap<Channel, ACDCaller> getRingingCallers();

    public void setRinging(boolean ringing);

    public ACDCaller answer(String queueName, ACDCaller caller, Date now);

    public int countCallers();
    
    /**  How many callers in the given queue are active (in a conversation) or ringing with this agent. 
    */
    public int countCallers(String queueName);
    public int countCallers(String name, double maxTalkTime);

    public String showCallers();

    public ACDCaller disassociateCaller(ACDCaller caller);

    public void callEnd(ACDMonitor queue, ACDCaller caller, Date now, int status);

    @Override
    public void setLogger(Logger log);


    public String getAgentExtension();

    public String getAgentContext();

    public String getDevice();
    public void setDevice(String device, boolean paused);

    public void setExtensionAndContext(String extensionAndContext);

    public String getExtensionAndContext();

    public String getOutboundCallerID();

    public void setOutboundCallerID(String outboundCallerID);

    public void setNeedsExtensionAndContext(boolean needs);

    public boolean needsExtensionAndContext();

    public boolean isNoRelease();

    public void setNoRelease(boolean noRelease);

    /**
     * These queue-less overloads sit beside the per-queue getPresented(String) and
     * setPresented(String, int); the two forms can hold different values.
     */
    public int getPresented();
    public void setPresented(int presented);
/**
 * Boolean counterparts to IPAUSED and IUNPAUSED; the int form adds a third value for no known
 * state, which these booleans cannot express.
 */
boolean PAUSED = true;
boolean UNPAUSED = false;

double getWrapTime();

    public String getRingingUniqueID();
    public void setRingingUniqueID(String ringingUniqueID);
    public Date getWaitingSince();

    public Date getPausedSince();

    public Date getLastRing();

    public ACDMemberStats getMemberStats();

    public void setMemberStats(ACDMemberStats memberStats);


    public void fromShowQueue(String queueName, String string);

    public int getWrapCode();
    public int getLastWrapCode();

    public void setWrapCode(int wrapCode);
    /**
     * Returned as a TreeSet, so iteration is in sorted name order.
     */
    public TreeSet<String> getStaticForQueue();

    public void setDynamic(String queueName, boolean isDynamic);

   public boolean isDynamic();

    public boolean isDynamic(String queueName);

    public ACDCaller getCallerByRingingChannel(Channel channel);

    public void onAnswerWhilePaused(String queueName);
    
    /** Should be identical to the uniqueid, most of the time...
        * If the member is a channel, this string is the name of the channel. 
        * If the member is an interface, this string is the name of the logged in channel, which may not be the same as the interface  
    */
    public String getLoginStateInterface();
    public void setLoginStateInterface(String loginStateInterface);


}
