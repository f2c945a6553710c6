/*
 * Validates keystore settings by having CertificateInspector parse them for TLS server use, then
 * checking that the chain's leaf certificate matches a private key taken from the input or,
 * failing that, from the constructor. Each isValid call resets the result fields and fills them
 * from its own outcome, so getInspection and getAliases describe the latest call and are read
 * after it on the same instance. Messages and property paths come from a string table decoded at
 * class load.
 */
package com.zenmetor.managed.validation2;

import com.zenmetor.managed.app.certificates.CertificateInspector;
import com.zenmetor.managed.dto.KeystoreSettings;
import com.zenmetor.managed.app.web.dto.validation.ValidKeystoreSettings;
import com.zenmetor.managed.cert.CertificateUtils;
import com.zenmetor.managed.crypto.pki.CertificateParseException;
import com.zenmetor.managed.crypto.pki.KeyInspection;
import com.zenmetor.managed.crypto.pki.KeyUsage;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public class KeystoreSettingsValidator implements ConstraintValidator<ValidKeystoreSettings, KeystoreSettings> {

    private final static String[] strings;
    /**
     * Fallback key for inputs with none; null under the no-argument constructor, so the match
     * check then receives null.
     */
    private final PrivateKey storedPrivateKey;
    private KeyInspection inspection;
    private List<String> aliases = Collections.emptyList();

    public KeystoreSettingsValidator() {
        this(null);
    }

    public KeystoreSettingsValidator(PrivateKey storedPrivateKey) {
        this.storedPrivateKey = storedPrivateKey;
    }

    public Optional<KeyInspection> getInspection() {
        return Optional.ofNullable(inspection);
    }

    public List<String> getAliases() {
        return aliases;
    }

    @Override
    public boolean isValid(KeystoreSettings s, ConstraintValidatorContext context) {

        // Clears the previous call's results; the local declared below shadows the field, so the
        // field is written only on success.
        inspection = null;
        aliases = Collections.emptyList();

        final KeyInspection inspection;

        try {
            inspection = CertificateInspector.inspect(
                s.certificates,
                s.key,
                s.keystore,
                s.password,
                s.alias,
                KeyUsage.BROWSER_TLS_SERVER
            );
        } catch (CertificateParseException e) {
            // Keeps the aliases the exception reports; on every other outcome they stay empty.
            this.aliases = e.getAliases();
            addViolations(context, e.getMessage(), e.getPropertyPaths());
            return false;
        }

        final List c = inspection.getCertificates();
        if (c.isEmpty()) {
            // A chain with no certificates fails before any key is looked at.
            addViolations(context, KeystoreSettingsValidator.strings[0], Set.of(KeystoreSettingsValidator.strings[1]));
            return false;
        }

        PrivateKey k = inspection.getPrivateKey();
        if (k != null) {
            k = inspection.getPrivateKey();
        } else {
            k = storedPrivateKey;
        }

        try {
            boolean isValid = CertificateUtils.matchesLeafKey(c, k);
            if (!isValid) {
                addInvalidKeyPairViolations(context);
                return false;
            }
        } catch (GeneralSecurityException e) {
            // A security error while comparing is reported the same way as a mismatch.
            addInvalidKeyPairViolations(context);
            return false;
        }

        // Stores the chosen key in place of the parsed one, so callers see the fallback key when
        // the input had none.
        this.inspection = new KeyInspection(c, k, inspection.getAlias(), inspection.getKeyUsage());
        return true;
    }

    private static void addInvalidKeyPairViolations(ConstraintValidatorContext c) {
        // Set.of rejects duplicate elements, so these two path strings must differ or this call
        // throws.
        addViolations(
            c,
            KeystoreSettingsValidator.strings[2],
            Set.of(
                KeystoreSettingsValidator.strings[4],
                KeystoreSettingsValidator.strings[3]
            )
        );

    }

    private static void addViolations(ConstraintValidatorContext c, String m, Set<String> p) {
        // One violation per path, all with the same template; Set iteration order is unspecified,
        // and an empty set adds none.
        c.disableDefaultConstraintViolation();
        p.forEach(e -> c.buildConstraintViolationWithTemplate(m).addPropertyNode(e).addConstraintViolation());
    }

    static {
        // Decodes the string table at class load: each block is a run of chunks, every chunk after the first
        // preceded by a character holding its length
        final String[] decoded = new String[5];
        int count = 0;
        final String[] encodedBlocks = { "", "" };
        final int[] firstLengths = { 23, 3 };
        final int[] keys = { 66, 2 };
        for (int block = 0; block < encodedBlocks.length; block++) {
            final String encoded = encodedBlocks[block];
            int chunkLength = firstLengths[block];
            // Starting at -1 lets the pre-increment put the first chunk at 0 and later step past
            // each length character: with first length 3, characters 0 to 2 are read, pos becomes
            // 3 where the next length sits, and the next chunk starts at 4.
            int pos = -1;
            while (true) {
                pos++;
                final char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
                int index = 0;
                // The do-while touches chars[0] before testing the length, so every chunk must
                // hold at least one character.
                do {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 109;
                            break;
                        case 1:
                            mask = 6;
                            break;
                        case 2:
                            mask = 44;
                            break;
                        case 3:
                            mask = 73;
                            break;
                        case 4:
                            mask = 37;
                            break;
                        case 5:
                            mask = 65;
                            break;
                        default:
                            mask = 32;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (keys[block] ^ mask));
                    index++;
                } while (index < chars.length);
                // Chunks across both blocks fill the five slots in order, so together they must
                // number no more than five.
                decoded[count++] = new String(chars).intern();
                pos += chunkLength;
                if (pos >= encoded.length()) {
                    break;
                }
                chunkLength = encoded.charAt(pos);
            }
        }
        strings = decoded;
    }
}
