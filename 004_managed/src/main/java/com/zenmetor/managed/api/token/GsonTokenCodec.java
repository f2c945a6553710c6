/*
 * Supplies the byte conversion for codecs whose payload is a plain object, writing it as UTF-8
 * JSON and reading it back into the class given to the constructor; one Gson instance serves every
 * subclass.
 */
package com.zenmetor.managed.api.token;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.zenmetor.managed.audit.BytesHandler;

import java.nio.charset.StandardCharsets;

public abstract class GsonTokenCodec<T> extends AbstractTokenCodec<T> {

    /**
     * With HTML escaping off, characters such as < and & stay literal in the JSON instead of
     * becoming unicode escapes, which keeps the byte form shorter.
     */
    private static final Gson gson = new GsonBuilder()
            .disableHtmlEscaping()
            .create();

    /**
     * Needed because T is erased at runtime; fromJson uses it to choose the target type.
     */
    private Class<T> clazz;

    public GsonTokenCodec(
            final Class<T> clazz,
            final byte[] identifier,
            final byte[] key,
            final BytesHandler random) {

        super(identifier, key, random);
        this.clazz = clazz;
    }

    @Override
    protected byte[] tokenObjectToByteArray(final T token) {

        String string;
        try {
            string = gson.toJson(token);
        } catch (final JsonIOException exception) {
            throw new CodecException(exception);
        }

        return string.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected T byteArrayToTokenObject(final byte[] token) throws TokenException {

        final String string = new String(token, StandardCharsets.UTF_8);

        try {
            // Invalid JSON means an invalid token, so the syntax error surfaces as the checked
            // TokenException.
            return gson.fromJson(string, this.clazz);
        } catch (final JsonSyntaxException exception) {
            throw new TokenException(exception);
        }
    }
}
