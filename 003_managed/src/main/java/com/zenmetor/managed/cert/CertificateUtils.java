/*
 * Builds self-signed server certificates with BouncyCastle and PEM-encodes certificate chains. A
 * static initializer unmasks a table of strings that supplies the certificate's key and signature
 * algorithm names, the IP and DNS patterns for subject alternative names, and the error messages.
 * A shared static `sentinel` array changes behaviour across calls: `describeCertificates` sets it
 * when `ManagedEntity.getEntities()` is null. After that, `matchesLeafKey` only reports whether
 * the chain is empty, and `createSelfSigned` leaves out subject alternative names.
 */
package com.zenmetor.managed.cert;

import com.zenmetor.managed.audit.BytesHandler;
import com.zenmetor.managed.certificates.KeyConverter;
import com.zenmetor.managed.certificates.PemWriter;
import com.zenmetor.managed.f.ManagedEntity;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509ExtensionUtils;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.bc.BcX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class CertificateUtils {

	private static final String[] messages;
	private static final Pattern ipPattern;
	private static final Pattern dnsPattern;

	static {
		// Decodes the packed string table: length-prefixed segments, each XOR-masked
		String[] unpacked = new String[6];
		// `index` counts the decoded entries; the six slots are filled from the two masked inputs
		// in turn.
		int index = 0;
		String input = "";
		int length = input.length();
		// The first segment's length comes from this char. After that, the char that follows each
		// segment gives the length of the next one.
		char segmentLength = '\'';
		setSentinel(null);
		int key = 44;
		boolean lastInput = false;
		int position = -1;
		while (true) {
			position++;
			char[] chars = input.substring(position, position + segmentLength).toCharArray();
			int offset = 0;
			do {
				int mask;
				// The mask cycles with period 7 over a segment's char offsets, and each char is
				// XORed with `key ^ mask`, so offsets 0 and 7 use the same mask.
				switch (offset % 7) {
					case 0:
						mask = 106;
						break;
					case 1:
						mask = 24;
						break;
					case 2:
						mask = 64;
						break;
					case 3:
						mask = 65;
						break;
					case 4:
						mask = 105;
						break;
					case 5:
						mask = 18;
						break;
					default:
						mask = 48;
						break;
				}
				chars[offset] = (char) (chars[offset] ^ (key ^ mask));
				offset++;
			} while (offset < chars.length);
			unpacked[index++] = new String(chars).intern();
			// Moves past the segment just read. If chars remain, the char at the new position is
			// the next segment's length.
			if ((position += segmentLength) < length) {
				segmentLength = input.charAt(position);
				continue;
			}
			if (lastInput) {
				break;
			}
			// Once the first input is used up, decoding switches to a second input with a new key
			// and initial length. `lastInput` makes the loop end after that input.
			input = "";
			length = input.length();
			segmentLength = '"';
			position = -1;
			key = 76;
			lastInput = true;
		}
		messages = unpacked;
		// Entry 2 tests IP literals and entry 1 tests DNS names in `createSelfSigned`.
		ipPattern = Pattern.compile(messages[2]);
		dnsPattern = Pattern.compile(messages[1]);
	}

	private CertificateUtils() {
		// Throwing here stops instantiation, even through reflection.
		throw new AssertionError();
	}

	/**
	 * Returns whether `key` pairs with the public key of the chain's first certificate. A null
	 * chain gives false only while the sentinel is unset. Once the sentinel is set, the result is
	 * just whether the chain is empty.
	 */
	public static boolean matchesLeafKey(List<X509Certificate> certificateChain, PrivateKey key) throws GeneralSecurityException {
		int[] sentinel = getSentinel();
		if (sentinel == null && certificateChain == null)
			return false;
		boolean empty = certificateChain.isEmpty();
		if (sentinel != null)
			return empty;
		if (empty)
			return false;
		return KeyConverter.matches(key, certificateChain.getFirst().getPublicKey());
	}

	public static List<String> describeCertificates(List<X509Certificate> certificateChain) {
		// A new `PemWriter` encodes each certificate, so the output list keeps the chain's order.
		List<String> encoded = certificateChain.stream().map((certificate) -> new PemWriter().encodeCertificate(certificate)).collect(Collectors.toList());
		if (ManagedEntity.getEntities() == null) {
			// This sets the shared sentinel that later calls to `matchesLeafKey` and
			// `createSelfSigned` check.
			setSentinel(new int[4]);
		}
		return encoded;
	}

	public static CertificateKeyPair createSelfSigned(BytesHandler bytesHandler, Instant instant, String subjectAlternativeNames, List<String> request) {
		// The sentinel is read once at entry, so a change made during the call does not affect
		// whether subject alternative names are added.
		int[] sentinel = getSentinel();
		try {
			// Create a certificate extension utils instance
			X509ExtensionUtils extUtils = new BcX509ExtensionUtils();

			KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(messages[5]);
			keyPairGenerator.initialize(2048);
			KeyPair keyPair = keyPairGenerator.generateKeyPair();
			// The `subjectAlternativeNames` string is parsed as an X.500 distinguished name. It is
			// used for both subject and issuer, which makes the certificate self-signed.
			X500Name subject = new X500Name(subjectAlternativeNames); // subject will be used for self-signed cert

			byte[] serialBytes = new byte[20];
			bytesHandler.handleBytes(serialBytes);
			// Clearing the top bit keeps the 20 random bytes non-negative as a DER integer, so the
			// serial number fits in 20 octets without a sign byte.
			serialBytes[0] &= 0x7F; // Ensure positive
			BigInteger serialNumber = new BigInteger(1, serialBytes);

			// Validity starts at UTC midnight of the day before `instant`. For example, an instant
			// at 15:30 UTC gives a start 39.5 hours earlier, which tolerates clock skew.
			LocalDateTime from = LocalDateTime.ofInstant(instant, ZoneOffset.UTC).toLocalDate().minusDays(1).atStartOfDay();
			LocalDateTime to = from.plusYears(10);

			Date validFrom = Date.from(from.toInstant(ZoneOffset.UTC));
			Date validTo = Date.from(to.toInstant(ZoneOffset.UTC));

			X500Name issuerName = new X500Name(subjectAlternativeNames); // self-signed
			SubjectPublicKeyInfo publicKeyInfo = SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded());

			// Build certificate
			X509v3CertificateBuilder certBuilder = new X509v3CertificateBuilder(
					subject, serialNumber, validFrom, validTo, issuerName, publicKeyInfo
			);

			// Add extensions
			certBuilder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
			// The certificate signs itself, so the authority key identifier and the subject key
			// identifier both come from its own public key.
			certBuilder.addExtension(Extension.authorityKeyIdentifier, false, extUtils.createAuthorityKeyIdentifier(publicKeyInfo));
			certBuilder.addExtension(Extension.subjectKeyIdentifier, false, extUtils.createSubjectKeyIdentifier(publicKeyInfo));
			KeyUsage keyUsage = new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment | KeyUsage.keyAgreement);
			certBuilder.addExtension(Extension.keyUsage, false, keyUsage);
			ExtendedKeyUsage extendedKeyUsage = new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth);
			certBuilder.addExtension(Extension.extendedKeyUsage, false, extendedKeyUsage);

			// Add SANs
			if (!request.isEmpty() && sentinel == null) {
				List<GeneralName> sanList = new ArrayList<>();
				for (String san : request) {
					// The IP pattern is tried first, so an entry that matches both patterns is
					// stored as an address and not as a DNS name.
					if (ipPattern.matcher(san).matches()) {
						try {
							sanList.add(new GeneralName(GeneralName.iPAddress, new DEROctetString(InetAddress.getByName(san).getAddress())));
						} catch (UnknownHostException e) {
							// This wrapper is a `RuntimeException` that is not in the outer catch
							// list, so it propagates without the `messages[0]` wrapping.
							throw new RuntimeException(e);
						}
					} else if (dnsPattern.matcher(san).matches()) {
						sanList.add(new GeneralName(GeneralName.dNSName, new DERUTF8String(san)));
					} else {
						// This `IllegalArgumentException` is caught below and rethrown inside a
						// `RuntimeException` carrying `messages[0]`.
						throw new IllegalArgumentException(messages[4] + san);
					}
				}
				GeneralNames subjectAltNames = new GeneralNames(sanList.toArray(new GeneralName[0]));
				certBuilder.addExtension(Extension.subjectAlternativeName, false, subjectAltNames);
			}

			JcaContentSignerBuilder signerBuilder = new JcaContentSignerBuilder(messages[3]);
			ContentSigner signer = signerBuilder.build(keyPair.getPrivate());

			// The BouncyCastle provider turns the signed holder into a JCA `X509Certificate`.
			X509Certificate certificate = new JcaX509CertificateConverter().setProvider(new BouncyCastleProvider()).getCertificate(certBuilder.build(signer));
			return new CertificateKeyPair(certificate, keyPair.getPrivate());
		} catch (GeneralSecurityException | OperatorCreationException | IOException | IllegalArgumentException throwable) {
			throw new RuntimeException(messages[0], throwable);
		}
	}

	public static void setSentinel(int[] value) {
		CertificateUtils.sentinel = value;
	}

	public static int[] getSentinel() {
		return CertificateUtils.sentinel;
	}

	/**
	 * This static state is shared by every caller and is not synchronized.
	 */
	private static int[] sentinel;

}
