package com.zenmetor.managed.validation2;

import com.zenmetor.managed.dto.WebAuthnSettings2;
import com.zenmetor.managed.validation.ValidRelyingParty;
import com.yubico.webauthn.RelyingParty;
import com.yubico.webauthn.data.AttestationConveyancePreference;
import com.yubico.webauthn.data.RelyingPartyIdentity;
import com.yubico.webauthn.extension.appid.AppId;
import com.yubico.webauthn.extension.appid.InvalidAppIdException;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Optional;
import java.util.regex.Pattern;

public class RelyingPartyValidator implements ConstraintValidator<ValidRelyingParty, WebAuthnSettings2> {

    @Override
    public boolean isValid(WebAuthnSettings2 webAuthn, ConstraintValidatorContext constraintValidatorContext) {
        if (!webAuthn.enabled) {
            return true;
        }

        constraintValidatorContext.disableDefaultConstraintViolation();

        boolean isAllOriginsEmpty = webAuthn.origins == null || webAuthn.origins.isEmpty();
        boolean isRpidEmpty = webAuthn.rpid == null || webAuthn.rpid.isBlank();

        if (isAllOriginsEmpty || isRpidEmpty) {
            if (isAllOriginsEmpty) {
                constraintValidatorContext.buildConstraintViolationWithTemplate(messages[7]).addPropertyNode(messages[5])
                        .addConstraintViolation();
            }

            if (isRpidEmpty) {
                constraintValidatorContext.buildConstraintViolationWithTemplate(messages[8]).addPropertyNode(messages[9])
                        .addConstraintViolation();
            }

            return false;
        }

        boolean hasValidUrls = webAuthn.origins.stream().allMatch(this::isValidURL);
        boolean rpidMatchesPattern = PATTERN_IPV4_HOSTNAME.matcher(webAuthn.rpid).matches();

        if (!hasValidUrls || !rpidMatchesPattern) {
            if (!hasValidUrls) {
                constraintValidatorContext.buildConstraintViolationWithTemplate(messages[4]).addPropertyNode(messages[0])
                        .addConstraintViolation();
            }

            if (!rpidMatchesPattern) {
                constraintValidatorContext.buildConstraintViolationWithTemplate(messages[3]).addPropertyNode(messages[10])
                        .addConstraintViolation();
            }

            return false;
        }

        boolean hasDuplicateOrigins = webAuthn.origins.stream().distinct().count() < webAuthn.origins.size();

        boolean isValid = !hasDuplicateOrigins;
        if (hasDuplicateOrigins) {
            constraintValidatorContext.buildConstraintViolationWithTemplate(messages[6]).addPropertyNode(messages[0])
                    .addConstraintViolation();
        } else {
            for (String origin : webAuthn.origins) {
               try {
                    RelyingParty.builder()
                            .identity(RelyingPartyIdentity.builder().id(webAuthn.rpid).name(messages[11]).build())
                            .credentialRepository(new NullCredentialRepository())
                            .origins(new HashSet<>(webAuthn.origins))
                            .attestationConveyancePreference(Optional.of(AttestationConveyancePreference.DIRECT))
                            .allowUnrequestedExtensions(true)
                            .allowUntrustedAttestation(true)
                            .validateSignatureCounter(true)
                            .appId(new AppId(origin))
                            .build();
                } catch (InvalidAppIdException exception) {
                   String message = String.format(messages[2], escapeMessageParameter(exception.getMessage()));
                   constraintValidatorContext.buildConstraintViolationWithTemplate(message)
                           .addPropertyNode(messages[0]).addConstraintViolation();
                   constraintValidatorContext.buildConstraintViolationWithTemplate(message)
                           .addPropertyNode(messages[10]).addConstraintViolation();
                   isValid = false;
                   break;
                }
            }
        }

        return isValid;
    }

    private static String escapeMessageParameter(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("{", "\\{").replace("}", "\\}").replace("$", "\\$");
    }

    private static final int[] XOR_KEYS = {24, 95, 1, 86, 92, 126, 63};

    private static final String[] messages;

    private static final Pattern PATTERN_IPV4_HOSTNAME;

    static {
        String[] decoded = new String[12];
        int count = decode("", '\u0007', 43, decoded, 0);
        decode("", '\u0004', 16, decoded, count);
        messages = decoded;
        PATTERN_IPV4_HOSTNAME = Pattern.compile(messages[1]);
    }

    private boolean isValidURL(String url) {
        try {
            new URL(url);
            return true;
        } catch (MalformedURLException e) {
            return false;
        }
    }

    // Splits the blob into length-prefixed chunks, XOR-decodes each one into target and returns the next free index
    private static int decode(String blob, char firstLength, int key, String[] target, int count) {
        int length = blob.length();
        int chunkLength = firstLength;
        int position = -1;
        while (true) {
            position++;
            char[] chars = blob.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                chars[index] = (char) (chars[index] ^ (key ^ XOR_KEYS[index % 7]));
                index++;
            } while (index < chars.length);
            target[count++] = new String(chars).intern();
            position += chunkLength;
            if (position >= length) {
                return count;
            }
            chunkLength = blob.charAt(position);
        }
    }
}
