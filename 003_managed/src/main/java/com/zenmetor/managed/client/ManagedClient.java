/*
 * Sends JSON requests to a remote HTTP API and turns the replies into typed objects. create posts
 * a UsernameRequest and decodes a 201 reply into a TokenRequest. update posts a UsernameQuery for
 * an id and decodes a 200 reply into an ApprovalStatus. Both start from newRequestBuilder for the
 * common headers and timeout, and use buildUri on the scheme and host fixed at construction.
 * Instances share one static HttpClient, guarded by a lock and rebuilt when host or proxy settings
 * differ from the last ones cached.
 */
package com.zenmetor.managed.client;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenmetor.managed.f.ManagedEntity;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ManagedClient {

	/**
	 * Guards sharedClient and the cached fields below, which together record the settings that
	 * sharedClient was built with.
	 */
	private static final Lock				lock;
	private static HttpClient				sharedClient;
	private static String					cachedBaseUrl;
	private static String					cachedProxyHost;
	private static Integer					cachedProxyPort;
	private static String					cachedProxyUser;
	private static String					cachedProxyPassword;
	private static final String				userAgent;
	private static final Duration			timeout;

	private final String					host;
	private final String					apiKey;
	private final String					clientId;
	/**
	 * Only the scheme and host of this URI are reused; buildUri supplies a fresh path for each
	 * request.
	 */
	private final URI						baseUri;
	private final HttpClient				client;
	private final ObjectMapper				mapper;

	/**
	 * All proxy settings are null, so the client has no proxy. It reuses the shared client only if
	 * the last cached settings also had none.
	 */
	public ManagedClient(String host, String apiKey, String clientId) {
		this(host, apiKey, clientId, null, null, null, null);
	}

	public ManagedClient(String host, String apiKey, String clientId, String proxyHost, Integer proxyPort,
			String proxyUser, String proxyPassword) {
		// Null arguments fail here with NullPointerException, before any shared state is touched.
		this.host = Objects.requireNonNull(host);
		this.apiKey = Objects.requireNonNull(apiKey);
		this.clientId = Objects.requireNonNull(clientId);
		try {
			this.baseUri = new URI(STRINGS[4], this.host, "", null);
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
		lock.lock();
		try {
			// The HTTP client is shared between instances as long as host and proxy settings stay the same.
			boolean baseUrlChanged = !Objects.equals(cachedBaseUrl, host);
			boolean proxyHostChanged = !Objects.equals(cachedProxyHost, proxyHost);
			boolean proxyPortChanged = !Objects.equals(cachedProxyPort, proxyPort);
			boolean proxyUserChanged = !Objects.equals(cachedProxyUser, proxyUser);
			boolean proxyPasswordChanged = !Objects.equals(cachedProxyPassword, proxyPassword);
			// Example: A (host h, no proxy) builds a client, and B (host h, no proxy) reuses it. C
			// (proxy port 8080) replaces sharedClient, so a later instance with A's settings
			// builds yet another. Existing instances keep their own final client.
			if (baseUrlChanged || proxyHostChanged || proxyPortChanged || proxyUserChanged || proxyPasswordChanged) {
				HttpClient.Builder builder = HttpClient.newBuilder();
				// A proxy is set only when both host and port are given. A user without a password
				// adds no authenticator.
				if (proxyHost != null && proxyPort != null) {
					builder.proxy(ProxySelector.of(new InetSocketAddress(proxyHost, proxyPort)));
					if (proxyUser != null && proxyPassword != null) {
						builder.authenticator(new ProxyAuthenticator(this, proxyUser, proxyPassword));
					}
				}
				// The static and instance fields get the same new client, so later matching
				// instances reuse it.
				sharedClient = this.client = builder.build();
				cachedBaseUrl = host;
				cachedProxyHost = proxyHost;
				cachedProxyPort = proxyPort;
				cachedProxyUser = proxyUser;
				cachedProxyPassword = proxyPassword;
			} else {
				this.client = sharedClient;
			}
		} finally {
			lock.unlock();
		}
		// Each instance owns its mapper. These settings make decoding lenient: unknown or ignored
		// properties, nulls for primitives, numeric enums and duplicate keys are not errors, and
		// enum names match regardless of case.
		this.mapper = new ObjectMapper();
		this.mapper.enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS);
		this.mapper.configure(DeserializationFeature.FAIL_ON_IGNORED_PROPERTIES, false);
		this.mapper.configure(DeserializationFeature.FAIL_ON_INVALID_SUBTYPE, false);
		this.mapper.configure(DeserializationFeature.FAIL_ON_MISSING_CREATOR_PROPERTIES, false);
		this.mapper.configure(DeserializationFeature.FAIL_ON_MISSING_EXTERNAL_TYPE_ID_PROPERTY, false);
		this.mapper.configure(DeserializationFeature.FAIL_ON_NULL_CREATOR_PROPERTIES, false);
		this.mapper.configure(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES, false);
		this.mapper.configure(DeserializationFeature.FAIL_ON_NUMBERS_FOR_ENUMS, false);
		this.mapper.configure(DeserializationFeature.FAIL_ON_READING_DUP_TREE_KEY, false);
		this.mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	/**
	 * Jackson's processing exceptions are IOExceptions, so serialisation and decoding failures
	 * become ManagedException, as do transport errors. InterruptedException from send passes
	 * through unwrapped.
	 */
	public TokenRequest create(UsernameRequest usernameRequest) throws ManagedException, InterruptedException {
		try {
			HttpRequest request = newRequestBuilder()
				.POST(HttpRequest.BodyPublishers.ofByteArray(mapper.writeValueAsBytes(usernameRequest)))
				.uri(buildUri(String.format(STRINGS[10], apiKey)))
				.header(STRINGS[6], STRINGS[13])
				.header(STRINGS[0], STRINGS[13])
			.build();
			HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
			// Only 201 counts as success; any other status, even another 2xx, is raised with its
			// status and body.
			if (response.statusCode() != 201) {
				throw new ManagedException(describeError(response));
			}
			return mapper.readValue(response.body(), TokenRequest.class);
		} catch (IOException e) {
			throw new ManagedException(e);
		}
	}

	/**
	 * Same flow as create, but the path is formatted with both apiKey and id, and only 200 is
	 * accepted.
	 */
	public ApprovalStatus update(UsernameQuery usernameQuery, String id) throws ManagedException, InterruptedException {
		boolean state = ManagedException.isReady();
		ApprovalStatus approvalStatus;
		try {
			HttpRequest request = newRequestBuilder()
				.POST(HttpRequest.BodyPublishers.ofByteArray(mapper.writeValueAsBytes(usernameQuery)))
				.uri(buildUri(String.format(STRINGS[5], apiKey, id)))
				.header(STRINGS[9], STRINGS[11])
				.header(STRINGS[2], STRINGS[13])
			.build();
			HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
			if (response.statusCode() != 200) {
				throw new ManagedException(describeError(response));
			}
			approvalStatus = mapper.readValue(response.body(), ApprovalStatus.class);
		} catch (IOException e) {
			throw new ManagedException(e);
		}
		if (ManagedEntity.getEntities() == null) {
			ManagedException.setReady(!state);
		}
		return approvalStatus;
	}

	/**
	 * The three-second timeout applies to each request's response wait, not to building the
	 * client.
	 */
	private HttpRequest.Builder newRequestBuilder() {
		return HttpRequest.newBuilder()
			.header(STRINGS[14], userAgent)
			.header(STRINGS[7], String.format(STRINGS[12], clientId))
			.timeout(timeout);
	}

	private URI buildUri(String path) {
		try {
			// When a host is given, a path that is non-empty and not starting with a slash makes
			// URI throw. That is wrapped unchecked.
			return new URI(baseUri.getScheme(), baseUri.getHost(), path, null);
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
	}

	private static String describeError(HttpResponse<String> response) {
		// Example: a 404 with an empty or null body yields only the prefix and 404; a non-empty
		// body is appended after a separator.
		String description = STRINGS[8] + response.statusCode();
		String body = response.body();
		if (body != null && !body.isEmpty()) {
			description += STRINGS[1] + response.body();
		}
		return description;
	}

	private static final String[] STRINGS;

	// Decodes the obfuscated string table, then initialises the constants that depend on it.
	static {
		String[] strings = new String[15];
		int i = 0;
		String encoded = "";
		int j = "".length();
		char c = 6;
		int k = -1;
		stringCheck: while (true) {
			int key = 34;
			k++;
			String substring = encoded.substring(k, k + c);
			int mode = -1;
			while (true) {
				char[] charSet = substring.toCharArray();
				int index = 0;
				do {
					charSet[index] = (char) (charSet[index] ^ key ^ "^\u0013O9lm5".charAt(index % 7));
					index++;
				} while (index < charSet.length);
				String string = new String(charSet).intern();
				switch (mode) {
				case 0:
					strings[i++] = string;
					if ((k += c) < j) {
						c = encoded.charAt(k);
						break;
					}
					break stringCheck;
				default:
					strings[i++] = string;
					if ((k += c) < j) {
						c = encoded.charAt(k);
						continue stringCheck;
					}
					encoded = "";
					j = "".length();
					c = 31;
					k = -1;
				}
				key = 96;
				k++;
				substring = encoded.substring(k, k + c);
				mode = 0;
			}
		}
		STRINGS = strings;
		// Created here, so the lock exists before any constructor can run.
		lock = new ReentrantLock();
		// getImplementationVersion returns null when the jar manifest lacks it, and String.format
		// then writes "null" into the agent.
		userAgent = String.format(STRINGS[3],
				ManagedClient.class.getPackage().getImplementationVersion());
		timeout = Duration.ofSeconds(3);
	}

}
