/*
 * Turns text into X.509 certificates and private keys, using PemBlockParser to split the input
 * into typed blocks and a string table, decoded once in the static initializer, for factory names,
 * type sets, markers and error messages. Certificate parsing keeps only blocks whose uppercased
 * type is in CERTIFICATE_TYPES, and falls back to decoding the whole input as base64 when no block
 * is found. Key parsing takes the first block whose type is in PRIVATE_KEY_TYPES, normalizes it to
 * an encoded PrivateKeyInfo through Bouncy Castle and passes that to KeyConverter.
 */
package com.zenmetor.managed.certificates;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;

public class PemReader {
  public static final String BEGIN_MARKER;
  public static final String END_MARKER;
  private static final Set<String> CERTIFICATE_TYPES;
  private static final Set<String> PRIVATE_KEY_TYPES;
  private static final String[] STRINGS;

  public List<X509Certificate> parseCertificates(String pem) throws CertificateException {
    List<EncodedBlock> blocks;
    blocks = PemBlockParser.parseBlocks(pem);
    // With no blocks, the whole trimmed input is read as MIME base64, which skips line breaks;
    // malformed base64 makes the decoder throw IllegalArgumentException, which propagates.
    if (blocks.isEmpty()) return parseCertificateBytes(Base64.getMimeDecoder().decode(pem.trim()));

    List<X509Certificate> result = new ArrayList<>();
    CertificateFactory factory = CertificateFactory.getInstance(STRINGS[16]);
    Iterator<EncodedBlock> it = blocks.iterator();
    while (it.hasNext()) {
      EncodedBlock s = it.next();
      // Locale.ROOT keeps uppercasing independent of the default locale; blocks of other types,
      // such as keys, are skipped, so input with only key blocks yields an empty list rather than
      // an exception.
      if (CERTIFICATE_TYPES.contains(s.id().toUpperCase(Locale.ROOT))) {
        result.add((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(s.decodeBody())));
      }
    }
    return result;

  }

  private static List<X509Certificate> parseCertificateBytes(final byte[] bytes) throws CertificateException {
    final CertificateFactory factory = CertificateFactory.getInstance(STRINGS[16]);
    final List<X509Certificate> certs = new ArrayList<>();
    // generateCertificates reads every certificate in the stream; those that are not X.509 are
    // dropped, and an empty result becomes an exception.
    for (final Certificate certificate : factory.generateCertificates(new ByteArrayInputStream(bytes))) {
      if (certificate instanceof X509Certificate) certs.add((X509Certificate) certificate);
    }
    if (certs.isEmpty()) throw new CertificateException(STRINGS[3]);
    return certs;
  }

  public X509Certificate parseCertificate(final String pem) throws CertificateException {
    // Removes two fixed strings and MIME-decodes the rest, ignoring leftover line breaks; unlike
    // parseCertificates it returns exactly one certificate and does not use PemBlockParser.
    byte[] bytes = Base64.getMimeDecoder().decode(pem.replace(STRINGS[9], "").replace(STRINGS[0], ""));
    final CertificateFactory factory = CertificateFactory.getInstance(STRINGS[7]);
    return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(bytes));
  }

  public PrivateKey parsePrivateKey(String pem) throws InvalidKeySpecException {
    Iterator<EncodedBlock> it = PemBlockParser.parseBlocks(pem).iterator();
    while (it.hasNext()) {
      EncodedBlock s = it.next();
      // Only the first matching block is used; later key blocks are ignored.
      if (PRIVATE_KEY_TYPES.contains(s.id().toUpperCase(Locale.ROOT))) {
        return KeyConverter.toPrivateKey(extractPrivateKeyInfo(s));
      }
    }
    throw new InvalidKeySpecException(STRINGS[6]);
  }

  private static byte[] extractPrivateKeyInfo(final EncodedBlock privateKeyData)
      throws InvalidKeySpecException {
    // The parser reads the block's contentType text, and try-with-resources closes it on every
    // path.
    try (PEMParser parser = new PEMParser(new StringReader(privateKeyData.contentType()))) {
      Object object = parser.readObject();
      if (object instanceof PrivateKeyInfo) {
        return ((PrivateKeyInfo) object).getEncoded();
      }
      // A key pair is reduced to its private part, so both branches return the same PrivateKeyInfo
      // encoding.
      if (object instanceof PEMKeyPair) {
        return ((PEMKeyPair) object).getPrivateKeyInfo().getEncoded();
      }
      throw new InvalidKeySpecException(STRINGS[8]);
    } catch (IOException | RuntimeException exception) {
      throw new InvalidKeySpecException(STRINGS[14], exception);
    }
  }

  static {
    // Decodes the string table: each source holds length-prefixed chunks, XOR-masked per source.
    String[] parts = new String[17];
    int nInd = 0;
    String part = "";
    int partLen = part.length();
    int key = 25;
    int strNum = 91;
    int partInd = -1;
    boolean lastPart = false;
    while (true) {
      partInd++;
      char[] chars = part.substring(partInd, partInd + key).toCharArray();
      int next = 0;
      do {
        // Each character is XORed with the source's base value XOR a constant chosen by position
        // modulo 7, so the mask repeats every seven characters.
        chars[next] = (char) (chars[next] ^ (strNum ^ (next % 7 == 0 ? 59 : next % 7 == 1 ? 25 : next % 7 == 2 ? 81 : next % 7 == 3 ? 18 : next % 7 == 4 ? 47 : next % 7 == 5 ? 2 : 5)));
        next++;
      } while (next < chars.length);
      parts[nInd++] = new String(chars).intern();
      partInd += key;
      // The character after a chunk gives the next chunk's length; when the first source runs out,
      // the second is read with its own starting length and base, and the loop ends after that
      // one.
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
      key = 14;
      strNum = 17;
      partInd = -1;
    }
    // The fields below index into this table, so their values depend on the order in which chunks
    // were decoded.
    STRINGS = parts;
    END_MARKER = STRINGS[12];
    BEGIN_MARKER = STRINGS[2];
    CERTIFICATE_TYPES = Set.of(STRINGS[5], STRINGS[10], STRINGS[13]);
    PRIVATE_KEY_TYPES = Set.of(STRINGS[1], STRINGS[11], STRINGS[15], STRINGS[4]);
  }
}
