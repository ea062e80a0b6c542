/*
 * Stand-in for the mail service the feedback goes through (SMTP over SSL with login on smtp.163.com:465), which
 * can't be had here: GreenMail's SMTP server, over SSL with GreenMail's own key and certificate, on 127.0.0.1:465
 * (reached through stubs/server/hosts), holding the feedback sender's account. It keeps what it receives.
 * The JVM's default SSL context is made to trust that certificate, so the app's SSL checks stay as they are.
 * The SSL server socket comes from that same context rather than from GreenMail's factory, whose extra cipher
 * suites the Conscrypt provider (put first by Robolectric) refuses.
 */
package com.melnetor.stub;

import com.icegreen.greenmail.Managers;
import com.icegreen.greenmail.server.AbstractServer;
import com.icegreen.greenmail.smtp.SmtpServer;
import com.icegreen.greenmail.util.DummySSLServerSocketFactory;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class StubMailServer {
	public static final int PORT = 465;
	private static SSLContext sSsl;
	private static GreenMail sMail;

	/** Starts the server once per JVM. */
	public static synchronized GreenMail start() throws Exception {
		if (sSsl == null) {
			KeyStore keys = ((DummySSLServerSocketFactory) DummySSLServerSocketFactory.getDefault()).getKeyStore();
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, "changeit".toCharArray());
			KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
			trust.load(null, null);
			trust.setCertificateEntry("greenmail", keys.getCertificate(keys.aliases().nextElement()));
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trust);
			sSsl = SSLContext.getInstance("TLS");
			sSsl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			SSLContext.setDefault(sSsl);
		}
		if (sMail == null) {
			sMail = new GreenMail(new ServerSetup(PORT, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS)) {
				@Override
				protected Map<String, AbstractServer> createServices(ServerSetup[] config, Managers managers) {
					Map<String, AbstractServer> services = new HashMap<String, AbstractServer>();
					services.put(config[0].getProtocol(), new SmtpServer(config[0], managers) {
						@Override
						protected ServerSocket openServerSocket() throws IOException {
							ServerSocket socket = sSsl.getServerSocketFactory().createServerSocket();
							socket.setReuseAddress(true);
							socket.bind(new InetSocketAddress(bindTo, setup.getPort()));
							return socket;
						}
					});
					return services;
				}
			};
			sMail.setUser("feedback-sender@mail.example", "feedback-sender@mail.example", "SMTP_PASSWORD_PLACEHOLDER");
			sMail.start();
		}
		return sMail;
	}

	public static synchronized void stop() {
		if (sMail != null) {
			sMail.stop();
			sMail = null;
		}
	}
}
