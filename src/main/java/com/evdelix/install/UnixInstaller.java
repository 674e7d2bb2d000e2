/*
 * Installs a bundled web application on a Unix host by unpacking a database archive, a Tomcat
 * archive and the application archive under orderlyHome, writing init and logrotate scripts,
 * creating the database and starting the service. install() runs these steps in a fixed order and
 * sets currentStep before each, so that abort can report where an exception arose. Most steps
 * first check whether their output already exists and skip if so, which lets a rerun continue a
 * partial install. External commands run through myWait, which echoes their output and turns a
 * nonzero exit into an exception; progress and failures are also posted to a log URL.
 */
package com.evdelix.install;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnixInstaller {
	/**
	 * When true, myWait echoes each line a child process prints and unzip prints each entry it
	 * extracts.
	 */
	boolean debug = true;
	final int BUFFER = 2048;
	String basePath;
	String orderlyHome;
	/**
	 * Default init directory; installInitScripts replaces it with the user's answer, and
	 * replaceTag, createDB and startTomcat all read it afterwards.
	 */
	String initd = "/etc/init.d";
	String tomcatFile = "apache-tomcat-7.0.35.tar.gz";
	String hsqlFile = "hsqldb-2.2.9.zip";
	String orderlystatsFile = "orderlystatsseAllInOneCore.tar.gz";
	String troveFile = "trove-3.0.3.jar";
	String sep = "------------------------------------------------------------------";
	/**
	 * Set before each install step and read only by abort, so an error message names the step that
	 * was running.
	 */
	String currentStep;
	String abortMessage;
	String installerVersion = "11.2a";

	/**
	 * Posts "installerVersion:message" as a URL-encoded form field to the address in the
	 * install.log system property. Every exception is swallowed, so a failed or unreachable log
	 * never interrupts the install.
	 */
	private void rlog(String message) {
		try {
			URL u = new URL(System.getProperty("install.log", "http://www.vendor.example/log.php"));
			HttpURLConnection conn = (HttpURLConnection) u.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			conn.setRequestProperty("User-Agent", "OrderlyStatsSE");

			// Do the post
			DataOutputStream printout = new DataOutputStream(
					conn.getOutputStream());
			String content = "email=&request="
					+ URLEncoder.encode(installerVersion + ":" + message,
							"UTF-8");
			printout.writeBytes(content);
			printout.flush();
			printout.close();

			// Read and discard the response
			DataInputStream is = new DataInputStream(conn.getInputStream());
			String lastStr = null;
			String useStr = null;

			String line;
			while ((line = is.readLine()) != null) {
			}
		} catch (Exception e) {

		}

	}

	public UnixInstaller(String basePath, String orderlyHome, String tomcatFile, String hsqlFile, String orderlystatsFile)
	{
		this.basePath = basePath;
		this.orderlyHome = orderlyHome;
		this.tomcatFile = tomcatFile;
		this.hsqlFile = hsqlFile;
		this.orderlystatsFile = orderlystatsFile;
	}

	/**
	 * Reports the failing step and exception on the console and to the remote log, then ends the
	 * JVM with status 1, so nothing after a failed step runs.
	 */
	public void abort(Exception e) {
		System.out.println("Error while " + currentStep + ":");
		System.out.println(e.getClass() + " " + e.getMessage());
		System.out
				.println("Aborting - please email this log to support@vendor.example for further assistance.");
		rlog("Error while " + currentStep + ": " + e.getClass() + " "
				+ e.getMessage());
		System.exit(1);
	}

	// higher is more desirable:
	// other IPv4 addresses
	// private IPv4 addresses (10.*, 192.*)
	// loopback IPv4 addresses (127.*)
	// IPv6 addresses
	// no address
	private static int desirability(String addr) {
		// A null address scores lowest, so the first real candidate always replaces the initial
		// null in getLocalHostAddress.
		if (addr == null)
			return 0;
		// A colon only appears in IPv6 text forms, so this separates IPv6 from IPv4 before the
		// prefix checks.
		if (addr.indexOf(":") != -1)
			return 1; // all IPv6 less desirable
		if (addr.startsWith("127."))
			return 2;
		if (addr.startsWith("10.") || addr.startsWith("192."))
			return 3;
		return 4;
	}

	public String testAddress(String one, String two) {
		int oneScore = desirability(one);
		int twoScore = desirability(two);
		if (oneScore > twoScore)
			return one;
		if (twoScore > oneScore)
			return two;
		int cmp = one.compareTo(two);
		if (cmp == 1)
			return two;
		return one;
	}

	/**
	 * Folds testAddress over every address of every network interface, starting from null, so the
	 * result is the best-scoring address found. Any exception while enumerating leaves whatever
	 * was found so far.
	 */
	public String getLocalHostAddress() {
		String ret = null;
		try {
			Enumeration<NetworkInterface> e1 = NetworkInterface
					.getNetworkInterfaces();
			while (e1.hasMoreElements()) {
				NetworkInterface ni = e1.nextElement();
				Enumeration<InetAddress> e2 = ni.getInetAddresses();
				while (e2.hasMoreElements()) {
					InetAddress ia = e2.nextElement();

					String cand = ia.getHostAddress();
					ret = testAddress(ret, cand);
				}
			}
		} catch (Exception e1) {
		}
		if (ret == null)
			ret = "Unknown";
		return ret;
	}

	public void sleep(long time) {
		try {
			Thread.sleep(time);
		} catch (Exception e) {
		}
	}

	/**
	 * Order matters: the database is unpacked before Tomcat because installTomcat links to the
	 * database jar, the application goes into Tomcat's webapps folder, and createDB and
	 * startTomcat run the init script whose directory is only chosen in installInitScripts.
	 */
	public void install() {
		boolean go = false;
		System.out.println("Continuing install.");
		try {
			rlog("Starting installer.");
			currentStep = "installing database";
			installDB();
			sleep(1000);
			System.out.println(sep);
			currentStep = "installing tomcat";
			installTomcat();
			sleep(1000);
			System.out.println(sep);
			currentStep = "installing OrderlyStats SE Core";
			installOrderlyStatsSE();
			sleep(1000);
			currentStep = "installing init scripts";
			installInitScripts();
			sleep(1000);
			currentStep = "creating orderlystats database";
			createDB();
			sleep(1000);
			currentStep = "starting tomcat";
			startTomcat();
			sleep(1000);
			currentStep = "advising user";
			rlog("installer complete.");
			System.out.println(sep);
			System.out.println("INSTALLATION COMPLETE");
			System.out.println();
			System.out
					.println("You can start or stop OrderlyStats SE with the following command:\n");
			System.out.println("/etc/init.d/orderlystatsse start/stop\n\n");
			System.out
					.println("We have already started OrderlyStats SE for you, so to start using\n");
			// getLocalHostAddress returns "Unknown" rather than null when no address is found,
			// which is replaced by the loopback address for the printed URL.
			String localAddress = getLocalHostAddress();
			if (localAddress == null || "Unknown".equals(localAddress)) {
				localAddress = "127.0.0.1";
			}
			System.out.println("OrderlyStats SE, please use your web browser to visit\n\n"
					+ "http://" + localAddress + ":8080/orderlystatsse\n");
			System.out.println();
		} catch (Exception e) {
			abort(e);
		}
	}

	public boolean createDB() throws Exception {
		// The data file's presence doubles as the "already done" check and as proof that makedb
		// succeeded.
		File f = new File(orderlyHome + "/hsqldb/data/orderlystats.data");
		if (f.exists()) {
			System.out.println("OrderlyStats Database exists - continuing.");
			return true;
		} else {
			System.out.print("Making OrderlyStats Database...");
			// Error output is merged into standard output here, so myWait's drain thread sees an
			// empty error stream.
			Process proc = new ProcessBuilder(initd + "/orderlystatsse",
					"makedb").redirectErrorStream(true).start();
			myWait(proc);
			System.out.println("Done.");
			sleep(1000);
			if (!f.exists()) {
				throw new IOException("Database not created - install failed.");
			}
		}
		return true;
	}

	/**
	 * Reads standard output on this thread while a second thread discards standard error, so
	 * neither pipe can fill and stall the child. Both streams are exhausted before waitFor, and
	 * any nonzero exit status becomes an IOException that install turns into an abort.
	 */
	public void myWait(Process proc) throws Exception {
		final InputStream es = proc.getErrorStream();
		Thread drain = new Thread() {
			public void run() {
				try {
					byte[] b = new byte[BUFFER];
					while (es.read(b) != -1) {
					}
				} catch (IOException e) {
				}
			}
		};
		drain.start();
		InputStream is = proc.getInputStream();
		LineNumberReader lnr = new LineNumberReader(new InputStreamReader(is));
		String line;
		while ((line = lnr.readLine()) != null) {
			if (debug) {
				System.out.println(line);
			}
		}
		drain.join();
		int status = proc.waitFor();
		if (status != 0) {
			throw new IOException("Command exited with status " + status);
		}
	}

	public boolean startTomcat() throws Exception {
		System.out.print("Starting OrderlyStats SE...");
		Process proc = Runtime.getRuntime().exec(initd + "/orderlystatsse start");
		myWait(proc);
		System.out.println("Done.");
		System.out.println();
		return true;
	}

	/**
	 * Prompts on the console and returns the raw line, or null at end of input; a read error ends
	 * the JVM with status 0. ElastixInstaller overrides this to return a fixed path without
	 * prompting.
	 */
	public String getInitScriptLocation(LineNumberReader lnr) {
		System.out.println(sep);
		System.out.println("INSTALL STARTUP SCRIPT");
		System.out.println();
		System.out
				.println("To continue, the installer must create a startup script in your system");
		System.out
				.println("start-up folder. On most Unix systems this is /etc/init.d but this can vary.");
		System.out
				.println("Please enter the correct location for these scripts,");
		System.out.println("or to accept the default location, just hit ENTER.");
		System.out.println();
		System.out.print("Init script location (/etc/init.d): ");
		String input = null;
		try {
			input = lnr.readLine();
		} catch (Exception e) {
			System.exit(0);
		}
		return input;
	}

	public String getLogrotateScriptLocation(LineNumberReader lnr) {
		System.out.println(sep);
		System.out.println("INSTALL LOGROTATE HOUSEKEEPING SCRIPT");
		System.out.println();
		System.out
				.println("OrderlyStats SE creates log files that need to be rotated on a regular basis.");
		System.out
				.println("We can install a combined logrotate script for this. Please enter your");
		System.out
				.println("logrotate script directory, or to accept the default location, just hit ENTER.");
		System.out.println();
		System.out.print("Logrotate script location (/etc/logrotate.d): ");
		String input = null;
		try {
			input = lnr.readLine();
		} catch (Exception e) {
			System.exit(0);
		}
		return input;
	}

	public boolean installInitScripts() throws Exception {
		LineNumberReader lnr = new LineNumberReader(new InputStreamReader(
				System.in));

		String input = getInitScriptLocation(lnr);
		// Null, empty, "y" and "yes" (in any case) all mean the default directory.
		if (input == null || "".equals(input) || "y".equals(input.toLowerCase())
				|| "yes".equals(input.toLowerCase()))
			input = "/etc/init.d";
		// initd must be set before createFile so that the INITD tag in the script template expands
		// to the chosen directory.
		initd = input;
		createFile(basePath + "/installer/unix/init.d/orderlystatsse", initd
				+ "/orderlystatsse");

		input = getLogrotateScriptLocation(lnr);
		if (input == null || "".equals(input) || "y".equals(input.toLowerCase())
				|| "yes".equals(input.toLowerCase()))
			input = "/etc/logrotate.d";
		String logrotated = input;
		// The logrotate script is written with mode 644 rather than the 755 used for the init
		// script.
		createFile(basePath + "/installer/unix/logrotate.d/orderlystatsse",
				logrotated + "/orderlystatsse", 644);

		return true;
	}

	/**
	 * Extracts each entry under destPath, creating directories with mkdir only, so an archive must
	 * list a directory before the files inside it.
	 */
	public void unzip(String zip, String destPath) throws Exception {
		BufferedOutputStream dest = null;
		FileInputStream fis = new FileInputStream(zip);
		ZipInputStream zis = new ZipInputStream(
				new BufferedInputStream(fis));
		ZipEntry entry;
		while ((entry = zis.getNextEntry()) != null) {
			if (entry.isDirectory()) {
				File d = entryFile(destPath, entry.getName());
				d.mkdir();
				continue;
			}
			if (debug)
				System.out.println("Extracting: " + entry);
			int count;
			byte data[] = new byte[BUFFER];
			// write the files to the disk
			FileOutputStream fos = new FileOutputStream(entryFile(destPath,
					entry.getName()));
			dest = new BufferedOutputStream(fos, BUFFER);
			while ((count = zis.read(data, 0, BUFFER)) != -1) {
				dest.write(data, 0, count);
			}
			dest.flush();
			dest.close();
		}
		zis.close();
	}

	private static File entryFile(String destPath, String name)
			throws IOException {
		// Comparing canonical paths means an entry name containing ".." that resolves outside
		// destPath is rejected with an IOException instead of being written.
		File base = new File(destPath).getCanonicalFile();
		File f = new File(destPath + "/" + name);
		if (!f.getCanonicalFile().toPath().startsWith(base.toPath())) {
			throw new IOException("Archive entry " + name
					+ " is outside " + destPath);
		}
		return f;
	}

	public void untar(String tarGZ, String dest) throws Exception {
		// The command is passed as an argument array, so dest and tarGZ reach tar as single
		// arguments even if they contain spaces.
		Process proc = Runtime.getRuntime().exec(
				new String[] { "tar", "-C", dest, "-xvzf", tarGZ });
		myWait(proc);
	}

	public boolean installDB() throws Exception {
		if (!extractDB())
			return false;
		if (!initDB())
			return false;
		return true;
	}

	public boolean installOrderlyStatsSE() throws Exception {
		// Extracts into Tomcat's webapps folder, so installTomcat must have run first; the archive
		// is expected to create the orderlystatsse folder there.
		String osBasePath = orderlyHome + "/tomcat/webapps";
		File f = new File(osBasePath + "/orderlystatsse");
		if (f.exists()) {
			System.out
					.println("OrderlyStats SE folder  exists - continuing.");
			return true;
		} else {
			System.out.print("Extracting OrderlyStats SE...");
			untar(basePath + "/orderlystatsse/" + orderlystatsFile, osBasePath);
			System.out.println("Done.");
			sleep(1000);
			if (!f.exists()) {
				throw new IOException(
						"OrderlyStats SE folder not created - installation failed");
			}
		}
		return true;
	}

	public boolean installTomcat() throws Exception {
		String tcBasePath = orderlyHome + "/tomcat";
		File f = new File(tcBasePath);
		if (f.exists()) {
			System.out.println("Tomcat folder exists - continuing.");
			return true;
		} else {
			currentStep = "extracting tomcat archive";
			System.out.print("Extracting Tomcat...");
			untar(basePath + "/tomcat/" + tomcatFile, orderlyHome);
			System.out.println("Done.");
			String tomcatFolder = tomcatFile;
			// The folder the archive unpacks to is taken as the file name minus ".tar.gz", e.g.
			// "tc-x.tar.gz" unpacks to orderlyHome/tc-x, which is then renamed to
			// orderlyHome/tomcat.
			int i = tomcatFile.indexOf(".tar.gz");
			if (i != -1)
				tomcatFolder = tomcatFile.substring(0, i);
			tomcatFolder = orderlyHome + "/" + tomcatFolder;
			currentStep = "moving tomcat installation";
			f = new File(tomcatFolder);
			f.renameTo(new File(tcBasePath));
			// now install symbolic link to hsqldb lib
			currentStep = "creating symbolic link to hsqldb.jar driver archive";
			// The link target lives under orderlyHome/hsqldb, which extractDB created earlier in
			// install.
			Process proc = Runtime.getRuntime().exec(
					"ln -s " + orderlyHome
							+ "/hsqldb/lib/hsqldb.jar " + orderlyHome
							+ "/tomcat/lib/hsqldb.jar");
			myWait(proc);
			sleep(1000);
			f = new File(tcBasePath);
			if (!f.exists()) {
				currentStep = "tomcat installation";
				throw new IOException(
						"Tomcat folder not created - installation failed");
			}
		}
		return true;
	}

	/**
	 * Copies the database definition and server properties byte for byte; each copy is skipped if
	 * the target already exists.
	 */
	public boolean initDB() throws Exception {
		currentStep = "installing orderlystats database definition";
		copyFile(basePath + "/hsqldb/orderlystats.rc", orderlyHome
				+ "/hsqldb/data/orderlystats.rc");
		currentStep = "installing database server default properties";
		copyFile(basePath + "/hsqldb/server.properties", orderlyHome
				+ "/hsqldb/data/server.properties");
		return true;
	}

	public boolean createFile(String source, String target) throws Exception {
		return createFile(source, target, 755);
	}

	/**
	 * An existing target is left alone and also skips the chmod. Otherwise the source is copied
	 * line by line with "%%" tags expanded, then chmod runs with the digits as written, e.g. 755
	 * gives "chmod 755 target".
	 */
	public boolean createFile(String source, String target, int permissions)
			throws Exception {
		File s = new File(source);
		File t = new File(target);

		if (t.exists()) {
			System.out.println(target + " exists - continuing");
			return true;
		}

		System.out.println("Creating " + target);
		InputStream in = new FileInputStream(s);
		OutputStream out = new FileOutputStream(t);
		LineNumberReader lnr = new LineNumberReader(new InputStreamReader(in));
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(out));

		String line;
		while ((line = lnr.readLine()) != null) {
			line = replaceTag("%%", line);
			pw.println(line);
		}

		// Close the streams
		in.close();
		pw.flush();
		out.close();

		sleep(1000);
		if (!t.exists()) {
			throw new IOException(target
					+ " not created - installation failed.");
		}
		Process proc = Runtime.getRuntime().exec(
				"chmod " + permissions + " " + target);
		myWait(proc);
		sleep(1000);
		return true;
	}

	/**
	 * Replaces each sep-delimited tag with its value, unknown names becoming "CHANGE_ME". Example
	 * with orderlyHome "/opt/a": "HOME=%%ORDERLY_HOME%%/bin" becomes "HOME=/opt/a/bin". A lone
	 * opening sep with no closing one leaves the rest of the line unchanged.
	 */
	public String replaceTag(String sep, String line) {
		int slen = sep.length();
		int i;
		while ((i = line.indexOf(sep)) != -1) {
			int j = line.indexOf(sep, i + slen);
			if (j == -1) {
				return line;
			}
			String tagName = line.substring(i + slen, j);
			String tagValue = "CHANGE_ME";
			if ("ORDERLY_HOME".equals(tagName)) {
				tagValue = orderlyHome;
			} else if ("INITD".equals(tagName)) {
				tagValue = initd;
			}
			line = line.substring(0, i) + tagValue + line.substring(j + slen);
		}
		return line;
	}

	/**
	 * Unlike createFile, copies raw bytes with no tag expansion and sets no permissions.
	 */
	public boolean copyFile(String source, String target) throws Exception {
		File s = new File(source);
		File t = new File(target);

		if (t.exists()) {
			System.out.println(target + " exists - continuing");
			return true;
		}

		System.out.println("Creating " + target);
		InputStream in = new FileInputStream(s);
		OutputStream out = new FileOutputStream(t);

		// Transfer bytes from in to out
		byte[] buf = new byte[BUFFER];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
		return true;
	}

	public boolean testFileExists(String path) throws Exception {
		File f = new File(path);
		return f.exists();
	}

	public boolean extractDB() throws Exception {
		String dbBasePath = orderlyHome + "/hsqldb";
		if (testFileExists(dbBasePath)) {
			System.out
					.println("HypersonicSQL Database folder exists - continuing.");
			return true;
		} else {
			currentStep = "extracting database from archive";
			System.out.print("Extracting HypersonicSQL Database...");
			unzip(basePath + "/hsqldb/" + hsqlFile, orderlyHome);
			System.out.println("Done.");
			// The zip is expected to hold a top folder named like the archive minus ".zip", with
			// an hsqldb folder inside it; e.g. "db-x.zip" must yield orderlyHome/db-x/hsqldb.
			String hsqlFolder = hsqlFile;
			int i = hsqlFolder.indexOf(".zip");
			if (i != -1)
				hsqlFolder = hsqlFolder.substring(0, i);
			sleep(1000);
			File f = new File(orderlyHome + "/" + hsqlFolder + "/hsqldb");
			if (!f.exists()) {
				throw new IOException("Unzip of " + basePath + "/hsqldb/"
						+ hsqlFile + " failed.");
			}
			currentStep = "moving database installation folder";
			// The inner hsqldb folder is moved up to orderlyHome/hsqldb, leaving the wrapper
			// folder behind.
			f.renameTo(new File(dbBasePath));
			currentStep = "removing database temporary folder";
			f = new File(orderlyHome + "/" + hsqlFolder);
			// File.delete removes a directory only when it is empty, so the wrapper stays if the
			// archive held anything besides hsqldb.
			f.delete();
			sleep(1000);
			if (!testFileExists(dbBasePath)) {
				currentStep = "installing database";
				throw new IOException("Could not complete database install.");
			}
		}
		return true;
	}

	// usage: java UnixInstaller <basePath> <orderlyHome> <tomcatFile> <hsqlFile> <orderlystatsFile>

	public static void main(String[] args) {
		// Expects exactly five arguments in the order given above; fewer cause an
		// ArrayIndexOutOfBoundsException before install starts.
		UnixInstaller installer = new UnixInstaller(args[0], args[1], args[2], args[3], args[4]);
		installer.install();
	}
}
