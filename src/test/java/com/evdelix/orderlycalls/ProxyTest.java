package com.evdelix.orderlycalls;

import static org.junit.Assert.*;

import com.evdelix.orderlycalls.asterisk.manager.ManagerClient;
import com.evdelix.test.StandIn;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.security.MessageDigest;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The AMI proxy and its login rules; SSL binds and SSL AMI connections. */
public class ProxyTest {
	static StandIn ami;
	static int port;

	@BeforeClass public static void up() throws Exception { port = StandIn.freePort(); ami = ContainerTest.standIn(port); }
	@AfterClass public static void down() { ami.stop(); }
	@After public void clean() { ContainerTest.stopAll(); }

	String proxy(String name, int bindPort, String ssl) {
		return "<OrderlyProxy name='" + name + "' processorClass='com.evdelix.orderlycalls.asterisk.manager.ProxyProcessor'>"
				+ "<Bind host='127.0.0.1' port='" + bindPort + "'" + ssl + "/>"
				+ "<ManagerClient name='" + name + "Up' host='127.0.0.1' port='" + port + "' username='manager' password='secret'/>"
				+ "<ProxyUser username='client' password='clientsecret'><Accept host='127.0.0.1'/></ProxyUser>"
				+ "<ProxyUser username='remote' password='remotesecret'><Accept host='192.0.2.1'/></ProxyUser>"
				+ "</OrderlyProxy>";
	}

	/** Sends text and reads until the reply holds the wanted text; returns what was read. */
	static String talk(Socket s, String send, String until) throws Exception {
		s.getOutputStream().write(send.getBytes());
		s.setSoTimeout(10000);
		InputStream in = s.getInputStream();
		StringBuilder sb = new StringBuilder();
		// Reads one byte at a time and checks for the wanted text before each read; it stops early
		// at end of stream, and a 10 s silence throws a read timeout.
		for (int c; !sb.toString().contains(until) && (c = in.read()) != -1;) sb.append((char) c);
		return sb.toString();
	}

	static String login(String user, String secret) {
		return "Action: Login\r\nUsername: " + user + "\r\nSecret: " + secret + "\r\nActionID: l1\r\n\r\n";
	}

	@Test public void clientThroughProxyGetsResponsesAndEvents() throws Exception {
		int p = StandIn.freePort();
		ContainerTest.start(proxy("p3", p, ""));
		Socket s = ContainerTest.connect(p);
		// Sending nothing just reads the proxy's greeting line.
		assertTrue(talk(s, "", "\n").startsWith("Asterisk Call Manager/1.1"));
		assertTrue(talk(s, login("client", "clientsecret"), "\r\n\r\n").contains("Authentication accepted"));
		String r = talk(s, "Action: Ping\r\nActionID: a7\r\n\r\n", "Ping: Pong");
		// The forwarded response ends its lines with "\n" alone; a CRLF line end would not contain
		// "a7\n".
		assertTrue(r, r.contains("ActionID: a7\n"));
		assertTrue(talk(s, "", "Event: Agentlogin").length() > 0);
		assertTrue(talk(s, "Action: Logoff\r\n\r\n", "Goodbye").contains("Response: Goodbye"));
		s.close();
	}

	@Test public void proxyRefusesWrongSecretAndUnlistedAddressTakesChallengeKey() throws Exception {
		int p = StandIn.freePort();
		ContainerTest.start(proxy("p3r", p, ""));
		// Cases: the right user with a wrong secret, a user whose address is not accepted, and a
		// user who is not configured.
		String[][] refused = { { "client", "wrong" }, { "remote", "remotesecret" }, { "nobody", "x" } };
		for (String[] u : refused) {
			Socket s = ContainerTest.connect(p);
			String r = talk(s, login(u[0], u[1]), "\r\n\r\n");
			assertTrue(u[0] + r, r.contains("Authentication failed"));
			// -1 shows that the proxy closed the connection after the failed login.
			assertEquals(-1, s.getInputStream().read());
			s.close();
		}
		Socket s = ContainerTest.connect(p);
		// The regex keeps only the digits after "Challenge: " in the response.
		String ch = talk(s, "Action: Challenge\r\nAuthType: MD5\r\n\r\n", "\r\n\r\n").replaceAll("(?s).*Challenge: (\\d+).*", "$1");
		// The key is the MD5 of challenge plus secret in lowercase hex; %032x restores leading
		// zeros that BigInteger drops, so a digest starting with 0x0a still gives 32 digits.
		String key = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest((ch + "clientsecret").getBytes())));
		String r = talk(s, "Action: Login\r\nAuthType: MD5\r\nUsername: client\r\nKey: " + key + "\r\n\r\n", "\r\n\r\n");
		assertTrue(r, r.contains("Authentication accepted"));
		s.close();
	}

	@Test public void sslBindAndSslManagerClient() throws Exception {
		// The port is in the keystore's name, and the old file is deleted, because keytool fails
		// if the alias already exists.
		File ks = new File(System.getProperty("java.io.tmpdir"), "orderly-test-" + port + ".p12");
		ks.delete();
		// keytool from the running JDK makes a self-signed RSA key pair in a PKCS12 store; exit
		// code 0 is required.
		Process k = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
				"-alias", "orderly", "-keyalg", "RSA", "-dname", "CN=localhost", "-keystore", ks.getPath(),
				"-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
		assertEquals(0, k.waitFor());
		ks.deleteOnExit();
		// the client side trusts the same self-signed certificate
		System.setProperty("javax.net.ssl.trustStore", ks.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		int p = StandIn.freePort();
		ContainerTest.start("<SecureConnectionService name='p6Ssl' keystorePath='" + ks.getPath()
				+ "' keystorePassword='changeit' keystoreType='PKCS12'/>" + proxy("p6", p, " useSSL='true'"));
		// Waits until the SSL bind listens before the client connects.
		ContainerTest.connect(p).close();
		ManagerClient mc = (ManagerClient) ContainerTest.start("<ManagerClient name='p6Mc' host='127.0.0.1' port='" + p
				+ "' username='client' password='clientsecret' useSSL='true'/>")[0];
		assertTrue(mc.isConnected());
		assertTrue(mc.connection instanceof javax.net.ssl.SSLSocket);
		assertEquals("Pong", mc.ping().getValue("Ping"));
	}
}
