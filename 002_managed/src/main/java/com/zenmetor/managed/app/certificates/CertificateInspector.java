/*
 * Turns uploaded certificate material into parsed Java objects for two uses. inspect yields a
 * chain plus a private key from PEM text or a Base64 key store, and checks that the leaf
 * certificate suits a TLS server. inspectCertificates only collects certificates from PEM text and
 * files. Every failure is raised as a CertificateParseException carrying the message, the form
 * property to mark, any key-store aliases and the failing file's index. errorResultFrom turns such
 * an exception into the validation response.
 */
package com.zenmetor.managed.app.certificates;

import com.zenmetor.managed.certificates.PemReader;
import com.zenmetor.managed.crypto.pki.CertificateParseException;
import com.zenmetor.managed.crypto.pki.KeyInspection;
import com.zenmetor.managed.crypto.pki.KeyUsage;
import com.zenmetor.managed.dto.ErrorDetails;
import com.zenmetor.managed.dto.ValidationErrorResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Reads a certificate chain and private key from PEM text or from a key store (PKCS#12 or JKS, sent in Base64)
 * and checks that the first certificate may serve TLS. Uploaded certificate files are sent in Base64 too.
 */
public final class CertificateInspector {
    /**
     * These are extended key usage identifiers, compared against the dotted strings that
     * getExtendedKeyUsage returns.
     */
    private static final String SERVER_AUTH = "1.3.6.1.5.5.7.3.1";
    private static final String ANY_EXTENDED_KEY_USAGE = "2.5.29.37.0";
    /**
     * Key store types are tried in this order when loading, and the first type that loads wins.
     */
    private static final String[] KEY_STORE_TYPES = {"PKCS12", "JKS"};

    private CertificateInspector() {
        // Throwing here keeps the class from being instantiated, even by reflection.
        throw new AssertionError();
    }

    public static KeyInspection inspect(List<String> certificates, String key, List<String> keystore, String password,
            String alias, KeyUsage keyUsage) throws CertificateParseException {
        // A non-empty key store takes precedence, and the certificate and key arguments are then
        // ignored.
        final boolean fromKeyStore = keystore != null && !keystore.isEmpty();
        final KeyInspection inspection;
        if (fromKeyStore) {
            inspection = fromKeyStore(keystore, password, alias, keyUsage);
        } else {
            final PemReader reader = new PemReader();
            final List<X509Certificate> chain = new ArrayList<>();
            // A null list reads as empty. Each PEM string may hold several certificates, appended
            // in order, so the first one becomes the leaf checked below.
            for (String pem : certificates != null ? certificates : List.<String>of()) {
                try {
                    chain.addAll(reader.parseCertificates(pem));
                } catch (CertificateException | IllegalArgumentException e) {
                    throw error("The certificate cannot be read", e, "certificates", null);
                }
            }
            PrivateKey privateKey = null;
            // A null or blank key leaves the inspection without a private key rather than failing.
            if (key != null && !key.isBlank()) {
                try {
                    privateKey = reader.parsePrivateKey(key);
                } catch (InvalidKeySpecException e) {
                    throw error("The private key cannot be read", e, "key", null);
                }
            }
            inspection = new KeyInspection(chain, privateKey, null, keyUsage);
        }
        // Only the first certificate is checked, and an empty chain skips the check. The error
        // path names the source the chain came from.
        if (!inspection.getCertificates().isEmpty()) {
            checkUsage(inspection.getCertificates().getFirst(), keyUsage, fromKeyStore ? "keystore" : "certificates");
        }
        return inspection;
    }

    public static List<X509Certificate> inspectCertificates(String pem, List<String> files, String password)
            throws CertificateParseException {
        final List<X509Certificate> result = new ArrayList<>();
        // A null or blank PEM string is skipped, so with no files the result is simply an empty
        // list.
        if (pem != null && !pem.isBlank()) {
            try {
                result.addAll(new PemReader().parseCertificates(pem));
            } catch (CertificateException | IllegalArgumentException e) {
                throw error("The certificate cannot be read", e, "pem", null);
            }
        }
        // Files follow the PEM certificates in list order, and the loop index travels into any
        // error so the response names the failing file.
        for (int i = 0; files != null && i < files.size(); i++) {
            result.addAll(readFile(files.get(i), password, i));
        }
        return result;
    }

    public static ValidationErrorResponse errorResultFrom(CertificateParseException e) {
        // The message and property paths become one error entry, while the aliases and file index
        // pass through to the client unchanged.
        return new ValidationErrorResponse(Set.of(new ErrorDetails(e.getMessage(), e.getPropertyPaths())),
                e.getAliases(), e.getFileIndex());
    }

    private static KeyInspection fromKeyStore(List<String> keystore, String password, String alias, KeyUsage keyUsage)
            throws CertificateParseException {
        // A null password becomes an empty char array, which is used both to open the store and to
        // read the key.
        final char[] secret = password != null ? password.toCharArray() : new char[0];
        // The chunks are joined without separators before decoding, and the MIME decoder ignores
        // line breaks inside them.
        final KeyStore store = load(decode(String.join("", keystore), "keystore", null), secret, "keystore", null);
        try {
            final List<String> aliases = new ArrayList<>();
            for (String name : Collections.list(store.aliases())) {
                // Only key entries count as aliases, so entries holding just a certificate are
                // never offered or chosen.
                if (store.isKeyEntry(name)) {
                    aliases.add(name);
                }
            }
            final String chosen;
            // Alias choice: a given alias must name a key entry; with no alias, a single key entry
            // is taken. Example: key entries "a" and "b" with no alias give "Choose the alias of
            // the key" on the alias field, listing both.
            if (alias != null && !alias.isEmpty()) {
                if (!aliases.contains(alias)) {
                    throw new CertificateParseException("The key store holds no private key under this alias", null, Set.of("alias"), aliases, null);
                }
                chosen = alias;
            } else if (aliases.size() == 1) {
                chosen = aliases.getFirst();
            } else if (aliases.isEmpty()) {
                throw error("The key store holds no private key", null, "keystore", null);
            } else {
                throw new CertificateParseException("Choose the alias of the key", null, Set.of("alias"), aliases, null);
            }
            final List<X509Certificate> chain = new ArrayList<>();
            for (Certificate certificate : store.getCertificateChain(chosen)) {
                chain.add((X509Certificate) certificate);
            }
            return new KeyInspection(chain, (PrivateKey) store.getKey(chosen, secret), chosen, keyUsage, aliases);
        } catch (UnrecoverableKeyException e) {
            throw error("The password is wrong", e, "password", null);
        } catch (GeneralSecurityException e) {
            throw error("The key store cannot be read", e, "keystore", null);
        }
    }

    /** An uploaded file: DER or PEM certificates, or a key store whose certificates are all taken. */
    private static List<X509Certificate> readFile(String file, String password, int index) throws CertificateParseException {
        // A decoding failure is reported on the files path with this file's index.
        final byte[] bytes = decode(file, "files", index);
        final List<X509Certificate> result = new ArrayList<>();
        try {
            // The X.509 factory reads DER or PEM certificates. An empty result or a parse
            // exception sends the same bytes on to the key-store attempt below.
            final Collection<? extends Certificate> certificates = CertificateFactory.getInstance("X.509")
                    .generateCertificates(new ByteArrayInputStream(bytes));
            if (!certificates.isEmpty()) {
                certificates.forEach(certificate -> result.add((X509Certificate) certificate));
                return result;
            }
        } catch (CertificateException e) {
            // not certificates: read it as a key store
        }
        final KeyStore store = load(bytes, password != null ? password.toCharArray() : new char[0], "files", index);
        try {
            for (String alias : Collections.list(store.aliases())) {
                final Certificate[] chain = store.getCertificateChain(alias);
                // Key entries give their chain and other entries give their single certificate;
                // null or non-X.509 certificates fail the instanceof test and are skipped. Unlike
                // fromKeyStore, every alias is read, including entries that hold only a
                // certificate.
                for (Certificate certificate : chain != null ? chain : new Certificate[] {store.getCertificate(alias)}) {
                    if (certificate instanceof X509Certificate x509) {
                        result.add(x509);
                    }
                }
            }
            return result;
        } catch (GeneralSecurityException e) {
            throw error("The key store cannot be read", e, "files", index);
        }
    }

    private static byte[] decode(String base64, String path, Integer fileIndex) throws CertificateParseException {
        try {
            // The MIME decoder ignores line separators and other characters outside the Base64
            // alphabet, but malformed padding still raises IllegalArgumentException.
            return Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            throw error("The file cannot be read", e, path, fileIndex);
        }
    }

    private static KeyStore load(byte[] bytes, char[] secret, String path, Integer fileIndex) throws CertificateParseException {
        Exception failure = null;
        for (String type : KEY_STORE_TYPES) {
            try {
                final KeyStore store = KeyStore.getInstance(type);
                store.load(new ByteArrayInputStream(bytes), secret);
                return store;
            } catch (IOException e) {
                // KeyStore.load reports a wrong password as an IOException whose cause is
                // UnrecoverableKeyException. In that case the next type is not tried, and the
                // password field is marked instead.
                if (e.getCause() instanceof UnrecoverableKeyException) {
                    throw error("The password is wrong", e, "password", fileIndex);
                }
                // Other failures are remembered; after every type has been tried, only the last
                // failure becomes the cause.
                failure = e;
            } catch (GeneralSecurityException e) {
                failure = e;
            }
        }
        throw error("The key store cannot be read", failure, path, fileIndex);
    }

    /** The certificate must allow a TLS server's key use; browsers also need a subject alternative name and a current validity. */
    private static void checkUsage(X509Certificate certificate, KeyUsage keyUsage, String path) throws CertificateParseException {
        // getKeyUsage returns null when the certificate has no key usage extension, and a null
        // value passes this check.
        final boolean[] usage = certificate.getKeyUsage();
        // digitalSignature (0), keyEncipherment (2), keyAgreement (4)
        if (usage != null && !(bit(usage, 0) || bit(usage, 2) || bit(usage, 4))) {
            throw error("The certificate may not be used by a TLS server", null, path, null);
        }
        try {
            final List<String> extendedUsage = certificate.getExtendedKeyUsage();
            // A missing extended key usage extension gives null and passes; otherwise the list
            // must contain server authentication or any usage.
            if (extendedUsage != null && !extendedUsage.contains(SERVER_AUTH) && !extendedUsage.contains(ANY_EXTENDED_KEY_USAGE)) {
                throw error("The certificate may not be used by a TLS server", null, path, null);
            }
            // Browser TLS adds two more rules: a subject alternative name is required, and the
            // certificate must be valid at the current time.
            if (keyUsage == KeyUsage.BROWSER_TLS_SERVER) {
                if (certificate.getSubjectAlternativeNames() == null) {
                    throw error("The certificate names no subject alternative name", null, path, null);
                }
                certificate.checkValidity();
            }
        } catch (CertificateException e) {
            // Expiry, not-yet-valid and extension parsing errors are CertificateExceptions, so
            // their text is appended to the message.
            throw error("The certificate is not valid: " + e.getMessage(), e, path, null);
        }
    }

    private static boolean bit(boolean[] bits, int index) {
        // An index past the end of the array counts as an unset bit.
        return index < bits.length && bits[index];
    }

    private static CertificateParseException error(String message, Throwable cause, String path, Integer fileIndex) {
        // Every error built here marks exactly one property path and lists no aliases.
        return new CertificateParseException(message, cause, Set.of(path), List.of(), fileIndex);
    }
}
