/*
 * Holds one transaction id as a hex string, the payload that TransactionTokenCodec packs into a
 * token.
 */
package com.zenmetor.managed.api.token;

public class TransactionToken {

    private String transactionId;

    public TransactionToken(final String transactionId) {
        this.transactionId = transactionId;
    }

    public String getTransactionId() {
        return this.transactionId;
    }
}
