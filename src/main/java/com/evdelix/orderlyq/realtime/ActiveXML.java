/*
 * Builds XML event strings, in the CSTA ed3 namespace, that describe queue and agent activity for
 * realtime display. The events cover queued, delivered, established, failed, cleared and cancelled
 * calls, agent log on and off, pause and ready, plus status, URL and message envelopes. Each
 * builder appends fixed tags to a StringBuffer and returns the text. Free text from callers goes
 * through escapeForXML, mostly by way of appendMessageInfoItem. Call IDs come from
 * getOrCreateXMLCallID, and queue position and priority come from the OrderlyStatsACDCaller that
 * getOrderlyStatsACDCaller reaches. createQueuedXML also writes exit positions back to that stats
 * caller.
 */
package com.evdelix.orderlyq.realtime;

import com.evdelix.acd.agent.ACDMember;
import com.evdelix.acd.call.Call;
import com.evdelix.acd.caller.ACDCaller;
import com.evdelix.acd.queue.ACDMonitor;
import com.evdelix.formatting.Helper;
import com.evdelix.orderlyq.main.Account;
import com.evdelix.orderlystats.acd.OrderlyStatsACDCaller;
import com.evdelix.util.Key;

import java.util.Date;
import java.util.logging.Logger;

public class ActiveXML {
  static Object xml = "ActiveXML";
  static boolean debug = true;
  /**
   * Fallback logger, used whenever no caller is given or the caller returns no logger of its own.
   */
  public static Logger slog = Logger.getLogger("ActiveXML");

  /**
   * Replaces the five XML special characters with their entity forms. The ampersand must be
   * replaced first; otherwise the ampersands added by the later replacements would be escaped
   * again, turning "<" into "&amp;lt;". None of these characters is a regex metacharacter, so
   * replaceAll treats them literally. Input must be non-null.
   */
  private static String escapeForXML(String input) {
    String ret;
    ret = input.replaceAll("&","&amp;");
    ret = ret.replaceAll("<","&lt;");
    ret = ret.replaceAll(">","&gt;");
    ret = ret.replaceAll("'","&apos;");
    ret = ret.replaceAll("\"","&quot;");
    return ret;
  }

  /**
   * The ID depends only on the key that call.makeKey returns for the requester. The same call can
   * therefore get different IDs for a queue requester and an agent requester. The result is "cid"
   * followed by the key's hash code: a hash of 12345 gives "cid12345", and a negative hash keeps
   * its minus sign, as in "cid-12345". Requesters that are not ACDMonitor instances are passed to
   * makeKey unchanged.
   */
  public static String getOrCreateXMLCallID(Object requester, ACDCaller caller, Call call) {
    String queueName = null;
    if (requester instanceof ACDMonitor) {
      // queues are keyed by their name
      ACDMonitor acdMonitor = (ACDMonitor) requester;
      queueName = acdMonitor.getName();
      requester = queueName;
    }
    Key key = call.makeKey(requester);
    Logger log = slog;
    // Logs to the caller's own logger when it has one, so the message lands with that call's other
    // log lines.
    if (caller != null && caller.getLogger() != null) {
      log = caller.getLogger();
    }
    log.info("Created XML key for " + requester + " " + key + " on call " + call);
    return "cid" + key.hashCode();
  }

  /**
   * Adds one acdGroup element per name, in array order, with the names appended as given. A null
   * array adds nothing.
   */
  private static void appendQueueNames(StringBuffer ret, String[] queueNames) {
    if (queueNames != null) {
      for (int i = 0; i < queueNames.length; i++) {
        ret.append("  <acdGroup>");
        ret.append(queueNames[i]);
        ret.append("</acdGroup>\n");
      }
    }
  }

  /**
   * Defaults isJoining to true, so the event's cause is enteringDistribution.
   */
  public static String createQueuedXML(ACDMonitor acdMonitor, Call call) {
    return createQueuedXML(acdMonitor, call, true);
  }

  /**
   * Looks at most one level deep: first the caller itself, then the object its getACDCaller
   * returns. A null caller, or an unwrapped value of null, returns null without logging. Only a
   * non-null caller that is not a stats caller produces the warning.
   */
  public static OrderlyStatsACDCaller getOrderlyStatsACDCaller(ACDCaller caller) {
    if (caller instanceof OrderlyStatsACDCaller) {
      return (OrderlyStatsACDCaller) caller;
    }
    if (caller != null) {
      caller = caller.getACDCaller();
    }
    if (caller instanceof OrderlyStatsACDCaller) {
      return (OrderlyStatsACDCaller) caller;
    }
    if (caller == null) {
      return null;
    }
    Logger log = slog;
    if (caller != null && caller.getLogger() != null) {
      log = caller.getLogger();
    }
    log.warning("No OrderlyStatsACDCaller found for " + caller);
    return null;
  }

  public static String createQueuedXML(ACDMonitor acdMonitor, Call call, boolean isJoining) {
    // Takes the caller from the call, so call must be non-null. Logging falls back to slog.
    return createQueuedXML(acdMonitor, call.getCaller(), call, isJoining, slog);
  }

  public static String createQueuedXML(ACDMonitor acdMonitor, Call call, boolean isJoining, Logger log) {
    return createQueuedXML(acdMonitor, call.getCaller(), call, isJoining, log);
  }

  public static String createQueuedXML(ACDMonitor acdMonitor, ACDCaller caller, Call call, boolean isJoining) {
    return createQueuedXML(acdMonitor, caller, call, isJoining, slog);
  }

  /**
   * Returns null, and not a partial document, when the caller is null or no stats caller can be
   * found. Callers must handle a null result.
   */
  public static String createQueuedXML(ACDMonitor acdMonitor, ACDCaller caller, Call call, boolean isJoining, Logger log) {
    // The caller's logger overrides the log argument, so the passed logger is used only when the
    // caller has none.
    if (caller != null && caller.getLogger() != null) {
      log = caller.getLogger();
    }
    if (caller == null) {
      log.severe("Null caller");
      return null;
    }
    log.info("Caller is " + caller+" " + caller.getCallerID());

    String xml = null;
    if (caller != null) {
      // Keys the ID by the monitor, which getOrCreateXMLCallID turns into the queue name. It then
      // matches the IDs built with the same monitor in createClearedXML, createUnqueuedXML and
      // createEstablishedXML.
      xml = getOrCreateXMLCallID(acdMonitor, caller, call) + "";
    }
    StringBuffer ret = new StringBuffer();
    ret.append("<QueuedEvent xmlns=\"http://www.ecma-international.org/standards/ecma-323/csta/ed3\">\n");
    ret.append("  <queuedConnection>\n");
    ret.append("    <callID>");
    if (caller != null) {
      ret.append(xml);
    }
    else {
      ret.append("UNKNOWN");
    }
    ret.append("</callID>\n");
    ret.append("    <deviceID>");
    // The queue name comes from the caller, not from the monitor. Only the deviceID element swaps
    // in UNKNOWN when it is null.
    String queueName = caller.getQueueName();
    if (queueName != null) {
      ret.append(queueName);
    }
    else {
      ret.append("UNKNOWN");
    }
    ret.append("</deviceID>\n");
    ret.append("  </queuedConnection>\n");
    ret.append("  <queue>\n");
    ret.append("    <deviceIdentifier>");
    if (caller != null) {
      ret.append(queueName);
    }
    else {
      ret.append("UNKNOWN");
    }
    ret.append("</deviceIdentifier>\n");
    ret.append("  </queue>\n");
    ret.append("  <callingDevice>\n");
    if (caller != null && !caller.isUnknown()) {
      ret.append("    <deviceIdentifier typeOfNumber=\"dialingNumber\">");
      ret.append(escapeForXML(caller.getCallerIDDisplay()));
      ret.append("</deviceIdentifier>\n");
    }
    else {
      ret.append("    <notKnown/>\n");
    }
    ret.append("  </callingDevice>\n");
    ret.append("  <calledDevice>\n");
    ret.append("    <deviceIdentifier>");
    if (caller != null) {
      ret.append(queueName);
    }
    else {
      ret.append("UNKNOWN");
    }
    ret.append("</deviceIdentifier>\n");
    ret.append("  </calledDevice>\n");
    ret.append("  <callsInFront>");
    // The stats caller is looked up only here, after half the buffer is built. When it is missing,
    // the whole event is dropped and null is returned.
    OrderlyStatsACDCaller osCaller = getOrderlyStatsACDCaller(caller);
    if (osCaller == null) {
      log.warning("Null caller!");
      return null;
    }
    log.info("OSCaller is " + osCaller.getOQEntryPos() + " " + osCaller.getOQExitPos() + " " + osCaller);
    // Uses the caller's position in the ordered queue when it has one, where -1 means none, and
    // otherwise its position in the ACD queue. An exit position of zero or less counts as unset,
    // so the entry position is stored as the exit position. For example, entry 3 and exit 0 stores
    // exit 3 and reports 2 calls in front. Later events reuse the stored exit position instead of
    // the entry position.
    int pos = osCaller.getOQEntryPos();
    if (pos != -1) {
      int exitPos = osCaller.getOQExitPos();
      if (exitPos <= 0) {
        osCaller.setOQExitPos(pos);
      }
      ret.append(osCaller.getOQExitPos() - 1);
      ret.append("</callsInFront>\n");
    }
    else {
      pos = osCaller.getACDEntryPos();
      int exitPos = osCaller.getACDExitPos();
      if (exitPos <= 0) {
        osCaller.setACDExitPos(pos);
      }
      ret.append(osCaller.getACDExitPos() - 1);
      ret.append("</callsInFront>\n");
    }
    // Now put in the call characteristics
    boolean lowPriority = true;
    // lowPriority starts true and is cleared only once the caller has made two or more calls in
    // the ordered queue. So a first-time caller always gets a callCharacteristics block. A
    // first-time VIP gets both lowPriorityCall and priorityCall. The block is left out only for a
    // returning caller who is neither VIP nor overdue.
    boolean highPriority = false;
    boolean priority = false;
    if (osCaller.isVIP()) {
      priority = true;
    }
    if (osCaller.wasOverdueAtAnswer() || osCaller.isOverdue()) {
      highPriority = true;
    }
    if (osCaller.getOQNumCalls() >= 2) {
      lowPriority = false;
    }
    if (highPriority || lowPriority || priority) {
      ret.append("  <callCharacteristics>\n");
      if (lowPriority) {
        ret.append("    <lowPriorityCall>true</lowPriorityCall>\n");
      }
      if (priority) {
        ret.append("    <priorityCall>true</priorityCall>\n");
      }
      if (highPriority) {
        ret.append("    <highPriorityCall>true</highPriorityCall>\n");
      }
      ret.append("  </callCharacteristics>\n");
    }
    ret.append("  <localConnectionInfo>queued</localConnectionInfo>\n");
    // isJoining only picks the cause: enteringDistribution when joining, remainsInQueue for a
    // repeat update.
    if (isJoining) {
      ret.append("  <cause>enteringDistribution</cause>\n");
    }
    else {
      ret.append("  <cause>remainsInQueue</cause>\n");
    }
    ret.append("  <messageInfo>\n");
    // Entry time is written as epoch milliseconds from Date.getTime. The messageInfo element is
    // always written, even when it is empty.
    if (osCaller.getEntry() != null) {
      appendMessageInfoItem(ret, "callerEntry", osCaller.getEntry().getTime() + "");
    }
    if (osCaller.isAnsweredEarlier()) {
      appendMessageInfoItem(ret, "answeredEarlier", "1");
    }
    ret.append("  </messageInfo>\n");
    ret.append("</QueuedEvent>\n");

    return ret.toString();
  }

  /**
   * The target element is optional and is left out when target is null. Both values are escaped,
   * and url must be non-null. Unlike the other events, this envelope has no namespace.
   */
  public static String createGetURLXML(String url, String target) {
    StringBuffer ret = new StringBuffer();
    ret.append("<GetURL>\n");
    if (target != null) {
      ret.append("  <target>");
      ret.append(escapeForXML(target));
      ret.append("</target>\n");
    }
    ret.append("  <url>");
    ret.append(escapeForXML(url));
    ret.append("</url>\n");
    ret.append("</GetURL>\n");
    return ret.toString();
  }

  /**
   * The description replaces the agent name as display text when it is non-empty. Both colors are
   * computed by Helper from that same chosen text, not from the agent name alone. The agent name
   * still goes into deviceIdentifier unescaped.
   */
  public static String createAgentXML(ACDMember acdMember) {
    StringBuffer ret = new StringBuffer();
    ret.append("<ServiceInitiatedEvent xmlns=\"http://www.ecma-international.org/standards/ecma-323/csta/ed3\">\n");
    ret.append("  <initiatingDevice>\n");
    ret.append("    <deviceIdentifier>");
    ret.append(acdMember.getName());
    ret.append("</deviceIdentifier>\n");
    ret.append("  </initiatingDevice>\n");
    ret.append("  <messageInfo>\n");
    String name = acdMember.getName();
    if (acdMember.getDescription() != null && !acdMember.getDescription().equals("")) {
      name = acdMember.getDescription();
    }
    appendMessageInfoItem(ret, "description", name);
    appendMessageInfoItem(ret, "agentBorder", Helper.getColor(name));
    appendMessageInfoItem(ret, "agentColor", Helper.getPastelColor(name));
    ret.append("  </messageInfo>\n");
    ret.append("</ServiceInitiatedEvent>\n");
    return ret.toString();
  }

  /**
   * The status text is inserted without escaping, so any markup it contains ends up in the
   * document as markup.
   */
  public static String createStatusXML(String statusString) {
    StringBuffer ret = new StringBuffer();
    ret.append("<DisplayUpdatedEvent xmlns=\"http://www.ecma-international.org/standards/ecma-323/csta/ed3\">\n");
    ret.append("    <contentsOfDisplay>");
    ret.append(statusString);
    ret.append("</contentsOfDisplay>\n");
    ret.append("</DisplayUpdatedEvent>");
    return ret.toString();
  }

  /**
   * The optional cause follows the group list and is inserted without escaping. A null cause
   * leaves the element out.
   */
  public static String createLoggedOffXML(ACDMember acdMember, String[] queueNames, String cause) {
    StringBuffer ret = new StringBuffer();
    ret.append("<AgentLoggedOffEvent xmlns=\"http://www.ecma-international.org/standards/ecma-323/csta/ed3\">\n");
    ret.append("  <agentID>");
    ret.append(acdMember.getName());
    ret.append("</agentID>\n");
    appendQueueNames(ret, queueNames);
    if (cause != null) {
      ret.append("  <cause>" + cause + "</cause>\n");
    }
    ret.append("</AgentLoggedOffEvent>\n");
    return ret.toString();
  }

  public static String createLoggedOnXML(ACDMember acdMember, String[] queueNames) {
    StringBuffer ret = new StringBuffer();
    ret.append("<AgentLoggedOnEvent xmlns=\"http://www.ecma-international.org/standards/ecma-323/csta/ed3\">\n");
    ret.append("  <agentID>");
    ret.append(acdMember.getName());
    ret.append("</agentID>\n");
    appendQueueNames(ret, queueNames);
    ret.append("</AgentLoggedOnEvent>\n");
    return ret.toString();
  }

  /**
   * The wrap code goes in as the cause only when Account.doWrapCodes is on and the member's wrap
   * code is greater than -30. Here the cause comes before the group list, unlike
   * createLoggedOffXML.
   */
  public static String createPausedXML(ACDMember acdMember, String[] queueNames) {
    StringBuffer ret = new StringBuffer();
    ret.append("<AgentWorkingAfterCallEvent xmlns=\"http://www.ecma-international.org/standards/ecma-323/csta/ed3\">\n");
    ret.append("  <agentID>");
    ret.append(acdMember.getName());
    ret.append("</agentID>\n");
    if (Account.doWrapCodes && acdMember.getWrapCode() > -30) {
      ret.append("  <cause>");
      ret.append(acdMember.getWrapCode());
      ret.append("</cause>\n");
    }
    appendQueueNames(ret, queueNames);
    ret.append("</AgentWorkingAfterCallEvent>\n");
    return ret.toString();
  }

  public static String createUnpausedXML(ACDMember acdMember, String[] queueNames) {
    StringBuffer ret = new StringBuffer();
    ret.append("<AgentReadyEvent xmlns=\"http://www.ecma-international.org/standards/ecma-323/csta/ed3\">\n");
    ret.append("  <agentID>");
    ret.append(acdMember.getName());
    ret.append("</agentID>\n");
    appendQueueNames(ret, queueNames);
    ret.append("</AgentReadyEvent>\n");
    return ret.toString();
  }

  /**
   * Takes agent and caller from the call, so call must be non-null.
   */
  public static String createClearedXML(ACDMonitor acdMonitor, Call call) {
    return createClearedXML(acdMonitor, call.getAgent(), call.getCaller(), call);
  }

  /**
   * The call ID is keyed by the monitor, matching the queue-side IDs. The dropped device is the
   * agent if known, otherwise the monitor's name, otherwise UNKNOWN. The releasing device is the
   * caller, or notKnown when the caller is absent or unknown.
   */
  public static String createClearedXML(ACDMonitor acdMonitor, ACDMember acdMember, ACDCaller caller, Call call) {
    StringBuffer ret = new StringBuffer();
    ret.append("<ConnectionClearedEvent xmlns=\"http://www.ecma-international.org/standards/ecma-323/csta/ed3\">\n");
    ret.append("  <droppedConnection>\n");
    ret.append("    <callID>");
    if (caller != null) {
      String xml = getOrCreateXMLCallID(acdMonitor, caller, call);
      ret.append(xml);
    }
    else {
      ret.append("UNKNOWN");
    }
    ret.append("</callID>\n");
    if (acdMember != null) {
      ret.append("    <deviceID>");
      ret.append(acdMember.getName());
      ret.append("</deviceID>\n");
    }
    else if (acdMonitor != null) {
      ret.append("    <deviceID>");
      ret.append(acdMonitor.getName());
      ret.append("</deviceID>\n");
    }
    else {
      ret.append("    <deviceID>");
      ret.append("UNKNOWN");
      ret.append("</deviceID>\n");
    }
    ret.append("  </droppedConnection>\n");
    ret.append("  <releasingDevice>\n");
    if (caller != null && !caller.isUnknown()) {
      ret.append("    <deviceIdentifier typeOfNumber=\"dialingNumber\">");
      ret.append(escapeForXML(caller.getCallerIDDisplay()));
      ret.append("</deviceIdentifier>\n");
    }
    else {
      ret.append("    <notKnown/>\n");
    }
    ret.append("  </releasingDevice>\n");
    ret.append("  <cause>normalClearing</cause>\n");
    ret.append("</ConnectionClearedEvent>\n");
    return ret.toString();
  }

  public static String createUnqueuedXML(ACDMonitor acdMonitor, Call call) {
    return createUnqueuedXML(acdMonitor, call.getCaller(), call);
  }

  /**
   * Uses the same ConnectionClearedEvent element as createClearedXML. It differs in reporting the
   * queue as the dropped device and using the cause callCancelled.
   */
  public static String createUnqueuedXML(ACDMonitor acdMonitor, ACDCaller caller, Call call) {
    StringBuffer ret = new StringBuffer();
    ret.append("<ConnectionClearedEvent xmlns=\"http://www.ecma-international.org/standards/ecma-323/csta/ed3\">\n");
    ret.append("  <droppedConnection>\n");
    ret.append("    <callID>");
    if (caller != null) {
      String xml = getOrCreateXMLCallID(acdMonitor, caller, call);
      ret.append(xml);
    }
    else {
      ret.append("UNKNOWN");
    }
    ret.append("</callID>\n");
    ret.append("    <deviceID>");
    // The queue name comes from the caller first and falls back to the monitor's name when the
    // caller has none.
    String queueName = caller != null ? caller.getQueueName() : null;
    if (queueName == null && acdMonitor != null) {
      queueName = acdMonitor.getName();
    }
    ret.append(queueName);
    ret.append("</deviceID>\n");
    ret.append("  </droppedConnection>\n");
    ret.append("  <releasingDevice>\n");
    if (caller != null && !caller.isUnknown()) {
      ret.append("    <deviceIdentifier typeOfNumber=\"dialingNumber\">");
      ret.append(escapeForXML(caller.getCallerIDDisplay()));
      ret.append("</deviceIdentifier>\n");
    }
    else {
      ret.append("    <notKnown/>\n");
    }
    ret.append("  </releasingDevice>\n");
    ret.append("  <localConnectionInfo>null</localConnectionInfo>\n");
    ret.append("  <cause>callCancelled</cause>\n");
    ret.append("</ConnectionClearedEvent>\n");
    return ret.toString();
  }

  /**
   * The severity string becomes the contentTypeAndSubtype of the single message item, and both
   * severity and message are escaped. callingDevice is written only for a non-empty queue name,
   * and that name is not escaped.
   */
  public static String createSendMessageXML(String queueName, String message, String severity) {
    StringBuffer ret = new StringBuffer();
    ret.append("<SendMessage xmlns=\"http://www.ecma-international.org/standards/ecma-323/csta/ed3\">\n");
    if (queueName != null && !"".equals(queueName)) {
      ret.append("  <callingDevice>");
      ret.append(queueName);
      ret.append("</callingDevice>\n");
    }
    ret.append("  <messageInfo>\n");
    appendMessageInfoItem(ret, severity, message);
    ret.append("  </messageInfo>\n");
    ret.append("</SendMessage>\n");
    return ret.toString();
  }

  public static String createEstablishedXML(ACDMonitor acdMonitor, Call call) {
    // Takes agent and caller from the call. The long form dereferences acdMember and acdMonitor
    // without a null check, so both must be set.
    return createEstablishedXML(acdMonitor, call.getAgent(), call.getCaller(), call);
  }

  /**
   * Lists up to three numberDialed values: the monitor name, then the stats queue name if it
   * differs, then the stats group name if it differs from the stats queue name. For example,
   * monitor "Sales", stats queue "IGNOREME" and group "Support" give Sales, INTERNAL, Support.
   */
  public static String createEstablishedXML(ACDMonitor acdMonitor, ACDMember acdMember, ACDCaller caller, Call call) {
    StringBuffer ret = new StringBuffer();
    Logger log = slog;
    if (caller != null && caller.getLogger() != null) {
      log = caller.getLogger();
    }
    log.info("CREATING ESTABLISHED XML");
    ret.append("<EstablishedEvent xmlns=\"http://www.ecma-international.org/standards/ecma-323/csta/ed3\">\n");
    ret.append("  <establishedConnection>\n");
    ret.append("    <callID>");
    String xml = getOrCreateXMLCallID(acdMonitor, caller, call);
    ret.append(xml);
    ret.append("</callID>\n");
    ret.append("    <deviceID>");
    ret.append(acdMember.getName());
    ret.append("</deviceID>\n");
    ret.append("  </establishedConnection>\n");
    ret.append("  <answeringDevice>\n");
    ret.append("    <deviceIdentifier>");
    ret.append(acdMember.getName());
    ret.append("</deviceIdentifier>\n");
    ret.append("  </answeringDevice>\n");
    ret.append("  <callingDevice>\n");
    if (caller != null && !caller.isUnknown()) {
      ret.append("    <deviceIdentifier typeOfNumber=\"dialingNumber\">");
      ret.append(escapeForXML(caller.getCallerIDDisplay()));
      ret.append("</deviceIdentifier>\n");
    }
    else {
      ret.append("    <notKnown/>\n");
    }
    ret.append("  </callingDevice>\n");
    ret.append("  <calledDevice>\n");
    ret.append("    <deviceIdentifier>");
    ret.append(acdMember.getName());
    ret.append("</deviceIdentifier>\n");
    ret.append("  </calledDevice>\n");
    ret.append("  <lastRedirectionDevice>\n");
    ret.append("    <numberDialed>");
    String queueName = acdMonitor.getName();
    ret.append(queueName);

    // May be null, and every later use below is guarded for that.
    OrderlyStatsACDCaller osCaller = getOrderlyStatsACDCaller(caller);

    ret.append("</numberDialed>\n");
    if (osCaller != null && osCaller.getStatsQueueName() != null && !osCaller.getStatsQueueName().equals(queueName)) {
      queueName = osCaller.getStatsQueueName();
      // IGNOREME is the stats queue name that copyCallerForInternal sets on the called party of an
      // internal call, and it is shown as INTERNAL.
      if ("IGNOREME".equals(queueName)) {
        queueName = "INTERNAL";
      }
      ret.append("    <numberDialed>");
      ret.append(queueName);
      ret.append("</numberDialed>\n");
    }
    if (osCaller != null && osCaller.getStatsGroupName() != null && !osCaller.getStatsGroupName().equals(osCaller.getStatsQueueName())) {
      ret.append("    <numberDialed>");
      ret.append(osCaller.getStatsGroupName());
      ret.append("</numberDialed>\n");
    }
    ret.append("  </lastRedirectionDevice>\n");
    ret.append("  <localConnectionInfo>connected</localConnectionInfo>\n");
    ret.append("  <cause>newCall</cause>\n");

    ret.append("<messageInfo>\n");
    if (osCaller != null && osCaller.getEntry() != null) {
      appendMessageInfoItem(ret, "callerEntry", osCaller.getEntry().getTime() + "");
    }

    // The exit time from the stats caller wins. Otherwise the plain caller's getLeft value is
    // used, written in whatever form that method returns.
    if (osCaller != null && osCaller.getExit() != null) {
      appendMessageInfoItem(ret, "callerExit", osCaller.getExit().getTime() + "");
    }
    else if (caller != null) {
      appendMessageInfoItem(ret, "callerExit", caller.getLeft() + "");
    }

    // Overdue at answer takes precedence over returning, so a caller who is both is reported only
    // as overdue.
    if (caller != null && caller.wasOverdueAtAnswer()) {
      appendMessageInfoItem(ret, "callerState", "overdue");
    }
    else if (osCaller != null && osCaller.getOQNumCalls() > 1) {
      appendMessageInfoItem(ret, "callerState", "returning");
    }
    // Colors are derived from queueName after the stats-queue step may have replaced it. An
    // internal call is therefore colored from "INTERNAL", never from the group name. Unlike the
    // agent colors, these get a "#" prefix.
    appendMessageInfoItem(ret, "queueBorder", "#" + Helper.getColor(queueName));
    appendMessageInfoItem(ret, "queueColor", "#" + Helper.getPastelColor(queueName));
    ret.append("</messageInfo>\n");
    ret.append("</EstablishedEvent>\n");
    return ret.toString();
  }

  /**
   * Both type and contents are escaped, so neither may be null.
   */
  private static void appendMessageInfoItem(StringBuffer ret, String contentTypeAndSubType, String contents) {
    ret.append("  <messageInfoItem>\n");
    ret.append("    <contentTypeAndSubtype>");
    ret.append(escapeForXML(contentTypeAndSubType));
    ret.append("</contentTypeAndSubtype>\n");
    ret.append("    <contents>");
    ret.append(escapeForXML(contents));
    ret.append("</contents>\n");
    ret.append("  </messageInfoItem>\n");
  }

  public static String createFailedXML(ACDMember acdMember, Call call) {
    return createFailedXML(acdMember, call.getCaller(), call);
  }

  /**
   * The call ID is keyed by the agent, not by a queue, as createRingingXML also does, so it need
   * not equal the queue-side ID. acdMember must be non-null because its name is used
   * unconditionally.
   */
  public static String createFailedXML(ACDMember acdMember, ACDCaller caller, Call call) {
    StringBuffer ret = new StringBuffer();
    ret.append("<FailedEvent xmlns=\"http://www.ecma-international.org/standards/ecma-323/csta/ed3\">\n");
    ret.append("  <failedConnection>\n");
    ret.append("    <callID>");
    if (caller != null) {
      String xml = getOrCreateXMLCallID(acdMember, caller, call);
      ret.append(xml);
    }
    else {
      ret.append("UNKNOWN");
    }
    ret.append("</callID>\n");
    ret.append("    <deviceID>");
    ret.append(acdMember.getName());
    ret.append("</deviceID>\n");
    ret.append("  </failedConnection>\n");
    ret.append("  <failingDevice>\n");
    ret.append("    <deviceIdentifier>");
    ret.append(acdMember.getName());
    ret.append("</deviceIdentifier>\n");
    ret.append("  </failingDevice>\n");
    ret.append("  <callingDevice>\n");
    if (caller != null && !caller.isUnknown()) {
      ret.append("    <deviceIdentifier typeOfNumber=\"dialingNumber\">");
      ret.append(escapeForXML(caller.getCallerIDDisplay()));
      ret.append("</deviceIdentifier>\n");
    }
    else {
      ret.append("    <notKnown/>\n");
    }
    ret.append("  </callingDevice>\n");
    ret.append("  <calledDevice>\n");
    ret.append("    <deviceIdentifier>");
    ret.append(acdMember.getName());
    ret.append("</deviceIdentifier>\n");
    ret.append("  </calledDevice>\n");
    ret.append("  <localConnectionInfo>fail</localConnectionInfo>\n");
    ret.append("  <cause>normalClearing</cause>\n");
    ret.append("</FailedEvent>");
    return ret.toString();
  }

  // Copies the stats of the calling party onto the called party of an internal call.
  public static void copyCallerForInternal(ACDCaller caller, ACDCaller newCaller) {
    // Nothing is copied unless both parties have stats callers.
    OrderlyStatsACDCaller osCaller = getOrderlyStatsACDCaller(caller);
    OrderlyStatsACDCaller osNewCaller = getOrderlyStatsACDCaller(newCaller);
    Logger log = slog;
    if (caller != null && caller.getLogger() != null) {
      log = caller.getLogger();
    }
    log.info("Caller is " + caller);
    log.info("Called is " + newCaller);
    if (osCaller == null || osNewCaller == null) {
      return;
    }
    // Puts the called party in the OUTBOUND queue as of now. It tags that party's stats queue as
    // IGNOREME so ringing and established events label it INTERNAL, and it copies the group and
    // times so those events show the original caller's figures.
    osNewCaller.joinQueue("OUTBOUND", new Date());
    osNewCaller.setStatsQueueName("IGNOREME");
    osNewCaller.setStatsGroupName(osCaller.getStatsGroupName());
    osNewCaller.setEntry(osCaller.getEntry());
    osNewCaller.setExit(osCaller.getExit());
    osNewCaller.setLeft(osCaller.getLeft());
  }

  public static String createRingingXML(ACDMember acdMember, Call call) {
    return createRingingXML(acdMember, call.getCaller(), call);
  }

  /**
   * The call ID is keyed by the agent, as in createFailedXML. Unlike createEstablishedXML, the
   * first numberDialed comes from the call's queue name, with UNKNOWN when it is absent. The
   * INTERNAL relabelling and group logic match createEstablishedXML, but no messageInfo is
   * written.
   */
  public static String createRingingXML(ACDMember acdMember, ACDCaller caller, Call call) {
    Logger log = slog;
    if (caller != null && caller.getLogger() != null) {
      log = caller.getLogger();
    }
    log.info("Creating ringingXML for " + call);
    StringBuffer ret = new StringBuffer();
    ret.append("<DeliveredEvent xmlns=\"http://www.ecma-international.org/standards/ecma-323/csta/ed3\">\n");
    ret.append("  <connection>\n");
    ret.append("    <callID>");
    if (caller != null) {
      String xml = getOrCreateXMLCallID(acdMember, caller, call);
      ret.append(xml);
    }
    else {
      ret.append("UNKNOWN");
    }
    ret.append("</callID>\n");
    ret.append("    <deviceID>");
    ret.append(acdMember.getName());
    ret.append("</deviceID>\n");
    ret.append("  </connection>\n");
    ret.append("  <alertingDevice>\n");
    ret.append("    <deviceIdentifier>");
    ret.append(acdMember.getName());
    ret.append("</deviceIdentifier>\n");
    ret.append("  </alertingDevice>\n");
    ret.append("  <callingDevice>\n");
    if (caller != null && !caller.isUnknown()) {
      ret.append("    <deviceIdentifier typeOfNumber=\"dialingNumber\">");
      ret.append(escapeForXML(caller.getCallerIDDisplay()));
      ret.append("</deviceIdentifier>\n");
    }
    else {
      ret.append("    <notKnown/>\n");
    }
    ret.append("  </callingDevice>\n");
    ret.append("  <calledDevice>\n");
    ret.append("    <deviceIdentifier>");
    ret.append(acdMember.getName());
    ret.append("</deviceIdentifier>\n");
    ret.append("  </calledDevice>\n");
    ret.append("  <lastRedirectionDevice>\n");
    ret.append("    <numberDialed>");

    String queueName = call.getQueueName();
    if (queueName == null) {
      queueName = "UNKNOWN";
    }
    ret.append(queueName);

    OrderlyStatsACDCaller osCaller = getOrderlyStatsACDCaller(caller);
    ret.append("</numberDialed>\n");
    // This compares against the call's queue name, or UNKNOWN. So when the call has no queue name,
    // any stats queue name is listed as a second entry.
    if (osCaller != null && osCaller.getStatsQueueName() != null && !osCaller.getStatsQueueName().equals(queueName)) {
      queueName = osCaller.getStatsQueueName();
      if ("IGNOREME".equals(queueName)) {
        queueName = "INTERNAL";
      }
      ret.append("    <numberDialed>");
      ret.append(queueName);
      ret.append("</numberDialed>\n");
    }
    if (osCaller != null && osCaller.getStatsGroupName() != null && !osCaller.getStatsGroupName().equals(osCaller.getStatsQueueName())) {
      ret.append("    <numberDialed>");
      ret.append(osCaller.getStatsGroupName());
      ret.append("</numberDialed>\n");
    }
    ret.append("  </lastRedirectionDevice>\n");
    ret.append("  <localConnectionInfo>alerting</localConnectionInfo>\n");
    ret.append("  <cause>distributed</cause>\n");
    ret.append("</DeliveredEvent>\n");
    return ret.toString();
  }

}
