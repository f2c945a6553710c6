/*
 * Adapts the managed repository to the WebAuthn library's credential lookup interface. Each method
 * fetches a stored U2FToken, either by username or by credential id, and decodes its Base64 text
 * fields into the ByteArray values the library expects. The repository is set at construction and
 * queried on every call, with nothing cached.
 */
package com.zenmetor.managed.otp;

import com.zenmetor.managed.audit.ManagedRepository;
import com.zenmetor.managed.f.U2FToken;
import com.yubico.webauthn.CredentialRepository;
import com.yubico.webauthn.RegisteredCredential;
import com.yubico.webauthn.data.ByteArray;
import com.yubico.webauthn.data.PublicKeyCredentialDescriptor;

import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

public class DatabaseCredentialRepository implements CredentialRepository {
  private final ManagedRepository databaseService;

  public DatabaseCredentialRepository(ManagedRepository databaseService) {
    this.databaseService = databaseService;
  }

  @Override
  public Set<PublicKeyCredentialDescriptor> getCredentialIdsForUsername(String username) {
    // A user has at most one token here, so the set holds one descriptor or none.
    U2FToken token = this.databaseService.findU2FTokenByUser(username);

    if (token != null) {
      return Set.of(
          PublicKeyCredentialDescriptor.builder().id(ByteArray.fromBase64(token.credentialId)).build()
      );
    } else {
      return Collections.emptySet();
    }
  }

  @Override
  public Optional<String> getUsernameForUserHandle(ByteArray userHandle) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Optional<ByteArray> getUserHandleForUsername(String username) {
    // Empty when the user has no stored token; otherwise it is the stored handle decoded from
    // Base64.
    return Optional.ofNullable(this.databaseService.findU2FTokenByUser(username)).map(token -> ByteArray.fromBase64(token.userHandle));
  }

  @Override
  public Optional<RegisteredCredential> lookup(ByteArray credentialId, ByteArray userHandle) {
    // The credential id is encoded back to Base64 to match how it is stored; the userHandle
    // argument is not used.
    U2FToken token = this.databaseService.findU2FTokenBySerial(credentialId.getBase64());

    if (token == null) {
      return Optional.empty();
    }
    // The stored signature count goes to the library, which compares it with the authenticator's
    // new count.
    return Optional.of(RegisteredCredential.builder()
        .credentialId(ByteArray.fromBase64(token.credentialId))
        .userHandle(ByteArray.fromBase64(token.userHandle))
        .publicKeyCose(ByteArray.fromBase64(token.publicKeyCose))
        .signatureCount(token.signatureCount)
        .build());
  }

  @Override
  public Set<RegisteredCredential> lookupAll(ByteArray credentialId) {
    return new HashSet<RegisteredCredential>();
  }
}
