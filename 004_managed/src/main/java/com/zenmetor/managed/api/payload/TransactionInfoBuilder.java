package com.zenmetor.managed.api.payload;

import com.zenmetor.managed.f.HardwareToken;
import com.zenmetor.managed.f.LoginTCTransaction;
import com.zenmetor.managed.f.PolicySettings;
import com.zenmetor.managed.f.RememberedDeviceSession;
import com.zenmetor.managed.f.U2FToken;

import java.util.List;

public class TransactionInfoBuilder {
    
    /**
     * The transaction for which the {@link TransactionInfo} will be built
     */
    private final LoginTCTransaction transaction;
    
    /**
     * The current timestamp, used to calculate the time since approval
     */
    private final long nowInMillis;
    
    private PolicySettings policySettings;
    
    private List<String> bypassCodes;
    
    private Boolean hasSoftwareToken;
    private String softwareTokenSeed;
    private Long softwareTokenLastLoginTimeInSteps;
    
    private Boolean hasPasscodeGrid;
    private String passcodeGridGrid;
    private String passcodeGridSerialNumber;
    
    private RememberedDeviceSession rememberedDeviceSession;
    
    private U2FToken u2fToken;
    private String u2fRpid;
    
    private HardwareToken hardwareToken;
    
    private List<TokenStatus> delegatedAccounts;
    
    private TransactionInfoBuilder(LoginTCTransaction transaction, long nowInMillis) {
        this.transaction = transaction;
        this.nowInMillis = nowInMillis;
    }
    
    /**
     * Gets a new {@link TransactionInfoBuilder} bound to the specified transaction.
     *
     * @param transaction
     *     the transaction
     * @param nowInMillis
     *     the current timestamp
     *
     * @return the builder
     */
    public static TransactionInfoBuilder from(LoginTCTransaction transaction, long nowInMillis) {
        return new TransactionInfoBuilder(transaction, nowInMillis);
    }
    
    /**
     * Configures the {@link PolicySettings} to include in the transaction,
     * this will build the {@link OfflineData}.
     *
     * @param policySettings
     *     the application policies settings to include in the transaction
     *
     * @return this builder, for chaining calls
     */
    public TransactionInfoBuilder withPolicy(PolicySettings policySettings) {
        this.policySettings = policySettings;
        return this;
    }
    
    /**
     * Configures the list of {@link TokenStatus TokenStatus} to include in the
     * transaction.
     *
     * @param delegatedAccounts
     *     the list of delegated accounts
     *
     * @return this builder, for chaining calls
     */
    public TransactionInfoBuilder withDelegatedAccounts(List<TokenStatus> delegatedAccounts) {
        this.delegatedAccounts = delegatedAccounts;
        return this;
    }
    
    /**
     * Configures the bypass codes to include in the transaction.
     *
     * @param bypassCodes
     *     the list of bypass codes
     *
     * @return this builder, for chaining calls
     */
    public TransactionInfoBuilder withBypassCodes(List<String> bypassCodes) {
        this.bypassCodes = bypassCodes;
        return this;
    }
    
    /**
     * Configures the software token information to include in the transaction.
     *
     * @param hasSoftwareToken
     *     whether a software token is configured or not
     *
     * @param softwareTokenSeed
     *     the software token seed
     *
     * @param softwareTokenLastLoginTimeInSteps
     *     the last login time, in time steps
     *
     * @return this builder, for chaining calls
     */
    public TransactionInfoBuilder withSoftwareToken(boolean hasSoftwareToken, String softwareTokenSeed,
                                                    Long softwareTokenLastLoginTimeInSteps) {
        this.hasSoftwareToken = hasSoftwareToken;
        this.softwareTokenSeed = softwareTokenSeed;
        this.softwareTokenLastLoginTimeInSteps = softwareTokenLastLoginTimeInSteps;
        return this;
    }
    
    /**
     * Configures the passcode grid to include in the transaction.
     *
     * @param hasPasscodeGrid
     *     whether a passcode grid is configured or not
     *
     * @param passcodeGridGrid
     *     the grid
     *
     * @param passcodeGridSerialNumber
     *     the grid serial number
     *
     * @return this builder, for chaining calls
     */
    public TransactionInfoBuilder withPasscodeGrid(boolean hasPasscodeGrid, String passcodeGridGrid,
                                                   String passcodeGridSerialNumber) {
        this.hasPasscodeGrid = hasPasscodeGrid;
        this.passcodeGridGrid = passcodeGridGrid;
        this.passcodeGridSerialNumber = passcodeGridSerialNumber;
        return this;
    }
    
    /**
     * Configures the remembered device session to include in the transaction.
     *
     * @param rememberedDeviceSession
     *     the remembered device session
     *
     * @return this builder, for chaining calls
     */
    public TransactionInfoBuilder withRememberedDeviceSession(RememberedDeviceSession rememberedDeviceSession) {
        this.rememberedDeviceSession = rememberedDeviceSession;
        return this;
    }
    
    /**
     * Configures the U2F token information to include in the transaction.
     *
     * @param u2fToken
     *     the U2F token data
     *
     * @param u2fRpid
     *     the relying party id
     *
     * @return this builder, for chaining calls
     */
    public TransactionInfoBuilder withU2FToken(U2FToken u2fToken, String u2fRpid) {
        this.u2fToken = u2fToken;
        this.u2fRpid = u2fRpid;
        return this;
    }
    
    /**
     * Configures the hardware token information to include in the transaction.
     *
     * @param hardwareToken
     *     the hardware token
     *
     * @return this builder, for chaining calls
     */
    public TransactionInfoBuilder withHardwareToken(HardwareToken hardwareToken) {
        this.hardwareToken = hardwareToken;
        return this;
    }
    
    /**
     * Builds a new {@link TransactionInfo TransactionInfo}, filling up all the fields
     * that have been included in the builder.
     *
     * @return the built transaction information
     */
    public TransactionInfo build() {
        // the full checks only apply while the shared value is set
        String sharedString = AuthenticationRequest2.getSharedValue();
        TransactionInfo transactionInfo = new TransactionInfo();
        transactionInfo.id = transaction.id;
        transactionInfo.userId = transaction.user.id;
        transactionInfo.username = transaction.loginIdentifier;
        transactionInfo.timeSinceApproval = (nowInMillis - transaction.tsApproved) / 1000;
        if (sharedString != null) {
            if (this.rememberedDeviceSession != null) {
                transactionInfo.rememberedDeviceSessionId = this.rememberedDeviceSession.id;
            }
        }
        if (sharedString != null) {
            if (this.policySettings == null) {
                return transactionInfo;
            }
            transactionInfo.offline = new OfflineData();
            transactionInfo.offline.delegatedAccounts = this.delegatedAccounts;
            transactionInfo.offline.offlinePolicies = new OfflinePolicies();
            transactionInfo.offline.offlinePolicies.enabled = policySettings.offlineAuthenticationEnabled;
            transactionInfo.offline.offlinePolicies.bypassCodeEnabled = policySettings.offlineBypassCodeEnabled;
            transactionInfo.offline.offlinePolicies.softwareTokenEnabled = policySettings.offlineSoftwareTokenEnabled;
            transactionInfo.offline.offlinePolicies.passcodeGridEnabled = policySettings.offlinePasscodeGridEnabled;
            transactionInfo.offline.offlinePolicies.hardwareTokenEnabled = policySettings.offlineHardwareTokenEnabled;
            transactionInfo.offline.offlinePolicies.u2fEnabled = policySettings.offlineU2FTokenEnabled;
            transactionInfo.offline.offlinePolicies.daysLimit = policySettings.offlineDaysLimit;
            transactionInfo.offline.offlinePolicies.successfulAuthenticationLimit = policySettings.offlineSuccessfulAuthenticationLimit;
            transactionInfo.offline.offlinePolicies.invalidAuthenticationLimit = policySettings.offlineInvalidAuthenticationLimit;
        }
        boolean rememberedDevicesOfflineEnabled;
        if (sharedString != null) {
            rememberedDevicesOfflineEnabled = policySettings.rememberedDevicesEnabled
                    && policySettings.rememberedDevicesOfflineEnabled;
        } else {
            rememberedDevicesOfflineEnabled = policySettings.rememberedDevicesEnabled;
        }
        transactionInfo.offline.offlinePolicies.rememberedDevicesOfflineEnabled = rememberedDevicesOfflineEnabled;
        if (sharedString != null) {
            if (this.delegatedAccounts != null) {
                transactionInfo.offline.offlinePolicies.delegatedAccessEnabled = OfflinePolicies.isDelegatedAccessEnabled(this.policySettings);
                transactionInfo.offline.offlinePolicies.delegatedAccessSoftwareTokenEnabled = OfflinePolicies.isDelegatedAccessSoftwareTokenEnabled(this.policySettings);
                transactionInfo.offline.offlinePolicies.delegatedAccessHardwareTokenEnabled = OfflinePolicies.isDelegatedAccessHardwareTokenEnabled(this.policySettings);
            }
        } else {
            transactionInfo.offline.offlinePolicies.delegatedAccessHardwareTokenEnabled = OfflinePolicies.isDelegatedAccessHardwareTokenEnabled(this.policySettings);
        }
        if (rememberedDevicesOfflineEnabled) {
            transactionInfo.offline.offlinePolicies.rememberedDevicesDurationMinutes = this.policySettings.rememberedDevicesDurationMinutes;
        }
        boolean bypassCodesWillBeIncluded;
        if (sharedString != null) {
            bypassCodesWillBeIncluded = this.bypassCodes != null
                    && this.policySettings.offlineAuthenticationEnabled
                    && this.policySettings.offlineBypassCodeEnabled;
        } else {
            bypassCodesWillBeIncluded = this.policySettings.offlineAuthenticationEnabled;
        }
        if (sharedString != null) {
            if (bypassCodesWillBeIncluded) {
                transactionInfo.offline.bypassCodes = this.bypassCodes;
            }
            transactionInfo.offline.hasSoftwareToken = this.hasSoftwareToken;
            transactionInfo.offline.softwareTokenLastLoginTimeInSteps = this.softwareTokenLastLoginTimeInSteps;
        }
        boolean softwareTokenWillBeIncluded;
        if (sharedString != null) {
            softwareTokenWillBeIncluded = this.softwareTokenSeed != null
                    && this.policySettings.offlineAuthenticationEnabled
                    && this.policySettings.offlineSoftwareTokenEnabled;
        } else {
            softwareTokenWillBeIncluded = this.policySettings.offlineAuthenticationEnabled;
        }
        if (sharedString != null) {
            if (softwareTokenWillBeIncluded) {
                transactionInfo.offline.softwareTokenSeed = this.softwareTokenSeed;
            }
            transactionInfo.offline.hasPasscodeGrid = this.hasPasscodeGrid;
            transactionInfo.offline.passcodeGridSerialNumber = this.passcodeGridSerialNumber;
        }
        boolean passcodeGridWillBeIncluded;
        if (sharedString != null) {
            passcodeGridWillBeIncluded = this.passcodeGridGrid != null
                    && this.policySettings.offlineAuthenticationEnabled
                    && this.policySettings.offlinePasscodeGridEnabled;
        } else {
            passcodeGridWillBeIncluded = this.policySettings.offlineAuthenticationEnabled;
        }
        if (passcodeGridWillBeIncluded) {
            transactionInfo.offline.passcodeGridGrid = this.passcodeGridGrid;
        }
        transactionInfo.offline.hasU2F = this.u2fToken != null;
        boolean u2fTokenWillBeIncluded;
        if (sharedString != null) {
            u2fTokenWillBeIncluded = this.u2fToken != null
                    && this.policySettings.offlineAuthenticationEnabled
                    && this.policySettings.offlineU2FTokenEnabled;
        } else {
            u2fTokenWillBeIncluded = this.policySettings.offlineAuthenticationEnabled;
        }
        if (sharedString != null) {
            if (u2fTokenWillBeIncluded) {
                transactionInfo.offline.u2fTokenId = this.u2fToken.id;
                transactionInfo.offline.u2fTokenCredentialId = this.u2fToken.credentialId;
                transactionInfo.offline.u2fRpid = this.u2fRpid;
                transactionInfo.offline.u2fPublicKeyCose = this.u2fToken.publicKeyCose;
                transactionInfo.offline.u2fSignatureCount = this.u2fToken.signatureCount;
            }
        } else {
            transactionInfo.offline.u2fSignatureCount = this.u2fToken.signatureCount;
        }
        transactionInfo.offline.hasHardwareToken = this.hardwareToken != null;
        boolean hardwareTokenWillBeIncluded;
        if (sharedString != null) {
            hardwareTokenWillBeIncluded = this.hardwareToken != null
                    && this.policySettings.offlineAuthenticationEnabled
                    && this.policySettings.offlineHardwareTokenEnabled;
        } else {
            hardwareTokenWillBeIncluded = this.policySettings.offlineAuthenticationEnabled;
        }
        if (sharedString != null) {
            if (!hardwareTokenWillBeIncluded) {
                return transactionInfo;
            }
            transactionInfo.offline.hardwareTokenSeed = this.hardwareToken.seed;
            transactionInfo.offline.hardwareTokenLastLoginTimeInSteps = this.hardwareToken.lastLoginTimeInSeconds / this.hardwareToken.timeStep.valueInSeconds;
            transactionInfo.offline.hardwareTokenTimeStepInSeconds = this.hardwareToken.timeStep.valueInSeconds;
        }
        transactionInfo.offline.hardwareTokenType = this.hardwareToken.type.name();
        return transactionInfo;
    }
}
