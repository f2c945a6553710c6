package com.zenmetor.managed.api.payload;

/**
 * Client-side view of a transaction, built by {@link TransactionInfoBuilder}.
 */
public class TransactionInfo implements AuthenticationPayload {
    
    public String id;
    public String userId;
    public String username;
    
    public long timeSinceApproval;
    
    public OfflineData offline;
    
    public String rememberedDeviceSessionId;
    
    TransactionInfo() {
    }
}
