/*
 * These tests drive UnixInstaller against a temporary base folder, a home folder and an etc
 * folder. The first test builds a small HSQLDB archive in the base folder and copies the real
 * files from the project's install/ folder next to it. It then checks that installDB unpacks the
 * database into home, and that installInitScripts writes the two scripts with home and the target
 * paths filled in. The second test checks that unzip refuses an entry whose path climbs out of the
 * target folder and writes nothing outside it.
 */
package com.evdelix.install;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The installers: the database unpacked and moved, the scripts written with their tags filled in. */
public class UnixInstallerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static void zip(File zip, String... names) throws Exception {
		ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip));
		for (String name : names) {
			z.putNextEntry(new ZipEntry(name));
			// Names ending in "/" become directory entries with no data; every other entry gets
			// the three bytes of "jar", enough for isFile checks.
			if (!name.endsWith("/")) z.write("jar".getBytes());
			z.closeEntry();
		}
		z.close();
	}

	/** A file that the project ships in install/, copied into the base folder. */
	static void copy(File base, String name) throws Exception {
		File to = new File(base, name);
		to.getParentFile().mkdirs();
		Files.copy(new File("install", name).toPath(), to.toPath());
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	@Test
	public void installsDatabaseAndScripts() throws Exception {
		File base = tmp.newFolder("base"), home = tmp.newFolder("home"), etc = tmp.newFolder("etc");
		new File(base, "hsqldb").mkdirs();
		zip(new File(base, "hsqldb/hsqldb-2.7.4.zip"), "hsqldb-2.7.4/", "hsqldb-2.7.4/hsqldb/", "hsqldb-2.7.4/hsqldb/lib/",
				"hsqldb-2.7.4/hsqldb/lib/hsqldb.jar", "hsqldb-2.7.4/hsqldb/data/");
		for (String name : new String[] { "hsqldb/orderlystats.rc", "hsqldb/server.properties",
				"installer/unix/init.d/orderlystatsse", "installer/unix/logrotate.d/orderlystatsse" })
			copy(base, name);
		new File(etc, "init.d").mkdir();
		new File(etc, "logrotate.d").mkdir();

		// The three archive names are the ones the installer looks for under base; only the HSQLDB
		// zip exists here, since only installDB and the scripts run.
		UnixInstaller installer = new UnixInstaller(base.getPath(), home.getPath(), "apache-tomcat-7.0.109.tar.gz",
				"hsqldb-2.7.4.zip", "orderlystatsseAllInOneCore.tar.gz");
		assertTrue(installer.installDB());
		assertTrue(new File(home, "hsqldb/lib/hsqldb.jar").isFile());
		// The versioned top folder of the zip must be gone, so its contents were moved up into
		// home/hsqldb rather than left nested.
		assertFalse(new File(home, "hsqldb-2.7.4").exists());
		assertEquals(read(new File("install/hsqldb/orderlystats.rc")), read(new File(home, "hsqldb/data/orderlystats.rc")));

		InputStream in = System.in;
		// installInitScripts reads two answers from standard input, one per line: the init.d
		// folder first, then the logrotate.d folder.
		System.setIn(new ByteArrayInputStream((etc + "/init.d\n" + etc + "/logrotate.d\n").getBytes()));
		try {
			assertTrue(installer.installInitScripts());
		} finally {
			System.setIn(in);
		}
		File init = new File(etc, "init.d/orderlystatsse");
		String script = read(init);
		// The script itself is the failure message, so a failed check shows which tag was left
		// unfilled.
		assertTrue(script, script.contains("\nORDERLY_HOME=" + home + "\n") && script.contains(etc + "/init.d/orderlystatsse")
				&& !script.contains("%%") && !script.contains("CHANGE_ME"));
		assertTrue(init.canExecute());
		assertTrue(read(new File(etc, "logrotate.d/orderlystatsse")).startsWith(home + "/tomcat/logs/catalina.out {\n"));
	}

	@Test
	public void refusesArchiveEntryOutsideTarget() throws Exception {
		File dest = tmp.newFolder("dest");
		File zip = tmp.newFile("evil.zip");
		zip(zip, "../evil.txt");
		// Only unzip runs here, so the three archive names can be null.
		UnixInstaller installer = new UnixInstaller(tmp.getRoot().getPath(), dest.getPath(), null, null, null);
		try {
			installer.unzip(zip.getPath(), dest.getPath());
			fail("entry outside the target was unpacked");
		} catch (java.io.IOException e) {
			assertTrue(e.getMessage().contains("outside"));
		}
		// The tmp root is one level above dest, where "../evil.txt" would have landed.
		assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
	}
}
