/*
 * Stores licence bytes in one file and serves them as a base64 data URL, implementing the storage
 * hooks of SignedConfigSource. The constructor makes sure an installation id file exists, writing
 * a generated id on first run, and reads it back as the key id.
 */
package com.zenmetor.managed.audit;

import com.zenmetor.managed.otp.IdGenerator;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

/**
 * Keeps the signed licence in the file "license" of the data folder. The key that checks its signature is
 * handed in by the caller; the installation id the licence is bound to is made once and kept in "installation-id".
 */
public class FileLicenseStore extends SignedConfigSource {

    private final Path licenseFile;
    private final String keyId;

    public FileLicenseStore(final byte[] publicKey, final Path dataFolder, final BytesHandler bytesHandler) {
        super(publicKey);
        this.licenseFile = dataFolder.resolve("license");
        final Path idFile = dataFolder.resolve("installation-id");
        try {
            if (!Files.exists(idFile)) {
                Files.createDirectories(dataFolder);
                // Written only when the file is missing, so the id stays fixed for the
                // installation.
                Files.writeString(idFile, IdGenerator.generateId(bytesHandler), StandardCharsets.UTF_8);
            }
            // Read back even right after writing, and trimmed so stray whitespace in the file does
            // not change the id.
            this.keyId = Files.readString(idFile, StandardCharsets.UTF_8).trim();
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String getKeyId() {
        return keyId;
    }

    /**
     * The stored licence as a data URL, or null when none is installed.
     */
    @Override
    public String getLicenseData() {
        final byte[] signed = this.loadStoredBytes();
        // For example, bytes 01 02 03 give data:application/octet-stream;base64,AQID.
        return signed == null ? null : "data:application/octet-stream;base64," + Base64.getEncoder().encodeToString(signed);
    }

    @Override
    protected byte[] loadStoredBytes() {
        try {
            // A missing file means no licence is installed and yields null rather than an error.
            return Files.exists(licenseFile) ? Files.readAllBytes(licenseFile) : null;
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    protected void storeBytes(final byte[] signed) {
        try {
            Files.createDirectories(licenseFile.getParent());
            Files.write(licenseFile, signed);
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
