/*
 * Empty interface with no members, so it serves only as a type.
 */
package com.zenmetor.managed.groups;

public interface CertificateRequestChecks {
}
