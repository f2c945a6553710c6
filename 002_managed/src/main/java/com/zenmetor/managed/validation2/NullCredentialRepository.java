/*
 * Supplies a credential repository that knows no users or credentials, so that
 * RelyingPartyValidator can build a RelyingParty only to check its settings. The Optional lookups
 * return empty, and the two Set lookups return null.
 */
package com.zenmetor.managed.validation2;

import com.yubico.webauthn.CredentialRepository;
import com.yubico.webauthn.RegisteredCredential;
import com.yubico.webauthn.data.ByteArray;
import com.yubico.webauthn.data.PublicKeyCredentialDescriptor;

import java.util.Optional;
import java.util.Set;

final class NullCredentialRepository implements CredentialRepository {

    public Set<PublicKeyCredentialDescriptor> getCredentialIdsForUsername(final String username) {
        // Returns null rather than an empty set, so a caller must check for null before iterating.
        return null;
    }

    public Optional<ByteArray> getUserHandleForUsername(final String username) {
        return Optional.empty();
    }

    public Optional<String> getUsernameForUserHandle(final ByteArray userHandle) {
        return Optional.empty();
    }

    public Optional<RegisteredCredential> lookup(final ByteArray credentialId, final ByteArray userHandle) {
        return Optional.empty();
    }

    public Set<RegisteredCredential> lookupAll(final ByteArray credentialId) {
        return null;
    }
}
