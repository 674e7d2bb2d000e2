/*
 * Represents one queue member that can take calls, either an agent masquerading on a login channel
 * or an interface added to queues directly, and drives its Asterisk queue membership through the
 * account's ManagerClient. sendLogin and sendLogout choose callback login, masquerade login or
 * direct interface add and remove, and most queue work goes through addOrRemoveAll, addToQueue and
 * removeFromQueue. Queue assignments and penalties are loaded lazily from the database into
 * dbACDQueueNames and dbACDQueuePenalties, and acdQueueNames holds the working set. State changes
 * such as ringing, login, pause and call end are turned into XML by ActiveXML and pushed to the
 * agent's own connections and, when requested, to the account's control panels. When isLive is
 * false, clients are refreshed instead. setDevice, setLoggedIn and logInAgainWithStateInterface
 * together keep the queue state interface in step with the agent's current SIP or PJSIP device.
 */
package com.evdelix.orderlyq.realtime;

import com.evdelix.acd.agent.ACDMember;
import com.evdelix.acd.call.Call;
import com.evdelix.acd.call.PrivilegedCall;
import com.evdelix.acd.caller.ACDCaller;
import com.evdelix.acd.caller.PrivilegedACDCaller;
import com.evdelix.acd.factory.ACDFactory;
import com.evdelix.acd.factory.ACDFactoryHelper;
import com.evdelix.acd.factory.ChannelFactory;
import com.evdelix.acd.factory.Device;
import com.evdelix.acd.queue.ACDMonitor;
import com.evdelix.acd.queue.AgentACDMonitor;
import com.evdelix.formatting.Helper;
import com.evdelix.orderlycalls.asterisk.manager.ManagerClient;
import com.evdelix.orderlycalls.asterisk.manager.action.ManagerResponse;
import com.evdelix.orderlycalls.asterisk.manager.event.ManagerEventListener;
import com.evdelix.orderlycalls.base.Service;
import com.evdelix.orderlyq.main.Account;
import com.evdelix.orderlyq.main.AsteriskDriver;
import com.evdelix.orderlyq.main.Driver;
import com.evdelix.orderlyq.phone.io.ACDController;
import com.evdelix.orderlystats.acd.OrderlyStatsACDCaller;
import com.evdelix.orderlystats.acd.OrderlyStatsACDMember;
import com.evdelix.phonedeployment.ExecLauncher;
import com.evdelix.util.DatabaseObjectFactory;
import com.evdelix.util.Key;
import com.evdelix.util.SingleConcurrentHashMap;

import gnu.trove.map.hash.THashMap;
import gnu.trove.procedure.TObjectProcedure;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Level;

/**
 * Something which can answer calls. This might be a masqueraded agent, or it
 * could be an automatically generated interface agent.
 */
public class ActiveMember extends OrderlyStatsACDMember {

    static MessageDigest md = null;


    /**
     * Global switch for in-use tracking. When false, setInUse returns at once, and answer, end,
     * sendPaused, addOrRemoveAll and fromShowQueue skip their in-use steps. addToQueue also uses
     * it to pick the Custom state interface for Local members.
     */
    public static boolean doInUse = false;
    /**
     * When true, send logs the full XML payload before delivering it.
     */
    public static boolean logXML = true;
    /**
     * Last in-use value published by setInUse. answer, end and sendPaused compare against it to
     * decide whether to publish again.
     */
    public boolean inUse = false;

    /**
     * Working set of queue names for login, logout and status display. setACDQueueName adds to it,
     * addOrRemoveAll seeds it from the database set, and reassign replaces it with the reloaded
     * database set.
     */
    public TreeSet<String> acdQueueNames = null;

    /**
     * Queue names assigned in the database. Filled when getDBACDQueueNames calls the factory's
     * getACDQueueNamesFromDB(this). reassign nulls it to force a reload.
     */
    public TreeSet<String> dbACDQueueNames = null;

    /**
     * Per-queue penalties from the database, loaded together with dbACDQueueNames. A missing entry
     * is read as penalty -1 everywhere in this class.
     */
    public SingleConcurrentHashMap<String, Integer> dbACDQueuePenalties = null;

    /**
     * The agent's own client connections. null means none: addConnection creates the set lazily
     * and purge sets it back to null. A copy-on-write set lets send and refreshClients iterate
     * while connections are added or removed.
     */
    private CopyOnWriteArraySet<ActiveConnection> activeConnections = null;

    private String username = null;



    /**
     * Cached by getStateInterfaceID on its first call. No other method here assigns it.
     */
    private String stateInterfaceID = null;

    /**
     * Login channel for masquerade agents. getLoginContext and getLoginExten parse its full device
     * ID, and addToQueue, removeFromQueue and sendPaused use it as the queue member location.
     */
    private Device loginDevice = null;
    /**
     * Records every value passed to setACDQueueName, even when unchanged. It is read only when
     * logging in setLoggedIn.
     */
    private String lastACDQueueName;
    private String password;
    private Account account;

    /**
     * Wrap-up time passed to agentCallbackLogin. Defaults to -1.
     */
    private int loginWrapUpTime = -1;
    private boolean loginAckCall = false;

    /**
     * True by default. When false, state changes call refreshClients so clients reload everything,
     * instead of receiving single XML messages.
     */
    private boolean isLive = true;

    // On a state-interface login, we ignore LOGIN and LOGOFF events
    // for three seconds:
    private long dontSendLoginEventsUntil = -1;
    /**
     * The device last passed as the state interface to queueAdd, which may be null. setDevice
     * compares against it so the same device is not sent twice, and setLoggedIn clears it once the
     * agent is logged out of all queues.
     */
    private Device sentStateInterface;

    /**
     * Looks the account up once and caches it. A null result is not cached, so the lookup is
     * repeated on the next call.
     */
    public Account getAccount() {
        if (account != null)
            return account;
        account = Account.get(getAccountID());
        return account;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Non-interface members go through callback or masquerade login. Interfaces are added to and
     * removed from queues directly by sendLogin and sendLogout.
     */
    public boolean loginAsAgent() {
        if (!isInterface())
            return true;
        return false;
    }

    /**
     * True for non-interface agents unless the account has masquerade agents.
     */
    public boolean loginWithCallback() {
        if (isInterface())
            return false;
        Account account = getAccount();
        // Any positive value from hasMasqAgents switches the whole account to masquerade login for
        // its agents.
        if (account.hasMasqAgents() > 0)
            return false;
        return true;
    }

    /**
     * Per-queue snapshot built by getQueueStatus: callers waiting, active count and the queue's
     * display name, which may be null.
     */
    public class StatusResult {
        public int onHold;
        public int active;
        public String displayName;
    }

    /**
     * Wraps a single pause or unpause request so sendPaused can either run it inline and inspect
     * the response, or hand it to the shared executor.
     */
    class Pauser implements Runnable {

        private ManagerClient mc;
        private boolean paused;
        private String name;
        private String reason;

        public Pauser(ManagerClient mc, boolean paused, String name,
                      String reason) {
            this.mc = mc;
            this.paused = paused;
            this.name = name;
            this.reason = reason;
        }

        /**
         * Stays null until run gets a response. It is only read after an inline run, since an
         * executor run may not have finished.
         */
        ManagerResponse response;

        /**
         * A null client or a failed request is logged as a warning. The exception is not passed
         * back to the caller.
         */
        public void run() {
            try {
                if (mc == null)
                    throw new IOException("Null manager client.");
                response = mc.queuePauseReason(paused, name, reason);

                log.info(this + " Pause Response to " + paused + " is " +
                        response);
            } catch (IOException ioe) {
                log.log(Level.WARNING, "Could not pause:" + paused + " " + this, ioe);
            }
        }
    }

    /**
     * Fire-and-forget form: the request runs on the executor and its response is not checked.
     */
    public void sendPaused(boolean paused, String reason) {
        sendPaused(paused, reason, false);
    }

    /**
     * Sends a pause or unpause request for this agent to the manager.
     */
    public void sendPaused(boolean paused, String reason, boolean waitForResponse) {

        // A null client name means the member has no factory. It is used here, as in most manager
        // calls, as the connectivity guard.
        String clientName = getClientName();
        if (clientName == null) {
            log.warning("Cannot pause agent " + this + ": no manager connection");
            return;
        }

        String name = getName();
        // For masquerade agents the queue member is the login channel's full device ID, not the
        // agent name, matching what addToQueue registered. Without this, the pause would target a
        // member that is not in the queue.
        if (!isInterface() && !loginWithCallback()) {

            log.info("Using loginChannel " + getLoginChannel());
            if (getLoginChannel() != null) {
                name = getLoginChannel().getFullDeviceID();
            }
        }

        // Local members with noRelease carry a "/n" suffix, as in addToQueue. For example
        // "Local/100@agents" becomes "Local/100@agents/n", so the pause names the same member
        // string that was added.
        if (name != null && name.startsWith("Local/") && isNoRelease()) {
            name = name + "/n";
        }
        ManagerClient mc = getPrimaryClient();

        if (mc == null)
           return;

        boolean isPaused = false;

        Pauser pauser = new Pauser(mc, paused, name, reason);

        // An inline run blocks the calling thread until the manager answers. This is used by
        // fromShowQueue for automatic unpause.
        if (waitForResponse) {
            log.info("Waiting for response with " + paused);
            pauser.run();

            if (!paused && pauser.response != null) {

                // Only a successful unpause updates the local paused state.

                log.info("Message is " + pauser.response.getValue("Message"));
                // Success is detected only by the substring "unpaused successfully" in the
                // response Message. Any other wording leaves the local paused state unchanged.
                if (pauser.response.getValue("Message").indexOf
                        ("unpaused successfully") != -1) {
                    setPaused(false, null);
                    log.info("Paused is now " + isPaused());
                }
            }
        } else {
            // Asynchronous path: the method returns before the request is sent, so local paused
            // state is not updated here.
            Service.getExecutorService().execute(pauser);
        }
        // Unpausing a local interface also publishes NOT_INUSE when in-use tracking is on and the
        // member was marked in use.
        if (doInUse && inUse && !paused && isLocalInterface()) {
            setInUse(false);
        }
    }

    /**
     * Returns null on success or an error message from callbackLogin. masqLogin and the interface
     * path always return null, whatever the per-queue responses were.
     */
    public String sendLogin() {
        log.info("Logging in for " + getName());
        String ret = null;
        if (loginAsAgent()) {
            if (loginWithCallback())
                ret = callbackLogin();
            else
                ret = masqLogin();
        } else {
            addOrRemoveAll(true);
        }
        return ret;
    }

    /**
     * Runs one setVar call on the executor. With a null channel the variable is set globally,
     * which is how setInUse writes the DEVICE_STATE function for a Custom device.
     */
    class VarSetter implements Runnable {

        private ManagerClient mc;
        private String channel;
        private String varName;
        private String value;

        public VarSetter(ManagerClient mc, String channel,
                         String varName, String value) {
            this.mc = mc;
            this.channel = channel;
            this.varName = varName;
            this.value = value;
        }

        public void run() {
            try {
                mc.setVar(channel, varName, value);
            } catch (IOException ioe) {
                log.log(Level.WARNING, "Could not set inuse for " + this, ioe);
            }
        }
    }

    /**
     * Publishes INUSE or NOT_INUSE as the Custom device state named by getStateInterfaceID. It
     * returns early when tracking is off, when there is no manager client, or when the manager
     * version is below 1.1; the inUse field is left as it was in those cases.
     */
    public void setInUse(boolean inUse) {
        if (!doInUse)
            return;
        // A repeated value is only logged. The request is still sent.
        if (inUse == this.inUse)
            log.info(this + " already set inUse to " + inUse + " - ignoring.");
        String name = getName();
        if (!isInterface() && !loginWithCallback()) {

            log.info("Using loginChannel " + getLoginChannel());
            if (getLoginChannel() != null) {
                name = getLoginChannel().getShortDeviceID();
            }
        }

        if (name != null && name.startsWith("Local/") && isNoRelease()) {
            name = name + "/n";
        }
        ManagerClient mc = getPrimaryClient();
        if (mc == null)
            return;

        if (mc.getManagerVersion() < 1.1)
            return;
        String value = "INUSE";
        if (!inUse) value = "NOT_INUSE";
        String varName = null;
        // For a member named "Local/100@agents", getStateInterfaceID gives "100agents", so the
        // variable is "DEVICE_STATE(Custom:100agents)".
        varName = "DEVICE_STATE(Custom:" + getStateInterfaceID() + ")";

        Service.getExecutorService().execute(new VarSetter(mc, null, varName, value));
        // The field is updated as soon as the request is queued. A failed setVar is only logged by
        // VarSetter and does not roll this back.
        this.inUse = inUse;
    }

    public boolean isInUse() {
        return inUse;
    }

    /**
     * Adds the login channel to every assigned queue through addOrRemoveAll, then persists the
     * member with store.
     */
    private String masqLogin() {
        log.info("Registering " + getName() + " as listening on " + getLoginChannel());
        addOrRemoveAll(true);
        store();
        return null;
    }

    private String masqLogout() {
        addOrRemoveAll(false);
        return null;
    }

    /**
     * Uses the manager's agent callback login with the extension and context parsed from the login
     * channel. Returns the manager's Message on an Error response, the exception message on an I/O
     * failure, and null after success.
     */
    private String callbackLogin() {

        String clientName = getClientName();
        if (clientName == null) {
            log.warning("Cannot login agent " + this + ": no manager connection");
            return "Not connected.";
        }

        ManagerClient mc = getPrimaryClient();
        try {

            if (mc == null)
                throw new IOException("Null manager client.");

            log.info(this + " logging in on " + getLoginExten() + "@" + getLoginContext());
            ManagerResponse response = mc.agentCallbackLogin(getAsteriskAgentID(),
                    getLoginExten(), getLoginContext(),
                    getLoginWrapUpTime(), isLoginAckCall());
            log.info(this + " Login Response is " + response);
            if ("Error".equals(response.getValue("Response"))) {
                return response.getValue("Message");
            }
        } catch (IOException ioe) {
            log.log(Level.WARNING, "Could not log in " + this, ioe);
            return ioe.getMessage();
        }
        doAgentEvent(true, -1, null);
        // After a successful login the factory is told to update its record of this agent.
        getFactory().updateAgent(this);
        return null;
    }

    /**
     * Logs the agent off through the manager. If the manager answers "No such agent", the agent is
     * treated as already gone and a logout event is sent to each non-hunt-group queue the agent is
     * still recorded as logged into, so local state matches the server.
     */
    private void callbackLogout() {
        String clientName = getClientName();
        if (clientName == null) {
            log.warning("Cannot logout agent " + this + ": no manager connection");
            return;
        }
        ManagerClient mc = getPrimaryClient();
        try {

            if (mc == null)
                throw new IOException("Null manager client.");
            ManagerResponse response = mc.agentLogoff(getAsteriskAgentID(),
                    true);

            log.info(this + " Logout Response is " + response);

            if (response != null && "Error".equals(response.getValue("Response")) &&
                    "No such agent".equals(response.getValue("Error"))) {

                log.info("Using existing queuenames");
                // Copies the logged-in queue names first, so the loop does not depend on changes
                // made to the map while logout events are sent.
                TreeSet names = new TreeSet();
                names.addAll(getLoggedIn().keySet());
                log.info("Queues are " + names);
                Iterator it = names.iterator();
                while (it.hasNext()) {
                    String acdQueueName = (String) it.next();
                    ACDMonitor monitor = getFactory().getMonitor(acdQueueName);
                    if (monitor != null && !monitor.isHuntGroup()) {
                        doAgentEvent(false, -1, monitor);
                    }
                }
            }
        } catch (Exception ioe) {
            log.log(Level.WARNING, "Could not callbackLogout " + this, ioe);
        }
    }

    /**
     * We re-log in agent with new state interface
     */
    private void logInAgainWithStateInterface(Device newDevice) {

        log.info("Logging out and logging back in again with stateInterface : --- "
                + newDevice);

        log.info("Status of ignore Log out and log in is: " + ignoreLoginAndLogout());
        log.info("Status of sentStateInterface " + getSentStateInterface());
        log.info("Status of newDevice " + newDevice);
        // For the next 3000 ms ignoreLoginAndLogout returns true, which suppresses doAgentEvent
        // and the login and logout XML in setLoggedIn. The remove and re-add below therefore does
        // not appear to clients as a logout.
        dontSendLoginEventsUntil = System.currentTimeMillis() + 3000;

        // Log out w/o an agent event
        // log in w/o an agent event
        addOrRemoveAll(false);
        // Re-adds to every queue with the new device as state interface. With null, no device is
        // sent unless doStateInterface is 2, in which case addToQueue falls back to getDevice().
        addOrRemoveAll(true, newDevice);

    }

    /**
     * Calls super.setDevice() then does in-memory state interface logic.
     */
    public void setDevice(Device newDevice, boolean allowDahdi) {

        Device oldDevice = getDevice();
        super.setDevice(newDevice, allowDahdi);
        // From here on the method works from what getDevice() holds after the superclass call, not
        // from the argument.
        newDevice = getDevice();

        log.info(this + " What is old device : " + oldDevice);
        log.info("Is new device null : " + newDevice);
        log.info("Is agent logged in : " + isLoggedIn());
        log.info("Current sent state interface :" + getSentStateInterface());
        log.info("Current received state interface :" + getReceivedStateInterface());

        // A state-interface change only matters while the agent is in queues. A logged-out agent
        // picks the device up on its next login.
        if (!isLoggedIn()) {
            log.info("Not logged in - returning");
            return;
        }

        // doStateInterface 0 turns off all in-memory state interface handling.
        if (Account.doStateInterface == 0) {
            log.info("Not doing stateInterface.");
            return;
        }

        // Only local interfaces and masquerade agents continue. Other interfaces and callback
        // agents return here.
        if (isInterface()) {
            if (!isLocalInterface()) {
                log.info("Not local interface - returning");
                return;
            }
        } else {
            if (loginWithCallback()) {
                log.info(this + " is currently set to log in with callback.  " +
                        "StateInterface not supported.");
                return;
            }
        }

        if (getReceivedStateInterface() != null && getReceivedStateInterface().equals(newDevice)) {
            log.info("LoginStateInterface is already set to " + getReceivedStateInterface());
            return;
        }


        // The device was cleared, for example because another agent claimed it, while a state
        // interface is in use. The agent is re-logged in without one.
        if (newDevice == null && isLoggedIn() && (
                getSentStateInterface() != null ||
                        getReceivedStateInterface() != null)
                ) {
            log.info("Another agent has claimed " + oldDevice + " - clear from " +
                    "StateInterface");
            logInAgainWithStateInterface(null);
            return;
        }

        // Only SIP and PJSIP devices are used as state interfaces. Any other device reaches the
        // "not valid" log at the end without changing queue membership.
        if (newDevice != null && (
                newDevice.startsWith("SIP/") ||
                        newDevice.startsWith("PJSIP/")
        )) {

            if (newDevice != null && newDevice.isReallyEqual(getReceivedStateInterface())) {
                log.info("Already logged in with " + newDevice);
                return;
            }
            // Stops the same device being sent again while the previous queueAdd for it has not
            // yet been reflected in the received state interface.
            if (newDevice != null && newDevice.isReallyEqual(getSentStateInterface())) {
                log.info("Already tried to send  " + newDevice);
                return;
            }
            // A masquerade agent whose login channel already is this device needs no separate
            // state interface.
            if (!isInterface() &&
                    getLoginChannel() != null &&
                    getLoginChannel().isReallyEqual(newDevice)) {
                log.info(this + " Agent is masq on this device " + newDevice + " already.");
                return;
            }
            // Non-dynamic members are not removed and re-added. isDynamic also reports true on
            // Asterisk 1.0 to 1.2, or when no manager client is available.
            if (!isDynamic()) {
                log.info(this + " is not dynamic.");
                return;
            }


            logInAgainWithStateInterface(newDevice);
            return;
        }
        log.info("New device " + newDevice + " is not valid.");

    }

    private Device getSentStateInterface() {
        return sentStateInterface;
    }

    /**
     * Logs a stack trace through Helper.stack each time so the caller that changed the sent state
     * interface can be traced in the logs.
     */
    private void setSentStateInterface(Device stateInterfaceDevice) {
        log.info("Setting sentStateInterface to " + stateInterfaceDevice);
        Helper.stack(log);
        this.sentStateInterface = stateInterfaceDevice;
    }

    /**
     * True only before the deadline set by logInAgainWithStateInterface. The initial value -1
     * makes it false until the first re-login.
     */
    public boolean ignoreLoginAndLogout() {

        if (System.currentTimeMillis() < dontSendLoginEventsUntil) {
            return true;
        }
        return false;
    }

    /**
     * Adds to a queue with no explicit state interface device.
     */
    private ManagerResponse addToQueue(ManagerClient mc,
                                       String acdQueueName, int penalty) {
        return addToQueue(mc, acdQueueName, penalty, null);
    }

    /**
     * Builds the member location and adds it to one queue, returning the manager response, or null
     * on an I/O failure. Interfaces and callback agents use the agent name. Masquerade agents use
     * the login channel's full device ID, or "Local/" plus extensionAndContext when there is no
     * login channel. With neither, a NullPointerException is thrown.
     */
    private ManagerResponse addToQueue(ManagerClient mc,
                                       String acdQueueName, int penalty,
                                       Device device) {
        String location = getName();
        if (!isInterface() && !loginWithCallback()) {
            if (getLoginChannel() == null) {
                if (getExtensionAndContext() != null) {
                    location = "Local/" + getExtensionAndContext();
                    log.warning("Attempt to login " + getName() +
                            " but no loginChannel! Using extensionAndContext" +
                            getExtensionAndContext());
                } else {
                    throw new NullPointerException("Attempt to login " + getName() +
                            " but no loginChannel!");
                }
            }
            if (getLoginChannel() != null) {
                location = getLoginChannel().getFullDeviceID();
            }
        }

        // Same "/n" suffix rule as removeFromQueue and sendPaused, so removal and pause later name
        // the exact member string added here.
        if (location != null && location.startsWith("Local/") && isNoRelease()) {
            location = location + "/n";
        }

        try {

            String stateInterface = null;
            String memberName = null;
            // Local members get a Custom device as state interface, which is the device setInUse
            // writes to.
            if (getName().startsWith("Local")) {
                stateInterface = "Custom:" + getStateInterfaceID();
            }


            // The description is sent as member name only when it is set and differs from the
            // name. On masquerade accounts the agent name is used instead, so the queue lists the
            // agent rather than its login channel.
            memberName = getDescription();
            if (memberName == null || memberName.equals(getName())) {
                memberName = null;
            }

            Account account = getAccount();
            if (account != null && account.hasMasqAgents() > 0 && !isInterface()) {
                log.info("Logging in " + getName() + " - masquerade.");
                memberName = getName();
            }

            ManagerResponse response;
            // In in-use mode, a Local member on a manager of version 1.1 or later is added with
            // the Custom state interface. All other members use a device as state interface, or
            // none.
            if (doInUse && getName().startsWith("Local") && mc.getManagerVersion() >= 1.1) {
                response = mc.queueAdd(acdQueueName, location, penalty, false,
                        memberName, stateInterface);
            } else {
                // doStateInterface 2 uses the member's current device when no device was given.
                if (Account.doStateInterface == 2) {
                    if (device == null && getDevice() != null) {
                        log.info("Using device from " + getDevice() + " as we are using" +
                                " memory.");
                        device = getDevice();
                    }
                }
                response = mc.queueAdd(
                        acdQueueName, location, penalty, false,
                        memberName, device == null ? null : device.getFullDeviceID());

                // Records the device as sent even when the response is an Error, so setDevice will
                // not send the same device again.
                setSentStateInterface(device);
                if ("Error".equals(response.getValue("Response"))) {
                    log.warning("Error logging " + location +
                            " into " + acdQueueName + " (description " + memberName + ")");
                }
            }
            log.info(this + " Login " + acdQueueName + " Response is " + response);
            // A paused agent is paused again in the queue it was just added to, so the queue
            // matches local state. This pause response is not checked.
            if (isPaused()) {
                mc.queuePause(true, location, acdQueueName);
            }
            return response;
        } catch (IOException ioe) {
            log.log(Level.WARNING, "Could not add " + this + " to " + acdQueueName, ioe);
        }
        return null;
    }

    /**
     * Uses the same location rules as sendPaused. Unlike addToQueue there is no
     * extensionAndContext fallback, so a masquerade agent without a login channel is removed by
     * agent name. Returns null on an I/O failure.
     */
    private ManagerResponse removeFromQueue(ManagerClient mc,
                                            String acdQueueName) {

        String name = getName();
        if (!isInterface() && !loginWithCallback()) {

            if (getLoginChannel() != null) {
                name = getLoginChannel().getFullDeviceID();
            }
        }

        if (name != null && name.startsWith("Local/") && isNoRelease()) {
            name = name + "/n";
        }
        try {
            ManagerResponse response = mc.queueRemove(acdQueueName, name);
            log.info(this + " Logout " + acdQueueName+ " Response is " + response);
            return response;
        } catch (IOException ioe) {
            log.log(Level.WARNING, "Could not remove " + this + " from " + acdQueueName, ioe);
        }
        return null;
    }

    /**
     * The noRelease flag changes the member location through the "/n" suffix. A logged-in, stored
     * agent is therefore logged out under the old location, the flag changed, and logged back in
     * under the new one. Reversing the order would leave the old member in the queues.
     */
    public void setNoRelease(boolean noRelease) {
        log.info(this + " setting noRelease to " + noRelease);
        if (getName() == null)
            return;
        if (isInterface() && !isLocalInterface()) {
            log.info(this + " cannot have noRelease.");
            return;
        }
        boolean oldNoRelease = isNoRelease();
        boolean changeRelease = false;
        // A re-login only happens for a real change on a stored row outside loading. Otherwise the
        // flag is just set.
        if (noRelease != oldNoRelease && hasRow() && !isLoading()) {
            log.info(this + " Change in norelease to " + noRelease + " - storing.");
            if (isLoggedIn()) {
                changeRelease = true;
            }
        }
        if (changeRelease) {
            sendLogout();
        }
        super.setNoRelease(noRelease);
        if (changeRelease) {
            sendLogin();
        }
    }

    /**
     * Returns -1 for a null queue name, a queue with no penalty, missing penalty data or an
     * exception. getDBACDQueuePenalties may trigger a database load.
     */
    public int getPenalty(String queueName) {
        try {
            ConcurrentHashMap<String, Integer> penalties = getDBACDQueuePenalties();
            if (penalties == null)
                return -1;
            if (queueName == null)
                return -1;
            if (!penalties.containsKey(queueName))
                return -1;
            return penalties.get(queueName);
        } catch (Exception e) {
            log.log(Level.WARNING, "Exception while getting penalty for " +
                    getName() + " " + queueName, e);
        }
        log.warning("Could not get DBACDQueuePenalties - returned null.");
        return -1;
    }

    private void addOrRemoveAll(boolean isLogin) {
        addOrRemoveAll(isLogin, null);
    }

    /**
     * Feeds a synthetic login or logout to a queue monitor, passing 0 for a login and 5 for a
     * logout, with the current time. It is suppressed during the ignore window, and a null queue
     * is only logged.
     */
    private void doAgentEvent(boolean loggedIn, int penalty,
                              ACDMonitor queue) {
        if (ignoreLoginAndLogout()) {
            log.info(this + " Not sending agent events - ignoring login and logout.");
            return;
        }
        if (loggedIn && queue != null) {
            log.info("Sending agentEvent " + loggedIn + " to " + queue);
            queue.agentEvent(this, 0, false,
                    penalty, new Date());
        } else if (queue == null) {
            log.warning("Cannot agentEvent null queue! " + this);
        } else {
            log.info("Sending agentEvent " + loggedIn + " to " + queue);
            queue.agentEvent(this, 5,
                    false, penalty, new Date());
        }
    }


    /**
     * Core of interface and masquerade login and logout. It needs a client name, a manager client
     * and a queue list, and only touches queues whose monitor exists and is not a hunt group. Each
     * queue is acknowledged with an agent event only on Success, or on the "Already there" or "Not
     * there" errors. Any other outcome leaves local state for that queue unchanged.
     */
    private void addOrRemoveAll(boolean isLogin, Device device) {

        if (isLogin) {
            log.info("Adding interface " + getName());
        } else {
            log.info("Removing interface " + getName());
        }

        String clientName = getClientName();
        if (clientName == null) {
            log.warning("Cannot changeStatus(" + isLogin + ") agent " + this +
                    ": no manager connection");
            return;
        }

        ManagerClient mc = getPrimaryClient();
        if (mc == null) {
            log.log(Level.WARNING, "Could not - no ManagerClient");
            return;
        }

        log.info("Queue names are " + getACDQueueNames() + " " + getDBACDQueueNames());

        // With no working set yet, the database assignments are used.
        if (getACDQueueNames() == null) {
            setACDQueueNames(getDBACDQueueNames());
        }

        if (getACDQueueNames() == null) {
            log.warning("No queue names for " + getName());
            return;
        }

        synchronized (getACDQueueNames()) {

            // On login a larger database list replaces the working set with a clone. For example a
            // working set of {sales} and a database list of {sales, support} gives both queues, so
            // newly assigned queues are joined.
            if (isLogin && getDBACDQueueNames() != null &&
                    getDBACDQueueNames().size() > getACDQueueNames().size()) {
                log.info("Setting queue names to database");
                setACDQueueNames((TreeSet) getDBACDQueueNames().clone());

            } else
                log.info("Using existing queuenames");

            // Iterate over a copy of the queue names

            TreeSet names = new TreeSet();
            names.addAll(getACDQueueNames());

            // Logout also covers queues the member is recorded as logged into but that are no
            // longer in the working set, so none is left behind.
            if (!isLogin)
                names.addAll(getLoggedIn().keySet());
            log.info("Queues are " + names);
            Iterator it = names.iterator();
            while (it.hasNext()) {
                String acdQueueName = (String) it.next();

                if (isLogin) {
                    // A queue with no stored penalty is added with -1.
                    Integer penaltyInt = getDBACDQueuePenalties().get(acdQueueName);
                    int penalty = -1;
                    if (penaltyInt != null)
                        penalty = penaltyInt.intValue();
                    ACDMonitor monitor = getFactory().getMonitor(acdQueueName);

                    if (monitor != null && !monitor.isHuntGroup()) {
                        // Try to remove first, to ensure that only one login
                        // for each agent in any queue
                        removeFromQueue(mc, acdQueueName);
                        ManagerResponse response = addToQueue(mc, acdQueueName,
                                penalty, device);
                        if (response != null) {
                            if ("Error".equals(response.getValue("Response"))) {
                                String message = response.getValue("Message");
                                if (message != null &&
                                        message.indexOf("Unable to add interface: Already there")
                                                != -1) {
                                    // Assume that we are possibly re-logging in or logging
                                    // back in, so ack
                                    doAgentEvent(true, penalty, monitor);
                                }
                            } else if ("Success".equals(response.getValue("Response"))) {
                                doAgentEvent(true, penalty, monitor);
                            }
                        }
                    }
                } else {
                    ACDMonitor monitor = getFactory().getMonitor(acdQueueName);

                    if (monitor != null && !monitor.isHuntGroup()) {
                        ManagerResponse response = removeFromQueue(mc, acdQueueName);
                        if (response != null) {
                            if ("Error".equals(response.getValue("Response"))) {
                                String message = response.getValue("Message");
                                if (message != null &&
                                        message.indexOf("Unable to remove interface: Not there")
                                                != -1) {
                                    // Assume that this either followed a logout
                                    // or was a fake logout, so ack
                                    doAgentEvent(false, -1, monitor);
                                }
                            } else if ("Success".equals(response.getValue("Response"))) {
                                doAgentEvent(false, -1, monitor);
                            }
                        }
                    }
                }
            }
        }

        // After a login, a local interface is published as not in use. The field is set to true
        // first, then setInUse sends NOT_INUSE and stores false.
        if (doInUse && isLogin && isLocalInterface()) {
            inUse = true;
            setInUse(false);
        }
    }

    /**
     * Mirrors sendLogin: callback logoff, masquerade removal from all queues, or direct removal
     * for interfaces.
     */
    public void sendLogout() {

        log.info("Logging out for " + getName());

        if (loginAsAgent()) {
            if (loginWithCallback()) {
                callbackLogout();
            } else {
                masqLogout();
            }
        } else {
            addOrRemoveAll(false);
        }
    }

    /**
     * Takes the transfer context from the caller and falls back to the transfer context of the
     * caller's queue. It may still be null when redirect is called. The caller must be a
     * PrivilegedACDCaller or the cast fails.
     */
    public void transfer(ACDCaller caller, String exten) {

        String context = ((PrivilegedACDCaller) caller).getTransferContext();
        log.info("Callers context is " + context);
        if (context == null && caller.getQueueName() != null) {
            ActiveQueue queue = getFactory().getActiveQueueByName(caller.getQueueName());
            if (queue != null &&
                    queue.getTransferContext() != null) {
                log.info("Using queue transfer context " + queue.getTransferContext());
                context = queue.getTransferContext();
            }
        }

        transfer(caller, context, exten);
    }

    /**
     * Creates the connection set on first use. Duplicate connections are not added twice.
     */
    public void addConnection(ActiveConnection connection) {
        log.info("Adding connection " + connection + " to " + this);
        if (getActiveConnections() == null) {
            activeConnections = new CopyOnWriteArraySet<ActiveConnection>();
        }

        if (!getActiveConnections().contains(connection))
            getActiveConnections().add(connection);

        log.info("Active Connections: " + getActiveConnections());
    }

    public void removeConnection(ActiveConnection connection) {
        log.info("Removing connection " + connection + " from " + this);
        if (getActiveConnections() != null) {
            getActiveConnections().remove(connection);
        }
    }

    /**
     * Transfers the caller to the queue's configured transfer extension. The queue's context is
     * preferred over the caller's, the reverse of the order in transfer(caller, exten).
     */
    public void transferQueue(ACDCaller caller, String queueName) {

        ActiveQueue queue = getFactory().getActiveQueueByName(queueName);
        if (queue == null) {
            log.log(Level.WARNING, "Could not find queue for name " + queueName);
            return;
        }

        if (queue.getTransferExtension() == null) {
            log.log(Level.WARNING, "Could not transfer to null extension for " + queueName);
            return;
        }

        String context = queue.getTransferContext();

        if (context == null) {
            context = ((PrivilegedACDCaller) caller).getTransferContext();
        }

        transfer(caller, context, queue.getTransferExtension());
    }

    /**
     * Redirects the caller's channel to exten at context, priority 1. The caller is flagged as
     * transferred before the manager client is checked or the redirect is attempted.
     */
    public void transfer(ACDCaller caller, String context, String exten) {

        String clientName = getClientName();
        if (clientName == null) {
            log.warning("Cannot logout agent " + this +
                    ": no manager connection");
            return;
        }

        log.info("Transferring caller " + caller + " to " + exten + "@" + context);
        caller.setTransferred(true);

        ManagerClient mc = getPrimaryClient();
        if (mc == null) {
            log.log(Level.WARNING, "Could not - no ManagerClient");
            return;
        }
        try {
            ManagerResponse response = mc.redirect(((PrivilegedACDCaller) caller)
                    .getChannel().getID(), null, exten, context, "1");
            log.info(this + " Logout Response is " + response);

        } catch (IOException ioe) {
            log.log(Level.WARNING, "Could not transfer " + caller, ioe);
        }
    }

    /**
     * Null when the member has no factory. Most manager-facing methods use this as their first
     * connectivity check.
     */
    public String getClientName() {

        if (getFactory() == null) {
            log.info("No factory!");
            return null;
        }
        if (getFactory() != null)
            return getFactory().getClientName();
        return null;
    }

    /**
     * Always records lastACDQueueName, then returns early when the name equals the current queue.
     * A new name is added to the working set, which is created on first use.
     */
    public synchronized void setACDQueueName(String queueName) {
        lastACDQueueName = queueName;
        if (queueName != null &&
                queueName.equals(getACDQueueName()))
            return;
        log.info("Setting acdQueueName " + queueName + " for agent " + this +
                " currently " + getACDQueueName());
        super.setACDQueueName(queueName);
        if (acdQueueNames == null) {
            acdQueueNames = new TreeSet<String>();
        }
        if (acdQueueNames.contains(queueName))
            return;
        acdQueueNames.add(queueName);
        log.info("acdQueueNames: " + dbACDQueueNames);
    }

    /**
     * A ChannelFactory is unwrapped to the factory it wraps. The result is cast to ActiveFactory
     * in both cases.
     */
    public ActiveFactory getFactory() {
        ACDFactory factory = super.getFactory();
        if (factory instanceof ChannelFactory)
            return (ActiveFactory) ((ChannelFactory) factory).getFactory();
        return (ActiveFactory) factory;
    }

    public boolean isLoginAckCall() {
        return loginAckCall;
    }

    public void setLoginAckCall(boolean loginAckCall) {
        this.loginAckCall = loginAckCall;
    }

    /**
     * For a Local channel, the context is the text after "@": "Local/100@agents" gives "agents".
     * For other channels it is the technology before "/": "SIP/200" gives "SIP". A channel with no
     * "/" gives null.
     */
    public String getLoginContext() {
        if (loginDevice == null)
            return null;
        if (loginDevice.getFullDeviceID().startsWith("Local/")) {
            int i = loginDevice.getFullDeviceID().indexOf("@");
            return loginDevice.getFullDeviceID().substring
                    (i + 1);
        } else {
            int j = loginDevice.getFullDeviceID().indexOf("/");
            if (j != -1) {
                return loginDevice.getFullDeviceID().substring(0, j);
            }
        }
        return null;
    }

    /**
     * For a Local channel, the extension is the text between "/" and "@": "Local/100@agents" gives
     * "100". For other channels it is everything after "/": "SIP/200" gives "200".
     */
    public String getLoginExten() {
        if (loginDevice == null)
            return null;
        if (loginDevice.startsWith("Local/")) {
            int j = loginDevice.getFullDeviceID().indexOf("/");
            int i = loginDevice.getFullDeviceID().indexOf("@");
            return loginDevice.getFullDeviceID().substring
                    (j + 1, i);
        } else {
            int j = loginDevice.getFullDeviceID().indexOf("/");
            if (j != -1) {
                return loginDevice.getFullDeviceID().substring(j + 1);
            }
        }
        return null;
    }


    /**
     * For non-interfaces, a value whose part after "@" is a valid device protocol, such as
     * "200@SIP", is treated as a device masquerade. Extension, context and login channel are
     * cleared and the device becomes "SIP/200". Any other value, such as "100@agents", sets the
     * login channel to "Local/100@agents" before the superclass stores it. Interfaces and null
     * values go straight to the superclass.
     */
    public void setExtensionAndContext(String newExtensionAndContext, boolean resetDevice) {

        if (!isInterface() && newExtensionAndContext != null) {

            int i = newExtensionAndContext.indexOf("@");
            if (i != -1) {
                String possibleProtocol = newExtensionAndContext.substring(i + 1);
                if (ACDFactoryHelper.isValidDeviceProtocol(possibleProtocol)) {

                    log.info("Device Agent Masquerade detected.");

                    if (i != -1) {
                        String deviceID = newExtensionAndContext.substring(0, i);
                        super.setExtensionAndContext(null, true);
                        setLoginChannel(null);
                        setDevice(Device.make(possibleProtocol + "/" + deviceID), true);
                        return;
                    }
                }
            }
            setLoginChannel(Device.make("Local/" + newExtensionAndContext));
        }
        super.setExtensionAndContext(newExtensionAndContext, resetDevice);
    }

    /**
     * A context that is a valid device protocol gives a device channel ("200" with "SIP" gives
     * "SIP/200"). Otherwise a Local channel is built ("Local/200@agents").
     */
    public void setLoginChannelOrDevice(String exten, String context, boolean setPending) {
        if (ACDFactoryHelper.isValidDeviceProtocol(context)) {
            setLoginChannel(Device.make(context + "/" + exten), setPending);
        } else {
            setLoginChannel(Device.make("Local/" + exten + "@" + context), setPending);
        }
    }

    public void setLoginChannel(Device loginDevice) {
        setLoginChannel(loginDevice, false);
    }

    /**
     * When the login channel changes from one device to another, the current device is reset so it
     * can be claimed again. If the new channel equals the current device, isBetterThan decides: 0,
     * 2 and 4 reset the device, while 3 or any other value keeps it.
     */
    public void setLoginChannel(Device loginDevice, boolean setPending) {
        log.info(this + " Setting loginChannel to " + loginDevice + " " + setPending);
        Device oldLoginDevice = this.loginDevice;
        Helper.stack(log);
        this.loginDevice = loginDevice;
        if (oldLoginDevice != null &&
                !oldLoginDevice.isReallyEqual(loginDevice) &&
                loginDevice != null) {
            if (loginDevice.equals(getDevice())) {

                int better = loginDevice.isBetterThan(getDevice());
                boolean reregister = false;
                switch (better) {
                    case 0:
                        log.info("New login channel is different "
                                + loginDevice.getFullDeviceID() +
                                " from device " + getDevice().getFullDeviceID());
                        reregister = true;
                        break;
                    case 2:
                        log.info("New login channel " +
                                loginDevice.getFullDeviceID() + " is better than device " +
                                getDevice().getFullDeviceID());
                        reregister = true;
                        break;
                    case 3:
                        log.info("New login channel " +
                                loginDevice.getFullDeviceID() + " is worse than device " +
                                getDevice().getFullDeviceID());
                        break;

                    case 4:
                        log.info("New login channel " +
                                loginDevice.getFullDeviceID() + " is subtly different from" +
                                " device " + getDevice().getFullDeviceID());
                        reregister = true;
                        break;
                }

                if (reregister) {
                    log.info("Login channel has changed2 - resetting device.");
                    setDevice(null, true);
                }
            } else {
                log.info("Login channel has changed - resetting device.");
                setDevice(null, true);
            }
        }
        // Without setPending any pending extension and context is cleared. With it, only Local
        // channels set a pending value, and other channels leave it as it was.
        if (!setPending) {
            setPendingExtensionAndContext(null);
            return;
        }

        if (loginDevice != null &&
                loginDevice.startsWith("Local/")) {

            String pending = ACDFactoryHelper.agentNameFromName(loginDevice.getFullDeviceID());
            // The pending value is the channel without "Local/", so "Local/100@agents" gives
            // "100@agents".
            pending = loginDevice.getFullDeviceID().substring("Local/".length());

            setPendingExtensionAndContext(pending);
        }

    }

    public Device getLoginChannel() {
        return loginDevice;
    }

    public int getLoginWrapUpTime() {
        return loginWrapUpTime;
    }

    public void setLoginWrapUpTime(int loginWrapUpTime) {
        this.loginWrapUpTime = loginWrapUpTime;
    }

    /**
     * Strips a case-insensitive "agent/" prefix, so "Agent/1001" gives "1001". Other names are
     * returned unchanged.
     */
    public String getAsteriskAgentID() {
        String name = getName();
        if (name.toLowerCase().startsWith("agent/")) {

            return name.substring("agent/".length());
        }
        return name;
    }

    /**
     * Marks a local interface in use when it answers, if in-use tracking is on and it was not
     * already marked.
     */
    public boolean answer(ACDMonitor monitor, Call call, Date time) {
        boolean ret = super.answer(monitor, call, time);
        if (doInUse && !inUse && isLocalInterface()) {
            setInUse(true);
        }
        return ret;
    }

    public ActiveQueue getActiveQueueByName(String name) {
        ActiveFactory factory = getFactory();
        if (factory == null)
            return null;
        return factory.getActiveQueueByName(name);
    }


    /**
     * Walks the manager's external listener map and keeps each ACDMonitor whose name is in
     * acdQueueNames. Results are in a TreeMap ordered by queue name. Returns null with no client,
     * a non-Active factory or no manager. An exception during the walk is logged, and null is
     * returned.
     */
    public Map<String, StatusResult> getQueueStatus() {
        TreeMap ret = null;
        try {
            String clientName = getClientName();
            if (clientName == null) {
                log.warning("Cannot get queue stats for agent " + this + ": no manager connection");
                return null;
            }

            ACDFactory acdFactory = getFactory();
            if (!(acdFactory instanceof ActiveFactory))
                return null;

            ActiveFactory factory = (ActiveFactory) acdFactory;
            ACDController manager = factory.getManager();
            if (manager == null)
                return null;
            THashMap listenerMap = manager.getExternalListenerMap();

            class NameDropper
                    implements TObjectProcedure<ManagerEventListener> {
                TreeMap<String, StatusResult> ret = new TreeMap<String, StatusResult>();

                /**
                 * Returning true tells the trove forEachValue to continue to the next listener, so
                 * every monitor is visited.
                 */
                public boolean execute(ManagerEventListener mel) {
                    if (mel instanceof ACDMonitor) {
                        ACDMonitor monitor = (ACDMonitor) mel;
                        String name = monitor.getName();
                        ActiveQueue activeQueue = getFactory().getActiveQueueByName(name);
                        String displayName = activeQueue == null ? null : activeQueue.getDisplayName();
                        int onHold = monitor.countWaiting();
                        int active = monitor.countActive();
                        log.info("Monitor is " + monitor);
                        log.info("QueueStats: " + name + " " + onHold + " waiting.");

                        if (acdQueueNames != null && acdQueueNames.contains(name)) {
                            StatusResult sr = new StatusResult();
                            sr.onHold = onHold;
                            sr.active = active;
                            sr.displayName = displayName;
                            ret.put(name, sr);
                        }
                    }
                    return true;
                }
            }

            NameDropper nd = new NameDropper();
            listenerMap.forEachValue(nd);
            ret = nd.ret;
        } catch (Exception e) {
            log.log(Level.WARNING, "Could not get queue stats: ", e);
        }
        return ret;
    }

    /**
     * Uses the description when it is non-empty, otherwise the name.
     */
    public String getDisplayName() {
        String displayName = getName();
        if (getDescription() != null && !getDescription().equals(""))
            displayName = getDescription();
        return displayName;
    }

    public String getQueueStatusStr() {
        return getQueueStatusStr(null);
    }

    /**
     * Line agents get the long form with hold times. All others get the short counts.
     */
    public String getQueueStatusStr(Set<String> names) {
        if (isLineAgent()) {
            return getLineQueueStatusStr(names);
        }
        return getShortQueueStatusStr(names);
    }

    public String getShortQueueStatusStr() {
        return getShortQueueStatusStr(null);
    }

    /**
     * Formats each queue as "n Waiting/active. " or " Empty/active. ", prefixed with "display
     * name: " only when more than one queue is known. For example sales with 2 waiting and 1
     * active, plus support with none waiting and 3 active, gives "Sales: 2 Waiting/1. Support:
     * Empty/3. ". A null status gives "Empty.", and no queues give an empty string.
     */
    public String getShortQueueStatusStr(Set<String> names) {
        Map<String, StatusResult> stats = getQueueStatus();
        StringBuffer ret = new StringBuffer();
        if (stats == null) {
            return "Empty.";
        }

        // The count covers all queues in the status map, not only those passing the names filter.
        // Filtering down to one queue still keeps its prefix when the agent has several queues.
        int size = stats.keySet().size();

        Iterator<String> it = stats.keySet().iterator();
        while (it.hasNext()) {
            String name = it.next();

            if (names != null && !names.contains(name))
                continue;

            StatusResult sr = stats.get(name);
            String displayName = name;
            if (sr.displayName != null)
                displayName = sr.displayName;

            if (size > 1) {
                ret.append(displayName);
                ret.append(": ");
            }
            if (sr == null) {
                ret.append(" Not Available ");
            } else {
                int i = sr.onHold;
                if (i > 0) {
                    ret.append(i);
                    ret.append(" Waiting/");
                    ret.append(sr.active);
                    ret.append(". ");
                } else {
                    ret.append(" Empty/");
                    ret.append(sr.active);
                    ret.append(". ");
                }
            }
        }
        return ret.toString();
    }

    public String getLineQueueStatusStr() {
        return getLineQueueStatusStr(null);
    }

    /**
     * Takes the short status string and inserts the longest current hold time after "Waiting" for
     * each queue with calls. "Sales: 2 Waiting/1. " becomes "Sales: 2 Waiting (t)/1. ", where t is
     * the wait of the earliest-joined caller formatted by Helper.formatTime.
     */
    public String getLineQueueStatusStr(Set<String> names) {

        log.info("Getting queueStatusStr for " + this);
        ACDMember agent = this;
        ActiveMember activeAgent = null;
        String queueStatusStr = "";
        if (!(agent instanceof ActiveMember))
            return "";

        activeAgent = (ActiveMember) agent;
        queueStatusStr = activeAgent.getShortQueueStatusStr(names);

        String clientName = activeAgent.getClientName();

        long now = System.currentTimeMillis();

        if (clientName == null) {
            return "";
        }

        // Without a working queue set, the short string is returned without hold times.
        Set acdQueueNames = activeAgent.getACDQueueNames();
        if (acdQueueNames == null) {
            return queueStatusStr;
        }

        ACDFactory acdFactory = getFactory();
        if (!(acdFactory instanceof ActiveFactory))
            return null;

        ActiveFactory factory = (ActiveFactory) acdFactory;
        ACDController manager = factory.getManager();
        if (manager == null)
            return "Empty.";

        Map listenerMap = manager.getExternalListenerMap();
        Iterator it = listenerMap.values().iterator();
        while (it.hasNext()) {
            ManagerEventListener mel = (ManagerEventListener) it.next();
            if (!(mel instanceof ACDMonitor)) {
                continue;
            }
            ACDMonitor monitor = (ACDMonitor) mel;
            String name = monitor.getName();

            int acdQueueSize = acdQueueNames.size();
            if (!acdQueueNames.contains(name)) {
                continue;
            }

            // Every matching monitor is cast to AgentACDMonitor to read its calls.
            AgentACDMonitor acdMonitor = (AgentACDMonitor) monitor;

            long earliestCallTime = -1;
            Collection<Call> calls = acdMonitor.getCalls();

            Iterator<Call> it2 = calls.iterator();
            while (it2.hasNext()) {
                Call call = (Call) it2.next();
                ACDCaller caller = call.getCaller();

                // Finds the earliest join time among the queue's calls. -1 means the queue has no
                // calls and is skipped.
                if (caller.getJoined() < earliestCallTime || earliestCallTime == -1) {
                    earliestCallTime = caller.getJoined();
                }
            }

            if (earliestCallTime != -1) {
                long maxTimeOnHold = now - earliestCallTime;
                // Seconds are truncated, so a 75.9 s wait counts as 75.
                int maxTimeSecs = (int) (maxTimeOnHold / 1000);
                String displayName = name;
                try {
                    displayName = getFactory().getActiveQueueByName(name).getDisplayName();
                } catch (Exception e) {
                }

                // Insert the longest hold time right after "Waiting":
                int i = queueStatusStr.indexOf(displayName);
                // A missing display name is tolerated only when the agent has exactly one queue,
                // because the short string then has no name prefix. The search below then starts
                // from -1, which indexOf treats as 0.
                if (i == -1 && acdQueueSize != 1) {
                    continue;
                }

                i = queueStatusStr.indexOf("Waiting", i);
                if (i == -1) {
                    continue;
                }

                i = i + "Waiting".length();
                String queueStatusPart1 = queueStatusStr.substring(0, i);
                String queueStatusPart2 = queueStatusStr.substring(i);
                queueStatusStr = queueStatusPart1 + " (" +
                        Helper.formatTime(maxTimeSecs, 0) + ")" +
                        queueStatusPart2;
            }
        }

        return queueStatusStr;
    }


    /**
     * Cleans every agent connection, drops the set so later sends find no connections, then runs
     * the superclass purge. An exception from one clean is logged and ends the loop.
     */
    public void purge() {
        if (getActiveConnections() != null) {
            try {
                Iterator<ActiveConnection> it = getActiveConnections().iterator();
                while (it.hasNext()) {
                    ActiveConnection c = (ActiveConnection) it.next();
                    c.clean();
                }
            } catch (Exception e) {
                log.log(Level.WARNING, "Error while purging " + this, e);
            }
        }
        setActiveConnections(null);
        super.purge();
    }


    /**
     * Sent to the agent and control panels when live and someone is listening. Otherwise it falls
     * back to refreshClients, which does nothing when there are no agent connections.
     */
    public void sendEstablishedXML(String xml) {
        if (isLive && doSend(true))
            send(xml, true);
        else
            refreshClients();
    }

    public boolean end(ACDMonitor originator, Call call, Date time, int reason) {

        log.info("Removing call " + call + " from " + this);
        boolean ret = super.end(originator, call, time, reason);
        // A local interface that is no longer talking after the call ends is published as not in
        // use.
        if (doInUse && inUse && isLocalInterface() && !isTalking()) {
            setInUse(false);
        }

        if (!isLive)
            refreshClients();
        else {
            if (doSend(true)) {
                ACDCaller caller = call.getCaller();
            }
        }
        return ret;
    }

    public void setTalkStatus(int status) {
        String oldStatusStr = getStatusStr();
        super.setTalkStatus(status);
        // In non-live mode clients are refreshed only when the status string actually changed.
        if (!isLive && !oldStatusStr.equals(getStatusStr()))
            refreshClients();
    }

    /**
     * Handles login state for one queue. The superclass is updated first, and XML is sent only
     * when the state for that queue changed and the ignore window is not active. A login sends the
     * agent XML followed by the logged-on XML, and a logout sends logged-off XML with the logout
     * code.
     */
    public void setLoggedIn(boolean loggedIn, int penalty,
                            ACDMonitor queue) {
        if (queue == null) {
            log.info("Queue is null!");
            return;
        }
        String queueName = queue.getName();
        boolean oldLoggedIn = isLoggedIn(queueName);

        super.setLoggedIn(loggedIn, penalty, queue);

        if (oldLoggedIn == loggedIn)
            return;

        log.info(this + " Setting logged in to " + loggedIn + " " +
                isLoggedIn(lastACDQueueName) + " " + queueName);
        if (isLive && doSend(true)) {
            if (!ignoreLoginAndLogout()) {

                if (loggedIn) {
                    String agentXML = ActiveXML.createAgentXML(this);
                    log.info("Sending agent XML");
                    send(agentXML, true);
                    send(ActiveXML.createLoggedOnXML(this, new String[]{queueName}), true);
                } else {
                    String loggedOffXML = ActiveXML.createLoggedOffXML(this,
                            new String[]{queueName}, "" + getLogoutCode());
                    send(loggedOffXML, true);
                }
            }
        } else if (!isLive) {
            refreshClients();
        }
        // Once isLoggedIn() reports false, both sent and received state interfaces are cleared, so
        // the next login sends the device again.
        if (!isLoggedIn()) {
            setSentStateInterface(null);
            setReceivedStateInterface(null);
        }

    }

    /**
     * While paused, a change to a wrap code greater than -30 resends paused XML with the queue
     * name "UNSET".
     */
    public void setWrapCode(int wrapCode) {
        int oldCode = getWrapCode();

        log.info(getName() + "Setting wrapCode to " + wrapCode +
                " (was " + oldCode + ")");
        Helper.stack(log);
        super.setWrapCode(wrapCode);
        if (isPaused() && oldCode != wrapCode && wrapCode > -30) {
            send(ActiveXML.createPausedXML(this,
                    new String[]{"UNSET"}), true);
        }
    }

    /**
     * Sends paused or unpaused XML only when the state for that queue changed. When not live, or
     * when nobody is listening, refreshClients runs instead.
     */
    public void setPaused(boolean paused, String queueName) {

        boolean oldPaused = isPaused(queueName);

        super.setPaused(paused, queueName);
        if (isLive && doSend(true)) {
            if (oldPaused != paused) {
                if (paused)
                    send(ActiveXML.createPausedXML(this, new String[]{queueName}), true);
                else
                    send(ActiveXML.createUnpausedXML(this, new String[]{queueName}), true);
            }
        } else
            refreshClients();
    }

    /**
     * Goes to agent connections only. Control panels do not receive the status line.
     */
    public void updateStatusDisplay() {

        if (!doSend(false))
            return;
        String statusXML = ActiveXML.createStatusXML(getQueueStatusStr());
        send(statusXML, false);
    }

    public void refreshClients() {

        if (!doSend(false)) {
            return;
        }

        if (getActiveConnections() == null) {
            log.info("No connections.");
            return;
        }

        log.info(this + "Refreshing Clients");

        Iterator<ActiveConnection> it = getActiveConnections().iterator();
        while (it.hasNext()) {
            ActiveConnection c = (ActiveConnection) it.next();
            log.info("Refreshing client " + c);
            c.refresh();
        }
    }

    /**
     * True when the agent has at least one connection or, if sendToControlPanel is set, the
     * account has at least one control panel. Callers use it to skip building XML nobody would
     * receive.
     */
    private boolean doSend(boolean sendToControlPanel) {

        Collection<ActiveConnection> agentConnections = getActiveConnections();

        int aSize = 0;
        if (agentConnections != null)
            aSize = agentConnections.size();

        int cpSize = 0;
        if (sendToControlPanel) {
            Collection<ActiveConnection> controlPanelConnections = null;
            if (sendToControlPanel) {
                int accountID = getFactory().getAccountID();
                controlPanelConnections = Account.getControlPanels(accountID);
                if (controlPanelConnections != null)
                    cpSize = controlPanelConnections.size();
            }
        }

        if (aSize + cpSize == 0) {
            return false;
        }

        return true;
    }

    public void send(String s) {
        send(s, false);
    }

    /**
     * Agent connections receive every message, and control panels only when sendToControlPanel is
     * set. A failure on one connection is logged and the rest still receive the message.
     */
    public void send(String s, boolean sendToControlPanel) {

        Collection<ActiveConnection> agentConnections = getActiveConnections();

        int aSize = 0;
        if (agentConnections != null)
            aSize = agentConnections.size();

        int cpSize = 0;
        Collection<ActiveConnection> controlPanelConnections = null;
        if (sendToControlPanel) {
            int accountID = getFactory().getAccountID();
            controlPanelConnections = Account.getControlPanels(accountID);
            if (controlPanelConnections != null)
                cpSize = controlPanelConnections.size();
        }

        if (aSize + cpSize == 0) {
            return;
        }

        if (aSize > 0) {
            if (logXML)
                log.info(getName() + "Sending to agent clients: " + s);
            Iterator<ActiveConnection> it = agentConnections.iterator();
            while (it.hasNext()) {
                ActiveConnection c = (ActiveConnection) it.next();
                log.info("Agent bar is " + c);
                try {
                    c.send(s);
                } catch (IOException ioe) {
                    log.log(Level.WARNING, "Could not send " + s + " to " + c, ioe);
                }
            }
        }
        if (sendToControlPanel && controlPanelConnections != null) {
            if (logXML)
                log.info(this + "Sending to control panel clients: " + s);
            Iterator<ActiveConnection> it = controlPanelConnections.iterator();
            while (it.hasNext()) {
                ActiveConnection c = (ActiveConnection) it.next();
                log.info("Control panel is " + c);
                try {
                    c.send(s);
                } catch (Exception e) {
                    log.log(Level.WARNING, "Could not send " + s + " to " + c, e);
                }
            }
        }
        log.info(getName() + " Done send.");
    }

    public void setID(int id) {
        log.info("Setting id for " + this + " to " + id);
        super.setID(id);
    }

    /**
     * Empty body: penalties for this member are read from dbACDQueuePenalties.
     */
    public void setPenalty(String queueName, int penalty) {
    }

    /**
     * Asks the factory to load the database assignments when none are held. The factory is
     * expected to fill the field, and null is returned if it does not.
     */
    public TreeSet<String> getDBACDQueueNames() {
        if (dbACDQueueNames == null) {
            getFactory().getACDQueueNamesFromDB(this);
        }
        return dbACDQueueNames;
    }

    public void setDBACDQueueNames(TreeSet<String> dbACDQueueNames) {
        this.dbACDQueueNames = dbACDQueueNames;
    }

    public TreeSet getACDQueueNames() {
        return acdQueueNames;
    }

    public void setACDQueueNames(TreeSet<String> queueNames) {
        this.acdQueueNames = queueNames;
    }

    /**
     * Loads through the same factory call as getDBACDQueueNames, so both fields are filled
     * together.
     */
    public ConcurrentHashMap<String, Integer> getDBACDQueuePenalties() {
        if (dbACDQueuePenalties == null) {
            getFactory().getACDQueueNamesFromDB(this);
        }
        return dbACDQueuePenalties;
    }

    public Set<ActiveConnection> getActiveConnections() {
        return activeConnections;
    }

    public void setActiveConnections(CopyOnWriteArraySet<ActiveConnection> activeConnections) {
        this.activeConnections = activeConnections;
    }


    /**
     * Reloads database assignments and applies the difference to a logged-in agent. Queues kept
     * with a changed penalty are removed and re-added with the new penalty, dropped queues are
     * removed, and new queues are added. For example {sales:1, support:2} becoming {sales:3,
     * billing:1} re-adds sales, removes support and adds billing. No agent events are sent here.
     */
    public synchronized void reassign() {
        TreeSet<String> beforeACDQueueNames = getACDQueueNames();
        ConcurrentHashMap<String, Integer> beforeACDQueuePenalties = getDBACDQueuePenalties();
        dbACDQueueNames = null;
        dbACDQueuePenalties = null;

        getFactory().getACDQueueNamesFromDB(this);
        // The working set becomes the same object as the reloaded database set.
        setACDQueueNames(dbACDQueueNames);

        if (!isLoggedIn()) {
            log.info("Agent " + this + " is not logged in - no further action required.");
            return;
        }

        String clientName = getClientName();
        if (clientName == null) {
            log.warning("Cannot reassign agent " + this +
                    ": no manager connection");
            return;
        }

        ManagerClient mc = getPrimaryClient();
        if (mc == null) {
            log.log(Level.WARNING, "Could not - no ManagerClient");
            return;
        }

        if (beforeACDQueueNames != null) {
            Iterator<String> it = beforeACDQueueNames.iterator();
            while (it.hasNext()) {
                String beforeName = it.next();
                if (dbACDQueueNames != null && dbACDQueueNames.contains(beforeName)) {
                    Integer beforePenaltyInt = beforeACDQueuePenalties.get(beforeName);
                    int beforePenalty = -1;
                    if (beforePenaltyInt != null)
                        beforePenalty = beforePenaltyInt.intValue();
                    Integer afterPenaltyInt = dbACDQueuePenalties.get(beforeName);
                    int afterPenalty = -1;
                    if (afterPenaltyInt != null)
                        afterPenalty = afterPenaltyInt.intValue();
                    if (beforePenalty != afterPenalty) {
                        log.info("Penalty Change from " + beforePenalty + " to " +
                                afterPenalty + " on queue " + beforeName);
                        removeFromQueue(mc, beforeName);
                        addToQueue(mc, beforeName, afterPenalty);
                    }
                } else {
                    log.info("Agent " + this + " no longer in " + beforeName);
                    removeFromQueue(mc, beforeName);
                }
            }
        }
        if (dbACDQueueNames != null) {
            Iterator<String> it = dbACDQueueNames.iterator();
            while (it.hasNext()) {
                String afterName = it.next();
                if (beforeACDQueueNames == null || !beforeACDQueueNames.contains(afterName)) {
                    Integer afterPenaltyInt = dbACDQueuePenalties.get(afterName);
                    int afterPenalty = -1;
                    if (afterPenaltyInt != null)
                        afterPenalty = afterPenaltyInt.intValue();
                    log.info("Agent " + this + " now in " + afterName);
                    addToQueue(mc, afterName, afterPenalty);
                }
            }
        }
        log.info("Agent " + this + " after reassign: " + getACDQueueNames() +
                " " + getDBACDQueueNames());

    }


    /**
     * When the superclass removed the ring, failed XML is sent and this member's key on the call
     * is released.
     */
    public boolean endRinging(Call call, boolean isLink) {
        log.info(this + " End ringing " + (isLink ? " (link) " : " ") + call);

        String oldStatusStr = getStatusStr();
        boolean ret = super.endRinging(call, isLink);
        log.info("Removed: " + ret);

        if (!isLive && !oldStatusStr.equals(getStatusStr()))
            refreshClients();

        if (ret) {
            String failedXML = ActiveXML.createFailedXML(this, call);
            send(failedXML, true);
            call.releaseKey(this);
        }
        return ret;
    }

    /**
     * Returns false without work when this call already rings the member. When a call replaces one
     * that was ringing, the old call's key is moved to the new call instead of sending new ringing
     * XML, so clients keep the same ringing entry.
     */
    public boolean ringing(Call oldCall, Call call) {

        log.info(getName() + " rung by " + call);
        Helper.stack(log);
        if (isBeingRungBy(call)) {
            return false; // No real work done
        }

        Key key = null;
        boolean replacing = false;

        if (oldCall != null) {
            if (isBeingRungBy(oldCall)) {
                replacing = true;
                key = oldCall.makeKey(this);
            }
        }

        boolean added = super.ringing(oldCall, call);

        // Only act if the key was added, otherwise it is a regen
        if (added) {
            if (replacing) {
                log.info("Replacing " + oldCall);
                ((PrivilegedCall) call).addKey(this, key);
                oldCall.releaseKey(this);
            } else {
                String ringingXML = ActiveXML.createRingingXML(this, call);
                send(ringingXML, true);
            }
        }

        return added;
    }

    /**
     * Asks the factory to synchronise the database when the queue is missing from the database
     * list or its stored penalty differs. For example a stored penalty of 2 and a reported penalty
     * of 3 triggers a synchronisation.
     */
    public void checkDB(String queueName, int penalty) {

        boolean doSynch = false;
        if (!getDBACDQueueNames().contains(queueName)) {
            doSynch = true;
        }
        if (getDBACDQueuePenalties().get(queueName) == null ||
                getDBACDQueuePenalties().get(queueName).intValue() != penalty)
            doSynch = true;

        if (!doSynch)
            return;

        log.info("Synching db " + getName() +
                " penalty " + penalty);

        getFactory().synchDBACDQueueToAgent(this, queueName, penalty);
    }

    /**
     * Hash of the stored password, computed by Helper.getHash on every call.
     */
    public String getHash() {
        return Helper.getHash(getPassword());
    }

    /**
     * A null hash never matches. Otherwise the input must equal getHash() exactly.
     */
    public boolean checkHash(String inHash) {
        if (inHash == null)
            return false;
        if (inHash.equals(getHash()))
            return true;
        return false;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Applied only to interfaces, callback agents and members of accounts with masquerade agents.
     * For other members the call has no effect.
     */
    public void setExtensionAndContext(String extensionAndContext) {

        if (isInterface() || loginWithCallback() ||
                getAccount() != null &&
                        getAccount().hasMasqAgents() > 0)
            super.setExtensionAndContext(extensionAndContext);
    }

    /**
     * Returns the first matching active member (status null) for the account, or null when there
     * is no object factory or no match. The password is compared as given in the query.
     */
    public static ActiveMember getByUsernameAndPassword(String agentUsername,
                                                        String password, int accountID, Class agentClass) {

        Object[] params = {agentUsername, password, accountID};

        DatabaseObjectFactory mFactory = DatabaseObjectFactory.getDatabaseObjectFactory(ActiveMember.class);
        if (mFactory == null)
            return null;

        Collection<ActiveMember> rets = mFactory.
                getMany("username = ? and password = ? and " +
                        "accountid = ? and status is null", params,
                        agentClass);
        if (rets == null || rets.size() == 0)
            return null;
        return rets.iterator().next();
    }

    /**
     * Strips a trailing "/n", upper-cases the technology before the first "/", then restores
     * "Agent" and "Local" casing. "agent/1001/n" gives "Agent/1001", "sip/100" gives "SIP/100",
     * and "LOCAL/100@agents" gives "Local/100@agents". The suffix is stripped only when the first
     * "/n" in the string is at the end.
     */
    public static String agentNameFromName(String input) {
        if (input == null)
            return null;

        int i = input.indexOf("/n");
        int len = input.length();
        if (i == len - 2)
            input = input.substring(0, i);
        i = input.indexOf("/");
        String uinput;
        if (i != -1) {
            uinput = input.substring(0, i).toUpperCase();
            uinput = uinput + input.substring(i);
        } else {
            uinput = input.toUpperCase();
        }

        if (uinput.indexOf("AGENT") == 0) {
            uinput = "Agent" + input.substring(5);
        } else if (uinput.indexOf("LOCAL") == 0) {
            uinput = "Local" + input.substring(5);
        } else {
            input = uinput;
        }

        return uinput;
    }


    /**
     * Processes one queue-listing line for this member. An Invalid local interface is removed and
     * re-added. Missing credentials get defaults, and the member is stored. An AutoPauseMember in
     * any auto-pause queue is unpaused inline, and a local interface's in-use state is reset.
     */
    public void fromShowQueue(String line, String queueName) {

        log.info("Creating " + getName() + " from " + line + " on " + queueName);
        if (isLocalInterface() && line.indexOf("Invalid") != -1) {
            log.info("Agent " + getName() + " is listed as Invalid - readding.");

            try {
                ManagerClient mc = getPrimaryClient();
                if (mc != null) {
                    removeFromQueue(mc, queueName);
                    addToQueue(mc, queueName, getPenalty(queueName));
                }
            } catch (Exception e) {
                log.log(Level.WARNING, "Error while relogging in " + getName(), e);
            }
        }

        if (getUsername() == null) {
            // A description longer than two characters becomes the username in lower case with
            // spaces replaced by dots, for example "Front Desk" gives "front.desk". Otherwise the
            // username is derived from the name by Helper.stripNonNumeric.
            if (getDescription() != null && getDescription().length() > 2) {
                setUsername(getDescription().trim().toLowerCase().replaceAll(" ", "."));
            } else {
                setUsername(Helper.stripNonNumeric(getName()));
            }
        }

        if (getPassword() == null) {
            setPassword(Helper.stripNonNumeric(getName()));
        }

        store();
        if (this instanceof AutoPauseMember) {
            boolean hasAutoPause = false;
            try {
                // If the working set is null, the synchronized block throws. The exception is
                // caught below and leaves hasAutoPause false.
                TreeSet<String> acdQueueNames = getACDQueueNames();

                // Try to sync on queue names, since we'll be iterating over them
                synchronized (acdQueueNames) {
                    Iterator<String> it = acdQueueNames.iterator();
                    while (it.hasNext()) {
                        String name = it.next();
                        ActiveQueue aq = getFactory().getActiveQueueByName(name);
                        if (aq != null && aq.getAutoPause() > 0) {
                            hasAutoPause = true;
                            log.info(this + " has autoPause on " + name);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                log.log(Level.SEVERE, "Error checking autoPause queues for " + this, e);
                hasAutoPause = false;
            }

            if (hasAutoPause) {
                log.info("Automatically unpausing " + this);
                sendPaused(false, null, true);
            } else {
                log.info(this + " does not have AutoPaused enabled on any queues.");
            }
        }

        if (doInUse && isLocalInterface()) {
            inUse = true;
            setInUse(false);
        }
    }


    /**
     * Logs out first, with any exception only logged, then removes the member from the active
     * factory and its object factory before ExecLauncher.checkAgents runs.
     */
    public void delete() {
        try {
            sendLogout();
        } catch (Exception e) {
            log.info("Exception while logging out " + this);
        }

        ActiveFactory factory = getFactory();
        if (factory != null)
            factory.removeAgent(this);
        ActiveMemberFactory actFact =
                (ActiveMemberFactory) this.getObjectFactory();

        if (actFact != null)
            actFact.remove(this);

        ExecLauncher.checkAgents();
    }


    /**
     * Returns the manager client of the account's Asterisk driver, or null if
     * there is no account.
     */
    public ManagerClient getPrimaryClient() {
        Account account = getAccount();
        if (account == null)
            return null;
        // The account's driver is cast to AsteriskDriver.
        return ((AsteriskDriver) account.getDriver()).getManagerClient();
    }

    /**
     * Non-local members use their name. A Local member drops "Local/" and the "@", so
     * "Local/100@agents" gives "100agents". The result is cached for later calls.
     */
    public String getStateInterfaceID() {
        if (stateInterfaceID != null)
            return stateInterfaceID;

        if (!isLocalInterface()) {
            stateInterfaceID = getName();
            return stateInterfaceID;
        }

        stateInterfaceID = getName().substring("Local/".length());

        int i = stateInterfaceID.indexOf('@');
        stateInterfaceID = stateInterfaceID.substring(0, i) +
                stateInterfaceID.substring(i + 1);


        return stateInterfaceID;
    }


    /**
     * True only for Asterisk major version 1 with minor version 2 or less, for example 1.2. It is
     * also true when there is no manager client or the version check throws. 1.4 and any other
     * major version give false.
     */
    public boolean isAsteriskDynamicForStatic() {
        ManagerClient mc = getPrimaryClient();

        if (mc == null)
            return true;

        try {

            log.info("Full asterisk version: " + mc.getAsteriskVersion());
            int majorVersion = mc.getAsteriskMajorVersion();
            log.info("Major version: " + majorVersion);
            if (majorVersion != 1)
                return false;
            int minorVersion = mc.getAsteriskMinorVersion();
            log.info("Minor version: " + minorVersion);
            if (minorVersion <= 2)
                return true;

            return false;
        } catch (Exception e) {
            log.log(Level.WARNING, "Exception while checking asterisk for dynamic " +
                    "logout of static members", e);
            return true;
        }
    }

    /**
     * Dynamic if the superclass says so or the Asterisk version makes static members act as
     * dynamic.
     */
    public boolean isDynamic() {
        if (super.isDynamic())
            return true;

        if (isAsteriskDynamicForStatic())
            return true;
        return false;
    }

    public boolean isDynamic(String queueName) {
        if (super.isDynamic(queueName))
            return true;
        if (isAsteriskDynamicForStatic())
            return true;
        return false;
    }

    /**
     * Picks the caller with the latest exit time among answered calls. The first caller stays
     * chosen unless a later candidate and the current choice both have exit times. Returns null
     * when nothing is answered.
     */
    public OrderlyStatsACDCaller getCallerForAgentBar() {
        Collection<Call> calls = getAnswered();
        if (calls.size() == 0)
            return null;

        Iterator<Call> it = calls.iterator();

        OrderlyStatsACDCaller candCaller = null;
        OrderlyStatsACDCaller caller = null;
        while (it.hasNext()) {
            candCaller = ActiveXML.getOrderlyStatsACDCaller(it.next().getCaller());
            if (caller == null ||
                    (candCaller.getExit() != null &&
                            caller.getExit() != null &&
                            candCaller.getExit().getTime() > caller.getExit().getTime()))
                caller = candCaller;
        }
        return caller;
    }

    public void toggleRecording() {
        OrderlyStatsACDCaller caller = getCallerForAgentBar();
        if (caller == null) {
            log.info("Null caller - returning");
            return;
        }

        if (caller.getRecording() == null ||
                caller.getRecording().recordingChannel == null) {
            log.info("Null recording - returning");
            return;
        }

        // Recording state 0 sends "0" and success sets state 3. Any other state sends "1" and
        // success sets state 0. A missing or unsuccessful response sets state -1, while an
        // exception leaves the state unchanged.
        String newState = "1";
        if (caller.getRecordingState() == 0)
            newState = "0";

        log.info(this + " Toggling recording setting to " + newState
                + " on " + caller.getRecording().recordingChannel + " for " + caller);

        ManagerClient mc = getPrimaryClient();
        if (mc == null)
            return;

        try {
            ManagerResponse response =
                    mc.mixMonitorMute(caller.getRecording().recordingChannel.getID(), newState);
            if (response != null && "Success".equals(response.getValue("Response"))) {
                if ("0".equals(newState))
                    caller.setRecordingState(3);
                else
                    caller.setRecordingState(0);
            } else {
                log.warning("Error toggling recording: " + response);
                caller.setRecordingState(-1);
            }
        } catch (Exception e) {
            log.log(Level.WARNING, "Exception toggling recording for " + this, e);
        }

    }

    /**
     * Renames the member and returns null, or an error message without changing anything. The
     * checks cover the name, account, driver, controller, factory, a clash with an existing agent,
     * an active call and ringing.
     */
    public String changeName(String newName) {

        log.info(this + " attempt to change name to " + newName);

        if (newName == null)
            return "Cannot change System ID to null.";


        newName = newName.trim();
        if (!ACDFactoryHelper.isValidAgentName(newName)) {
            return "Cannot change System ID " + getName() + " to " +
                    newName + ": new System ID is not valid";
        }

        Account account = getAccount();
        if (account == null)
            return "Null account";

        Driver driver = account.getDriver();

        if (driver == null) {
            return "Null driver.  Is OrderlyStats connected to your Asterisk?";
        }

        ACDController controller;
        try {
            controller = ((AsteriskDriver) driver).getACDController();
        } catch (Exception e) {
            return "Null controller. Is OrderlyStats connected to your Asterisk?";
        }

        ActiveFactory factory = driver.getUnsafeActiveFactory();
        if (factory == null)
            return ("Null factory");

        boolean setNoRelease = false;
        // The "/n" suffix is detected before normalisation, because agentNameFromName strips it.
        if (newName.endsWith("/n"))
            setNoRelease = true;

        newName = ACDFactoryHelper.agentNameFromName(newName);

        ACDMember existingAgent = factory.getAgent(newName);
        if (existingAgent != null) {
            return "Cannot change System ID " + getName() +
                    " to " + newName + ": agent already exists with that ID.";
        }

        if (isTalking()) {
            String ret = "Cannot change System ID " + getName() +
                    " to " + newName + ": agent is on a call.";

            if (this.isLoggedIn())
                ret += " Please log out the agent, ";
            else
                ret += " Please ";

            ret += "wait for the call to end and try again.";
            return ret;
        }

        if (this.isRinging()) {
            String ret = "Cannot change System ID " + getName() +
                    " to " + newName + ": agent's phone is ringing.";

            if (this.isLoggedIn())
                ret += " Please log out the agent, ";
            else
                ret += " Please ";

            ret += "wait for the phone to stop ringing and try again.";
            return ret;
        }

        log.info("Changing agent name from " + getName() + " to " + newName);

        // Logout happens before the rename so queue removals use the old location. The login at
        // the end then adds the new location.
        boolean oldLoggedIn = isLoggedIn();
        if (oldLoggedIn) {
            sendLogout();
        }

        ((ActiveMemberFactory) getObjectFactory()).uncache(this);

        // Back update agent factory:
        factory.getAgentsByName().remove(this.getName());

        // Extension, context and device are cleared so nothing tied to the old name remains.
        setExtensionAndContext(null);
        setDevice(null, true);

        setName(newName);

        if (setNoRelease)
            setNoRelease(true);

        // A local interface rebuilds its extension and context from the new name, so
        // "Local/100@agents" gives "100@agents".
        if (isLocalInterface())
            setExtensionAndContext(getName().substring
                    (getName().indexOf("/") + 1));

        // The member is re-registered in the name map and cache under the new name before logging
        // back in.
        factory.getAgentsByName().put(newName, this);

        ((ActiveMemberFactory) getObjectFactory()).cache(this);

        if (oldLoggedIn) {
            sendLogin();
        }

        // Control panels and the agent's own clients are refreshed so they show the new name.
        Account.refreshControlPanels(account.getID());
        this.refreshClients();


        return null;
    }


}
