/*
 * Computes time-based one-time passwords from a hex key and a hex time counter. generateTOTP
 * left-pads the counter to 8 bytes, decodes both hex strings with parseHexBinary, and has hmacSha
 * check the algorithm name before delegating the MAC to SecureRandomUtil.hmacPrimary. The MAC is
 * then truncated to a 31-bit integer and reduced to the requested number of decimal digits using
 * the DIGITS_POWER table. Messages for the exceptions come from the messages table, built once in
 * the static initialiser.
 */
package com.zenmetor.managed.otp;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public class Totp
{
    /**
     * Holds 10^0 to 10^8, so returnDigits may only range from 0 to 8.
     */
    private static final int[] DIGITS_POWER;

    private static final String[] messages;

    // Decodes the string table: two sets of length-prefixed chunks, each XOR-ed with a rotating key
    static {
        String[] decoded = new String[5];
        int index = 0;
        String encoded = "";
        int length = encoded.length();
        int chunkLength = '#';
        int offset = -1;
        int base = 50;
        boolean firstPart = true;
        while (true) {
            offset++;
            char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int key;
                switch (j % 7) {
                    case 0:
                        key = 104;
                        break;
                    case 1:
                        key = 53;
                        break;
                    case 2:
                        key = 80;
                        break;
                    case 3:
                        key = 21;
                        break;
                    case 4:
                        key = 45;
                        break;
                    case 5:
                        key = 97;
                        break;
                    default:
                        key = 98;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (base ^ key));
            }
            decoded[index++] = new String(chars).intern();
            if ((offset += chunkLength) < length) {
                chunkLength = encoded.charAt(offset);
                continue;
            }
            if (!firstPart) {
                break;
            }
            firstPart = false;
            encoded = "";
            length = encoded.length();
            chunkLength = '\b';
            offset = -1;
            base = 124;
        }
        messages = decoded;
        DIGITS_POWER = new int[]{1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000};
    }

    /**
     * A null name gives IllegalArgumentException, and any name other than messages[2] gives
     * NoSuchProviderException, so one algorithm is accepted.
     */
    private static byte[] hmacSha(String crypto, byte[] keyBytes, byte[] text)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException
    {
        if (crypto == null) {
            throw new IllegalArgumentException(messages[1]);
        }
        if (!crypto.equals(messages[2])) {
            throw new NoSuchProviderException(crypto);
        }
        return hmacSHA1(keyBytes, text);
    }

    public static String generateTOTP(String key,
                                      String time,
                                      int returnDigits)
        throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException
    {
        // Defaults the algorithm name to messages[3].
        return generateTOTP(key, time, returnDigits, messages[3]);
    }

    public static String generateTOTP(String key,
                                      String time,
                                      int returnDigits,
                                      String crypto)
        throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException
    {
        String result = null;

        // Using the counter
        // First 8 bytes are for the movingFactor
        while (time.length() < 16) {
            // Prepends one zero per pass until there are 16 hex digits, which is 8 bytes; a longer
            // time is left unchanged.
            time = "0" + time;
        }

        // Get the HEX in a Byte[]
        byte[] msg = parseHexBinary(time);
        byte[] k = parseHexBinary(key);
        byte[] hash = hmacSha(crypto, k, msg);

        // put selected bytes into result int
        int offset = hash[hash.length - 1] & 0xf;

        // The low 4 bits of the last byte pick an offset of 0..15, and four bytes are read from
        // there, so the hash needs at least 19 bytes; masking the first with 0x7f keeps the result
        // non-negative.
        int binary =
            ((hash[offset] & 0x7f) << 24)
            | ((hash[offset + 1] & 0xff) << 16)
            | ((hash[offset + 2] & 0xff) << 8)
            | (hash[offset + 3] & 0xff);

        // For example, binary 1357872921 with 6 digits gives 872921.
        int otp = binary % DIGITS_POWER[returnDigits];

        result = Integer.toString(otp);
        // Restores leading zeros lost by toString, e.g. 4321 with 6 digits becomes "004321".
        while (result.length() < returnDigits) {
            result = "0" + result;
        }
        return result;
    }

    private static byte[] hmacSHA1(byte[] keyBytes, byte[] text)
        throws NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException {

        return com.security.crypto.random.prng.SecureRandomUtil.hmacPrimary(keyBytes, text);
    }

    /**
     * An empty string yields an empty array; an odd length or a non-hex character throws
     * IllegalArgumentException carrying the input.
     */
    public static byte[] parseHexBinary(String s) {
        final int len = s.length();

        // "111" is not a valid hex encoding.
        if( len%2 != 0 )
            throw new IllegalArgumentException(messages[0] + s );

        byte[] out = new byte[len/2];

        for( int i=0; i<len; i+=2 ) {
            int h = hexToBin(s.charAt(i  ));
            int l = hexToBin(s.charAt(i+1));
            if( h==-1 || l==-1 )
                throw new IllegalArgumentException(messages[4] + s );

            // The first character is the high nibble, e.g. "1F" gives 1 * 16 + 15 = 31.
            out[i/2] = (byte)(h*16+l);
        }

        return out;
    }

    /**
     * Accepts upper and lower case; -1 marks any other character for the caller to reject.
     */
    private static int hexToBin( char ch ) {
        if( '0'<=ch && ch<='9' )    return ch-'0';
        if( 'A'<=ch && ch<='F' )    return ch-'A'+10;
        if( 'a'<=ch && ch<='f' )    return ch-'a'+10;
        return -1;
    }
}
