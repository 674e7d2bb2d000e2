/*
 * Builds one process-wide SSL context from a key store file and exposes its client and server
 * socket factories through static fields. The static init loads the key store into key managers,
 * pairs them with a trust manager that hands each check to the platform default, and stores the
 * context and factories. Callers must run init, either directly or through the instance init that
 * reads SecureSettings, before connect or getSSLServerSocketFactory. needsInit reports whether
 * that has happened. connect opens a client socket, finishes its handshake, and uses the shared
 * instance to log when the handshake completes.
 */
package com.evdelix.orderlycalls.secure;

import com.evdelix.orderlycalls.base.Service;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ServerSocketFactory;
import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Each instance serves as a service and as the handshake listener that connect registers on every
 * client socket, where it logs the event.
 */
public class SecureConnectionService extends Service implements HandshakeCompletedListener {
	public void handshakeCompleted(HandshakeCompletedEvent event) {
		log.info("HANDSHAKE COMPLETED: " + event);
	}

	/**
	 * This is read on every trust callback, so switching it at runtime starts or stops certificate
	 * logging at once.
	 */
	public static boolean printCerts = false;

	static Logger log = Logger.getLogger("SecureConnection");

	private static SecureRandom random = null;

	static TrustingSSLManager trusting;
	public static SSLContext sslContext;
	public static SSLSocketFactory sslFact;
	public static SSLServerSocketFactory sslServerFact;

	static ArrayList incompleteHandshakers = new ArrayList();
	static long timeout = 10000;

	/**
	 * This is set by the settings constructor, by the instance init, or by the static init when
	 * none exists yet, and connect registers it as the handshake listener.
	 */
	static SecureConnectionService instance;

	static {
		try {
			log.log(Level.INFO, "Creating random.");
			random = SecureRandom.getInstance("SHA1PRNG");
		} catch (Exception e) {
			log.log(Level.SEVERE, "Cannot create secure random.", e);
		}
	}

	public SecureConnectionService() {
		super();
	}

	/**
	 * The newest service built from settings becomes the shared instance that every later connect
	 * reports handshakes to.
	 */
	public SecureConnectionService(SecureSettings settings) {
		super(settings);
		this.settings = settings;
		instance = this;
	}

	public static SecureConnectionService getInstance(SecureSettings settings) {
		return getInstance(settings, true);
	}

	public static SecureConnectionService getInstance(SecureSettings settings,
			boolean reuse) {
		return (SecureConnectionService) getInstance(
				SecureConnectionService.class, settings, reuse);
	}

	/**
	 * Logs the certificates when printCerts is set, then hands each check to the platform default
	 * trust manager; without one, every check throws and no issuers are accepted.
	 */
	private static class Trust implements X509TrustManager {
		private final X509TrustManager defaultTrust;

		public Trust() {
			log.info("Creating trust");
			defaultTrust = findDefaultTrust();
		}

		/**
		 * Initialising the factory with a null KeyStore makes it use the platform default trust
		 * store. This returns the first X509 manager, or null when none exists or creation fails.
		 */
		private static X509TrustManager findDefaultTrust() {
			try {
				TrustManagerFactory tmf = TrustManagerFactory
						.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init((KeyStore) null);
				for (TrustManager tm : tmf.getTrustManagers()) {
					if (tm instanceof X509TrustManager) {
						return (X509TrustManager) tm;
					}
				}
			} catch (GeneralSecurityException e) {
				log.log(Level.SEVERE, "Cannot create default trust manager.", e);
			}
			return null;
		}

		/**
		 * This is not a method of X509TrustManager, and it returns true in both branches.
		 */
		public boolean isClientTrusted(X509Certificate[] cert) {
			if (printCerts) {
				log.info("isClientTrusted");
				for (X509Certificate c : cert) {
					log.info("Cert: " + c);

				}return true;		}return true;
		}

		public boolean isServerTrusted(X509Certificate[] cert) {
			if (printCerts) {
				log.info("isServerTrusted");
				for (X509Certificate c : cert) {
					log.info("Cert: " + c);

				}return true;		}return true;
		}

		public X509Certificate[] getAcceptedIssuers() {
			if (printCerts) {
				log.info("getAcceptedIssuers");
			}
			if (defaultTrust == null) {
				return new X509Certificate[0];
			}
			return defaultTrust.getAcceptedIssuers();
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			if (printCerts) {
				log.info("checkClientTrusted");
				for (X509Certificate c : chain) {
					log.info("Cert: " + c);

				}
			}
			if (defaultTrust == null) {
				throw new CertificateException("No trust manager available");
			}
			defaultTrust.checkClientTrusted(chain, authType);
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			if (printCerts) {
				log.info("checkServerTrusted");
				for (X509Certificate c : chain) {
					log.info("Cert: " + c);

				}
			}
			if (defaultTrust == null) {
				throw new CertificateException("No trust manager available");
			}
			defaultTrust.checkServerTrusted(chain, authType);
		}
	}

	/**
	 * Created once at class load, so every SSLContext built here shares this single Trust and its
	 * default-trust lookup.
	 */
	private static final TrustManager[] trustManagers = new TrustManager[] { new Trust() };

	/**
	 * As an inner class it needs an enclosing SecureConnectionService, which is why the static
	 * init creates an instance before building it.
	 */
	class TrustingSSLManager {

		private final KeyManager[] keyManagers;

		public TrustingSSLManager(InputStream keyStoreStream,
				char[] keyStorePassword, String keyStoreType)
				throws GeneralSecurityException, IOException {

			// Load the key store from the given stream
			KeyStore keyStore = KeyStore.getInstance(keyStoreType);
			// The same password unlocks the store and, below, the private keys, so the key entries
			// must use the store password.
			keyStore.load(keyStoreStream, keyStorePassword);

			// normally the defaults are used
			KeyManagerFactory keyManagerFactory = KeyManagerFactory
					.getInstance(KeyManagerFactory.getDefaultAlgorithm());

			// Now we initialise the KeyManagerFactory with this KeyStore
			keyManagerFactory.init(keyStore, keyStorePassword);

			// And now get the KeyManagers
			keyManagers = keyManagerFactory.getKeyManagers();
		}

		public SSLContext getSSLContext() throws Exception {
			try {
				SSLContext result = SSLContext.getInstance("SSL");
				// A null random comes from the static initializer's failure case, and the default
				// source is used instead.
				result.init(keyManagers, trustManagers, random);
				return result;
			} catch (GeneralSecurityException e) {
				throw new Exception("Could not create the SSLContext", e);
			}
		}
	}

	public static boolean needsInit() {
		if (trusting == null) {
			return true;
		}		return false;
	}

	/**
	 * The stream is closed in finally even when loading fails. The context and both factories are
	 * assigned only after the key managers are built, and a missing file or a bad password
	 * propagates to the caller.
	 */
	public static void init(String keystorePath, String keystorePassword,
			String keystoreType) throws Exception {
		if (instance == null)
			instance = new SecureConnectionService();
		FileInputStream keystoreIn = new FileInputStream(new File(keystorePath));
		try {
			trusting = instance.new TrustingSSLManager(keystoreIn,
					keystorePassword.toCharArray(), keystoreType);
		} finally {
			keystoreIn.close();
		}
		sslContext = trusting.getSSLContext();
		sslFact = sslContext.getSocketFactory();
		sslServerFact = sslContext.getServerSocketFactory();
	}

	public static ServerSocketFactory getSSLServerSocketFactory()
			throws IOException {
		if (needsInit()) {
			throw new IOException(
					"Cannot get ServerSocketFactory - Service not initiated.");
		}		return sslServerFact;
	}

	/**
	 * sslFact is set only by init, so this needs a prior init. The timeout is in milliseconds and
	 * goes to Socket.connect, where 0 means wait indefinitely. startHandshake runs the handshake
	 * here, so certificate or protocol failures close the socket and are rethrown from this call,
	 * not from the first read.
	 */
	public static Socket connect(String host, int port, int timeout)
			throws Exception {
		SSLSocket outbound = null;
		try {
			if (outbound == null) {
				outbound = (SSLSocket) sslFact.createSocket();

				long now = System.currentTimeMillis();
				SocketAddress s = new InetSocketAddress(host, port);
				outbound.connect(s, timeout);
				long done = System.currentTimeMillis();
				System.out.println("Connection Time: " + (done - now));
				outbound.addHandshakeCompletedListener(instance);
				outbound.startHandshake();
			}			return outbound;
		} catch (Exception ioe) {
			if (outbound != null) {
				try {
					outbound.close();
				} catch (IOException closeError) {
				}
			}
			log.info(ioe.getMessage());ioe.printStackTrace();throw ioe;}	}

	/**
	 * Connects to a fixed endpoint, prints the first line the peer sends, and always closes the
	 * socket.
	 */
	public void test() {
		Socket outbound = null;
		try {
			outbound = connect("203.0.113.17", 5039, 10000);
			outbound.getOutputStream();
			InputStream in = outbound.getInputStream();
			LineNumberReader r = new LineNumberReader(new InputStreamReader(in));
			System.out.println(r.readLine());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (outbound != null) {
				try {
					outbound.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Errors are only printed, not rethrown, so a failed key store load leaves needsInit true and
	 * the factories unset.
	 */
	public void init() {
		instance = this;
		SecureSettings settings = (SecureSettings) getSettings();
		try {
			init(settings.getKeystorePath(), settings.getKeystorePassword(),
					settings.getKeystoreType());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isRunning() {
		return true;
	}

	public void shutdown() {
	}
}
