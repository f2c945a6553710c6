/*
 * Encrypts a payload and seals the result with a MAC, so that extract can later check it, decrypt
 * it and return it. generate and extract must use the same identifier and key. The identifier
 * prefix, timestamp and IV are stored in clear, the payload is encrypted, and the MAC covers all
 * of them. Every call derives its AES and HMAC keys afresh from the one stored key.
 */
package com.zenmetor.managed.api.token;

import com.zenmetor.managed.audit.BytesHandler;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Seals a payload into a token: identifier ‖ timestamp ‖ random IV ‖ AES-CBC encrypted payload ‖
 * HMAC-SHA256 over everything before it. The cipher and MAC keys are both derived from the given key.
 */
public class TokenGenerator {

    private static final String PROVIDER = "BC";
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final String MAC = "HmacSHA256";
    private static final int IV_LENGTH = 16;
    private static final int MAC_LENGTH = 32;

    static {
        Security.addProvider(new BouncyCastleProvider());
    }

    private final byte[] identifier;
    private final byte[] key;
    private final BytesHandler random;

    public TokenGenerator(final byte[] identifier, final byte[] key, final BytesHandler random) {
        // Copies the arrays, so later changes to the caller's arrays cannot alter the tokens.
        this.identifier = identifier.clone();
        this.key = key.clone();
        this.random = random;
    }

    public byte[] generate(final byte[] payload, final Date now)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException {
        // A fresh random IV for each token, so equal payloads give different ciphertext.
        final byte[] iv = new byte[IV_LENGTH];
        this.random.handleBytes(iv);
        final byte[] encrypted;
        try {
            // PKCS#5 padding rounds up to whole 16-byte blocks: a 10-byte payload encrypts to 16
            // bytes, and a 16-byte payload to 32.
            encrypted = this.cipher(Cipher.ENCRYPT_MODE, iv).doFinal(payload);
        } catch (final NoSuchPaddingException | InvalidAlgorithmParameterException | IllegalBlockSizeException
                | BadPaddingException e) {
            throw new GenerationException(this, "payload encryption failed", e);
        }
        // Example: a 4-byte identifier and a 10-byte payload give a body of 4+8+16+16 = 44 bytes,
        // and a 76-byte token once the MAC is added.
        final ByteBuffer body = ByteBuffer.allocate(this.identifier.length + Long.BYTES + IV_LENGTH + encrypted.length)
                .put(this.identifier).putLong(now.getTime()).put(iv).put(encrypted);
        final byte[] mac = this.mac(body.array());
        return ByteBuffer.allocate(body.capacity() + MAC_LENGTH).put(body.array()).put(mac).array();
    }

    public byte[] extract(final byte[] token, final Date now, final Long toleranceMillis)
            throws ExtractionException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException {
        final int header = this.identifier.length + Long.BYTES + IV_LENGTH;
        // The shortest possible token is the header plus the MAC with no ciphertext; anything
        // shorter would make the slices below fail.
        if (token.length < header + MAC_LENGTH) {
            throw new ExtractionException(this, "token too short");
        }
        final byte[] body = Arrays.copyOf(token, token.length - MAC_LENGTH);
        // The MAC is checked first, with a constant-time comparison, so no field of an
        // unauthenticated token is read.
        if (!MessageDigest.isEqual(Arrays.copyOfRange(token, body.length, token.length), this.mac(body))) {
            throw new ExtractionException(this, "token MAC mismatch");
        }
        if (!MessageDigest.isEqual(Arrays.copyOf(body, this.identifier.length), this.identifier)) {
            throw new ExtractionException(this, "token identifier mismatch");
        }
        final ByteBuffer buffer = ByteBuffer.wrap(body, this.identifier.length, body.length - this.identifier.length);
        final long timestamp = buffer.getLong();
        // A null tolerance disables expiry. Only the token's age is checked, so a timestamp later
        // than now passes. For example, with a tolerance of 60000, a token 60001 ms old is
        // rejected.
        if (toleranceMillis != null && now.getTime() - timestamp > toleranceMillis) {
            throw new ExtractionException(this, "token expired");
        }
        final byte[] iv = new byte[IV_LENGTH];
        buffer.get(iv);
        try {
            // Decrypts from the end of the header to the end of the body; an empty or damaged
            // ciphertext fails in the cipher and becomes an ExtractionException.
            return this.cipher(Cipher.DECRYPT_MODE, iv).doFinal(body, header, body.length - header);
        } catch (final NoSuchPaddingException | InvalidAlgorithmParameterException | IllegalBlockSizeException
                | BadPaddingException e) {
            throw new ExtractionException(this, "token decryption failed", e);
        }
    }

    private Cipher cipher(final int mode, final byte[] iv) throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, NoSuchPaddingException, InvalidAlgorithmParameterException {
        final Cipher cipher = Cipher.getInstance(CIPHER, PROVIDER);
        // The first 16 of the 32 derived bytes form an AES-128 key.
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(this.derive((byte) 1), 16), "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    private byte[] mac(final byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException {
        final Mac mac = Mac.getInstance(MAC, PROVIDER);
        // Uses all 32 derived bytes; this key differs from the cipher key because the purpose byte
        // differs.
        mac.init(new SecretKeySpec(this.derive((byte) 2), MAC));
        return mac.doFinal(data);
    }

    // Derives a separate key per purpose from the shared key.
    private byte[] derive(final byte purpose) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException {
        // HMAC-SHA256 of the single purpose byte under the stored key: purpose 1 feeds the cipher
        // and purpose 2 the MAC.
        final Mac mac = Mac.getInstance(MAC, PROVIDER);
        mac.init(new SecretKeySpec(this.key, MAC));
        return mac.doFinal(new byte[] {purpose});
    }
}
