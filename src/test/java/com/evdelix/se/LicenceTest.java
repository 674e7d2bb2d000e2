/*
 * Checks that with registration failing, checkLicence still marks ExecLauncher ready, and that
 * Daily.daily pulls raised limits back to 1 account, 2 agents and 0 seats.
 */
package com.evdelix.se;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evdelix.formatting.Helper;
import com.evdelix.orderlycalls.OrderlyCalls;
import com.evdelix.orderlycalls.base.Service;
import com.evdelix.orderlycalls.db.DatabaseService;
import com.evdelix.orderlycalls.db.DatabaseSettings;
import com.evdelix.orderlyq.realtime.ActiveMember;
import com.evdelix.orderlyq.realtime.ActiveMemberFactory;
import com.evdelix.phonedeployment.ExecLauncher;
import com.evdelix.se.deployment.Daily;
import com.evdelix.se.deployment.OrderlyStatsWebDeployer;
import com.evdelix.se.ui.LicenceManager;
import com.evdelix.util.DatabaseObjectFactory;

import org.junit.Test;

/** The licence server cannot be reached, so registration is refused and Daily keeps the unregistered limits. */
public class LicenceTest {

	@Test
	public void refusedLicenceKeepsUnregisteredLimits() throws Exception {
		DatabaseSettings ds = new DatabaseSettings();
		ds.setName(Helper.dbName);
		ds.setDriver("org.postgresql.Driver");
		ds.setUrl("jdbc:postgresql://localhost/orderly");
		ds.setUsername("orderly");
		ds.setPassword("orderly");
		// Registers the database under Helper.dbName for the licence classes; the finally block
		// removes it whatever the outcome.
		Service db = OrderlyCalls.createService(DatabaseService.class, ds);
		try {
			// Creates the ActiveMember factory only when none is registered yet, so it is not
			// registered twice.
			if (DatabaseObjectFactory.getDatabaseObjectFactory(ActiveMember.class) == null)
				new ActiveMemberFactory(ActiveMember.class);
			LicenceManager.init();
			try {
				// Any exception counts as the expected refusal; reaching fail means registration
				// succeeded.
				LicenceManager.registerNow("admin@localhost");
				fail("registration passed");
			} catch (Exception refused) {
			}
			assertFalse(LicenceManager.isRegistered());
			OrderlyStatsWebDeployer.checkLicence();
			assertTrue(ExecLauncher.ready);

			// Raises the limits first, so the asserts below show that daily reset them rather than
			// that they were never changed.
			ExecLauncher.maxAccounts = 10;
			ExecLauncher.maxAgents = 50;
			ExecLauncher.maxSeats = 5;
			new Daily().daily();
			assertEquals(1, ExecLauncher.maxAccounts);
			assertEquals(2, ExecLauncher.maxAgents);
			assertEquals(0, ExecLauncher.maxSeats);
		} finally {
			OrderlyCalls.removeService(db);
		}
	}
}
