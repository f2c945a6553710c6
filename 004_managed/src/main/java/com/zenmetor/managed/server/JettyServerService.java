/*
 * Runs an embedded Jetty server. start builds either a plain HTTP connector or a TLS connector
 * that negotiates HTTP/2 or HTTP/1.1 through ALPN, then one servlet context holding a
 * static-resource servlet, two RESTEasy applications and, when configured, a Jakarta WebSocket
 * endpoint. For HTTPS the service registers itself with the appliance service, so key material
 * changes arrive in httpsTlsKeyPairChange, which reloads the shared SslContextFactory in place.
 * stop unregisters it again. Every public method is synchronized on the instance, so start, stop,
 * port lookup and certificate reloads never interleave, and a second start without a stop in
 * between is rejected.
 */
package com.zenmetor.managed.server;

import com.zenmetor.managed.server.rest.config.ApiApplication;
import com.zenmetor.managed.server.rest.config.MfaApplication;
import com.zenmetor.managed.authentication.websocket.AuthenticationEndpoint;
import com.zenmetor.managed.filter.EntityManagerFilter;
import com.zenmetor.managed.service.ApplianceInfo;
import com.zenmetor.managed.audit.ConfigSource;
import com.zenmetor.managed.service.ServerLifecycle;
import com.zenmetor.managed.audit.LogStore;
import com.zenmetor.managed.certificates.KeyMaterial;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.inject.Instance;
import jakarta.inject.Inject;
import jakarta.servlet.DispatcherType;
import jakarta.ws.rs.core.Application;

import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.EnumSet;
import java.util.Objects;

import org.eclipse.jetty.alpn.server.ALPNServerConnectionFactory;
import org.eclipse.jetty.ee11.servlet.DefaultServlet;
import org.eclipse.jetty.ee11.servlet.ErrorPageErrorHandler;
import org.eclipse.jetty.ee11.servlet.FilterHolder;
import org.eclipse.jetty.ee11.servlet.ServletContextHandler;
import org.eclipse.jetty.ee11.servlet.ServletHolder;
import org.eclipse.jetty.ee11.websocket.jakarta.server.config.JakartaWebSocketServletContainerInitializer;
import org.eclipse.jetty.http.HttpScheme;
import org.eclipse.jetty.http2.server.HTTP2ServerConnectionFactory;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.jboss.resteasy.plugins.server.servlet.HttpServletDispatcher;

@ApplicationScoped
public class JettyServerService implements ServerLifecycle {

	@Inject
	private ApplianceInfo applianceService;

	@Inject
	private ConfigSource propertyStoreService;

	@Inject
	private Instance<LogStore> jpaDatabaseService;

	/**
	 * Replaced by each start; getLocalPort and stop read it, so both depend on start having run.
	 */
	private Server server;
	/**
	 * Set only after server.start() returns normally; a failed start leaves it false and a failed
	 * server.stop leaves it true.
	 */
	private boolean isStarted;
	/**
	 * Remembered so stop unregisters from the appliance service only when start registered.
	 */
	private ServerScheme currentHttpScheme;
	/**
	 * Assigned only on the HTTPS path; httpsTlsKeyPairChange reloads this same instance, which the
	 * live connector holds.
	 */
	private SslContextFactory sslContextFactory;
	private static final String[] strings;
	// Decodes the string table: two encoded sources, each a sequence of length-prefixed segments,
	// XORed with a rolling key and a per-source mask.
	static {
		// Sized for 22 entries; arrayIndex fills them in decode order and the methods below read
		// them by index.
		String[] tempStrings = new String[22];
		int[] keys = { 0x0f, 0x12, 0x04, 0x53, 0x2f, 0x4d, 0x73 };
		String encoded = "";
		int encodedLen = encoded.length();
		// Length of the first segment only; each later length is read from the encoded text
		// itself.
		int segmentLen = 2;
		int mask = 0x3e;
		boolean lastSource = false;
		int srcIndex = -1;
		int arrayIndex = 0;
		do {
			srcIndex++;
			String segment = encoded.substring(srcIndex, srcIndex + segmentLen);
			char[] chars = segment.toCharArray();
			int index = 0;
			do {
				int keyIndex = index % keys.length;
				// The key index restarts at zero for every segment, so equal text in two segments
				// encodes identically.
				chars[index] ^= mask ^ keys[keyIndex];
				index++;
			} while (index < chars.length);
			String decoded = new String(chars).intern();
			tempStrings[arrayIndex++] = decoded;
			srcIndex += segmentLen;
			// When text remains, the char at srcIndex is the next segment's length, and the
			// increment at the loop head skips past it.
			if (srcIndex < encodedLen) {
				segmentLen = encoded.charAt(srcIndex);
				continue;
			}
			if (lastSource) {
				break;
			}
			// Switches to the second source with its own first-segment length and mask; lastSource
			// ends the loop after it.
			encoded = "";
			encodedLen = encoded.length();
			srcIndex = -1;
			segmentLen = 7;
			mask = 0x3f;
			lastSource = true;
		} while (true);
		strings = tempStrings;
	}

	/**
	 * Builds an empty in-memory key store, loaded with no stream, that holds the private key and
	 * its chain under one alias with an empty password. The same store is given to the factory as
	 * both key store and trust store. It runs at start and inside reload, so it touches only the
	 * factory it is passed, and any failure is rethrown unchecked.
	 */
	private static void configureSslContextFactory(SslContextFactory sslContextFactory, KeyMaterial tlsKeyPair) {
		try {
			KeyStore ks = KeyStore.getInstance(strings[17]);
			char[] nocharArray = new char[0];
			ks.load(null);
			ks.setKeyEntry(strings[4], tlsKeyPair.getPrivateKey(), nocharArray, tlsKeyPair.getCertificateChain().toArray(new Certificate[0]));
			sslContextFactory.setKeyStore(ks);
			sslContextFactory.setKeyStorePassword("");
			sslContextFactory.setTrustStore(ks);
			sslContextFactory.setTrustStorePassword("");
			sslContextFactory.setCertAlias(strings[18]);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public synchronized void start(ServerScheme scheme, int port) throws Exception {
		if (isStarted) {
			throw new IllegalStateException(strings[5]);
		}

		// A new Server replaces the previous one on every call, including after a start that
		// failed.
		server = new Server();
		currentHttpScheme = scheme;
		switch (scheme) {
			case HTTP:
				final ServerConnector connector = new ServerConnector(server);
				connector.setHost(strings[15]);
				connector.setPort(port);
				server.addConnector(connector);
				break;
	
			case HTTPS:
				sslContextFactory = new SslContextFactory.Server();
				// HTTPS cannot start without key material; an empty Optional aborts before any
				// connector is added.
				final KeyMaterial tlsKeyPair = applianceService.getKeyPair().orElseThrow(() -> new IllegalStateException(strings[7]));
				configureSslContextFactory(sslContextFactory, tlsKeyPair);
				final HttpConfiguration httpConfiguration = new HttpConfiguration();
				httpConfiguration.setSecureScheme(HttpScheme.HTTPS.asString());
				final SecureRequestCustomizer secureRequestCustomizer = new SecureRequestCustomizer();
				// SNI is neither required nor checked against the Host header.
				secureRequestCustomizer.setSniRequired(false);
				secureRequestCustomizer.setSniHostCheck(false);
				httpConfiguration.addCustomizer(secureRequestCustomizer);
				final HttpConnectionFactory httpConnectionFactory = new HttpConnectionFactory(httpConfiguration);
				final HTTP2ServerConnectionFactory http2ConnectionFactory = new HTTP2ServerConnectionFactory(httpConfiguration);
				final ALPNServerConnectionFactory alpn = new ALPNServerConnectionFactory();
				// Clients that offer no ALPN protocol fall back to HTTP/1.1.
				alpn.setDefaultProtocol(httpConnectionFactory.getProtocol());
				final SslConnectionFactory sslConnectionFactory = new SslConnectionFactory((SslContextFactory.Server) sslContextFactory, alpn.getProtocol());

				// The order matters: TLS comes first, then ALPN, which hands each connection to
				// HTTP/2 or HTTP/1.1.
				final ServerConnector connector2 = new ServerConnector(server, sslConnectionFactory, alpn, http2ConnectionFactory, httpConnectionFactory);
				connector2.setHost(strings[20]);
				connector2.setPort(port);
				server.addConnector(connector2);
				// Registration routes key-pair changes to httpsTlsKeyPairChange.
				applianceService.register(this);
				break;

			default:
		}

		final ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("");
		final ServletHolder defaultHolder = context.addServlet(DefaultServlet.class, "");
		// Throws NullPointerException at startup if the resource is not on the classpath.
		final URL resourceBaseUrl = Objects.requireNonNull(ApiApplication.class.getClassLoader().getResource(strings[16]));
		defaultHolder.setInitParameter(strings[14], resourceBaseUrl.toExternalForm());
		context.setInitParameter(strings[3], strings[6]);
		final ErrorPageErrorHandler errorHandler = new ErrorPageErrorHandler();
		errorHandler.addErrorPage(404, "");
		context.setErrorHandler(errorHandler);
		// Each application gets its own dispatcher servlet and, when a LogStore bean exists, its
		// own filter.
		mountJaxRsApplication(context, strings[9], ApiApplication.class);
		mountJaxRsApplication(context, strings[21], MfaApplication.class);

		// Activate only if both feature flags are set.
		if (propertyStoreService.containsKey(strings[8]) && propertyStoreService.isEnabled(strings[1])) {
			JakartaWebSocketServletContainerInitializer.configure(context, (servletContext, container) -> {
				container.addEndpoint(AuthenticationEndpoint.class);
			});
		}
		server.setHandler(context);
		// If this throws, the exception propagates and isStarted stays false.
		server.start();
		isStarted = true;
	}

	private void mountJaxRsApplication(
		final ServletContextHandler context, 
		final String mountPoint, 
		final Class<? extends Application> mountApplicationClass
	) {
		// Each call creates a new dispatcher instance, so each application is served by its own
		// servlet.
		final ServletHolder jerseyHolder = new ServletHolder(new HttpServletDispatcher());
		jerseyHolder.setInitParameter(strings[12], mountPoint);
		jerseyHolder.setInitParameter(strings[19], mountApplicationClass.getName());
		jerseyHolder.setInitParameter(strings[10], strings[2]);
		context.addServlet(jerseyHolder, mountPoint + strings[13]);
		// isResolvable is true only when exactly one LogStore bean can be injected; otherwise
		// requests run with no EntityManagerFilter.
		if (jpaDatabaseService.isResolvable()) {
			final LogStore jpaDatabaseServiceInstance = jpaDatabaseService.get();
			// Limited to REQUEST dispatches, so forwards, includes and error dispatches such as
			// the 404 page bypass the filter.
			context.addFilter(new FilterHolder(new EntityManagerFilter(jpaDatabaseServiceInstance)), mountPoint + strings[0], EnumSet.of(DispatcherType.REQUEST));
		}
	}

	public synchronized int getLocalPort() {
		// Reads the first connector, the only one start adds. The returned port is the bound port,
		// which differs from the requested one when port 0 asked for any free port.
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	public synchronized void stop() {
		if (!isStarted) {
			throw new IllegalStateException(strings[11]);
		}
		// If server.stop throws, it is rethrown unchecked before isStarted is cleared or the
		// service is unregistered, so the instance still counts as started.
		try {
			server.stop();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		if (currentHttpScheme == ServerScheme.HTTPS) {
			applianceService.unregister(this);
		}
		isStarted = false;
	}

	@Override
	public synchronized void httpsTlsKeyPairChange(KeyMaterial tlsKeyPair) {
		try {
			// The factory's reload applies the new key and chain and restarts its SSL context, so
			// later handshakes on the running connector use them without a server restart.
			sslContextFactory.reload(ctxFactory -> {
				configureSslContextFactory(ctxFactory, tlsKeyPair);
			});
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
