/*
 * Stand-in for the appliance operating system: its time servers, the installation of upgrades and the login of
 * the local appliance administrator. This is not an appliance (isAppliance() is false). The time server settings
 * are kept in memory; a staged upgrade package (a jar whose manifest names its Implementation-Version) and the
 * local administrator's name and password (the files admin.name and admin.password; without them the local login
 * refuses) are kept in the folder it is given. Applying an upgrade has nothing to install into: it only drops the staged package.
 */
package com.zenmetor.managed.service;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.List;
import java.util.Optional;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

public class ApplianceSystem {
    private final Path folder;
    private NtpConfig ntpConfig = new NtpConfig(false, List.of());

    public ApplianceSystem(Path folder) {
        this.folder = folder;
    }

    public boolean isAppliance() {
        return false;
    }

    public synchronized NtpConfig getNtpConfig() {
        return ntpConfig;
    }

    public synchronized void applyNtp(NtpConfig config) {
        ntpConfig = config;
    }

    public synchronized Optional<String> getStagedVersion() {
        final Path staged = folder.resolve("upgrade.staged");
        if (!Files.exists(staged)) {
            return Optional.empty();
        }
        try (JarInputStream jar = new JarInputStream(Files.newInputStream(staged))) {
            final Manifest manifest = jar.getManifest();
            return Optional.ofNullable(manifest == null ? null : manifest.getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_VERSION));
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    public synchronized void stage(InputStream upgrade) throws UpgradeException {
        try {
            Files.createDirectories(folder);
            Files.copy(upgrade, folder.resolve("upgrade.staged"), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UpgradeException(e.getMessage());
        }
        if (getStagedVersion().isEmpty()) {
            discardStaged();
            throw new UpgradeException("not an upgrade package");
        }
    }

    public synchronized void discardStaged() {
        try {
            Files.deleteIfExists(folder.resolve("upgrade.staged"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void applyUpgrade() {
        discardStaged();
    }

    public boolean isLoginAllowed() {
        return true;
    }

    public boolean authenticate(String username, String password) {
        final Path nameFile = folder.resolve("admin.name");
        final Path file = folder.resolve("admin.password");
        try {
            if (username == null || password == null || !Files.exists(nameFile) || !Files.exists(file)) {
                return false;
            }
            final String expectedName = Files.readString(nameFile).strip();
            final String expected = Files.readString(file).strip();
            return !expectedName.isEmpty() && !expected.isEmpty()
                    && MessageDigest.isEqual(expectedName.getBytes(StandardCharsets.UTF_8), username.getBytes(StandardCharsets.UTF_8))
                    && MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), password.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return false;
        }
    }
}
