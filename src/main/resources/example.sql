-- Example data for the Server Edition (loaded by "bash db.sh example"): one account whose
-- Asterisk is the stand-in on this machine (stubs/AsteriskStandIn.java, 127.0.0.1:5038,
-- manager/secret), its queue "support" (stubs/scenario-basic.txt) and two agents.
-- agentbar=1: the live agent bar (ActiveFactory, ActiveMember); autocreate=1: queues that
-- appear on a PBX reload get rows; hasio=1: direct inbound and outbound calls are monitored.
INSERT INTO account (id, status, email, password, firstname, lastname, account, accountcode,
	agentbar, managerusername, managerpassword, manageripaddress, managerport, hasagents, autocreate,
	timezone, hasio, usessl)
VALUES (1, 'C', 'admin@localhost', 'admin', 'Example', 'Admin', 'example', 'example',
	1, 'manager', 'secret', '127.0.0.1', 5038, 1, 1,
	'UTC', 1, 0);

INSERT INTO queue (id, name, accountid) VALUES (1, 'support', 1);

INSERT INTO orderlystats_agent (id, name, description, accountid) VALUES
	(1, 'SIP/200', 'Alice Jones', 1),
	(2, 'SIP/201', 'Bob Smith', 1);
