/*
 * Turns a token object into a Base64 string and back. Subclasses supply the object-to-bytes step,
 * and a TokenGenerator built from the identifier, key and random source does the byte-level work.
 * generate runs tokenObjectToByteArray, then the generator, then Base64; extract runs the same
 * steps in reverse order, passing the time and tolerance to the generator. Bad input from a caller
 * surfaces as the checked TokenException, while a bad key or a missing algorithm or provider
 * becomes the unchecked CodecException.
 */
package com.zenmetor.managed.api.token;

import com.zenmetor.managed.audit.BytesHandler;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Date;

import org.bouncycastle.util.encoders.Base64;

public abstract class AbstractTokenCodec<T>
        implements TokenCodec<T> {

    /**
     * Created once in the constructor and used by both generate and extract, so both directions
     * work with the same identifier, key and random source.
     */
    private TokenGenerator tokenGenerator;

    /**
     * Class-wide array shared by every subclass; the static block gives it three empty slots only
     * when nothing has set it yet.
     */
    private static AbstractTokenCodec[] instances;

    static {
        if (getInstances() == null) {
            setInstances(new AbstractTokenCodec[3]);
        }
    }

    public AbstractTokenCodec(
            final byte[] identifier,
            final byte[] key,
            final BytesHandler random) {

        this.tokenGenerator = new TokenGenerator(identifier, key, random);
    }

    protected abstract byte[] tokenObjectToByteArray(T token);

    /**
     * Declared to throw TokenException so that bytes which pass the generator but cannot become a
     * T are reported like any other bad token.
     */
    protected abstract T byteArrayToTokenObject(byte[] token) throws TokenException;

    @Override
    public String generate(final T token, final Date now) {

        final byte[] bytes = this.tokenObjectToByteArray(token);

        byte[] tokenBytes;
        try {
            tokenBytes = this.tokenGenerator.generate(bytes, now);
        } catch (final GenerationException exception) {
            throw new CodecException(exception);
        } catch (final InvalidKeyException exception) {
            throw new CodecException(exception);
        } catch (final NoSuchAlgorithmException exception) {
            throw new CodecException(exception);
        } catch (final NoSuchProviderException exception) {
            throw new CodecException(exception);
        }

        byte[] encodedBytes;
        try {
            // Base64 output is ASCII, so the String built below reads the same under any
            // ASCII-compatible default charset.
            encodedBytes = Base64.encode(tokenBytes);
        } catch (final RuntimeException exception) {
            throw new CodecException(exception);
        }

        return new String(encodedBytes);
    }

    @Override
    public T extract(final String token, final Date now, final Long toleranceWindow) throws TokenException {

        byte[] decodedBytes;
        try {
            decodedBytes = Base64.decode(token);
        } catch (final RuntimeException exception) {
            // Malformed Base64 comes from the caller's input, so it becomes TokenException rather
            // than CodecException.
            throw new TokenException(exception);
        }

        byte[] extractedBytes;
        try {
            extractedBytes = this.tokenGenerator.extract(decodedBytes, now, toleranceWindow);
        } catch (final ExtractionException exception) {
            throw new TokenException(exception);
        } catch (final InvalidKeyException exception) {
            throw new CodecException(exception);
        } catch (final NoSuchAlgorithmException exception) {
            throw new CodecException(exception);
        } catch (final NoSuchProviderException exception) {
            throw new CodecException(exception);
        }

        return this.byteArrayToTokenObject(extractedBytes);
    }

    public static void setInstances(final AbstractTokenCodec[] instances) {
        AbstractTokenCodec.instances = instances;
    }

    public static AbstractTokenCodec[] getInstances() {
        return instances;
    }
}
