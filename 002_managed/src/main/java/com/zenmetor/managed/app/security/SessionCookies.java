/*
 * Creates and reads the signed session cookie. newSessionCookie puts the session id into a JWT
 * claim signed with HMAC-SHA256, using the key from KeyPairData. getSessionId verifies a cookie's
 * token with that same key and returns one claim as a string, or null when the cookie is absent or
 * verification fails. newInvalidatedCookie builds a cookie with max age 0 to clear the client's
 * copy. Instances come only from with(...) and hold nothing but the key source.
 */
package com.zenmetor.managed.app.security;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.zenmetor.managed.audit.KeyPairData;

import jakarta.ws.rs.core.Cookie;
import jakarta.ws.rs.core.NewCookie;

public class SessionCookies {

	private final KeyPairData secretsService;

	private SessionCookies(KeyPairData secretsService) {
		this.secretsService = secretsService;
	}

	/**
	 * Assigned from STRINGS[2] at the end of the static block.
	 */
	public static final String	COOKIE_KEY_SESSION;

	/**
	 * Name of the session ID claim.
	 */
	private static final String	CLAIM_SESSION_ID;

	/** Strings decoded when the class is loaded. */
	private static final String[]	STRINGS;

	static {
		// Fills STRINGS the same way as SessionAuthFilter's block, starting with chunk length 9
		// and key 84, then using key 82 for the second text. The two named constants are assigned
		// only after STRINGS is complete.
		String[] strings = new String[4];
		int count = 0;
		String encoded = "";
		int length = encoded.length();
		int chunkLength = 9;
		int position = -1;
		int key = 84;
		boolean lastPart = false;
		while (true) {
			position++;
			strings[count++] = decode(encoded.substring(position, position + chunkLength), key);
			position += chunkLength;
			if (position < length) {
				chunkLength = encoded.charAt(position);
			} else if (lastPart) {
				break;
			} else {
				encoded = "";
				length = encoded.length();
				chunkLength = 28;
				position = -1;
				key = 82;
				lastPart = true;
			}
		}
		STRINGS = strings;
		COOKIE_KEY_SESSION = STRINGS[2];
		CLAIM_SESSION_ID = STRINGS[3];
	}

	/**
	 * Same XOR scheme as SessionAuthFilter.decode, but with its own seven masks; for key 84 at
	 * index 0 the value applied is 84 ^ 52 = 96.
	 */
	private static String decode(String chunk, int key) {
		char[] chars = chunk.toCharArray();
		int index = 0;
		do {
			int mask;
			switch (index % 7) {
				case 0:
					mask = 52;
					break;
				case 1:
					mask = 46;
					break;
				case 2:
					mask = 106;
					break;
				case 3:
					mask = 47;
					break;
				case 4:
					mask = 12;
					break;
				case 5:
					mask = 127;
					break;
				default:
					mask = 22;
					break;
			}
			chars[index] = (char) (chars[index] ^ (key ^ mask));
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}

	// *************************************************************************
	// * STATIC METHODS
	// *************************************************************************

	public static SessionCookies with(KeyPairData secretsService) {
		// Makes a new instance on each call; it holds only the key source.
		return new SessionCookies(secretsService);
	}

	/**
	 * Max age 0 tells the browser to drop the named cookie at once; the value is null and httpOnly
	 * is true.
	 */
	public static NewCookie newInvalidatedCookie(String sessionCookieName) {
		return new NewCookie(
				sessionCookieName,
				null,
				"",
				null,
				null,
				0,
				false,
				true);
	}

	public NewCookie newSessionCookie(String sessionId, String sessionCookieName) {

		// getPrivateKey supplies the HMAC secret on each call, and getTokenClaim must see the same
		// value for its tokens to verify.
		Algorithm algorithm = Algorithm.HMAC256(secretsService.getPrivateKey());
		String jwt = JWT
				.create()
				.withClaim(CLAIM_SESSION_ID, sessionId)
				.sign(algorithm);

		try {
            // Max age -1 sets no expiry, so the cookie lasts for the browser session. httpOnly
            // keeps scripts from reading the token, and secure is false.
            return new NewCookie(
                    STRINGS[1],
                    jwt,
                    "",
                    null,
                    null,
                    -1,
                    false,
                    true);
		} catch (JWTVerificationException ex) {
			throw ex;
		}
    }

	public String getSessionId(Cookie sessionCookie) {
		// STRINGS[0] names the claim that is read.
		return getTokenClaim(sessionCookie, STRINGS[0]);
	}

	// *************************************************************************
	// * HELPER METHODS
	// *************************************************************************

	private String getTokenClaim(Cookie issuedCookie, String key) {

		try {
			String result = null;

			// Rebuilt on each call. A malformed token, or one signed with another key, makes
			// verify throw JWTVerificationException, which the catch turns into null.
			Algorithm algorithm = Algorithm.HMAC256(secretsService.getPrivateKey());

			// Lookup the session in the token.
			JWTVerifier verifier = JWT
					.require(algorithm)
					.build();

			// A missing cookie skips verification and returns null.
			if (issuedCookie != null) {
				result = verifier
						.verify(issuedCookie.getValue())
						.getClaim(key).asString();
			}

			return result;
		} catch (JWTVerificationException ex) {
			return null;
		}
	}
}
