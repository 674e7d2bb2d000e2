/*
 * Handles one incoming realtime socket connection: it answers a policy request, or parses an XML
 * registration message and validates it against the account hash for a control panel or the member
 * hash for an agent. process(String) fills the accountID, agentID, phash and control-panel fields
 * that process(ClientConnection) then checks, so each instance carries the state of a single
 * connection. Validated control panels are registered with the account and validated agents are
 * attached to the connection, after which the connection is read until it fails and then cleaned.
 */
package com.evdelix.orderlyq.realtime;

import com.evdelix.acd.agent.AgentNotCreatedException;
import com.evdelix.orderlycalls.io.ClientConnection;
import com.evdelix.orderlycalls.io.Processor;
import com.evdelix.orderlyq.main.Account;
import com.evdelix.orderlyq.main.LoggerManager;
import com.evdelix.orderlyq.main.QueueExec;

import java.io.IOException;
import java.io.StringReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class ActiveProcessor implements Processor
{
    /**
     * Shared logger used until a registration names an account; log is then swapped for that
     * account's logger.
     */
    public static Logger slog = Logger.getLogger("com.evdelix.orderlyq.realtime.ActiveProcessor");

    public Logger log = slog;

    int agentID = -1;
    int accountID = -1;
    String phash;
    boolean isControlPanel = false;

    ActiveConnection c;

    /**
     * One factory is shared by all instances; a new DocumentBuilder is created per message.
     */
    static DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

    static
    {
        // Registration messages need no DOCTYPE; refusing it blocks external entities.
        try
        {
            // If setFeature throws, setExpandEntityReferences is skipped too and the factory keeps
            // its defaults, with only a warning logged.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setExpandEntityReferences(false);
        }
        catch (ParserConfigurationException e)
        {
            slog.log(Level.WARNING, "Could not disable DOCTYPE declarations", e);
        }
    }

    boolean expired = false;
    boolean hasRegistered = false;
    long maxTime = 5 * 1000; // 5s

    /**
     * Parses a registration such as
     * <register><agentID>717</agentID><accountID>2</accountID><phash>h</phash></register>, walking
     * the root's children in order. Returns false on any parse or number error, when accountID was
     * not supplied, or when agentID was not supplied for an agent connection.
     */
    private boolean process(String s)
    {
        Document doc = null;

        long loaded = -1;
        try
        {
            DocumentBuilder builder = factory.newDocumentBuilder();
            doc = builder.parse(new InputSource(new StringReader(s)));
    
            log.info(doc.getNodeName());

            Element register = doc.getDocumentElement();
            Node child = register.getFirstChild();
            while (child != null)
            {
                String nodeName = child.getNodeName();
                log.info("Node: "+nodeName);
                if ("agentID".equals(nodeName))
                {
                    String agentIDStr = child.getFirstChild().getNodeValue();
                    log.info("Node Value: "+agentIDStr);

                    if (agentIDStr == null)
                    {
                        throw new IOException("Null Agent ID supplied.");
                    }

                    // The literal agentID cp marks a control-panel connection instead of a member
                    // number.
                    if ("cp".equals(agentIDStr))
                    {
                        log.info("Control panel connection received.");
                        setControlPanel(true);
                    }
                    else
                        agentID = Integer.parseInt(agentIDStr);
                }
                else if ("accountID".equals(nodeName))
                {
                    // An empty accountID ends the walk, so later children such as phash are not
                    // read, and the registration then fails unless an accountID was already set.
                    if (child.getFirstChild() == null) break;

                    String accountIDStr = child.getFirstChild().getNodeValue();
                    accountID = Integer.parseInt(accountIDStr);

                    // Switch to the account's logger.
                    try
                    {
                        // From here on this processor, and the connection when present, log to the
                        // account's logger; a failure keeps the current logger.
                        log = LoggerManager.getLogger(accountID);
                        if (c != null)
                        {
                            c.setLogger(log);
                        }
                    }
                    catch (Exception e)
                    {
                        log.info("Exception getting log for "+accountID);
                    }
                }
                else if ("phash".equals(nodeName))
                {
                    // Empty phash and loaded elements are skipped and the walk continues.
                    if (child.getFirstChild() == null) { child = child.getNextSibling(); continue; }
                    phash = child.getFirstChild().getNodeValue();
                }
                else if ("loaded".equals(nodeName))
                {
                    if (child.getFirstChild() == null) { child = child.getNextSibling(); continue; }
                    String loadedStr = child.getFirstChild().getNodeValue();
                    try
                    {
                        // A bad loaded value is only logged and does not fail the registration.
                        loaded = Long.parseLong(loadedStr);
                    }
                    catch (Exception e)
                    {
                        log.warning("Invalid loaded received: "+loadedStr);
                    }
                }
                child = child.getNextSibling();
            }
            log.info("Register: "+register);
        }
        catch (Exception e)
        {
            log.log(Level.SEVERE, "Could not process input", e);
            return false;
        }

        // -1 marks a value that was never supplied.
        if (accountID == -1 || (agentID == -1 && !isControlPanel()))
            return false;

        return true;
    }

    /**
     * True only when the account exists and its hash equals phash; a null phash never matches.
     */
    public static boolean validateAccount(Logger log, int accountID, String phash)
    {
        log.info("Validating against "+accountID);
        Account account = Account.get(accountID);
        if (account == null) return false;


        if (account.getHash().equals(phash))
            return true;
        return false;
    }

    /**
     * Resolves the member by ID within the account; a missing member, including one that could not
     * be created, fails. The member named LINE is checked against the account hash and any other
     * against its own hash, and on success the member is attached to the connection.
     */
    public static boolean validateAgent(Logger log, ActiveConnection c, int accountID, int agentID, String phash)
    {
        log.info("Validating against "+accountID+" agent "+agentID);
        Account account = Account.get(accountID);
        if (account == null) return false;

        ActiveMember agent = null;
        try
        {
            agent = (ActiveMember)QueueExec.getAgent(agentID, accountID);
        }
        catch (AgentNotCreatedException e)
        {}
        if (agent == null)
        {
            log.info("Agent not found.");
            return false;
        }

        if ("LINE".equals(agent.getName()))
        {
            // Note: this is insecure - page may be forged so that user can reg as agent #LINE
            if (validateAccount(log, accountID, phash))
            {
                c.setAgent(agent);
                return true;
            }
            else
                return false;
        }

        if (agent.checkHash(phash))
        {
            c.setAgent(agent);
            return true;
        }

        return false;
    }


    /**
     * The first message decides the connection: a policy reply, a rejection that cleans the
     * connection, or a registration. After a successful registration the loop reads and discards
     * input until receive throws, which is treated as the client leaving.
     */
    public void process(ClientConnection client) throws IOException
    {
        c = (ActiveConnection)client;
        String s = c.receive();
        log.info("Active Connection Received");
        log.info("Received: "+s);

        if ("<policy-file-request/>".equals(s))
        {
            log.info("Sending policy.");
            // Fixed policy permitting access from any domain to any port; the connection is closed
            // right after, without registration.
            String policy = "<?xml version=\"1.0\"?><!DOCTYPE cross-domain-policy SYSTEM \"http://www.macromedia.com/xml/dtds/cross-domain-policy.dtd\"><!-- Policy file for xmlsocket://www.sample-host.example --><cross-domain-policy><allow-access-from domain=\"*\" to-ports=\"*\" /></cross-domain-policy>";
            c.send(policy);
            c.clean();
            return;
        }

        if (!process(s))
        {
            c.clean();
            return;
        }

        if (!isControlPanel())
        {
            if (!validateAgent(log, c, accountID, agentID, phash))
            {
                c.clean();
                return;
            }
        }
        else
        {
            if (!validateAccount(log, accountID, phash))
            {
                c.clean();
                return;
            }
            // Create client and stick it in Account ConnectionPool.
            Account.registerControlPanel(accountID, c);
        }

        try
        {
            while (true)
            {
                s = c.receive();
            }
        }
        catch (Exception e)
        {
            // Expected
            log.info("Left receive loop. Closing socket.");
        }
        c.clean();
    }

    /**
     * Parses a sample registration directly; with no connection set the logger switch skips
     * setLogger, and the result is not checked.
     */
    public static void main(String[] args)
    {
        ActiveProcessor processor = new ActiveProcessor();
        processor.process("<register><agentID>717</agentID><accountID>2</accountID></register>");
    }

    public boolean isControlPanel()
    {
        return isControlPanel;
    }

    public void setControlPanel(boolean isControlPanel)
    {
        this.isControlPanel = isControlPanel;
    }
}
