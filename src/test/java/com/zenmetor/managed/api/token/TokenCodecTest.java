/*
 * Round-trips login and transaction tokens through their codecs. Also checks that
 * TokenGenerator.extract returns the payload only for an intact token made with the same key and
 * first argument, within the age limit.
 */
package com.zenmetor.managed.api.token;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zenmetor.managed.audit.BytesHandler;
import com.zenmetor.managed.audit.SecureBytesHandler;

import java.util.Date;

import org.junit.jupiter.api.Test;

class TokenCodecTest {

    /**
     * The key is 32 ASCII bytes, and the other key below has the same length, so its rejection
     * comes from the key bytes, not their size.
     */
    private static final byte[] KEY = "0123456789abcdef0123456789abcdef".getBytes();
    private static final BytesHandler RANDOM = new SecureBytesHandler();
    /**
     * A fixed instant makes the age checks exact.
     */
    private static final Date NOW = new Date(1_800_000_000_000L);

    @Test
    void loginAndTransactionTokensComeBackAsTheyWentIn() throws Exception {
        LoginTokenCodec login = LoginTokenCodec.with(KEY, RANDOM);
        String token = login.generate(new LoginToken("n1", "app-1", "alice"), NOW);
        assertNotEquals(token, login.generate(new LoginToken("n1", "app-1", "alice"), NOW), "a fresh IV each time");

        LoginToken back = login.extract(token, new Date(NOW.getTime() + 1_000), 60_000L);
        assertEquals("n1", back.getNonce());
        assertEquals("app-1", back.getApplicationId());
        assertEquals("alice", back.getUsername());

        TransactionTokenCodec transaction = TransactionTokenCodec.with(KEY, RANDOM);
        String id = "00ff10ab";
        assertEquals(id, transaction.extract(transaction.generate(new TransactionToken(id), NOW), NOW, null).getTransactionId());
    }

    @Test
    void extractionRejectsTamperedForeignAndExpiredTokens() throws Exception {
        TokenGenerator generator = new TokenGenerator(new byte[] {1, 2}, KEY, RANDOM);
        byte[] token = generator.generate("payload".getBytes(), NOW);

        // The age limit is inclusive: a token 5000 ms old passes a 5000 ms limit while one 5001 ms
        // old fails. A null limit accepts any age, as the 999999 ms case shows.
        assertArrayEquals("payload".getBytes(), generator.extract(token, new Date(NOW.getTime() + 5_000), 5_000L));
        assertArrayEquals("payload".getBytes(), generator.extract(token, new Date(NOW.getTime() + 999_999), null));

        assertThrows(ExtractionException.class, () -> generator.extract(token, new Date(NOW.getTime() + 5_001), 5_000L));
        byte[] tampered = token.clone();
        // Flipping a single bit inside the token must fail extraction. A ten-byte zero array is
        // rejected as well.
        tampered[tampered.length - 40] ^= 1;
        assertThrows(ExtractionException.class, () -> generator.extract(tampered, NOW, null));
        assertThrows(ExtractionException.class, () -> generator.extract(new byte[10], NOW, null));
        byte[] otherKey = "another key, another key, other!".getBytes();
        assertThrows(ExtractionException.class, () -> new TokenGenerator(new byte[] {1, 2}, otherKey, RANDOM).extract(token, NOW, null));
        // A generator that differs only in its first constructor argument also rejects the token.
        assertThrows(ExtractionException.class, () -> new TokenGenerator(new byte[] {9, 9}, KEY, RANDOM).extract(token, NOW, null));
    }
}
