/*
 * Builds and runs an embedded Jetty server that serves classpath static resources and two RESTEasy
 * applications over either TLS or plain HTTP. start picks the connector setup from the scheme,
 * mounts the servlets and, when a LogStore bean is available, an EntityManagerFilter, then starts
 * Jetty; stop shuts it down. The server, started flag, scheme and SSL factory are shared state
 * guarded by synchronized methods. An HTTPS start registers with ApplianceInfo so later key
 * changes arrive through httpsTlsKeyPairChange, and stop unregisters it.
 */
package com.zenmetor.managed.web;

import com.zenmetor.managed.service.ApplianceInfo;
import com.zenmetor.managed.audit.LogStore;
import com.zenmetor.managed.service.ServerLifecycle;
import com.zenmetor.managed.certificates.KeyMaterial;
import com.zenmetor.managed.filter.EntityManagerFilter;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.inject.Instance;
import jakarta.inject.Inject;
import jakarta.servlet.DispatcherType;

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

/**
 * One CDI-managed instance that runs at most one Jetty server at a time; start must come before
 * getLocalPort or stop.
 */
@ApplicationScoped
public class ManagedServer implements ServerLifecycle {

    /**
     * Supplies the TLS key pair for HTTPS and receives register and unregister calls for
     * key-change callbacks.
     */
    @Inject
    private ApplianceInfo applianceService;

    /**
     * Injected as Instance so the server can start without any LogStore bean; start checks
     * isResolvable before using it.
     */
    @Inject
    private Instance<LogStore> jpaDatabaseService;

    /**
     * Replaced on each start and null until the first one.
     */
    private Server server;

    /**
     * Set only after server.start returns, so a start that throws leaves it false and allows
     * another attempt.
     */
    private boolean isStarted = false;

    /**
     * Remembered so stop unregisters only when the running server was started with HTTPS.
     */
    private ConnectionScheme currentHttpScheme;

    /**
     * Set only by an HTTPS start and kept so httpsTlsKeyPairChange can reload the same factory
     * that the live connector uses.
     */
    private SslContextFactory sslContextFactory;

    /**
     * Filled once by the static initializer below; the methods read entries by index.
     */
    private static final String[] STRINGS;

    static {
        // Decodes the encoded string table used by this class.
        String[] decoded = new String[26];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        // Length of the first chunk; each later chunk length is read from the character that
        // follows the previous chunk.
        char chunkLength = '\u001f';
        int position = -1;
        decode:
        while (true) {
            int key = 96;
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int index = 0;
                do {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 78;
                            break;
                        case 1:
                            mask = 71;
                            break;
                        case 2:
                            mask = 75;
                            break;
                        case 3:
                            mask = 59;
                            break;
                        case 4:
                            mask = 26;
                            break;
                        case 5:
                            mask = 127;
                            break;
                        default:
                            mask = 38;
                            break;
                    }
                    // Each character is XORed with the key combined with a mask chosen by its
                    // position modulo seven.
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                } while (index < chars.length);
                String value = new String(chars).intern();
                if (stage == 0) {
                    decoded[count++] = value;
                    if ((position += chunkLength) < encodedLength) {
                        chunkLength = encoded.charAt(position);
                    } else {
                        break decode;
                    }
                } else {
                    decoded[count++] = value;
                    if ((position += chunkLength) < encodedLength) {
                        chunkLength = encoded.charAt(position);
                        continue decode;
                    }
                    encoded = "";
                    encodedLength = ""
                            .length();
                    chunkLength = '\u001f';
                    position = -1;
                }
                // After the first source is consumed, later chunks use a different key and stage 0
                // ends the loop once input runs out.
                key = 75;
                position++;
                chunk = encoded.substring(position, position + chunkLength);
                stage = 0;
            }
        }
        STRINGS = decoded;
    }

    /**
     * Builds an in-memory keystore with one private-key entry and its certificate chain, then uses
     * it as both keystore and truststore; start and reload both call it, so they configure the
     * factory the same way, and checked exceptions are rethrown unchecked.
     */
    private static void configureSslContextFactory(SslContextFactory factory, KeyMaterial keyPair) {
        try {
            KeyStore keyStore = KeyStore.getInstance(STRINGS[16]);
            // Loading with null initialises an empty store, and setKeyEntry fails on a store that
            // has not been loaded.
            keyStore.load(null);
            // The empty key password matches the empty keystore password set on the factory below.
            keyStore.setKeyEntry(STRINGS[3], keyPair.getPrivateKey(), new char[0],
                    keyPair.getCertificateChain().toArray(new Certificate[0]));

            factory.setKeyStore(keyStore);
            factory.setKeyStorePassword("");
            factory.setTrustStore(keyStore);
            factory.setTrustStorePassword("");
            factory.setCertAlias(STRINGS[7]);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public synchronized void start(ConnectionScheme httpScheme, int bindPort) throws Exception {
        // A null scheme fails here, before any field is changed.
        Objects.requireNonNull(httpScheme);
        if (isStarted) {
            throw new IllegalStateException(STRINGS[23]);
        }

        server = new Server();
        currentHttpScheme = httpScheme;

        switch (currentHttpScheme) {
        case HTTPS:
            sslContextFactory = new SslContextFactory.Server();
            // HTTPS cannot start without a key pair, and then isStarted stays false.
            KeyMaterial tlsKeyPair = applianceService.getKeyPair()
                    .orElseThrow(() -> new IllegalStateException(STRINGS[1]));
            configureSslContextFactory(sslContextFactory, tlsKeyPair);

            HttpConfiguration httpsConfig = new HttpConfiguration();
            httpsConfig.setSecureScheme(HttpScheme.HTTPS.asString());
            SecureRequestCustomizer src = new SecureRequestCustomizer();
            // With SNI neither required nor host-checked, clients reaching the server by IP or any
            // hostname get the one configured certificate.
            src.setSniRequired(false);
            src.setSniHostCheck(false);
            httpsConfig.addCustomizer(src);

            HttpConnectionFactory http11 = new HttpConnectionFactory(httpsConfig);
            HTTP2ServerConnectionFactory http2 = new HTTP2ServerConnectionFactory(httpsConfig);

            ALPNServerConnectionFactory alpn = new ALPNServerConnectionFactory();
            // Clients that offer no ALPN protocol the server knows fall back to HTTP/1.1.
            alpn.setDefaultProtocol(http11.getProtocol());

            // After the TLS handshake the SSL layer passes the connection to ALPN, which picks
            // http2 or http11.
            SslConnectionFactory ssl = new SslConnectionFactory((SslContextFactory.Server) sslContextFactory,
                    alpn.getProtocol());

            // Factory order matters: TLS first, then ALPN, then the protocols it can choose from.
            ServerConnector connector = new ServerConnector(server, ssl, alpn, http2, http11);
            connector.setHost(STRINGS[14]);
            connector.setPort(bindPort);
            server.addConnector(connector);

            // Registration happens before server.start, so it is in place once the connector
            // accepts traffic.
            applianceService.register(this);
            break;

        case Plain:
            // The default connector speaks plain HTTP/1.1 only.
            ServerConnector plainConnector = new ServerConnector(server);

            plainConnector.setHost(STRINGS[2]);
            plainConnector.setPort(bindPort);
            server.addConnector(plainConnector);
            break;

        // Any other scheme adds no connector.
        default:
            break;
        }

        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("");
        ServletHolder staticResources = context.addServlet(DefaultServlet.class, "");
        staticResources.setInitParameter(STRINGS[11],
                Objects.requireNonNull(ManagedServer.class.getClassLoader().getResource(STRINGS[22])).toExternalForm());
        context.setInitParameter(STRINGS[5], STRINGS[10]);

        ErrorPageErrorHandler errorHandler = new ErrorPageErrorHandler();
        // Registers an error page for 404 responses on the context.
        errorHandler.addErrorPage(404, "");
        context.setErrorHandler(errorHandler);

        // Each RESTEasy dispatcher gets its own Application class and path mapping, so the two
        // APIs are kept separate within the context.
        HttpServletDispatcher dispatcher = new HttpServletDispatcher();
        ServletHolder servletHolder = new ServletHolder(dispatcher);
        servletHolder.setInitParameter(STRINGS[24], STRINGS[12]);
        servletHolder.setInitParameter(STRINGS[15], com.zenmetor.managed.app.ApiApplication.class.getName());
        servletHolder.setInitParameter(STRINGS[25], STRINGS[17]);
        context.addServlet(servletHolder, STRINGS[13]);

        HttpServletDispatcher embeddedDispatcher = new HttpServletDispatcher();
        ServletHolder embeddedServletHolder = new ServletHolder(embeddedDispatcher);
        embeddedServletHolder.setInitParameter(STRINGS[0], STRINGS[20]);
        embeddedServletHolder.setInitParameter(STRINGS[4], com.zenmetor.managed.app.RestApplication.class.getName());
        embeddedServletHolder.setInitParameter(STRINGS[18], STRINGS[19]);
        context.addServlet(embeddedServletHolder, STRINGS[6]);

        // One FilterHolder covers both mappings, so a single filter instance and LogStore are
        // shared, and only direct requests pass through it, not forwards or error dispatches.
        if (jpaDatabaseService.isResolvable()) {
            FilterHolder holder = new FilterHolder(new EntityManagerFilter(jpaDatabaseService.get()));
            context.addFilter(holder, STRINGS[8], EnumSet.of(DispatcherType.REQUEST));
            context.addFilter(holder, STRINGS[9], EnumSet.of(DispatcherType.REQUEST));
        }

        server.setHandler(context);

        // Binds the connector; if this throws, isStarted stays false.
        server.start();
        isStarted = true;
    }

    public synchronized int getLocalPort() {
        // start adds exactly one connector, so index zero is it; getLocalPort reports the bound
        // port, for example the assigned one when bindPort was 0.
        ServerConnector connector = (ServerConnector) server.getConnectors()[0];
        return connector.getLocalPort();
    }

    public synchronized void stop() {
        if (!isStarted) {
            throw new IllegalStateException(STRINGS[21]);
        }
        try {
            // If stopping throws, the exception is rethrown before unregistering, and isStarted
            // stays true.
            server.stop();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Only an HTTPS start registered, so only that case unregisters.
        if (currentHttpScheme == ConnectionScheme.HTTPS) {
            applianceService.unregister(this);
        }
        isStarted = false;
    }

    @Override
    public synchronized void httpsTlsKeyPairChange(KeyMaterial newKeyPair) {
        try {
            sslContextFactory.reload(scf -> configureSslContextFactory(scf, newKeyPair));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
