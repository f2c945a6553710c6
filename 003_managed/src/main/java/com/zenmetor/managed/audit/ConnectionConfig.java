/*
 * A plain holder with public fields and no defaults or checks. ConnectionImpl keeps a reference to
 * it and reads the fields on each call, so later changes affect later searches but not a socket
 * that is already open.
 */
package com.zenmetor.managed.audit;

import java.security.cert.Certificate;
import java.util.List;

/**
 * The settings of one directory connection, filled by ConfigBuilder. As otp/LdapOptionsMapper fills them:
 * bindDn holds the search base DN, username the DN to bind with, baseDn the attribute holding the user name,
 * groupFilter the filter for the administrators' group, validateCerts whether the system trust store counts.
 */
public class ConnectionConfig {
    public String hostName;
    public Integer port;
    public ConnectionMode connectionMode;
    /**
     * ConnectionImpl treats null as an empty list.
     */
    public List<Certificate> certificates;
    public boolean validateCerts;
    public String bindDn;
    public AuthType authType;
    public String username;
    public String password;
    public String baseDn;
    public String userFilter;
    public String groupFilter;
    public String idAttribute;
    public String emailAttribute;
}
