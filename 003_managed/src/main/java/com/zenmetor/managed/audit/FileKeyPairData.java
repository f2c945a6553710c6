/*
 * Loads a 64-byte secret block from the server-keys file, or on first run fills one through
 * BytesHandler and writes it there, then splits it into two 32-byte halves.
 */
package com.zenmetor.managed.audit;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * The two server secrets, made once with the BytesHandler and kept in the file "server-keys" of the data folder.
 */
public class FileKeyPairData implements KeyPairData {

    private static final int KEY_LENGTH = 32;

    private final byte[] publicKey;
    private final byte[] privateKey;

    public FileKeyPairData(Path dataFolder, BytesHandler bytesHandler) {
        Path file = dataFolder.resolve("server-keys");
        try {
            byte[] keys;
            // An existing file is reused as it is, so the keys stay the same across restarts.
            if (Files.exists(file)) {
                keys = Files.readAllBytes(file);
            } else {
                keys = new byte[2 * KEY_LENGTH];
                bytesHandler.handleBytes(keys);
                Files.createDirectories(dataFolder);
                Files.write(file, keys);
            }
            publicKey = Arrays.copyOfRange(keys, 0, KEY_LENGTH);
            privateKey = Arrays.copyOfRange(keys, KEY_LENGTH, 2 * KEY_LENGTH);
        } catch (IOException e) {
            // I/O errors are rethrown unchecked, so construction fails outright.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public byte[] getPublicKey() {
        // Returns a copy so callers cannot change the stored key.
        return publicKey.clone();
    }

    @Override
    public byte[] getPrivateKey() {
        return privateKey.clone();
    }
}
