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

/** Job 18, the installers: the database unpacked and moved, the scripts written with their tags filled in. */
public class UnixInstallerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static void zip(File zip, String... names) throws Exception {
		ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip));
		for (String name : names) {
			z.putNextEntry(new ZipEntry(name));
			if (!name.endsWith("/")) z.write("jar".getBytes());
			z.closeEntry();
		}
		z.close();
	}

	static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
	}

	@Test
	public void installsDatabaseAndScripts() throws Exception {
		File base = tmp.newFolder("base"), home = tmp.newFolder("home"), etc = tmp.newFolder("etc");
		new File(base, "hsqldb").mkdirs();
		zip(new File(base, "hsqldb/hsqldb-2.7.4.zip"), "hsqldb-2.7.4/", "hsqldb-2.7.4/hsqldb/", "hsqldb-2.7.4/hsqldb/lib/",
				"hsqldb-2.7.4/hsqldb/lib/hsqldb.jar", "hsqldb-2.7.4/hsqldb/data/");
		write(new File(base, "hsqldb/orderlystats.rc"), "urlid orderlystats\n");
		write(new File(base, "hsqldb/server.properties"), "server.dbname.0=orderlystats\n");
		write(new File(base, "installer/unix/init.d/orderlystatsse"), "HOME=%%ORDERLY_HOME%% INITD=%%INITD%% X=%%OTHER%%\n");
		write(new File(base, "installer/unix/logrotate.d/orderlystatsse"), "%%ORDERLY_HOME%%/tomcat/logs/catalina.out {\n}\n");
		new File(etc, "init.d").mkdir();
		new File(etc, "logrotate.d").mkdir();

		UnixInstaller installer = new UnixInstaller(base.getPath(), home.getPath(), "apache-tomcat-7.0.109.tar.gz",
				"hsqldb-2.7.4.zip", "orderlystatsseAllInOneCore.tar.gz");
		assertTrue(installer.installDB());
		assertTrue(new File(home, "hsqldb/lib/hsqldb.jar").isFile());
		assertFalse(new File(home, "hsqldb-2.7.4").exists());
		assertEquals("urlid orderlystats\n", new String(Files.readAllBytes(new File(home, "hsqldb/data/orderlystats.rc").toPath())));

		InputStream in = System.in;
		System.setIn(new ByteArrayInputStream((etc + "/init.d\n" + etc + "/logrotate.d\n").getBytes()));
		try {
			assertTrue(installer.installInitScripts());
		} finally {
			System.setIn(in);
		}
		File init = new File(etc, "init.d/orderlystatsse");
		assertEquals("HOME=" + home + " INITD=" + etc + "/init.d X=CHANGE_ME\n", new String(Files.readAllBytes(init.toPath())));
		assertTrue(init.canExecute());
		assertEquals(home + "/tomcat/logs/catalina.out {\n}\n",
				new String(Files.readAllBytes(new File(etc, "logrotate.d/orderlystatsse").toPath())));
	}

	@Test
	public void refusesArchiveEntryOutsideTarget() throws Exception {
		File dest = tmp.newFolder("dest");
		File zip = tmp.newFile("evil.zip");
		zip(zip, "../evil.txt");
		UnixInstaller installer = new UnixInstaller(tmp.getRoot().getPath(), dest.getPath(), null, null, null);
		try {
			installer.unzip(zip.getPath(), dest.getPath());
			fail("entry outside the target was unpacked");
		} catch (java.io.IOException e) {
			assertTrue(e.getMessage().contains("outside"));
		}
		assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
	}
}
