/*
 * AsteriskStandIn: a STAND-IN for the Asterisk PBX, for runs and tests of this program only.
 * It is NOT a PBX and holds no logic of the project. It speaks just enough of the Asterisk
 * manager (AMI) and FastAGI protocols for the program's own code (ManagerClient, AGIServer,
 * the drivers and controllers) to run against it. JDK 17 only, started as a single source file:
 *
 *   java stubs/AsteriskStandIn.java ami [PORT [USERNAME [SECRET [SCENARIO]]]]
 *       defaults: 5038 manager secret, no scenario
 *   java stubs/AsteriskStandIn.java agi HOST PORT REQUEST [agi_name=value ...] [reply:PREFIX=REPLY ...]
 *       e.g. agi localhost 4573 agi://localhost:4573/demo?a=1 agi_callerid=5550100
 *            'reply:GET VARIABLE=200 result=1 (gold)'
 *
 * AMI mode: greets with "Asterisk Call Manager/1.1"; every action gets exactly one response, in
 * order, carrying the action's ActionID. Login takes Username and Secret, or Key = md5(challenge
 * + secret) after a Challenge. Ping, Logoff, Command ("core show version", "agent show",
 * "queue show [Q]" and their 1.4 spellings), QueueAdd, QueueRemove, QueuePause (these three
 * change the members and also send QueueMemberAdded/Removed/Paused to every logged-in client),
 * QueueStatus (QueueParams, QueueMember, QueueStatusComplete), Agents (Agents, AgentsComplete),
 * Setvar/Getvar (kept in a map) are answered from its own state; any other action gets
 * "Response: Success". After each successful login the scenario is played to that client.
 *
 * Scenario file (plain text, one item per line; '#' starts a comment line):
 *   version 1.6.2.24                    text of "core show version"
 *   queue NAME [STRATEGY]               declares a queue (strategy defaults to ringall)
 *   member QUEUE INTERFACE [penalty=N] [status=N] [paused] [static] [MEMBER NAME...]
 *                                       declares a member; status is an Asterisk device state
 *                                       (0 Unknown, 1 Not in use, 2 In use, 5 Unavailable...)
 *   agent NUMBER TEXT...                declares an agent; TEXT is its "agent show" text, e.g.
 *                                       (Carol) not logged in
 *                                       (Dave) logged in on SIP/1002-00000009
 *                                       (Erin) available at '1003@agents'
 *   wait MS                             pause the playback MS milliseconds
 *   repeat                              start the playback again from its top
 *   Event: NAME                         an AMI event: "Key: Value" lines up to a blank line,
 *   Key: Value ...                      sent as written; ${start} becomes the epoch second when
 *                                       the playback (re)started, ${now} the current
 *                                       "yyyy-MM-dd HH:mm:ss", ${now-N} that of N seconds ago
 * Declarations before the first wait or event are applied once when the file is loaded; later
 * ones are applied when a playback reaches them, only if the queue, member or agent is new.
 * Events of the scenario do not change the state.
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public class AsteriskStandIn {

    static class Member {
        String iface, name;
        int penalty = 0, status = 1;
        boolean paused = false, dynamic = true;
    }

    static final Object LOCK = new Object();
    static final Map<String, String> strategies = new LinkedHashMap<>();
    static final Map<String, Map<String, Member>> queues = new LinkedHashMap<>();
    static final Map<String, String> agents = new LinkedHashMap<>();
    static final Map<String, String> vars = new HashMap<>();
    static final List<String> steps = new ArrayList<>();
    static final List<Session> sessions = new CopyOnWriteArrayList<>();
    static String version = "1.6.2.24", username = "manager", secret = "secret";
    static int headerEnd = 0;
    static final Pattern NOW = Pattern.compile("\\$\\{now(-\\d+)?\\}");

    public static void main(String[] args) throws Exception {
        if (args.length > 0 && args[0].equals("agi")) {
            agi(args);
            return;
        }
        if (args.length == 0 || !args[0].equals("ami")) {
            System.out.println("usage: ami [PORT [USERNAME [SECRET [SCENARIO]]]] | agi HOST PORT REQUEST [agi_x=v ...] [reply:PREFIX=REPLY ...]");
            return;
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 5038;
        if (args.length > 2) username = args[2];
        if (args.length > 3) secret = args[3];
        if (args.length > 4) load(args[4]);
        try (ServerSocket server = new ServerSocket(port)) {
            System.out.println("AsteriskStandIn (not a PBX) AMI on port " + port + ", user " + username + ", " + steps.size() + " scenario steps");
            while (true) {
                Socket socket = server.accept();
                new Thread(new Session(socket)::run).start();
            }
        }
    }

    // ---------------------------------------------------------------- scenario and state

    static void load(String file) throws IOException {
        List<String> block = null;
        for (String raw : Files.readAllLines(Path.of(file), StandardCharsets.UTF_8)) {
            String line = raw.strip();
            if (block != null) {
                if (line.isEmpty()) {
                    steps.add(String.join("\r\n", block));
                    block = null;
                } else {
                    block.add(line);
                }
            } else if (line.startsWith("Event:")) {
                block = new ArrayList<>(List.of(line));
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                steps.add(line);
            }
        }
        if (block != null) steps.add(String.join("\r\n", block));
        while (headerEnd < steps.size() && declare(steps.get(headerEnd), true)) headerEnd++;
    }

    /** Applies a declaration line; returns false if the line is not one. */
    static boolean declare(String line, boolean replace) {
        String[] w = line.split("\\s+");
        synchronized (LOCK) {
            switch (w[0]) {
                case "version":
                    version = w[1];
                    return true;
                case "queue":
                    if (replace || !queues.containsKey(w[1])) {
                        queues.put(w[1], new LinkedHashMap<>());
                        strategies.put(w[1], w.length > 2 ? w[2] : "ringall");
                    }
                    return true;
                case "member":
                    Member m = new Member();
                    m.iface = w[2];
                    StringBuilder name = new StringBuilder();
                    for (int i = 3; i < w.length; i++) {
                        if (w[i].startsWith("penalty=")) m.penalty = Integer.parseInt(w[i].substring(8));
                        else if (w[i].startsWith("status=")) m.status = Integer.parseInt(w[i].substring(7));
                        else if (w[i].equals("paused")) m.paused = true;
                        else if (w[i].equals("static")) m.dynamic = false;
                        else name.append(name.length() > 0 ? " " : "").append(w[i]);
                    }
                    m.name = name.length() > 0 ? name.toString() : m.iface;
                    queues.computeIfAbsent(w[1], q -> { strategies.put(q, "ringall"); return new LinkedHashMap<>(); });
                    if (replace || !queues.get(w[1]).containsKey(m.iface)) queues.get(w[1]).put(m.iface, m);
                    return true;
                case "agent":
                    if (replace || !agents.containsKey(w[1])) agents.put(w[1], line.replaceFirst("^agent\\s+\\S+\\s*", ""));
                    return true;
                default:
                    return false;
            }
        }
    }

    static final String[] STATES = {"Unknown", "Not in use", "In use", "Busy", "Invalid", "Unavailable", "Ringing", "Ring+Inuse", "On Hold"};

    static String queueShow(String only) {
        StringBuilder sb = new StringBuilder();
        synchronized (LOCK) {
            if (only != null && !queues.containsKey(only)) return "No such queue: " + only + ".\n";
            for (Map.Entry<String, Map<String, Member>> q : queues.entrySet()) {
                if (only != null && !only.equals(q.getKey())) continue;
                // Call counts, hold and talk times and service level are fixed zeros, and callers
                // always show as 'No Callers', because scenario events never change this state;
                // Asterisk reports live figures.
                sb.append(q.getKey()).append(" has 0 calls (max unlimited) in '").append(strategies.get(q.getKey()))
                  .append("' strategy (0s holdtime, 0s talktime), W:0, C:0, A:0, SL:0.0% within 0s\n");
                sb.append(q.getValue().isEmpty() ? "   No Members\n" : "   Members: \n");
                for (Member m : q.getValue().values()) {
                    sb.append("      ").append(m.name.equals(m.iface) ? m.iface : m.name + " (" + m.iface + ")");
                    if (m.penalty > 0) sb.append(" with penalty ").append(m.penalty);
                    if (m.dynamic) sb.append(" (dynamic)");
                    if (m.paused) sb.append(" (paused)");
                    sb.append(" (").append(STATES[Math.max(0, Math.min(m.status, 8))]).append(") has taken no calls yet\n");
                }
                sb.append("   No Callers\n\n");
            }
        }
        return sb.toString();
    }

    static String agentShow() {
        StringBuilder sb = new StringBuilder();
        int online = 0;
        synchronized (LOCK) {
            if (agents.isEmpty()) return "No Agents are configured in agents.conf\n";
            for (Map.Entry<String, String> a : agents.entrySet()) {
                sb.append(String.format("%-12s %s (musiconhold is 'default')%n", a.getKey(), a.getValue()));
                if (!a.getValue().contains("not logged in")) online++;
            }
            sb.append(agents.size()).append(" agents configured [").append(online).append(" online , ")
              .append(agents.size() - online).append(" offline]\n");
        }
        return sb.toString();
    }

    static String command(String cmd) {
        String c = cmd.trim().replaceAll("\\s+", " ");
        if (c.equals("core show version") || c.equals("show version"))
            return "Asterisk " + version + " built by stand-in @ localhost on a x86_64 running Linux on 2012-01-01 00:00:00 UTC\n";
        if (c.equals("agent show") || c.equals("show agents")) return agentShow();
        if (c.equals("queue show") || c.equals("show queues")) return queueShow(null);
        if (c.startsWith("queue show ")) return queueShow(c.substring(11));
        if (c.startsWith("show queue ")) return queueShow(c.substring(11));
        return "No such command '" + c + "' (type 'core show help " + c + "' for other possible commands)\n";
    }

    static void broadcast(String event) {
        for (Session s : sessions) s.write(event);
    }

    // ---------------------------------------------------------------- AMI session

    static class Session {
        final Socket socket;
        Writer out;
        boolean loggedIn = false;
        String challenge = null;

        Session(Socket socket) {
            this.socket = socket;
        }

        void write(String text) {
            try {
                synchronized (this) {
                    out.write(text);
                    out.flush();
                }
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            sessions.remove(this);
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }

        /** One message: "Response: ..." first, the ActionID next, then the other lines. */
        void reply(String id, String... lines) {
            StringBuilder sb = new StringBuilder(lines[0]).append("\r\n");
            if (id != null) sb.append("ActionID: ").append(id).append("\r\n");
            for (int i = 1; i < lines.length; i++) sb.append(lines[i]).append("\r\n");
            write(sb.append("\r\n").toString());
        }

        void run() {
            System.out.println("AMI connection from " + socket.getRemoteSocketAddress());
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                write("Asterisk Call Manager/1.1\r\n");
                Map<String, String> a;
                while ((a = readAction(in)) != null) {
                    if (!handle(a)) break;
                }
            } catch (IOException e) {
                // connection lost
            }
            System.out.println("AMI connection closed " + socket.getRemoteSocketAddress());
            close();
        }

        static Map<String, String> readAction(BufferedReader in) throws IOException {
            Map<String, String> a = new LinkedHashMap<>();
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isEmpty()) {
                    if (!a.isEmpty()) return a;
                    continue;
                }
                int colon = line.indexOf(':');
                if (colon > 0) a.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            return null;
        }

        boolean handle(Map<String, String> a) {
            String action = a.getOrDefault("action", "").toLowerCase();
            String id = a.get("actionid");
            Map<String, String> shown = new LinkedHashMap<>(a);
            shown.replaceAll((k, v) -> k.equals("secret") || k.equals("key") ? "***" : v);
            System.out.println("AMI action " + shown);
            if (action.equals("challenge")) {
                challenge = String.valueOf(100000000 + new Random().nextInt(900000000));
                reply(id, "Response: Success", "Challenge: " + challenge);
            } else if (action.equals("login")) {
                boolean ok = username.equals(a.get("username"))
                        && (secret.equals(a.get("secret")) || (challenge != null && md5(challenge + secret).equals(a.get("key"))));
                if (ok) {
                    reply(id, "Response: Success", "Message: Authentication accepted");
                    if (!loggedIn) {
                        loggedIn = true;
                        sessions.add(this);
                        new Thread(this::play).start();
                    }
                } else {
                    reply(id, "Response: Error", "Message: Authentication failed");
                }
            } else if (action.equals("logoff")) {
                reply(id, "Response: Goodbye", "Message: Thanks for all the fish.");
                return false;
            } else if (!loggedIn) {
                reply(id, "Response: Error", "Message: Permission denied");
            } else if (action.equals("ping")) {
                reply(id, "Response: Success", "Ping: Pong", "Timestamp: " + System.currentTimeMillis() / 1000 + ".000000");
            } else if (action.equals("command")) {
                // Only the listed show commands produce output; any other command text gets the
                // 'No such command' message, where Asterisk would run it.
                String text = command(a.getOrDefault("command", ""));
                write("Response: Follows\r\nPrivilege: Command\r\n" + (id != null ? "ActionID: " + id + "\r\n" : "")
                        + text + "--END COMMAND--\r\n\r\n");
            } else if (action.equals("queueadd") || action.equals("queueremove") || action.equals("queuepause")) {
                queueAction(action, a, id);
            } else if (action.equals("queuestatus")) {
                queueStatus(a.get("queue"), id);
            } else if (action.equals("agents")) {
                agentsAction(id);
            } else if (action.equals("setvar")) {
                synchronized (LOCK) {
                    vars.put(a.getOrDefault("channel", "") + "/" + a.get("variable"), a.getOrDefault("value", ""));
                }
                reply(id, "Response: Success", "Message: Variable Set");
            } else if (action.equals("getvar")) {
                String value;
                synchronized (LOCK) {
                    value = vars.getOrDefault(a.getOrDefault("channel", "") + "/" + a.get("variable"), "(null)");
                }
                reply(id, "Response: Success", "Variable: " + a.get("variable"), "Value: " + value);
            } else if (action.equals("originate")) {
                // Originate is answered as queued, but no call is placed and no events follow,
                // unlike Asterisk.
                reply(id, "Response: Success", "Message: Originate successfully queued");
            } else {
                // Every other action, including an unknown one, gets Response: Success; Asterisk
                // answers an unknown action with an error.
                reply(id, "Response: Success");
            }
            return true;
        }

        void queueAction(String action, Map<String, String> a, String id) {
            String queue = a.get("queue"), iface = a.get("interface");
            List<String> events = new ArrayList<>();
            synchronized (LOCK) {
                Map<String, Member> members = queue == null ? null : queues.get(queue);
                if (action.equals("queueadd")) {
                    if (members == null) { reply(id, "Response: Error", "Message: Unable to add interface: No such queue"); return; }
                    if (members.containsKey(iface)) { reply(id, "Response: Error", "Message: Unable to add interface: Already there"); return; }
                    Member m = new Member();
                    m.iface = iface;
                    m.name = a.getOrDefault("membername", iface);
                    m.penalty = Integer.parseInt(a.getOrDefault("penalty", "0"));
                    m.paused = "1".equals(a.get("paused")) || "true".equalsIgnoreCase(a.get("paused"));
                    members.put(iface, m);
                    reply(id, "Response: Success", "Message: Added interface to queue");
                    // Status is the Member default of 1, not the device state of the interface
                    // that Asterisk would report.
                    events.add("Event: QueueMemberAdded\r\nPrivilege: agent,all\r\nQueue: " + queue + "\r\nLocation: " + iface
                            + "\r\nMemberName: " + m.name + "\r\nMembership: dynamic\r\nPenalty: " + m.penalty
                            + "\r\nCallsTaken: 0\r\nLastCall: 0\r\nStatus: " + m.status + "\r\nPaused: " + (m.paused ? 1 : 0) + "\r\n\r\n");
                } else if (action.equals("queueremove")) {
                    if (members == null) { reply(id, "Response: Error", "Message: Unable to remove interface: No such queue"); return; }
                    Member m = members.remove(iface);
                    if (m == null) { reply(id, "Response: Error", "Message: Unable to remove interface: Not there"); return; }
                    reply(id, "Response: Success", "Message: Removed interface from queue");
                    events.add("Event: QueueMemberRemoved\r\nPrivilege: agent,all\r\nQueue: " + queue + "\r\nLocation: " + iface
                            + "\r\nMemberName: " + m.name + "\r\n\r\n");
                } else {
                    boolean paused = "1".equals(a.get("paused")) || "true".equalsIgnoreCase(a.get("paused"));
                    for (Map.Entry<String, Map<String, Member>> q : queues.entrySet()) {
                        Member m = q.getValue().get(iface);
                        if (m == null || (queue != null && !queue.equals(q.getKey()))) continue;
                        m.paused = paused;
                        events.add("Event: QueueMemberPaused\r\nPrivilege: agent,all\r\nQueue: " + q.getKey() + "\r\nLocation: " + iface
                                + "\r\nMemberName: " + m.name + "\r\nPaused: " + (paused ? 1 : 0)
                                + (a.get("reason") != null ? "\r\nReason: " + a.get("reason") : "") + "\r\n\r\n");
                    }
                    if (events.isEmpty()) { reply(id, "Response: Error", "Message: Interface not found"); return; }
                    reply(id, "Response: Success", "Message: Interface " + (paused ? "paused" : "unpaused") + " successfully");
                }
            }
            for (String e : events) broadcast(e);
        }

        void queueStatus(String only, String id) {
            String aid = id != null ? "ActionID: " + id + "\r\n" : "";
            StringBuilder sb = new StringBuilder();
            synchronized (LOCK) {
                for (Map.Entry<String, Map<String, Member>> q : queues.entrySet()) {
                    if (only != null && !only.isEmpty() && !only.equals(q.getKey())) continue;
                    // Calls, hold time, completed and abandoned are fixed at 0, and no QueueEntry
                    // events are sent for waiting callers, unlike Asterisk.
                    sb.append("Event: QueueParams\r\nQueue: ").append(q.getKey()).append("\r\nMax: 0\r\nStrategy: ")
                      .append(strategies.get(q.getKey())).append("\r\nCalls: 0\r\nHoldtime: 0\r\nTalkTime: 0\r\nCompleted: 0\r\n")
                      .append("Abandoned: 0\r\nServiceLevel: 0\r\nServicelevelPerf: 0.0\r\nWeight: 0\r\n").append(aid).append("\r\n");
                    for (Member m : q.getValue().values()) {
                        sb.append("Event: QueueMember\r\nQueue: ").append(q.getKey()).append("\r\nName: ").append(m.name)
                          .append("\r\nLocation: ").append(m.iface).append("\r\nMembership: ").append(m.dynamic ? "dynamic" : "static")
                          .append("\r\nPenalty: ").append(m.penalty).append("\r\nCallsTaken: 0\r\nLastCall: 0\r\nStatus: ").append(m.status)
                          .append("\r\nPaused: ").append(m.paused ? 1 : 0).append("\r\n").append(aid).append("\r\n");
                    }
                }
            }
            reply(id, "Response: Success", "Message: Queue status will follow");
            write(sb.append("Event: QueueStatusComplete\r\n").append(aid).append("\r\n").toString());
        }

        void agentsAction(String id) {
            String aid = id != null ? "ActionID: " + id + "\r\n" : "";
            StringBuilder sb = new StringBuilder();
            synchronized (LOCK) {
                for (Map.Entry<String, String> a : agents.entrySet()) {
                    String text = a.getValue(), status = "AGENT_LOGGEDOFF", chan = "n/a";
                    int i = text.indexOf("logged in on "), j = text.indexOf("available at '");
                    if (text.contains("not logged in")) i = -1;
                    if (i != -1) { status = "AGENT_IDLE"; chan = text.substring(i + 13).split(" ")[0]; }
                    else if (j != -1) { status = "AGENT_IDLE"; chan = text.substring(j + 14, text.indexOf('\'', j + 14)); }
                    String name = text.startsWith("(") && text.indexOf(')') > 0 ? text.substring(1, text.indexOf(')')) : a.getKey();
                    // LoggedInTime is always 0 and TalkingTo is n/a, where Asterisk reports the
                    // login time and the connected caller.
                    sb.append("Event: Agents\r\nAgent: ").append(a.getKey()).append("\r\nName: ").append(name)
                      .append("\r\nStatus: ").append(status).append("\r\nLoggedInChan: ").append(chan)
                      .append("\r\nLoggedInTime: 0\r\nTalkingTo: n/a\r\n").append(aid).append("\r\n");
                }
            }
            reply(id, "Response: Success", "Message: Agents will follow");
            write(sb.append("Event: AgentsComplete\r\n").append(aid).append("\r\n").toString());
        }

        /** Plays the scenario to this client, from after the loaded declarations. */
        void play() {
            long start = System.currentTimeMillis() / 1000;
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                for (int i = headerEnd; i < steps.size() && !socket.isClosed(); i++) {
                    String step = steps.get(i);
                    if (step.startsWith("Event:")) {
                        String text = NOW.matcher(step.replace("${start}", String.valueOf(start))).replaceAll(r -> df.format(
                                new Date(System.currentTimeMillis() + (r.group(1) == null ? 0 : 1000 * Long.parseLong(r.group(1))))));
                        write(text + "\r\n\r\n");
                    } else if (step.startsWith("wait ")) {
                        Thread.sleep(Long.parseLong(step.substring(5).trim()));
                    } else if (step.equals("repeat")) {
                        i = headerEnd - 1;
                        Thread.sleep(1000);
                        start = System.currentTimeMillis() / 1000;
                    } else if (!declare(step, false)) {
                        System.out.println("Unknown scenario line: " + step);
                    }
                }
            } catch (InterruptedException e) {
                // stop playing
            }
        }
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // ---------------------------------------------------------------- AGI caller

    static void agi(String[] args) throws Exception {
        if (args.length < 4) {
            System.out.println("usage: agi HOST PORT REQUEST [agi_name=value ...] [reply:PREFIX=REPLY ...]");
            return;
        }
        String request = args[3];
        long now = System.currentTimeMillis() / 1000;
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("agi_network", "yes");
        headers.put("agi_network_script", String.valueOf(new URI(request).getPath()).replaceFirst("^/", ""));
        headers.put("agi_request", request);
        headers.put("agi_channel", "SIP/trunk-00000001");
        headers.put("agi_language", "en");
        headers.put("agi_type", "SIP");
        headers.put("agi_uniqueid", now + ".1");
        headers.put("agi_version", version);
        headers.put("agi_callerid", "5550100");
        headers.put("agi_calleridname", "Stand-in Caller");
        headers.put("agi_callingpres", "0");
        headers.put("agi_dnid", "100");
        headers.put("agi_rdnis", "unknown");
        headers.put("agi_context", "from-trunk");
        headers.put("agi_extension", "100");
        headers.put("agi_priority", "1");
        headers.put("agi_enhanced", "0.0");
        headers.put("agi_accountcode", "");
        Map<String, String> replies = new LinkedHashMap<>();
        for (int i = 4; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq < 0) continue;
            if (args[i].startsWith("reply:")) replies.put(args[i].substring(6, eq).toUpperCase(), args[i].substring(eq + 1));
            else headers.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        try (Socket socket = new Socket(args[1], Integer.parseInt(args[2]))) {
            Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> h : headers.entrySet()) sb.append(h.getKey()).append(": ").append(h.getValue()).append("\n");
            out.write(sb.append("\n").toString());
            out.flush();
            System.out.println("AGI call sent to " + args[1] + ":" + args[2] + " for " + request);
            String line;
            while ((line = in.readLine()) != null) {
                // An AGI command that matches no reply: prefix is answered 200 result=0 and has no
                // other effect, since no channel or audio lies behind it.
                String reply = "200 result=0", best = "";
                for (Map.Entry<String, String> r : replies.entrySet()) {
                    if (line.toUpperCase().startsWith(r.getKey()) && r.getKey().length() > best.length()) {
                        best = r.getKey();
                        reply = r.getValue();
                    }
                }
                System.out.println("AGI command: " + line + "  ->  " + reply);
                out.write(reply + "\n");
                out.flush();
            }
        }
        System.out.println("AGI server closed the connection");
    }
}
