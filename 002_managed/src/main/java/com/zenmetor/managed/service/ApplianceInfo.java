/*
 * Defines the appliance operations that resources call, implemented by DefaultApplianceService:
 * key pair storage, log file access, time servers, upgrades and local administrator login. Servers
 * join through register and are sent a new key pair only when reloadKeyPair runs.
 */
package com.zenmetor.managed.service;

import com.zenmetor.managed.certificates.KeyMaterial;

import jakarta.ws.rs.core.StreamingOutput;

import java.io.InputStream;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Optional;

/** The appliance the servers run on: its HTTPS key pair, log files, time servers, upgrades and local administrator. */
public interface ApplianceInfo {
    boolean isAppliance();

    String getVersion();

    Optional<KeyMaterial> getKeyPair();

    /**
     * In DefaultApplianceService this only writes files. Registered servers keep their old pair
     * until reloadKeyPair is called.
     */
    void saveKeyPair(KeyMaterial keyPair);

    /** Reads the saved key pair again and hands it to every registered server. */
    void reloadKeyPair();

    void register(ServerLifecycle server);

    void unregister(ServerLifecycle server);

    Collection<X509Certificate> getSystemTrustStore();

    /** The log files, as names relative to the log folder. */
    Collection<Path> listLogFiles();

    /**
     * DefaultApplianceService checks readability at call time, but copies the file only when the
     * returned StreamingOutput is written.
     */
    StreamingOutput readFile(Path file) throws LogFileException;

    /** Sends the file's lines to the channel, then each new line, polling every pollMillis until the channel closes. */
    void follow(Path file, long pollMillis, EventChannel channel);

    NtpConfig getNtpConfig();

    void applyNtp(NtpConfig config);

    Optional<String> getStagedVersion();

    void stage(InputStream upgrade) throws UpgradeException;

    void discardStaged();

    void applyUpgrade();

    boolean isLoginAllowed();

    boolean authenticate(String username, String password);
}
