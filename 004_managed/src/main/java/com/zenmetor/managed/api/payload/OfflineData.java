/*
 * Holds the offline-authentication material for one transaction: delegated accounts, the policy
 * flags, and per-factor data for bypass codes, the software token, the passcode grid, the hardware
 * token and U2F. The transaction builder in this package fills the fields, which is why the
 * constructor is package-private.
 */
package com.zenmetor.managed.api.payload;

import java.util.List;

/**
 * Client-side data used to authenticate while offline.
 */
public class OfflineData {
    
    public List<TokenStatus> delegatedAccounts;
    public OfflinePolicies offlinePolicies;
    
    public List<String> bypassCodes;
    
    public Boolean hasSoftwareToken;
    public String softwareTokenSeed;
    public Long softwareTokenLastLoginTimeInSteps;
    
    public Boolean hasPasscodeGrid;
    public String passcodeGridGrid;
    public String passcodeGridSerialNumber;
    
    public Boolean hasHardwareToken;
    public String hardwareTokenSeed;
    /**
     * The builder divides the last login seconds by the step length in integer arithmetic, for
     * example 605 s with 30 s steps gives 20.
     */
    public Long hardwareTokenLastLoginTimeInSteps;
    public Integer hardwareTokenTimeStepInSeconds;
    public String hardwareTokenType;
    
    public Boolean hasU2F;
    public String u2fTokenId;
    public String u2fTokenCredentialId;
    public String u2fRpid;
    public String u2fPublicKeyCose;
    public Long u2fSignatureCount;
    
    OfflineData() {
    }

}
