/*
 * Verifies a signed license document against a fixed public key and turns it into a ManagedState.
 * parseConfig picks a line from the input and decodes it from URL-safe Base64 into a Typesafe
 * Config. It then removes the signature field, inserts this source's key id, renders the rest as
 * formatted JSON and checks a signature over those bytes. Subclasses supply persistence and the
 * key id. decodeState parses, then stores and caches, while createState loads the stored bytes
 * once, lazily. The public methods synchronize on the instance, which guards the initialized flag
 * and the cached state.
 */
package com.zenmetor.managed.audit;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigRenderOptions;
import com.typesafe.config.ConfigValueFactory;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.security.SignatureException;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;

public abstract class SignedConfigSource implements StateCodec {

    private final PublicKeyHolder publicKey;

    /**
     * Set once createState has tried to load stored bytes, whether or not they parsed.
     */
    protected boolean initialized;
    /**
     * Last successfully parsed state; stays null until a valid document is loaded or decoded.
     */
    protected ManagedState cached;

    private static final String[] strings;

    static {
        final String[] decoded = new String[15];
        final int count = decode(decoded, 0, "", (char) 32, 43);
        decode(decoded, count, "", (char) 11, 10);
        strings = decoded;
    }

    public SignedConfigSource(final byte[] publicKey) {
        // The key bytes are copied, so later changes to the caller's array do not affect
        // verification.
        this.publicKey = new PublicKeyHolder(Arrays.copyOf(publicKey, publicKey.length));
        this.initialized = false;
        this.cached = null;
    }

    // Decodes a table of length-prefixed strings; each char is XOR-ed with the key and a rotating mask.
    private static int decode(final String[] out, int count, final String data, char length, final int key) {
        int pos = -1;
        while (true) {
            pos++;
            final char[] chars = data.substring(pos, pos + length).toCharArray();
            int index = 0;
            do {
                chars[index] = (char) (chars[index] ^ (key ^ mask(index)));
                index++;
            } while (index < chars.length);
            out[count++] = new String(chars).intern();
            pos += length;
            if (pos >= data.length()) {
                return count;
            }
            length = data.charAt(pos);
        }
    }

    private static int mask(final int index) {
        switch (index % 7) {
        case 0:
            return 32;
        case 1:
            return 109;
        case 2:
            return 109;
        case 3:
            return 77;
        case 4:
            return 57;
        case 5:
            return 13;
        default:
            return 22;
        }
    }

    private ManagedState parseConfig(final byte[] signed) throws InvalidLicenseException {
        final String keyId = this.getKeyId();
        try {
            final String configB64 = new String(signed, StandardCharsets.UTF_8).lines()
                    .filter(cb -> ! cb.startsWith(""))
                    .findFirst()
                    .orElse(null);
            // Input with no line that passes the filter is rejected before any decoding.
            if (configB64 == null) throw new InvalidLicenseException(strings[10]);
            byte[] configBin = {};
            try {
                // The document body uses the URL-safe Base64 alphabet, while the signature below
                // uses the standard one; swapping the decoders rejects valid input.
                configBin = Base64.getUrlDecoder().decode(configB64);
            } catch (final IllegalArgumentException e) {
                throw new InvalidLicenseException(strings[2], e);
            }
            final Config config = ConfigFactory.parseString(new String(configBin));
            // The signed bytes are the JSON re-rendered with formatting and without comments, so
            // the signer must produce byte-identical output from the same Config. The key id is
            // inserted from getKeyId rather than read from the document, which ties a license to
            // this source's key.
            final String configNoSig = config.withoutPath(strings[8]).withValue(strings[9], ConfigValueFactory.fromAnyRef(keyId)).root().render(ConfigRenderOptions.defaults().setComments(false).setFormatted(true).setJson(true).setOriginComments(false));
            final String sigB64 = config.getString(strings[12]);
            byte[] sigBin = {};
            try {
                sigBin = Base64.getDecoder().decode(sigB64);
            } catch (final IllegalArgumentException e) {
                throw new InvalidLicenseException(strings[2], e);
            }
            // A missing algorithm or provider, or a rejected key, is a setup error and becomes an
            // unchecked RuntimeException below rather than an InvalidLicenseException.
            final Signature signature = Signature.getInstance(strings[6], strings[11]);
            signature.initVerify(this.publicKey);
            signature.update(configNoSig.getBytes(StandardCharsets.UTF_8));
            // A false verify means a bad signature; a SignatureException means the signature bytes
            // could not be processed. Both end as InvalidLicenseException.
            if (! signature.verify(sigBin)) throw new InvalidLicenseException(strings[3]);
            // Missing or mistyped fields throw ConfigException, which is reported as an invalid
            // license; the expiry is read as epoch milliseconds.
            return ManagedState.builder()
                    .withName(config.getString(strings[14]))
                    .withToken(config.getString(strings[1]))
                    .withSecret(config.getString(strings[13]))
                    .withExpiry(Instant.ofEpochMilli(config.getLong(strings[5])))
                    .withRetryCount(config.getInt(strings[4]))
                    .withTimeout(config.getInt(strings[7]))
                    .build();
        } catch (final NoSuchAlgorithmException | NoSuchProviderException | InvalidKeyException e) {
            throw new RuntimeException(e);
        } catch (final SignatureException e) {
            throw new InvalidLicenseException(strings[0], e);
        } catch (final ConfigException e) {
            throw new InvalidLicenseException(strings[2], e);
        }
    }

    protected abstract byte[] loadStoredBytes();
    protected abstract void storeBytes(byte[] signed);

    @Override
    public abstract String getKeyId();

    @Override
    public synchronized ManagedState parseState(final byte[] signed) throws InvalidLicenseException {
        return this.parseConfig(signed);
    }

    @Override
    public synchronized ManagedState decodeState(final byte[] signed) throws InvalidLicenseException {
        // Parsing comes first, so an invalid document throws before anything is stored or the
        // cache changes.
        final ManagedState state = this.parseState(signed);
        this.storeBytes(signed);
        this.cached = state;
        return this.cached;
    }

    @Override
    public synchronized ManagedState createState() {
        if (! this.initialized) {
            // The flag is set before loading, so stored bytes are read at most once even if they
            // fail to parse; after that, only decodeState can change the cache.
            this.initialized = true;
            final byte[] contents = this.loadStoredBytes();
            if (contents != null) {
                try {
                    this.cached = this.parseState(contents);
                } catch (final InvalidLicenseException e) {
                    // ignore invalid stored contents
                }
            }
        }
        // Returns null when nothing was stored or the stored bytes were invalid.
        return this.cached;
    }

}
