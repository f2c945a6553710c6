/*
 * Fluent builder that gathers directory-connection settings and turns them into a
 * ConnectionConfig. Setters for host, port, connection mode, bind DN and auth type reject null at
 * once, while the others accept null. build() copies every field into a new ConnectionConfig and
 * checks the required ones again. While ManagedState.getEntities() returns null, it also checks
 * that credential auth has a username and password and that the TLS modes have certificates,
 * throwing IllegalStateException with a MESSAGES entry if not. The same shared entity array
 * decides whether setCertificates stores a copy.
 */
package com.zenmetor.managed.audit;

import com.zenmetor.managed.f.ManagedEntity;

import java.security.cert.Certificate;
import java.util.List;
import java.util.Objects;

public class ConfigBuilder {
    private String hostName;
    private Integer port;
    private ConnectionMode connectionMode;
    private List<Certificate> certificates;
    private boolean validateCerts;
    private String bindDn;
    private AuthType authType;
    private String username;
    private String password;
    private String baseDn;
    private String userFilter;
    private String groupFilter;
    private String idAttribute;
    private String emailAttribute;
    /**
     * Three messages indexed by build(): 0 for a missing username, 1 for a missing password and 2
     * for missing certificates.
     */
    private static final String[] MESSAGES;

    // the validation messages are stored encoded and decoded once on class load
    static {
        // Sized for the three messages build() reads, and count advances once for each chunk.
        String[] decoded = new String[3];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // Length of the first chunk. Each later length is read from the char just after the
        // previous chunk, which is why offset is incremented before every substring so that the
        // length char is skipped.
        char chunkLength = ';';
        int offset = -1;
        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                // The mask repeats over seven positions, so index 9 gives 9 % 7 = 2 and mask 15,
                // which is then combined with 89 before the XOR.
                switch (index % 7) {
                    case 0:
                        mask = 46;
                        break;
                    case 1:
                        mask = 47;
                        break;
                    case 2:
                        mask = 15;
                        break;
                    case 3:
                        mask = 40;
                        break;
                    case 4:
                        mask = 39;
                        break;
                    case 5:
                        mask = 19;
                        break;
                    default:
                        mask = 43;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (89 ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            // Moves offset past the chunk just read, and the char found there gives the next
            // chunk's length. The loop ends once offset reaches the end of packed.
            if ((offset += chunkLength) < packedLength) {
                chunkLength = packed.charAt(offset);
            } else {
                break;
            }
        }
        MESSAGES = decoded;
    }

    /**
     * Private, so instances come only from create().
     */
    private ConfigBuilder() {

    }

    public static ConfigBuilder create() {
        return new ConfigBuilder();
    }

    public ConfigBuilder setHostName(String hostName) {
        this.hostName = Objects.requireNonNull(hostName);
        return this;
    }

    public ConfigBuilder setPort(Integer port) {
        this.port = Objects.requireNonNull(port);
        return this;
    }

    public ConfigBuilder setConnectionMode(ConnectionMode connectionMode) {
        this.connectionMode = Objects.requireNonNull(connectionMode);
        return this;
    }

    /**
     * When ManagedState.getEntities() is null, this stores an immutable List.copyOf snapshot,
     * which rejects null elements, so later changes to the caller's list do not reach the builder.
     * Otherwise it keeps the caller's list as given. A null list stays null in both cases.
     */
    public ConfigBuilder setCertificates(List<Certificate> certificates) {
        ManagedEntity[] entities = ManagedState.getEntities();
        List<Certificate> copy = certificates;
        if (entities == null) {
            copy = null != certificates ? List.copyOf(certificates) : null;
        }
        this.certificates = copy;
        return this;
    }

    /**
     * Primitive, so it is false unless set.
     */
    public ConfigBuilder setValidateCerts(boolean validateCerts) {
        this.validateCerts = validateCerts;
        return this;
    }

    public ConfigBuilder setBindDn(String bindDn) {
        this.bindDn = Objects.requireNonNull(bindDn);
        return this;
    }

    public ConfigBuilder setAuthType(AuthType authType) {
        this.authType = Objects.requireNonNull(authType);
        return this;
    }

    /**
     * Optional here. build() requires it only for CREDENTIALS auth, and only while getEntities()
     * is null.
     */
    public ConfigBuilder setUsername(String username) {
        this.username = username;
        return this;
    }

    public ConfigBuilder setPassword(String password) {
        this.password = password;
        return this;
    }

    /**
     * Accepts null, but build() rejects a null base DN with NullPointerException.
     */
    public ConfigBuilder setBaseDn(String baseDn) {
        this.baseDn = baseDn;
        return this;
    }

    /**
     * The filters and attribute names stay optional, and build() copies them without any check.
     */
    public ConfigBuilder setUserFilter(String userFilter) {
        this.userFilter = userFilter;
        return this;
    }

    public ConfigBuilder setGroupFilter(String groupFilter) {
        this.groupFilter = groupFilter;
        return this;
    }

    public ConfigBuilder setIdAttribute(String idAttribute) {
        this.idAttribute = idAttribute;
        return this;
    }

    public ConfigBuilder setEmailAttribute(String emailAttribute) {
        this.emailAttribute = emailAttribute;
        return this;
    }

    /**
     * Required fields are checked again here because create() starts them all as null and a caller
     * may skip a setter. A missing field throws NullPointerException before any
     * IllegalStateException check runs.
     */
    public ConnectionConfig build() {
        ConnectionConfig config = new ConnectionConfig();
        config.hostName = Objects.requireNonNull(hostName);
        config.port = Objects.requireNonNull(port);
        config.connectionMode = Objects.requireNonNull(connectionMode);
        config.certificates = certificates;
        config.validateCerts = validateCerts;
        config.bindDn = Objects.requireNonNull(bindDn);
        config.authType = Objects.requireNonNull(authType);
        config.username = username;
        // Read midway through copying. Its value only decides whether the cross-field checks below
        // run.
        ManagedEntity[] entities = ManagedState.getEntities();
        config.password = password;
        config.baseDn = Objects.requireNonNull(baseDn);
        config.userFilter = userFilter;
        config.groupFilter = groupFilter;
        config.idAttribute = idAttribute;
        config.emailAttribute = emailAttribute;
        // With a non-null entity array the config is returned without the credential and
        // certificate checks.
        if (entities != null) {
            return config;
        }
        // CREDENTIALS needs both a username and a password. When both are null, the username
        // message is the one reported.
        if (config.authType == AuthType.CREDENTIALS) {
            if (config.username == null) {
                throw new IllegalStateException(MESSAGES[0]);
            }
            if (config.password == null) {
                throw new IllegalStateException(MESSAGES[1]);
            }
        }
        // Both TLS modes need a certificate list. A non-null empty list passes, because only null
        // is rejected.
        if (config.connectionMode == ConnectionMode.LDAPS || config.connectionMode == ConnectionMode.LDAP_STARTTLS) {
            if (config.certificates == null) {
                throw new IllegalStateException(MESSAGES[2]);
            }
        }
        return config;
    }
}
