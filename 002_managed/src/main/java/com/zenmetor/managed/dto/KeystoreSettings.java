/*
 * Carries key material for a keystore update in one of two shapes, either PEM certificates plus a
 * private key, or keystore content with a password and alias. A class-level rule under
 * KeystoreChecks judges the combination, while the certificate and key formats are checked under
 * the separate CertificateChecks group.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.managed.app.web.dto.groups.CertificateChecks;
import com.zenmetor.managed.app.web.dto.groups.KeystoreChecks;
import com.zenmetor.managed.validation.ValidCertificate;
import com.zenmetor.managed.app.web.dto.validation.ValidKeystoreSettings;
import com.zenmetor.managed.app.web.dto.validation.ValidPrivateKey;

import java.util.List;

@ValidKeystoreSettings(groups = KeystoreChecks.class)
public class KeystoreSettings {

    @JsonProperty
    public List<@ValidCertificate(groups = CertificateChecks.class) String> certificates;

    @JsonProperty
    @ValidPrivateKey(groups = CertificateChecks.class)
    public String key;

    /**
     * ACCEPT_SINGLE_VALUE_AS_ARRAY lets a client send one string instead of an array; Jackson
     * wraps it into a one-element list.
     */
    @JsonProperty
    @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
    public List<String> keystore;

    @JsonProperty
    public String password;

    @JsonProperty
    public String alias;

    @JsonCreator
    public KeystoreSettings(@JsonProperty("certificates") List<String> certificates, @JsonProperty("key") String key,
            @JsonProperty("keystore") @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY) List<String> keystore,
            @JsonProperty("password") String password, @JsonProperty("alias") String alias) {
        this.certificates = certificates;
        this.key = key;
        this.keystore = keystore;
        this.password = password;
        this.alias = alias;
    }

    /**
     * Builds the certificate-and-key shape and leaves keystore, password and alias null.
     */
    public KeystoreSettings(List<String> certificates, String key) {
        this(certificates, key, null, null, null);
    }

}
