/*
 * Holds one transaction id as a hex string, the payload that TransactionRecordCodec packs into a
 * token.
 */
package com.zenmetor.managed.api.token;

public class TransactionRecord {

    private String transactionId;

    public TransactionRecord(final String transactionId) {
        this.transactionId = transactionId;
    }

    public String getTransactionId() {
        return this.transactionId;
    }
}
