package com.zenmetor.managed.otp;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenmetor.managed.audit.BytesHandler;
import com.zenmetor.managed.audit.ManagedRepository;
import com.zenmetor.managed.audit.TimeSource;
import com.zenmetor.managed.f.U2FToken;
import com.zenmetor.managed.f.U2FTokenAssertionRequest;
import com.zenmetor.managed.f.U2FTokenRegistrationRequest;
import com.zenmetor.managed.f.U2FTokenSettings;
import com.zenmetor.managed.f.User;
import com.yubico.internal.util.WebAuthnCodecs;
import com.yubico.webauthn.AssertionRequest;
import com.yubico.webauthn.AssertionResult;
import com.yubico.webauthn.FinishAssertionOptions;
import com.yubico.webauthn.FinishRegistrationOptions;
import com.yubico.webauthn.RegistrationResult;
import com.yubico.webauthn.RelyingParty;
import com.yubico.webauthn.StartAssertionOptions;
import com.yubico.webauthn.StartRegistrationOptions;
import com.yubico.webauthn.data.AttestationConveyancePreference;
import com.yubico.webauthn.data.AuthenticatorSelectionCriteria;
import com.yubico.webauthn.data.ByteArray;
import com.yubico.webauthn.data.PublicKeyCredentialCreationOptions;
import com.yubico.webauthn.data.RelyingPartyIdentity;
import com.yubico.webauthn.data.UserIdentity;
import com.yubico.webauthn.exception.RegistrationFailedException;
import com.yubico.webauthn.extension.appid.AppId;
import com.yubico.webauthn.extension.appid.InvalidAppIdException;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebAuthnService {
  private static final String RELYING_PARTY_NAME;

  private final Logger logger = LoggerFactory.getLogger(WebAuthnService.class);
  private final RelyingParty rp;
  private final ObjectMapper jsonMapper;
  private final ManagedRepository databaseService;
  private final BytesHandler randomService;
  private final TimeSource timeService;

  private WebAuthnService(ManagedRepository databaseService, BytesHandler randomService, TimeSource timeService) throws EmptyException {
    U2FTokenSettings u2fTokenSettings = databaseService.getU2FTokenSettings();

    if (u2fTokenSettings.isEnabled != true) {
      throw new EmptyException();
    }

    List<String> origins = List.of(u2fTokenSettings.origins.split(";"));
    String rpid = u2fTokenSettings.rpid;

    try {
      this.rp = RelyingParty.builder()
          .identity(RelyingPartyIdentity.builder()
              .id(rpid)
              .name(messages[1])
              .build())
          .credentialRepository(new DatabaseCredentialRepository(databaseService))
          .origins(new HashSet<>(origins))
          .attestationConveyancePreference(Optional.of(AttestationConveyancePreference.DIRECT))
          .allowUnrequestedExtensions(true)
          .allowUntrustedAttestation(true)
          .validateSignatureCounter(true)
          .appId(new AppId(origins.get(0)))
          .build();
    } catch (InvalidAppIdException e) {
      throw new RuntimeException(e);
    }
    this.jsonMapper = WebAuthnCodecs.json();

    this.databaseService = databaseService;
    this.randomService = randomService;
    this.timeService = timeService;
  }

  public static WebAuthnService with(ManagedRepository databaseService, BytesHandler randomService, TimeSource timeService) throws EmptyException {
    return new WebAuthnService(databaseService, randomService, timeService);
  }

  public String startRegistration(User user) {
    final String requestStringId = IdGenerator.generateId(this.randomService);
    final ByteArray userHandle = this.generateUserHandler();

    ByteArray requestId = ByteArray.fromBase64(requestStringId);
    PublicKeyCredentialCreationOptions request = rp.startRegistration(StartRegistrationOptions.builder()
        .user(UserIdentity.builder()
            .name(user.id)
            .displayName(user.id)
            .id(userHandle)
            .build())
        .authenticatorSelection(AuthenticatorSelectionCriteria.builder()
            .requireResidentKey(false)
            .build())
        .build());

    RegistrationRequestPayload registration = new RegistrationRequestPayload(user.id, requestId, request);
    String registrationRequestsJSON;
    try {
      registrationRequestsJSON = jsonMapper.writeValueAsString(registration);
    } catch (JsonProcessingException e) {
      throw new RuntimeException(e);
    }

    databaseService.deleteU2FRegistrationRequests(user);

    U2FTokenRegistrationRequest u2fRegistrationRequest = new U2FTokenRegistrationRequest(requestStringId, timeService.now(), user);
    u2fRegistrationRequest.userHandle = userHandle.getBase64();
    u2fRegistrationRequest.registrationRequestJSON = registrationRequestsJSON;
    databaseService.persist(u2fRegistrationRequest);

    return registrationRequestsJSON;
  }

  public RegistrationOutcome finishRegistration(User user, String registrationResultJSON) {
    RegistrationResponsePayload pkcB;

    try {
      pkcB = jsonMapper.readValue(registrationResultJSON, RegistrationResponsePayload.class);
    } catch (IOException e) {
      logger.debug(messages[0], e);
      return new RegistrationFailure();
    }

    U2FTokenRegistrationRequest u2fRegistrationRequest = databaseService.findU2FRegistrationRequest(pkcB.requestId.getBase64());

    final RegistrationRequestPayload registration;
    if (u2fRegistrationRequest != null) {
      try {
        registration = jsonMapper.readValue(u2fRegistrationRequest.registrationRequestJSON, RegistrationRequestPayload.class);
      } catch (IOException e) {
        logger.debug(messages[2], e);
        return new RegistrationFailure();
      }

      if (!user.id.equals(registration.username)) {
        return new RegistrationFailure();
      }
    } else {
      logger.debug(messages[4]);
      return new RegistrationFailure();
    }

    final RegistrationResult result;
    try {
      result = rp.finishRegistration(FinishRegistrationOptions.builder()
          .request(registration.publicKeyCredentialCreationOptions)
          .response(pkcB.credential)
          .build());
    } catch (RegistrationFailedException e) {
      logger.debug(messages[2], e);
      return new RegistrationFailure();
    }

    U2FToken existingU2FToken = databaseService.findU2FTokenByUser(user.id);
    boolean didRemoveOldToken = false;

    if (existingU2FToken != null) {
      didRemoveOldToken = true;
      user.u2fToken = null;
      databaseService.remove(existingU2FToken);
    }
    U2FToken u2fToken = new U2FToken(IdGenerator.generateId(this.randomService), this.timeService.now());

    u2fToken.user = user;
    u2fToken.userHandle = u2fRegistrationRequest.userHandle;
    u2fToken.credentialId = result.getKeyId().getId().getBase64();
    u2fToken.publicKeyCose = result.getPublicKeyCose().getBase64();
    u2fToken.attestationObject = pkcB.credential.getResponse().getAttestationObject().getBase64();
    u2fToken.clientDataJSON = pkcB.credential.getResponse().getClientDataJSON().getBase64();
    databaseService.persist(u2fToken);

    databaseService.remove(u2fRegistrationRequest);

    return RegistrationSuccess.with(u2fToken, didRemoveOldToken);
  }

  public String startAuthentication(User user) {
    final String requestStringId = IdGenerator.generateId(this.randomService);

    ByteArray requestId = ByteArray.fromBase64(requestStringId);
    AssertionRequest request = rp.startAssertion(StartAssertionOptions.builder()
        .username(user.id)
        .build());

    AssertionRequestPayload assertionRequest = new AssertionRequestPayload(user.id, requestId, request);
    String assertionRequestJSON;
    try {
      assertionRequestJSON = jsonMapper.writeValueAsString(assertionRequest);
    } catch (JsonProcessingException e) {
      throw new RuntimeException(e);
    }

    databaseService.deleteU2FAssertionRequests(user);

    U2FTokenAssertionRequest u2fAssertionRequest = new U2FTokenAssertionRequest(requestStringId, timeService.now(), user);
    u2fAssertionRequest.assertionRequestJSON = assertionRequestJSON;
    databaseService.persist(u2fAssertionRequest);

    return assertionRequestJSON;
  }

  public boolean finishAuthentication(User user, String assertionResultJSON) {
    AssertionResponsePayload pkcB;

    try {
      pkcB = jsonMapper.readValue(assertionResultJSON, AssertionResponsePayload.class);
    } catch (IOException e) {
      logger.debug(messages[5], e);
      return false;
    }

    U2FTokenAssertionRequest u2fAssertionRequest = databaseService.findU2FAssertionRequest(pkcB.requestId.getBase64());

    final AssertionRequestPayload assertOpt;
    if (u2fAssertionRequest != null) {
      try {
        assertOpt = jsonMapper.readValue(u2fAssertionRequest.assertionRequestJSON, AssertionRequestPayload.class);
      } catch (IOException e) {
        logger.debug(messages[3], e);
        return false;
      }

      if (!user.id.equals(assertOpt.username)) {
        return false;
      }
    } else {
      logger.debug(messages[7]);
      return false;
    }

    final AssertionResult result;
    try {
      result = rp.finishAssertion(FinishAssertionOptions.builder()
          .request(assertOpt.request)
          .response(pkcB.credential)
          .build());
    } catch (Exception e) {
      logger.debug(messages[3], e);
      return false;
    }

    if (!result.isSuccess()) {
      return false;
    }

    U2FToken u2fToken = databaseService.findU2FTokenByUser(result.getUsername());
    u2fToken.signatureCount = result.getSignatureCount();
    databaseService.persist(u2fToken);

    databaseService.remove(u2fAssertionRequest);

    return true;
  }

  private ByteArray generateUserHandler() {
    byte userHandleRaw[] = new byte[32];
    this.randomService.handleBytes(userHandleRaw);

    return new ByteArray(userHandleRaw);
  }
  private static final String messages[];
  // Decodes the obfuscated message table from two length-prefixed encoded parts.
  static {
    String[] decoded = new String[8];
    int count = 0;
    String encoded = "";
    int encodedLength = "".length();
    char pieceLength = '\'';
    int position = -1;
    int key = 60;
    boolean secondPart = false;
    while (true) {
      position++;
      char[] chars = encoded.substring(position, position + pieceLength).toCharArray();
      int index = 0;
      do {
        int mask;
        switch (index % 7) {
          case 0:
            mask = 108;
            break;
          case 1:
            mask = 2;
            break;
          case 2:
            mask = 34;
            break;
          case 3:
            mask = 24;
            break;
          case 4:
            mask = 109;
            break;
          case 5:
            mask = 119;
            break;
          default:
            mask = 108;
            break;
        }
        chars[index] = (char) (chars[index] ^ (key ^ mask));
        index++;
      } while (index < chars.length);
      decoded[count++] = new String(chars).intern();
      if ((position += pieceLength) < encodedLength) {
        pieceLength = encoded.charAt(position);
        continue;
      }
      if (secondPart) {
        break;
      }
      secondPart = true;
      encoded = "";
      encodedLength = "".length();
      pieceLength = '\u0007';
      position = -1;
      key = 63;
    }
    messages = decoded;
    RELYING_PARTY_NAME = messages[6];
  }
}
