-- account: Account, AccountFactory, ExecLauncher, se.deployment.OrderlyStatsWebDeployer, Helper, OrderlyStatsACDFactory, QueueFactory, OrderlyStats
CREATE TABLE account (
	id integer PRIMARY KEY,
	status varchar(1024),
	email varchar(1024),
	password varchar(1024),
	firstname varchar(1024),
	lastname varchar(1024),
	account varchar(1024),
	accountcode varchar(1024),
	agentsuffix varchar(1024),
	agentbar integer,
	managerusername varchar(1024),
	managerpassword varchar(1024),
	manageripaddress varchar(1024),
	managerport integer,
	hasagents integer,
	autocreate integer,
	timezone varchar(1024),
	allowbridge integer,
	masqagents integer,
	connectsleep integer,
	usebridgecmd integer,
	hasorderlyq integer,
	server varchar(1024),
	hasio integer,
	hasupdates integer,
	usessl integer,
	lastupdate timestamp with time zone,
	sharedclient integer,
	billingemail varchar(1024),
	billingname varchar(1024),
	hasdialler integer,
	hascsv integer,
	hasautopause integer,
	recordingbase varchar(1024),
	custom varchar(1024),
	hascustomreport integer
);

-- queue: Queue, QueueFactory, OrderlyStatsACDMonitor, EMailer, User, OrderlyStats
CREATE TABLE queue (
	id integer PRIMARY KEY,
	name varchar(1024),
	serving integer,
	request integer,
	turnon timestamp with time zone,
	turnoff timestamp with time zone,
	rate real,
	modserving timestamp with time zone,
	modrequest timestamp with time zone,
	modrate timestamp with time zone,
	target varchar(1024),
	secret varchar(1024),
	emailname varchar(1024),
	emailfrom varchar(1024),
	emailsubject varchar(1024),
	emailmessage text,
	smsmessage text,
	phoneratestrategy integer,
	phoneactivate integer,
	phoneactivatesize integer,
	phoneactivatewait double precision,
	phonehangup integer,
	phonehangupsize integer,
	phonehangupwait double precision,
	phonemusic varchar(1024),
	phoneextraprompt integer,
	phoneextraoffer integer,
	phoneextrasize integer,
	phoneextrawait double precision,
	phonejumpprompt integer,
	phonejumpoffer integer,
	phonejumpsize integer,
	phonejumpwait double precision,
	phonemobilepattern varchar(1024),
	phonetextavailable integer,
	phonetextprompt integer,
	phonetextoffer integer,
	phonetextsize integer,
	phonetextwait double precision,
	phonetextsend integer,
	phonetextdelay double precision,
	phonepersistnocall double precision,
	phonepersistaftercall double precision,
	phonerounding integer,
	ipaddress varchar(1024),
	phoneagents integer,
	phonesoundpath varchar(1024),
	phonemodel integer,
	phonetargetprobes integer,
	phoneunknownstrategy integer,
	phonecomforttime integer,
	phoneinitialwait double precision,
	queuetype integer,
	phonelongcomfortdelay integer,
	phoneoverduedelay integer,
	waitcap integer,
	atleast integer,
	hasdialler integer,
	comfortrotation integer,
	accountid integer
);

-- phone: Queue, QueueExec, AccountFactory
CREATE TABLE phone (
	queueid integer,
	accountid integer,
	request integer,
	status varchar(1024),
	kick timestamp with time zone,
	statsqueuename varchar(1024),
	statsgroupname varchar(1024)
);

-- email: EMailer
CREATE TABLE email (
	queueid integer,
	request integer,
	status varchar(1024),
	email varchar(1024)
);

-- invoice: Invoice, InvoiceFactory
CREATE TABLE invoice (
	id integer PRIMARY KEY,
	accountid integer,
	name varchar(1024),
	amount double precision,
	issued timestamp with time zone,
	due timestamp with time zone,
	status integer,
	lastreminder timestamp with time zone
);

-- users: User, UserFactory
CREATE TABLE users (
	id integer PRIMARY KEY,
	email varchar(1024),
	password varchar(1024),
	accountid integer,
	firstname varchar(1024),
	lastname varchar(1024),
	admin integer,
	agents integer,
	loggedoutpos integer
);

-- userqueue: User, OrderlyStats
CREATE TABLE userqueue (
	userid integer,
	accountid integer,
	queueid integer
);

-- orderlystats_agent: MemberFactory, OrderlyStatsACDMemberFactory, ActiveMemberFactory, ActiveMember, OrderlyStats
CREATE TABLE orderlystats_agent (
	id integer PRIMARY KEY,
	name varchar(1024),
	description varchar(1024),
	accountid integer,
	outboundcallerid varchar(1024),
	norelease integer,
	username varchar(1024),
	password varchar(1024),
	loginchannel varchar(1024),
	loginwrapuptime integer,
	loginackcall integer,
	device varchar(1024),
	status varchar(1024)
);

-- orderlystats_agent_log: OrderlyStatsACDMonitor, OrderlyStatsACDMember, AgentLog, OrderlyStats, AccountFactory
CREATE TABLE orderlystats_agent_log (
	agentid integer,
	accountid integer,
	login timestamp with time zone,
	logout timestamp with time zone,
	duration double precision,
	logoutcode integer,
	timesince double precision
);

-- orderlystats_call: OrderlyStatsACDMonitor, OrderlyStatsACDMember, OrderlyStatsACDMemberStats, Queue, OrderlyStats, AccountFactory
CREATE TABLE orderlystats_call (
	id serial PRIMARY KEY,
	callerid varchar(1024),
	entry timestamp with time zone,
	oqid integer,
	oqnumcalls integer,
	oqannounced double precision,
	oqentrypos integer,
	oqexitpos integer,
	oqholdtime double precision,
	acdcallid varchar(1024),
	acdentry timestamp with time zone,
	acdqueueid integer,
	acdagents integer,
	acdentrypos integer,
	acdexitpos integer,
	acdholdtime double precision,
	holdtime double precision,
	exit timestamp with time zone,
	agentid integer,
	talktime double precision,
	calltime double precision,
	callend timestamp with time zone,
	reason integer,
	wraptime double precision,
	acdsubqueueid integer,
	working integer,
	needed integer,
	accountid integer,
	ringingagentid integer,
	presented integer,
	ringtime double precision,
	notecode integer,
	note text,
	calledback integer,
	recording varchar(1024),
	music double precision,
	source integer,
	wrapcode integer
);

-- orderlystats_acdqueue: OrderlyStatsACDMonitor, OrderlyStatsACDMemberStats, ActiveFactory, Queue, Account, AccountFactory, User, OrderlyStats
CREATE TABLE orderlystats_acdqueue (
	id integer PRIMARY KEY,
	accountid integer,
	name varchar(1024),
	parentid integer,
	transfercontext varchar(1024),
	transferextension varchar(1024),
	popurl varchar(1024),
	autopause integer,
	warntime integer,
	waitwarntime integer,
	pausewarntime integer,
	description varchar(1024)
);

-- orderlystats_agentacdqueue: ActiveFactory, OrderlyStatsACDMember, Queue, OrderlyStats
CREATE TABLE orderlystats_agentacdqueue (
	accountid integer,
	agentid integer,
	acdqueueid integer,
	penalty integer,
	added timestamp with time zone
);

-- orderlystats_notecode: OrderlyStatsACDMonitor, Account, AccountFactory, OrderlyStats
CREATE TABLE orderlystats_notecode (
	id integer PRIMARY KEY,
	accountid integer,
	type integer,
	label varchar(1024),
	acdqueues varchar(1024)
);

-- cdr: CDR
CREATE TABLE cdr (
	accountcode varchar(1024),
	source varchar(1024),
	destination varchar(1024),
	destinationcontext varchar(1024),
	callerid varchar(1024),
	channel varchar(1024),
	destinationchannel varchar(1024),
	lastapplication varchar(1024),
	lastdata varchar(1024),
	starttime timestamp with time zone,
	answertime timestamp with time zone,
	endtime timestamp with time zone,
	duration integer,
	billableseconds integer,
	disposition varchar(1024),
	amaflags varchar(1024),
	uniqueid double precision,
	userfield varchar(1024),
	originator varchar(1024),
	rate double precision,
	accountid integer
);
