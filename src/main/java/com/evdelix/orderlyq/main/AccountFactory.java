/*
 * Maps rows of the account table to Account objects and binds Account fields back as statement
 * parameters, using the parent caching factory for the queries themselves. init sets the select
 * column list and database name, runs the schema checks under a class-wide lock, then hands over
 * to the parent init. load reads columns in the same order as selectStr, and prepareForUpdate
 * binds parameters in that same order. All three must stay in step, because every column is
 * addressed by position, not by name.
 */
package com.evdelix.orderlyq.main;

import com.evdelix.formatting.Helper;
import com.evdelix.orderlycalls.OrderlyCalls;
import com.evdelix.util.CachingDatabaseObjectFactory;
import com.evdelix.util.DatabaseColumnIndex;
import com.evdelix.util.DatabaseObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;
import java.util.TimeZone;
import java.util.logging.Level;

public class AccountFactory extends CachingDatabaseObjectFactory{

    public AccountFactory(Class instanceClass) {
        super(instanceClass);
    }

    /**
     * Reads the 32 columns named in selectStr, in that order, starting at the column number held
     * in index.p. It then stores the position after the last column back into index.p, so a caller
     * can read further columns from the same row.
     */
    @Override
    public Account load(DatabaseObject obj, ResultSet rs, DatabaseColumnIndex index)
            throws SQLException {
        log.info("Loading "+obj.getID()+" from db");
        int p = index.p;
        Account account = (Account)obj;
        account.setLoading(account.isFlagLoading());
        account.setStatus(rs.getString(p++));
        account.setEmail(rs.getString(p++));
        account.setPassword(rs.getString(p++));
        account.setFirstName(rs.getString(p++));
        account.setLastName(rs.getString(p++));
        account.setAccount(rs.getString(p++));
        account.setAccountCode(rs.getString(p++));
        account.setAgentSuffix(rs.getString(p++));
        account.setAgentBar(rs.getInt(p++));
        account.setManagerUsername(rs.getString(p++));
        account.setManagerPassword(rs.getString(p++));
        account.setManagerIPAddress(rs.getString(p++));
        account.setManagerPort(rs.getInt(p++));
        account.setAgents(rs.getInt(p++));
        account.setAutoCreate(rs.getInt(p++));

        // A null time zone column leaves the account's existing time zone untouched. An
        // unrecognised ID comes back from TimeZone.getTimeZone as GMT.
        String timeZoneID = rs.getString(p++);
        if(timeZoneID!=null)
            account.setTimeZone(TimeZone.getTimeZone(timeZoneID));
        // getInt returns 0 for SQL NULL, so a NULL flag column reads as false. This matches
        // prepareForUpdate, which writes NULL for false.
        int allowBridgeInt = rs.getInt(p++);
        if(allowBridgeInt>0) account.setAllowBridge(true);
        else account.setAllowBridge(false);
        account.setMasqAgents(rs.getInt(p++));        
        account.setConnectSleep(rs.getInt(p++));
        account.setUseBridgeCmd(rs.getInt(p++));
        account.setHasOrderlyQ(rs.getInt(p++));
        account.setServer(rs.getString(p++));
        account.setIO(rs.getInt(p++));
        account.setUpdates(rs.getInt(p++));
        account.setUseSSL(rs.getInt(p++));
        account.setLastUpdate(rs.getTimestamp(p++));
        int x = rs.getInt(p++);        
        if(x>0) {
            account.setSharedClient(true);
        }else{
            account.setSharedClient(false);
        }
        account.setBillingEmail(rs.getString(p++));
        account.setBillingName(rs.getString(p++));
        x = rs.getInt(p++);
        if(x>0) {
            account.setHasDialler(true);
        }else{
            account.setHasDialler(false);
        }
        // Negative counts are stored as 0, so -1 becomes 0 while 2 is kept as 2.
        x = rs.getInt(p++);
        if(x>0) {
            account.setHasCSV(x);
        }else{
            account.setHasCSV(0);
        }
        x = rs.getInt(p++);
        if(x>0) {
            account.setHasAutoPause(x);
        }else{
            account.setHasAutoPause(0);
        }
        
        // The loading flag is cleared only after every column has been read. An SQLException
        // partway through leaves it as it was set before the reads.
        account.setLoading(false);
        account.setHasRow(true);
        index.p = p;
        return account;
    }

    /**
     * Binds the same 32 fields to parameters starting at p, in the order load reads them, and
     * returns the next free parameter index; with p = 1 it returns 33. Empty values are mostly
     * written as SQL NULL: null for strings, and zero or non-positive numbers or false flags for
     * integers. load then reads these back as null, 0 or false.
     */
    public int prepareForUpdate(PreparedStatement ps, DatabaseObject obj, int p)
            throws SQLException {
        Account account = (Account)obj;
        if(account.getStatus()==null) ps.setNull(p++, Types.VARCHAR);
        else ps.setString(p++, account.getStatus());
        if(account.getEmail()==null) ps.setNull(p++, Types.VARCHAR);
        else ps.setString(p++, account.getEmail());
        if(account.getPassword()==null) ps.setNull(p++, Types.VARCHAR);
        else ps.setString(p++, account.getPassword());
        if(account.getFirstName()==null) ps.setNull(p++, Types.VARCHAR);
        else ps.setString(p++, account.getFirstName());
        if(account.getLastName()==null) ps.setNull(p++, Types.VARCHAR);
        else ps.setString(p++, account.getLastName());
        if(account.getAccount()==null) ps.setNull(p++, Types.VARCHAR);
        else ps.setString(p++, account.getAccount());
        if(account.getAccountCode()==null) ps.setNull(p++, Types.VARCHAR);
        else ps.setString(p++, account.getAccountCode());
        if(account.getAgentSuffix()==null) ps.setNull(p++, Types.VARCHAR);
        else ps.setString(p++, account.getAgentSuffix());
        if(account.hasAgentBar()==0) {ps.setNull(p++, Types.INTEGER);
        } else ps.setInt(p++, account.hasAgentBar());
        if(account.getManagerUsername()==null) ps.setNull(p++, Types.VARCHAR);
        else ps.setString(p++, account.getManagerUsername());
        if(account.getManagerPassword()==null) ps.setNull(p++, Types.VARCHAR);
        else ps.setString(p++, account.getManagerPassword());
        if(account.getManagerIPAddress()==null) ps.setNull(p++, Types.VARCHAR);
        else ps.setString(p++, account.getManagerIPAddress());
        // A missing or non-positive manager port is written as 5038 rather than NULL. A port of 0
        // therefore reads back as 5038 on the next load.
        if(account.getManagerPort()<=0) ps.setInt(p++, 5038);
        else ps.setInt(p++, account.getManagerPort());
        if(account.hasAgents()==0) {ps.setNull(p++, Types.INTEGER);
        } else ps.setInt(p++, account.hasAgents());
        if(account.hasAutoCreate()==0) {ps.setNull(p++, Types.INTEGER);
        } else ps.setInt(p++, account.hasAutoCreate());
        if(account.getTimeZone()==null) ps.setNull(p++, Types.VARCHAR);
        else ps.setString(p++, account.getTimeZone().getID());
        if(!account.isAllowBridge()) ps.setNull(p++, Types.INTEGER);
        else ps.setInt(p++, 1);
        if(account.hasMasqAgents()<=0) ps.setNull(p++, Types.INTEGER);
        else ps.setInt(p++, account.hasMasqAgents());
        if(account.getConnectSleep()<=0) ps.setNull(p++, Types.INTEGER);
        else ps.setInt(p++, account.getConnectSleep());
        if(account.getUseBridgeCmd()<=0) ps.setNull(p++, Types.INTEGER);
        else ps.setInt(p++, account.getUseBridgeCmd());
        if(account.hasOrderlyQ()<=0) ps.setNull(p++, Types.INTEGER);
        else ps.setInt(p++, account.hasOrderlyQ());
        // Server is bound directly, with no null check, unlike the other string fields.
        ps.setString(p++, account.getServer());
        if(account.hasIO()<=0) ps.setNull(p++, Types.INTEGER);
        else ps.setInt(p++, account.hasIO());
        if(account.hasUpdates()<=0) ps.setNull(p++, Types.INTEGER);
        else ps.setInt(p++, account.hasUpdates());
        if(account.useSSL()<=0) ps.setNull(p++, Types.INTEGER);
        else ps.setInt(p++, account.useSSL());
        if(account.getLastUpdate()==null) ps.setNull(p++, Types.TIMESTAMP);
        else ps.setTimestamp(p++, account.getLastUpdate());

        if(account.hasSharedClient()) ps.setInt(p++, 1);
        else ps.setNull(p++, Types.INTEGER);
        
        if(account.getBillingEmail()!=null) ps.setString(p++, account.getBillingEmail());
        else ps.setNull(p++, Types.VARCHAR);
        if(account.getBillingName()!=null) ps.setString(p++, account.getBillingName());
        else ps.setNull(p++, Types.VARCHAR);
        if(account.hasDialler()) ps.setInt(p++, 1);
        else ps.setNull(p++, Types.INTEGER);
        if(account.hasCSV()>0) ps.setInt(p++, account.hasCSV());
        else ps.setNull(p++, Types.INTEGER);
        if(account.hasAutoPause()>0) ps.setInt(p++, account.hasAutoPause());
        else ps.setNull(p++, Types.INTEGER);
        
        return p;
    }

    /**
     * Passes each table, column name and SQL type to checkTable; some calls also pass a flag, a
     * default value or a where clause. tableName is set first because several checks use it. Any
     * failure is logged and rethrown so that init can leave initComplete false.
     */
    public void doTablesReal() throws Exception {
        try{
        tableName = "account";
        checkTable("orderlystats_acdqueue", "autopause", "int");
        checkTable(tableName, "hasautopause", "int");
        checkTable("orderlystats_agent_log", "logoutcode", "int", false);
        checkTable(tableName, "recordingbase", "varchar(1024)", false);
        checkTable("orderlystats_call", "recording", "varchar(1024)", false, null, "where entry>now()");
        checkTable("orderlystats_call", "wrapcode", "int", false, null, "where entry>now()");
        checkTable("orderlystats_call", "source", "int", false, null, "where entry>now()");
        checkTable("orderlystats_agent_log", "timesince", "float", false, null, "where login>now()");
        checkTable("orderlystats_notecode", "type", "int", false);
        checkTable("orderlystats_notecode", "acdqueues", "varchar(1024)", false);
        // The music column is checked only when Helper.trackMusic is set.
        if (Helper.trackMusic) {
            checkTable("orderlystats_call", "music", "float", false, null, "where entry>now()");
        }
        checkTable(tableName, "custom", "varchar(1024)", false);
        // These three checks pass Helper's default warning times as an extra argument.
        checkTable("orderlystats_acdqueue", "warntime", "int", false, Helper.defaultWarnTime);
        checkTable("orderlystats_acdqueue", "waitwarntime", "int", false, Helper.defaultWaitWarnTime);
        checkTable("orderlystats_acdqueue", "pausewarntime", "int", false, Helper.defaultPauseWarnTime);
        checkTable("orderlystats_acdqueue", "description", "varchar(1024)", false);
        checkTable("phone", "statsqueuename", "varchar(1024)", false);
        checkTable("phone", "statsgroupname", "varchar(1024)", false);
        }catch(Exception e) {
            log.log(Level.SEVERE, "Error running table checks", e);
            throw e;
        }
    }

    /**
     * Being static and synchronized, this locks on the AccountFactory class, so table checks from
     * all factory instances run one at a time.
     */
    synchronized static public void doTablesInner(AccountFactory fact) throws Exception
    {fact.doTablesReal();}

    public void doTables() throws Exception {doTablesInner(this);}

    /**
     * initComplete becomes true only if the table checks succeed, but super.init runs either way.
     * selectStr and dbName are set before it so the parent sees them.
     */
    public void init() {
        initComplete = false;
        log.info("AcoutFactory init");
        Helper.stack(log);
        // The column order here must match the read order in load and the bind order in
        // prepareForUpdate.
        selectStr = "status, email, password, firstname, lastname, account," +
    		" accountcode, agentsuffix, agentbar, managerusername, managerpassword," +
    		" manageripaddress, managerport, hasagents, autocreate, timezone," +
    		" allowbridge, masqagents, connectsleep,usebridgecmd, hasorderlyq," +
                " server,  hasio,hasupdates,usessl,lastupdate, sharedclient, billingemail," +
                " billingname, hasdialler, hascsv, hasautopause";
        dbName = Queue.DBNAME;
        try{
            doTables();
            initComplete = true;
        }catch(Exception e){
            log.log(Level.SEVERE, "Error running table checks", e);
        }
        super.init();
    }

    /**
     * Loads configuration from the given XML path, then fetches and prints every account matching
     * the email pattern in the where fragment.
     */
    public static void main(String args[]){
        OrderlyCalls.init("WEB-INF/OrderlyStatsSE.xml");
        AccountFactory aFactory = new AccountFactory(Account.class);
        Collection<Account> accounts = aFactory.getMany(" email like '%vendor.example'");
        System.out.println("ACCOUNTS: "+accounts);
    }
}
