/*
 * Produces text-encoded certificates and keys: each method base64-encodes the object's encoded
 * bytes in 64-character lines joined by LINE_SEPARATOR and wraps them between a prefix and a
 * suffix from a string table. The static initializer decodes that table and also sets the public
 * constants.
 */
package com.zenmetor.managed.certificates;

import java.security.Key;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Base64;

public class PemWriter {
  public static final String CERTIFICATE_TYPE;
  public static final String ALGORITHM;
  public static final String KEY_TYPE;
  public static final String ENCODING_NAME;
  private static final String[] STRINGS;
  public static final String LINE_SEPARATOR = "\n";

  public String encodeCertificate(final Certificate certificate) {

    // The MIME encoder adds no separator after the last line, so any line break before the footer
    // must come from the suffix string.
    Base64.Encoder encoder = Base64.getMimeEncoder(64, LINE_SEPARATOR.getBytes());
    String encoded = null;
    try {
      encoded =
          new String(encoder.encodeToString(certificate.getEncoded()));
    } catch (CertificateEncodingException e) {

      // The checked encoding failure is rethrown unchecked, so callers see no throws clause.
      throw new RuntimeException(e);
    }
    return (STRINGS[6]) + encoded + (STRINGS[3]);
  }

  public String encodeKey(final Key privateKey) {
    // Writes whatever the key's getEncoded returns, so the format inside the wrapper depends on
    // the key implementation; the parameter type accepts any Key, not only private keys.
    final String encoded =
        Base64.getMimeEncoder(64, LINE_SEPARATOR.getBytes())
            .encodeToString(privateKey.getEncoded());
    return (STRINGS[5]) + encoded + (STRINGS[4]);
  }

  static {
    // Decodes the string table: each source holds length-prefixed chunks, XOR-masked per source.
    String[] parts = new String[8];
    int nInd = 0;
    String part = "";
    int partLen = part.length();
    int key = 27;
    int strNum = 37;
    int partInd = -1;
    boolean lastPart = false;
    while (true) {
      partInd++;
      char[] chars = part.substring(partInd, partInd + key).toCharArray();
      int next = 0;
      do {
        chars[next] = (char) (chars[next] ^ (strNum ^ (next % 7 == 0 ? 22 : next % 7 == 1 ? 30 : next % 7 == 2 ? 27 : next % 7 == 3 ? 112 : next % 7 == 4 ? 110 : next % 7 == 5 ? 67 : 17)));
        next++;
      } while (next < chars.length);
      parts[nInd++] = new String(chars).intern();
      partInd += key;
      // A chunk's trailing character sets the next chunk's length; after the first source,
      // decoding switches once to the second with a new length and mask base.
      if (partInd < partLen) {
        key = part.charAt(partInd);
        continue;
      }
      if (lastPart) {
        break;
      }
      lastPart = true;
      part = "";
      partLen = part.length();
      key = 28;
      strNum = 94;
      partInd = -1;
    }
    STRINGS = parts;
    ENCODING_NAME = STRINGS[7];
    CERTIFICATE_TYPE = STRINGS[0];
    ALGORITHM = STRINGS[1];
    KEY_TYPE = STRINGS[2];
  }
}
