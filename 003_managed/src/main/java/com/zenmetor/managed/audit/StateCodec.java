/*
 * Contract for producing ManagedState by parsing or decoding bytes or by creating a new one, and
 * for exposing a key id and a license data string.
 */
package com.zenmetor.managed.audit;

public interface StateCodec {
    String getKeyId();

    ManagedState parseState(byte[] contents) throws InvalidLicenseException;

    ManagedState decodeState(byte[] state) throws InvalidLicenseException;

    ManagedState createState();

    String getLicenseData();
}
