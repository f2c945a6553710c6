/*
 * A checked exception that carries, besides its message and cause, where the failure lies: the
 * paths of the form fields at fault, the key store aliases to pick from, and the index of the
 * failing upload. Any of these may be null.
 */
package com.zenmetor.managed.crypto.pki;

import java.util.List;
import java.util.Set;

/** Certificates or a key that cannot be read or used; names the form fields at fault. */
public class CertificateParseException extends Exception {
    /**
     * Stored as passed, not copied, so the caller's set is shared with every reader of the
     * exception.
     */
    private final Set<String> propertyPaths;
    private final List<String> aliases;
    private final Integer fileIndex;

    public CertificateParseException(String message, Throwable cause, Set<String> propertyPaths, List<String> aliases, Integer fileIndex) {
        super(message, cause);
        this.propertyPaths = propertyPaths;
        this.aliases = aliases;
        this.fileIndex = fileIndex;
    }

    public Set<String> getPropertyPaths() {
        return propertyPaths;
    }

    /** The key store aliases to choose from, if the choice was missing or wrong. */
    public List<String> getAliases() {
        return aliases;
    }

    /** The index of the uploaded file at fault, if any. */
    public Integer getFileIndex() {
        return fileIndex;
    }
}
