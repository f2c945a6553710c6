/*
 * Stores the transaction id as raw bytes instead of JSON, so the payload has half as many bytes as
 * the hex text has characters.
 */
package com.zenmetor.managed.api.token;

import com.zenmetor.managed.audit.BytesHandler;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class TransactionRecordCodec extends AbstractTokenCodec<TransactionRecord> {

    private static final byte[] identifier = {};

    private TransactionRecordCodec(final byte[] key, final BytesHandler random) {
        super(identifier, key, random);
    }

    public static TransactionRecordCodec with(final byte[] key, final BytesHandler random) {
        return new TransactionRecordCodec(key, random);
    }

    @Override
    protected byte[] tokenObjectToByteArray(final TransactionRecord token) {
        try {
            // An odd-length or non-hex id throws DecoderException, which is rethrown as
            // CodecException; a null id fails with NullPointerException.
            return Hex.decodeHex(token.getTransactionId().toCharArray());
        } catch (final DecoderException exception) {
            throw new CodecException(exception);
        }
    }

    @Override
    protected TransactionRecord byteArrayToTokenObject(final byte[] token) {
        // Hex output is lowercase, so an id "AB12" comes back as "ab12" after a round trip.
        return new TransactionRecord(Hex.encodeHexString(token));
    }

}
