/*
 * Same byte layout as TransactionRecordCodec but typed to TransactionToken: an id of 2n hex
 * characters travels as n raw bytes.
 */
package com.zenmetor.managed.api.token;

import com.zenmetor.managed.audit.BytesHandler;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class TransactionTokenCodec extends AbstractTokenCodec<TransactionToken> {

    private static final byte[] identifier = {};

    private TransactionTokenCodec(final byte[] key, final BytesHandler random) {
        super(identifier, key, random);
    }

    public static TransactionTokenCodec with(final byte[] key, final BytesHandler random) {
        return new TransactionTokenCodec(key, random);
    }

    @Override
    protected byte[] tokenObjectToByteArray(final TransactionToken token) {
        try {
            // Odd length or non-hex characters raise DecoderException, surfaced as the unchecked
            // CodecException; a null id throws NullPointerException.
            return Hex.decodeHex(token.getTransactionId().toCharArray());
        } catch (final DecoderException exception) {
            throw new CodecException(exception);
        }
    }

    @Override
    protected TransactionToken byteArrayToTokenObject(final byte[] token) {
        // Always yields lowercase hex, so mixed-case ids do not survive a round trip unchanged.
        return new TransactionToken(Hex.encodeHexString(token));
    }

}
