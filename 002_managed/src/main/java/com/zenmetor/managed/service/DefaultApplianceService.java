/*
 * Implements both the appliance operations and the event-stream broadcaster over shared daemon
 * threads. One scheduled thread sends a timestamp to every registered sink every 15 seconds and
 * drops dead ones, and a cached pool runs one reader per followed log file. init must run first
 * because it resolves the three folders and builds the ApplianceSystem; shutdown stops both
 * executors and closes the remaining sinks. Every key pair read goes through getKeyPair, which
 * creates and saves a self-signed pair if none is stored, and reloadKeyPair pushes that result to
 * every registered server.
 */
package com.zenmetor.managed.service;

import com.zenmetor.managed.audit.BytesHandler;
import com.zenmetor.managed.audit.ConfigSource;
import com.zenmetor.managed.cert.CertificateKeyPair;
import com.zenmetor.managed.cert.CertificateUtils;
import com.zenmetor.managed.certificates.KeyConverter;
import com.zenmetor.managed.certificates.KeyMaterial;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The appliance service: keeps the HTTPS key pair in files in the folder the setting appliance.tlsDirectory names
 * (a self-signed one for localhost when none is stored),
 * reads and follows the log files of the folder appliance.logDirectory, keeps the event streams alive, and hands
 * the operating system's parts (time servers, upgrades, local administrator) to ApplianceSystem, which keeps its
 * state in the folder appliance.stateDirectory.
 */
@ApplicationScoped
public class DefaultApplianceService implements ApplianceInfo, SseBroadcaster {
    private static final Logger log = LoggerFactory.getLogger(DefaultApplianceService.class);
    /**
     * saveKeyPair writes and getKeyPair reads exactly these names inside tlsFolder.
     */
    private static final String CHAIN_FILE = "chain.der";
    private static final String KEY_FILE = "key.der";
    /**
     * Both the delay before the first heartbeat and the period between heartbeats.
     */
    private static final long HEARTBEAT_SECONDS = 15;
    private static final String SELF_SIGNED_HOST = "localhost";

    @Inject
    private ConfigSource settings;

    @Inject
    private BytesHandler bytesHandler;

    private Path tlsFolder;
    private Path logFolder;
    private ApplianceSystem system;
    /**
     * Copy-on-write sets let the heartbeat and reloadKeyPair iterate without locks while requests
     * add or remove members. Each write copies the backing array.
     */
    private final Set<ServerLifecycle> servers = new CopyOnWriteArraySet<>();
    private final Set<ClosableSink> sinks = new CopyOnWriteArraySet<>();
    /**
     * Daemon threads, so neither the heartbeat nor a follower keeps the JVM alive.
     */
    private final ThreadFactory daemons = runnable -> {
        final Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        return thread;
    };
    /**
     * A single thread, so heartbeat runs never overlap.
     */
    private final ScheduledExecutorService heartbeat = Executors.newSingleThreadScheduledExecutor(daemons);
    /**
     * Reuses idle threads and otherwise adds one per concurrent follow.
     */
    private final ExecutorService followers = Executors.newCachedThreadPool(daemons);

    @PostConstruct
    void init() {
        tlsFolder = folder("appliance.tlsDirectory", "tls");
        logFolder = folder("appliance.logDirectory", "logs");
        system = new ApplianceSystem(folder("appliance.stateDirectory", "appliance"));
        // The check short-circuits, so a closed sink gets no timestamp. An exception escaping this
        // task would stop every later run of a fixed-rate schedule.
        heartbeat.scheduleAtFixedRate(
                () -> sinks.removeIf(sink -> !sink.isOpen() || !sink.sendTimestamp(Instant.now())),
                HEARTBEAT_SECONDS, HEARTBEAT_SECONDS, TimeUnit.SECONDS);
    }

    private Path folder(String key, String fallback) {
        // When the key is absent, the relative fallback resolves against the working directory;
        // for example, tls becomes ./tls.
        return Path.of(settings.containsKey(key) ? settings.getValue(key) : fallback);
    }

    @PreDestroy
    void shutdown() {
        // shutdownNow interrupts followers sleeping in Thread.sleep, which ends their loops
        // through the catch and onError.
        heartbeat.shutdownNow();
        followers.shutdownNow();
        // Closes each remaining sink, then empties the set.
        sinks.forEach(ClosableSink::shutdown);
        sinks.clear();
    }

    @Override
    public void register(ClosableSink sink) {
        sinks.add(sink);
    }

    @Override
    public boolean isAppliance() {
        return system.isAppliance();
    }

    @Override
    public String getVersion() {
        // Reads the classpath resource on every call. An I/O failure becomes
        // IllegalStateException.
        try (InputStream in = DefaultApplianceService.class.getResourceAsStream("/version.properties")) {
            final Properties version = new Properties();
            version.load(in);
            return version.getProperty("version");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Optional<KeyMaterial> getKeyPair() {
        final Path chain = tlsFolder.resolve(CHAIN_FILE);
        final Path key = tlsFolder.resolve(KEY_FILE);
        // If either file is missing, a new self-signed pair for localhost replaces both, so a lone
        // chain or key file is overwritten.
        if (!Files.exists(chain) || !Files.exists(key)) {
            final CertificateKeyPair selfSigned = CertificateUtils.createSelfSigned(
                    bytesHandler, Instant.now(), "CN=" + SELF_SIGNED_HOST, List.of(SELF_SIGNED_HOST));
            // Saved first and read back below, so the first call returns what later calls will
            // read.
            saveKeyPair(new KeyMaterial(List.of(selfSigned.certificate()), selfSigned.privateKey()));
        }
        try (InputStream in = Files.newInputStream(chain)) {
            // generateCertificates reads every certificate in the concatenated DER file that
            // saveKeyPair wrote.
            final List<X509Certificate> certificates = CertificateFactory.getInstance("X.509").generateCertificates(in)
                    .stream().map(X509Certificate.class::cast).collect(Collectors.toList());
            // Never returns empty: failures throw IllegalStateException, so the Optional is always
            // present.
            return Optional.of(new KeyMaterial(certificates, KeyConverter.toPrivateKey(Files.readAllBytes(key))));
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Saves the chain as consecutive DER certificates and the key as PKCS#8 DER. */
    @Override
    public synchronized void saveKeyPair(KeyMaterial keyPair) {
        try {
            final ByteArrayOutputStream chain = new ByteArrayOutputStream();
            // Certificates are appended in the chain's order with no separators; each DER encoding
            // carries its own length.
            for (X509Certificate certificate : keyPair.certificateChain()) {
                chain.write(certificate.getEncoded());
            }
            // Creates the folder on the first save, including for the self-signed pair.
            Files.createDirectories(tlsFolder);
            Files.write(tlsFolder.resolve(CHAIN_FILE), chain.toByteArray());
            Files.write(tlsFolder.resolve(KEY_FILE), keyPair.privateKey().getEncoded());
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void reloadKeyPair() {
        // Going through getKeyPair means a missing pair is first replaced with a self-signed one,
        // which is then pushed to every registered server.
        getKeyPair().ifPresent(keyPair -> servers.forEach(server -> server.httpsTlsKeyPairChange(keyPair)));
    }

    @Override
    public void register(ServerLifecycle server) {
        servers.add(server);
    }

    @Override
    public void unregister(ServerLifecycle server) {
        servers.remove(server);
    }

    @Override
    public Collection<X509Certificate> getSystemTrustStore() {
        try {
            final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the JVM's default trust store.
            factory.init((KeyStore) null);
            return Arrays.stream(factory.getTrustManagers())
                    .filter(X509TrustManager.class::isInstance)
                    .flatMap(manager -> Arrays.stream(((X509TrustManager) manager).getAcceptedIssuers()))
                    .collect(Collectors.toList());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Collection<Path> listLogFiles() {
        try (Stream<Path> files = Files.list(logFolder)) {
            // Returns bare file names, so they can be passed straight back to readFile and follow.
            // Any name containing .log matches, for example app.log.1.
            return files.filter(Files::isRegularFile)
                    .map(Path::getFileName)
                    .filter(name -> name.toString().contains(".log"))
                    .collect(Collectors.toList());
        } catch (IOException e) {
            log.warn("cannot list the log folder {}", logFolder, e);
            // A missing or unreadable folder gives an empty list instead of an error.
            return List.of();
        }
    }

    @Override
    public StreamingOutput readFile(Path file) throws LogFileException {
        final Path path = logFolder.resolve(file);
        // Checked now, so a missing file fails the request before any bytes stream.
        if (!Files.isRegularFile(path) || !Files.isReadable(path)) {
            throw new LogFileException("cannot read " + file);
        }
        // The copy runs only when JAX-RS writes the response body.
        return out -> Files.copy(path, out);
    }

    @Override
    public void follow(Path file, long pollMillis, EventChannel channel) {
        final Path path = logFolder.resolve(file);
        followers.execute(() -> {
            // Opened on the worker thread, so a failure to open reaches the channel through
            // onError, not the caller.
            try (BufferedReader reader = Files.newBufferedReader(path)) {
                final List<String> lines = new ArrayList<>();
                String line;
                // Reads the whole existing file first and sends it as one list.
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
                channel.sendList(lines);
                // Each round sleeps pollMillis and then sends every line appended since. readLine
                // returns null at the current end and picks up new lines on the next round.
                while (channel.isOpen()) {
                    Thread.sleep(pollMillis);
                    // Checks isOpen before each line, so a closed channel stops the sending
                    // partway through a burst.
                    while (channel.isOpen() && (line = reader.readLine()) != null) {
                        channel.sendText(line);
                    }
                }
            } catch (Exception e) {
                // Any failure ends this follower, including the InterruptedException raised by
                // shutdownNow.
                channel.onError(e);
            }
        });
    }

    @Override
    public NtpConfig getNtpConfig() {
        // Time servers, upgrades and login pass unchanged to the ApplianceSystem built in init.
        return system.getNtpConfig();
    }

    @Override
    public void applyNtp(NtpConfig config) {
        system.applyNtp(config);
    }

    @Override
    public Optional<String> getStagedVersion() {
        return system.getStagedVersion();
    }

    @Override
    public void stage(InputStream upgrade) throws UpgradeException {
        system.stage(upgrade);
    }

    @Override
    public void discardStaged() {
        system.discardStaged();
    }

    @Override
    public void applyUpgrade() {
        system.applyUpgrade();
    }

    @Override
    public boolean isLoginAllowed() {
        return system.isLoginAllowed();
    }

    @Override
    public boolean authenticate(String username, String password) {
        return system.authenticate(username, password);
    }
}
