-- Rows for the statistics tests and the stats.jsp check: accounts 940 (timezone UTC) and 941 (another account, never counted).
delete from orderlystats_call where accountid in (940,941);
delete from orderlystats_agent_log where accountid in (940,941);
delete from orderlystats_agentacdqueue where accountid in (940,941);
delete from orderlystats_agent where accountid in (940,941);
delete from orderlystats_acdqueue where accountid in (940,941);
delete from orderlystats_notecode where accountid in (940,941);
delete from userqueue where accountid in (940,941);
delete from users where accountid in (940,941);
delete from queue where id in (94001,94002,94003);
delete from account where id in (940,941);
insert into account (id, email, password, timezone, hasagents, hascsv) values (940, 'stats940@example.com', 'pw940', 'UTC', 1, 1);
insert into account (id, email, password, timezone, hasagents, hascsv) values (941, 'stats941@example.com', 'pw941', 'UTC', 1, 1);
-- sub-users: 9401 sees sales only, 9402 sales and INBOUND (there only the calls of agents in sales)
insert into users (id, email, password, accountid, firstname, lastname, admin, agents) values (9401, 'sub940@example.com', 'subpw', 940, 'Sub', 'User', 0, 0), (9402, 'sub2940@example.com', 'sub2pw', 940, 'Sub', 'Two', 0, 0);
insert into queue (id, name, accountid) values (94001, 'sales', 940), (94002, 'support', 940), (94003, 'INBOUND', 940);
insert into userqueue (userid, accountid, queueid) values (9401, 940, 94001), (9402, 940, 94001), (9402, 940, 94003);
insert into orderlystats_acdqueue (id, accountid, name) values (94001, 940, 'sales'), (94002, 940, 'support'), (94003, 940, 'INBOUND'), (94101, 941, 'sales');
insert into orderlystats_agent (id, name, accountid) values (94001, 'Agent/1001', 940), (94002, 'Agent/1002', 940), (94101, 'Agent/1001', 941);
insert into orderlystats_agentacdqueue (accountid, agentid, acdqueueid) values (940, 94001, 94001), (940, 94002, 94002), (941, 94101, 94101);
insert into orderlystats_notecode (id, accountid, type, label) values (94001, 940, 0, 'Sale'), (94011, 940, 1, 'Lunch'), (94021, 940, 2, 'EndShift'), (94031, 940, 3, 'Ext200');
-- calls: entry, exit (answered or left) and callend; holdtime = exit-entry, talktime = callend-exit
insert into orderlystats_call (accountid, acdqueueid, callerid, entry, acdentry, exit, callend, agentid, ringingagentid, acdholdtime, holdtime, talktime, calltime, reason, wraptime, notecode, wrapcode, acdentrypos, acdexitpos, presented) values
 (940, 94001, '0101', '2026-03-02 09:10:00+00', '2026-03-02 09:10:00+00', '2026-03-02 09:10:20+00', '2026-03-02 09:12:00+00', 94001, 94001, 20, 20, 100, 120, 1, 10, 94001, 94011, 1, 1, 1),
 (940, 94001, '0102', '2026-03-02 09:40:00+00', '2026-03-02 09:40:00+00', '2026-03-02 09:40:40+00', '2026-03-02 09:45:40+00', 94001, 94001, 40, 40, 300, 340, 0, 20, null, null, 2, 1, 1),
 (940, 94001, '0103', '2026-03-02 10:05:00+00', '2026-03-02 10:05:00+00', '2026-03-02 10:06:00+00', null, null, null, 60, 60, null, 60, null, null, null, null, 1, 1, null),
 (940, 94001, '0104', '2026-03-03 14:00:00+00', '2026-03-03 14:00:00+00', '2026-03-03 14:00:10+00', '2026-03-03 14:01:00+00', 94001, 94001, 10, 10, 50, 60, 1, 0, null, null, 1, 1, 1),
 (940, 94001, '0105', '2026-03-03 14:30:00+00', '2026-03-03 14:30:00+00', '2026-03-03 14:30:30+00', null, null, null, 30, 30, null, 30, 4, null, null, null, 1, 1, null),
 (940, 94002, '0201', '2026-03-02 09:20:00+00', '2026-03-02 09:20:00+00', '2026-03-02 09:20:15+00', '2026-03-02 09:23:35+00', 94002, 94002, 15, 15, 200, 215, 0, 0, null, null, 1, 1, 1),
 (940, 94002, '0202', '2026-03-03 11:00:00+00', '2026-03-03 11:00:00+00', '2026-03-03 11:01:30+00', null, null, null, 90, 90, null, 90, null, null, null, null, 1, 1, null),
 (940, 94003, '0301', '2026-03-02 12:00:00+00', '2026-03-02 12:00:00+00', '2026-03-02 12:00:05+00', '2026-03-02 12:01:05+00', 94001, 94001, 5, 5, 60, 65, 0, 0, null, null, 1, 1, 1),
 (940, 94003, '0302', '2026-03-02 13:00:00+00', '2026-03-02 13:00:00+00', '2026-03-02 13:00:05+00', '2026-03-02 13:02:05+00', 94002, 94002, 5, 5, 120, 125, 0, 0, null, null, 1, 1, 1),
 (941, 94101, '0101', '2026-03-02 09:30:00+00', '2026-03-02 09:30:00+00', '2026-03-02 09:46:40+00', '2026-03-02 10:03:20+00', 94101, 94101, 1000, 1000, 1000, 2000, 0, 0, null, null, 1, 1, 1);
insert into orderlystats_agent_log (agentid, accountid, login, logout, duration, logoutcode) values
 (94001, 940, '2026-03-02 08:00:00+00', '2026-03-02 12:00:00+00', 14400, 94021),
 (94001, 940, '2026-03-03 13:00:00+00', '2026-03-03 17:00:00+00', 14400, null),
 (94002, 940, '2026-03-02 09:00:00+00', '2026-03-02 10:00:00+00', 3600, null),
 (94002, 940, '2026-03-05 09:00:00+00', '2026-03-05 10:00:00+00', 3600, null),
 (94101, 941, '2026-03-02 09:00:00+00', '2026-03-02 10:00:00+00', 3600, null);
