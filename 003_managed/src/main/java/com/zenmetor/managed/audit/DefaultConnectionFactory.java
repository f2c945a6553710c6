/*
 * Creates a ConnectionImpl for the given ConnectionConfig and rejects a null config with
 * NullPointerException.
 */
package com.zenmetor.managed.audit;

import java.util.Objects;

public class DefaultConnectionFactory implements ConnectionFactory {
    @Override
    public DirectoryConnection connect(ConnectionConfig config) throws LicenseLoadException {
        return new ConnectionImpl(Objects.requireNonNull(config));
    }
}
