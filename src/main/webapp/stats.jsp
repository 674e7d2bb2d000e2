<%@ page import="com.evdelix.orderlystats.*,com.evdelix.orderlystats.acd.OrderlyStatsACDCaller,com.evdelix.formatting.Helper,java.util.*,java.text.SimpleDateFormat,java.sql.Timestamp" %><%!
// Plain statistics page: sign in (email+password or account+phash), then run the report named by "report".
void row(JspWriter out, boolean csv, Object... cells) throws java.io.IOException {
	StringBuilder sb = new StringBuilder(csv ? "" : "<tr>");
	for (int i = 0; i < cells.length; i++) {
		String s = String.valueOf(cells[i]);
		if (csv) sb.append(i > 0 ? "," : "").append(OrderlyStats.escapeForCSV(s)); else sb.append("<td>").append(s.replace("&", "&amp;").replace("<", "&lt;")).append("</td>");
	}
	out.println(sb.append(csv ? "" : "</tr>"));
}
int param(HttpServletRequest r, String name, int def) {
	String s = r.getParameter(name);
	return (s == null || s.length() == 0) ? def : Integer.parseInt(s);
}
static final int[] COLUMNS = {OrderlyStats.ANSWERED_COLUMN, OrderlyStats.UNRETURNED_COLUMN, OrderlyStats.PCA_COLUMN, OrderlyStats.ASA_COLUMN, OrderlyStats.UNHOLD_COLUMN, OrderlyStats.TALK_COLUMN, OrderlyStats.CALL_COLUMN};
static final Object[] HEADINGS = {"Period", "Answered", "Unanswered", "% Answered", "Hold (answered)", "Hold (unanswered)", "Talk", "Call"};
void statsRow(JspWriter out, boolean csv, String label, OrderlyStats os, int values) throws java.io.IOException {
	Object[] cells = new Object[COLUMNS.length + 1];
	cells[0] = label;
	for (int i = 0; i < COLUMNS.length; i++)
		cells[i + 1] = csv ? OrderlyStats.printCSVValue(COLUMNS[i], os, 1, 1, values) : OrderlyStats.printTableValue(COLUMNS[i], os, 1, 1, values);
	row(out, csv, cells);
}
%><%
String db = OrderlyStats.dbName;
AuthUser au = null;
if (request.getParameter("email") != null) au = OrderlyStats.authorise(request.getParameter("email"), request.getParameter("password"), db);
else if (request.getParameter("account") != null) au = OrderlyStats.authorise(param(request, "account", -1), request.getParameter("phash"), db);
else au = (AuthUser) session.getAttribute("authUser");
if (au == null) {
	response.setStatus(403);
	out.println("Not signed in.<form method=\"post\">Email <input name=\"email\"> Password <input type=\"password\" name=\"password\"> <input type=\"submit\"></form>");
	return;
}
session.setAttribute("authUser", au);
if (au.getLogSorter() == null) au.setLogSorter(new LogSorter());
boolean csv = "csv".equals(request.getParameter("format"));
if (csv) response.setContentType("text/csv"); else out.println("<table border=\"1\">");
String report = request.getParameter("report") == null ? "queues" : request.getParameter("report");
TimeZone tz = au.getTimeZone();
SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
df.setTimeZone(tz);
Calendar cal = Calendar.getInstance(tz);
cal.set(Calendar.HOUR_OF_DAY, 0); cal.set(Calendar.MINUTE, 0); cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0);
Timestamp start = new Timestamp(request.getParameter("start") == null ? cal.getTimeInMillis() : df.parse(request.getParameter("start")).getTime());
Timestamp end = new Timestamp(request.getParameter("end") == null ? cal.getTimeInMillis() + 86400000L : df.parse(request.getParameter("end")).getTime());
int values = param(request, "values", OrderlyStats.TOTAL);

OrderlyStats os = new OrderlyStats(au);
// the queues this user may see; "queues" picks some of them
LinkedHashMap queues = os.getQueues(au.accountID, db, au.getUser());
ArrayList<Integer> chosen = new ArrayList<Integer>();
for (String q : (request.getParameter("queues") == null ? "" : request.getParameter("queues")).split(","))
	if (q.length() > 0 && queues.containsKey(Integer.valueOf(q))) chosen.add(Integer.valueOf(q));
if (chosen.isEmpty()) chosen.addAll(queues.keySet());
int[] ids = new int[chosen.size()];
for (int i = 0; i < ids.length; i++) ids[i] = chosen.get(i);
if (ids.length > 0) os.setACDQueueID(ids[0]);
os.setACDQueueIDs(ids.length > 0 ? ids : null);
os.setStart(start);
os.setEnd(end);

if ("queues".equals(report)) {
	row(out, csv, "ID", "Queue");
	for (Object k : queues.keySet()) row(out, csv, k, queues.get(k));
} else if ("codes".equals(report)) {
	row(out, csv, "Type", "ID", "Label");
	Map[] codes = {os.getNoteCodes(au.accountID, db), os.getWrapCodes(au.accountID, db), os.getLogoutCodes(au.accountID, db), os.getSourceExtensions(au.accountID, db)};
	String[] types = {"note", "wrap", "logout", "source"};
	for (int i = 0; i < codes.length; i++) for (Object k : codes[i].keySet()) row(out, csv, types[i], k, codes[i].get(k));
} else if ("summary".equals(report)) {
	if (os.runBackground(start, end, 60000) != -1) { out.println("Report still running."); return; }
	row(out, csv, HEADINGS);
	statsRow(out, csv, df.format(start) + " - " + df.format(end), os, values);
	row(out, csv, "Agent", "Answered", "Agent hung up", "Talk", "Logged in");
	for (Object o : os.getAgentsByID().values()) {
		StatsAgent a = (StatsAgent) o;
		row(out, csv, a.getName(), a.getAnswered(), a.getAgentHungUp(), Helper.formatDouble(a.getTalkTime().total, 1), Helper.formatDouble(a.getLoggedInTime().total, 1));
	}
} else if ("binned".equals(report)) {
	// group 0 hour by hour, 1 day by day, 2 month by month, 3 hour of day, 4 day of week
	int group = param(request, "group", OrderlyStats.HOUR_BY_HOUR);
	Calendar c = Calendar.getInstance(tz);
	c.setTime(start);
	ArrayList<OrderlyStats> list = new ArrayList<OrderlyStats>();
	long jump = group == 3 ? 86400000L : group == 4 ? 7 * 86400000L : 0;
	while (group == 3 ? list.size() < 24 : group == 4 ? list.size() < 7 : c.getTimeInMillis() < end.getTime()) {
		OrderlyStats bin = new OrderlyStats(au);
		bin.setACDQueueID(os.getACDQueueID());
		bin.setACDQueueIDs(os.getACDQueueIDs());
		bin.setStart(new Timestamp(c.getTimeInMillis()));
		c.add(group == 2 ? Calendar.MONTH : group == 1 || group == 4 ? Calendar.DATE : Calendar.HOUR_OF_DAY, 1);
		bin.setEnd(new Timestamp(c.getTimeInMillis()));
		list.add(bin);
	}
	OrderlyStats[] bins = list.toArray(new OrderlyStats[list.size()]);
	if (bins[0].quickBackground(bins, start, end, jump, group, param(request, "day", 0), 60000, null, null, null) == null) { out.println("Report still running."); return; }
	String[] days = {"Sat", "Sun", "Mon", "Tue", "Wed", "Thu", "Fri"};
	row(out, csv, HEADINGS);
	for (int i = 0; i < bins.length; i++)
		statsRow(out, csv, group == 4 ? days[i] : group == 3 ? String.format("%02d:00", i) : df.format(bins[i].getStart()), bins[i], values);
} else if ("calls".equals(report)) {
	au.getLogSorter().setField(param(request, "sort", LogSorter.TIMEOFCALL));
	au.getLogSorter().setDirection(param(request, "dir", LogSorter.DESC));
	String callerID = request.getParameter("callerid");
	int type = param(request, "type", OrderlyStats.ALL_CALLS);
	if (callerID != null && callerID.length() > 0) row(out, csv, "Matching calls", os.getNumCalls(au.accountID, callerID, type, param(request, "agent", -1)));
	row(out, csv, "Entry", "Caller ID", "Queue", "Agent", "Hold", "Talk", "Wrap", "Hung up", "Note code", "Wrap code");
	for (OrderlyStatsACDCaller c : os.getCalls(au.accountID, callerID, param(request, "offset", 0), type, param(request, "limit", 100), param(request, "agent", -1))) {
		StatsAgent a = os.getAgent(c.getAgentID());
		row(out, csv, df.format(c.getEntry()), c.getCallerID(), queues.get(c.getACDQueueID()), a == null ? "" : a.getName(), Helper.formatDouble(c.getHoldTime(), 1), Helper.formatDouble(c.getTalkTime(), 1), Helper.formatDouble(c.getWrapTime(), 1), c.getAgentID() == 0 ? "" : c.getReason() == OrderlyStats.AGENT_HUNGUP ? "agent" : "caller", c.getNoteCode(), c.getWrapCode());
	}
} else if ("agentlog".equals(report)) {
	int agent = param(request, "agent", -1);
	row(out, csv, "Sessions", os.getAgentLogCount(agent));
	row(out, csv, "Agent", "Login", "Logout", "Logout code");
	for (AgentLog.AgentSession s : os.getAgentLog(param(request, "offset", 0), param(request, "limit", -1), agent)) {
		StatsAgent a = os.getAgent(s.agentID);
		row(out, csv, a == null ? s.agentID : a.getName(), df.format(s.login), s.logout == null ? "" : df.format(s.logout), s.logoutCode);
	}
} else if ("breakdown".equals(report)) {
	String by = request.getParameter("by");
	Map m = "group".equals(by) ? os.getBreakdownByGroup() : "note".equals(by) ? os.getBreakdownByNoteCode() : "wrap".equals(by) ? os.getBreakdownByWrapCode() : "source".equals(by) ? os.getBreakdownBySourceExtension() : os.getBreakdownByQueue();
	row(out, csv, "ID", "Calls", "Answered", "Time");
	for (Object k : m.keySet()) {
		OrderlyStats.Breakdown b = (OrderlyStats.Breakdown) m.get(k);
		row(out, csv, k, b.calls, b.answered, Helper.formatDouble(b.time, 1));
	}
} else if ("histogram".equals(report)) {
	Map h = os.getHistogram(param(request, "type", OrderlyStats.HOLD_TIME), param(request, "interval", 30), new Object[] {param(request, "agent", -1)});
	row(out, csv, "From", "Calls");
	for (Object k : h.keySet()) row(out, csv, k, h.get(k));
}
if (!csv) out.println("</table>");
%>
