/*
 * Maps the action recorded on a UserLog to display strings for an authentication event: a title, a
 * sub-text, a second-factor title and a second-factor sub-text. All text comes from a 36-entry
 * table that the static initializer builds once by XOR-decoding packed input, so every getter
 * reads the shared strings array and none builds text itself. Each getter switches on log.action
 * and returns an empty string for any action it does not list. getSecondFactorSubText depends on
 * getSecondFactorTitle, computing the title first and only then choosing a sub-text.
 */
package com.zenmetor.managed.app.security;

import com.zenmetor.managed.dto.LdapConnectionType;
import com.zenmetor.managed.f.UserLog;

public class ActionMessages {
	/**
	 * Set at the end of decoding to strings[12], the same entry getSecondFactorTitle returns for
	 * the OTP-based actions; as a static final it must be assigned exactly once, which only the
	 * finishing branch does.
	 */
	private static final String SECOND_FACTOR_TITLE_PASSCODE;

	/**
	 * Decoded table indexed by every getter; it is assigned only after all chunks are decoded, so
	 * no partly filled array is published.
	 */
	private static final String strings[];

	// Decodes the string table: chunks of the input are XORed with a key and a 7-step mask
	static {
		// Holds 36 slots and offset advances once per decoded chunk, so the packed input must
		// yield at most 36 chunks or the store throws ArrayIndexOutOfBoundsException.
		final String[] decoded = new String[36];
		int offset = 0;
		String input = "";
		int length = input.length();
		// The first chunk of each segment has a fixed length of 18; each later chunk's length is
		// the numeric value of the single char that follows the previous chunk.
		char chunkLength = 18;
		// Starts at -1 because each pass increments it before taking a substring, so the first
		// chunk begins at index 0.
		int next = -1;
		outer:
		while (true) {
			// The first input segment is decoded with key 54; after switching segments the key
			// becomes 62.
			int key = 54;
			next++;
			String substring = input.substring(next, next + chunkLength);
			// -1 routes chunks of the first segment through the default branch, 0 routes chunks of
			// the second segment through case 0.
			int code = -1;
			while (true) {
				final char[] charArray = substring.toCharArray();
				int i = 0;
				do {
					int mask;
					// The mask cycles with period 7 over the position within the chunk and
					// restarts at position 0 for each new chunk.
					switch (i % 7) {
						case 0:
							mask = 70;
							break;
						case 1:
							mask = 25;
							break;
						case 2:
							mask = 61;
							break;
						case 3:
							mask = 1;
							break;
						case 4:
							mask = 74;
							break;
						case 5:
							mask = 57;
							break;
						default:
							mask = 110;
							break;
					}
					// Each char is XORed with key ^ mask; for example position 0 in the first
					// segment uses 54 ^ 70 = 112, and in the second segment 62 ^ 70 = 120.
					charArray[i] = (char) (charArray[i] ^ (key ^ mask));
					i++;
				} while (i < charArray.length);
				// Interned so equal decoded texts share one instance.
				String intern = new String(charArray).intern();
				switch (code) {
					case 0: {
						decoded[offset++] = intern;
						// Advancing by chunkLength lands on the length char of the next chunk; the
						// next++ before the following substring then skips over it.
						if ((next += chunkLength) < length) {
							chunkLength = input.charAt(next);
							break;
						}
						// Reached only after the second segment is exhausted; only here are the
						// array and the constant published and the outer loop left.
						strings = decoded;
						SECOND_FACTOR_TITLE_PASSCODE = ActionMessages.strings[12];
						break outer;
					}
					default: {
						decoded[offset++] = intern;
						// While the first segment still has data, restart the outer loop, which
						// resets the key to 54 and skips the length char.
						if ((next += chunkLength) < length) {
							chunkLength = input.charAt(next);
							continue outer;
						}
						// First segment exhausted: load the second segment and reset position and
						// chunk length so it is read like the first, from index 0 with an 18-char
						// opening chunk.
						input = "";
						length = input.length();
						chunkLength = 18;
						next = -1;
						break;
					}
				}
				// Shared path into the next inner pass for the second segment: key 62 and code 0
				// send every later chunk through case 0.
				key = 62;
				next++;
				substring = input.substring(next, next + chunkLength);
				code = 0;
			}
		}
	}

	/**
	 * Chooses the heading for the event: each APPROVE_REQUEST_* action yields strings[35], the
	 * listed invalid, denied and unknown-user actions yield strings[25], and anything else returns
	 * an empty string. log and log.action must be non-null, since switching on a null enum throws
	 * NullPointerException.
	 */
	public static String getAuthenticationActionTitle(UserLog log) {
		String title = "";
		switch (log.action) {
			case APPROVE_REQUEST_HARDWARE_TOKEN_OTP:
				title = ActionMessages.strings[35];
				break;
			case APPROVE_REQUEST_BYPASS_CODE:
				title = ActionMessages.strings[35];
				break;
			case APPROVE_REQUEST_SOFTWARE_TOKEN_OTP:
				title = ActionMessages.strings[35];
				break;
			case APPROVE_REQUEST_EMAIL_OTP:
				title = ActionMessages.strings[35];
				break;
			case APPROVE_REQUEST_SMS_OTP:
				title = ActionMessages.strings[35];
				break;
			case APPROVE_REQUEST_PASSCODE_GRID:
				title = ActionMessages.strings[35];
				break;
			case APPROVE_REQUEST_REMEMBERED_DEVICE:
				title = ActionMessages.strings[35];
				break;
			case APPROVE_REQUEST_U2F:
				title = ActionMessages.strings[35];
				break;
			case INVALID_REQUEST_EMAIL_OTP_SUSPENDED:
				title = ActionMessages.strings[25];
				break;
			case INVALID_REQUEST_EMAIL_OTP_REVOKED:
				title = ActionMessages.strings[25];
				break;
			case INVALID_REQUEST_SMS_OTP_SUSPENDED:
				title = ActionMessages.strings[25];
				break;
			case INVALID_REQUEST_SMS_OTP_REVOKED:
				title = ActionMessages.strings[25];
				break;
			case INVALID_REQUEST_PASSCODE_GRID_CHALLENGE_SUSPENDED:
				title = ActionMessages.strings[25];
				break;
			case INVALID_REQUEST_PASSCODE_GRID_CHALLENGE_REVOKED:
				title = ActionMessages.strings[25];
				break;
			case INVALID_APPROVE_ATTEMPT_DELEGATED_ACCESS:
				title = ActionMessages.strings[25];
				break;
			case INVALID_APPROVE_ATTEMPT_DELEGATED_ACCESS_DISABLED:
				title = ActionMessages.strings[25];
				break;
			case INVALID_APPROVE_ATTEMPT_LICENSE_ISSUE:
				title = ActionMessages.strings[25];
				break;
			case INVALID_APPROVE_ATTEMPT_ZERO_REMAINING_RETRIES:
				title = ActionMessages.strings[25];
				break;
			case INVALID_APPROVE_ATTEMPT_SUSPENDED:
				title = ActionMessages.strings[25];
				break;
			case INVALID_APPROVE_ATTEMPT_REVOKED:
				title = ActionMessages.strings[25];
				break;
			case INVALID_APPROVE_ATTEMPT_BYPASS_CODE:
				title = ActionMessages.strings[25];
				break;
			case INVALID_APPROVE_ATTEMPT_BYPASS_CODE_NOT_ENABLED:
				title = ActionMessages.strings[25];
				break;
			case INVALID_APPROVE_ATTEMPT_OTP:
				title = ActionMessages.strings[25];
				break;
			case INVALID_APPROVE_ATTEMPT_OTP_NOT_ENABLED:
				title = ActionMessages.strings[25];
				break;
			case INVALID_APPROVE_ATTEMPT_PASSCODE_GRID:
				title = ActionMessages.strings[25];
				break;
			case INVALID_APPROVE_ATTEMPT_PASSCODE_GRID_NOT_ENABLED:
				title = ActionMessages.strings[25];
				break;
			case INVALID_APPROVE_ATTEMPT_GEO_LOCATION_DENIED:
				title = ActionMessages.strings[25];
				break;
			case INVALID_APPROVE_ATTEMPT_GEO_VELOCITY_DENIED:
				title = ActionMessages.strings[25];
				break;
			case INVALID_APPROVE_ATTEMPT_U2F_NOT_ENABLED:
				title = ActionMessages.strings[25];
				break;
			case INVALID_APPROVE_ATTEMPT_U2F:
				title = ActionMessages.strings[25];
				break;
			case UNKNOWN_USER:
				title = ActionMessages.strings[25];
				break;
			case UNKNOWN_USER_IFRAME:
				title = ActionMessages.strings[25];
				break;
			case REQUEST_DELIVERABLE_OTP_FAILED_GEO_LOCATION_DENIED:
				title = ActionMessages.strings[25];
				break;
			case REQUEST_DELIVERABLE_OTP_FAILED_GEO_VELOCITY_DENIED:
				title = ActionMessages.strings[25];
				break;
			case USER_REQUEST_DENIED_GEO_LOCATION:
				title = ActionMessages.strings[25];
				break;
			case USER_REQUEST_DENIED_GEO_VELOCITY:
				title = ActionMessages.strings[25];
				break;
			case USER_REQUEST_DENIED_TIME:
				title = ActionMessages.strings[25];
				break;
			case INVALID_APPROVE_ATTEMPT_TIME_DENIED:
				title = ActionMessages.strings[25];
				break;
			case USER_REQUEST_DENIED_SUSPENDED:
				title = ActionMessages.strings[25];
				break;
			case USER_REQUEST_DENIED_REVOKED:
				title = ActionMessages.strings[25];
				break;
		}
		return title;
	}

	/**
	 * Picks a sub-text per action, and several actions share entries: the suspended variants
	 * return strings[28] and the revoked variants strings[22]. Geo-location and geo-velocity
	 * denials reuse strings[3] and strings[30] across the approve, deliverable-OTP and
	 * user-request cases, and both time denials share strings[0]. Unlisted actions give an empty
	 * string.
	 */
	public static String getAuthenticationActionSubText(UserLog log) {
		String subText = "";
		switch (log.action) {
			case APPROVE_REQUEST_BYPASS_CODE:
				subText = ActionMessages.strings[9];
				break;
			case APPROVE_REQUEST_HARDWARE_TOKEN_OTP:
				subText = ActionMessages.strings[21];
				break;
			case APPROVE_REQUEST_SOFTWARE_TOKEN_OTP:
				subText = ActionMessages.strings[21];
				break;
			case APPROVE_REQUEST_EMAIL_OTP:
				subText = ActionMessages.strings[21];
				break;
			case APPROVE_REQUEST_SMS_OTP:
				subText = ActionMessages.strings[21];
				break;
			case APPROVE_REQUEST_PASSCODE_GRID:
				subText = ActionMessages.strings[33];
				break;
			case APPROVE_REQUEST_REMEMBERED_DEVICE:
				subText = ActionMessages.strings[13];
				break;
			case APPROVE_REQUEST_U2F:
				subText = ActionMessages.strings[4];
				break;
			case INVALID_REQUEST_EMAIL_OTP_SUSPENDED:
				subText = ActionMessages.strings[28];
				break;
			case INVALID_REQUEST_EMAIL_OTP_REVOKED:
				subText = ActionMessages.strings[22];
				break;
			case INVALID_REQUEST_SMS_OTP_SUSPENDED:
				subText = ActionMessages.strings[28];
				break;
			case INVALID_REQUEST_SMS_OTP_REVOKED:
				subText = ActionMessages.strings[22];
				break;
			case INVALID_REQUEST_PASSCODE_GRID_CHALLENGE_SUSPENDED:
				subText = ActionMessages.strings[28];
				break;
			case INVALID_REQUEST_PASSCODE_GRID_CHALLENGE_REVOKED:
				subText = ActionMessages.strings[22];
				break;
			case INVALID_APPROVE_ATTEMPT_DELEGATED_ACCESS:
				subText = ActionMessages.strings[11];
				break;
			case INVALID_APPROVE_ATTEMPT_DELEGATED_ACCESS_DISABLED:
				subText = ActionMessages.strings[31];
				break;
			case INVALID_APPROVE_ATTEMPT_LICENSE_ISSUE:
				subText = ActionMessages.strings[27];
				break;
			case INVALID_APPROVE_ATTEMPT_ZERO_REMAINING_RETRIES:
				subText = ActionMessages.strings[34];
				break;
			case INVALID_APPROVE_ATTEMPT_SUSPENDED:
				subText = ActionMessages.strings[28];
				break;
			case INVALID_APPROVE_ATTEMPT_REVOKED:
				subText = ActionMessages.strings[22];
				break;
			case INVALID_APPROVE_ATTEMPT_BYPASS_CODE:
				subText = ActionMessages.strings[26];
				break;
			case INVALID_APPROVE_ATTEMPT_BYPASS_CODE_NOT_ENABLED:
				subText = ActionMessages.strings[1];
				break;
			case INVALID_APPROVE_ATTEMPT_OTP:
				subText = ActionMessages.strings[23];
				break;
			case INVALID_APPROVE_ATTEMPT_OTP_NOT_ENABLED:
				subText = ActionMessages.strings[14];
				break;
			case INVALID_APPROVE_ATTEMPT_PASSCODE_GRID:
				subText = ActionMessages.strings[15];
				break;
			case INVALID_APPROVE_ATTEMPT_PASSCODE_GRID_NOT_ENABLED:
				subText = ActionMessages.strings[5];
				break;
			case INVALID_APPROVE_ATTEMPT_GEO_LOCATION_DENIED:
				subText = ActionMessages.strings[3];
				break;
			case INVALID_APPROVE_ATTEMPT_GEO_VELOCITY_DENIED:
				subText = ActionMessages.strings[30];
				break;
			case INVALID_APPROVE_ATTEMPT_U2F_NOT_ENABLED:
				subText = ActionMessages.strings[16];
				break;
			case INVALID_APPROVE_ATTEMPT_U2F:
				subText = ActionMessages.strings[6];
				break;
			case UNKNOWN_USER:
				subText = ActionMessages.strings[8];
				break;
			case UNKNOWN_USER_IFRAME:
				subText = ActionMessages.strings[8];
				break;
			case REQUEST_DELIVERABLE_OTP_FAILED_GEO_LOCATION_DENIED:
				subText = ActionMessages.strings[3];
				break;
			case REQUEST_DELIVERABLE_OTP_FAILED_GEO_VELOCITY_DENIED:
				subText = ActionMessages.strings[30];
				break;
			case USER_REQUEST_DENIED_GEO_LOCATION:
				subText = ActionMessages.strings[3];
				break;
			case USER_REQUEST_DENIED_GEO_VELOCITY:
				subText = ActionMessages.strings[30];
				break;
			case USER_REQUEST_DENIED_TIME:
				subText = ActionMessages.strings[0];
				break;
			case INVALID_APPROVE_ATTEMPT_TIME_DENIED:
				subText = ActionMessages.strings[0];
				break;
			case USER_REQUEST_DENIED_SUSPENDED:
				subText = ActionMessages.strings[28];
				break;
			case USER_REQUEST_DENIED_REVOKED:
				subText = ActionMessages.strings[22];
				break;
		}
		return subText;
	}

	/**
	 * Groups actions by second factor: hardware, software, email and SMS OTP actions share
	 * strings[12], passcode-grid actions strings[7], bypass-code actions strings[29], U2F actions
	 * strings[19], remembered device strings[32], and UNKNOWN_USER_IFRAME plus the suspended or
	 * revoked user requests strings[24]. UNKNOWN_USER and the geo, time, license, retry and
	 * delegated-access actions are not listed and yield an empty string.
	 */
	public static String getSecondFactorTitle(UserLog log) {
		String secondFactorTitle = "";
		switch (log.action) {
			case APPROVE_REQUEST_HARDWARE_TOKEN_OTP:
				secondFactorTitle = ActionMessages.strings[12];
				break;
			case APPROVE_REQUEST_BYPASS_CODE:
				secondFactorTitle = ActionMessages.strings[29];
				break;
			case APPROVE_REQUEST_SOFTWARE_TOKEN_OTP:
				secondFactorTitle = ActionMessages.strings[12];
				break;
			case APPROVE_REQUEST_EMAIL_OTP:
				secondFactorTitle = ActionMessages.strings[12];
				break;
			case APPROVE_REQUEST_SMS_OTP:
				secondFactorTitle = ActionMessages.strings[12];
				break;
			case APPROVE_REQUEST_PASSCODE_GRID:
				secondFactorTitle = ActionMessages.strings[7];
				break;
			case APPROVE_REQUEST_REMEMBERED_DEVICE:
				secondFactorTitle = ActionMessages.strings[32];
				break;
			case APPROVE_REQUEST_U2F:
				secondFactorTitle = ActionMessages.strings[19];
				break;
			case INVALID_REQUEST_EMAIL_OTP_SUSPENDED:
				secondFactorTitle = ActionMessages.strings[12];
				break;
			case INVALID_REQUEST_EMAIL_OTP_REVOKED:
				secondFactorTitle = ActionMessages.strings[12];
				break;
			case INVALID_REQUEST_SMS_OTP_SUSPENDED:
				secondFactorTitle = ActionMessages.strings[12];
				break;
			case INVALID_REQUEST_SMS_OTP_REVOKED:
				secondFactorTitle = ActionMessages.strings[12];
				break;
			case INVALID_REQUEST_PASSCODE_GRID_CHALLENGE_SUSPENDED:
				secondFactorTitle = ActionMessages.strings[7];
				break;
			case INVALID_REQUEST_PASSCODE_GRID_CHALLENGE_REVOKED:
				secondFactorTitle = ActionMessages.strings[7];
				break;
			case INVALID_APPROVE_ATTEMPT_OTP:
				secondFactorTitle = ActionMessages.strings[12];
				break;
			case INVALID_APPROVE_ATTEMPT_OTP_NOT_ENABLED:
				secondFactorTitle = ActionMessages.strings[12];
				break;
			case INVALID_APPROVE_ATTEMPT_PASSCODE_GRID:
				secondFactorTitle = ActionMessages.strings[7];
				break;
			case INVALID_APPROVE_ATTEMPT_PASSCODE_GRID_NOT_ENABLED:
				secondFactorTitle = ActionMessages.strings[7];
				break;
			case INVALID_APPROVE_ATTEMPT_BYPASS_CODE:
				secondFactorTitle = ActionMessages.strings[29];
				break;
			case INVALID_APPROVE_ATTEMPT_BYPASS_CODE_NOT_ENABLED:
				secondFactorTitle = ActionMessages.strings[29];
				break;
			case INVALID_APPROVE_ATTEMPT_U2F_NOT_ENABLED:
				secondFactorTitle = ActionMessages.strings[19];
				break;
			case INVALID_APPROVE_ATTEMPT_U2F:
				secondFactorTitle = ActionMessages.strings[19];
				break;
			case UNKNOWN_USER_IFRAME:
				secondFactorTitle = ActionMessages.strings[24];
				break;
			case USER_REQUEST_DENIED_SUSPENDED:
				secondFactorTitle = ActionMessages.strings[24];
				break;
			case USER_REQUEST_DENIED_REVOKED:
				secondFactorTitle = ActionMessages.strings[24];
				break;
		}
		return secondFactorTitle;
	}

	public static String getSecondFactorSubText(UserLog log) {
		String secondFactorSubText = "";
		// Fetched first because a null result decides the whole outcome: the title itself is then
		// returned instead of a per-action sub-text.
		String[] values = LdapConnectionType.getValues();
		String secondFactorTitle = getSecondFactorTitle(log);
		if (values != null) {
			// Compares by content against strings[10]; when the title differs, the result stays
			// empty even for the actions listed below. Trace: APPROVE_REQUEST_SMS_OTP gets title
			// strings[12], and only if that text equals strings[10] is strings[2] returned.
			if (secondFactorTitle.equals(ActionMessages.strings[10])) {
				// Email actions share strings[18] and SMS actions strings[2] whether approved,
				// suspended or revoked; hardware and software token approvals have their own
				// entries, and every other action keeps the empty string.
				switch (log.action) {
					case APPROVE_REQUEST_HARDWARE_TOKEN_OTP:
						secondFactorSubText = ActionMessages.strings[17];
						break;
					case APPROVE_REQUEST_SOFTWARE_TOKEN_OTP:
						secondFactorSubText = ActionMessages.strings[20];
						break;
					case APPROVE_REQUEST_EMAIL_OTP:
						secondFactorSubText = ActionMessages.strings[18];
						break;
					case APPROVE_REQUEST_SMS_OTP:
						secondFactorSubText = ActionMessages.strings[2];
						break;
					case INVALID_REQUEST_EMAIL_OTP_SUSPENDED:
						secondFactorSubText = ActionMessages.strings[18];
						break;
					case INVALID_REQUEST_EMAIL_OTP_REVOKED:
						secondFactorSubText = ActionMessages.strings[18];
						break;
					case INVALID_REQUEST_SMS_OTP_SUSPENDED:
						secondFactorSubText = ActionMessages.strings[2];
						break;
					case INVALID_REQUEST_SMS_OTP_REVOKED:
						secondFactorSubText = ActionMessages.strings[2];
						break;
				}
			}
		} else {
			// Without the values the second factor title itself is returned
			secondFactorSubText = secondFactorTitle;
		}
		return secondFactorSubText;
	}
}
