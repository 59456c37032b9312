package com.pellalia.monoserviceendpoint;

import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.Key;
import com.google.api.client.util.Preconditions;
import com.pellalia.monoserviceendpoint.model.CollectionResponseDbSimilar;

import java.io.IOException;

/**
 * Service definition for Monoserviceendpoint (v1).
 *
 * <p>
 * This service uses {@link MonoserviceendpointRequestInitializer} to initialize global parameters via its
 * {@link Builder}.
 * </p>
 */
public class Monoserviceendpoint extends AbstractGoogleJsonClient {

	// Requires google-api-client 1.x with minor version 15 or later.
	static {
		// Runs once at class load. If the library is not major version 1 with minor 15 or later,
		// checkState throws. The first use of this class then fails with
		// ExceptionInInitializerError, and later uses fail with NoClassDefFoundError.
		com.google.api.client.util.Preconditions.checkState(com.google.api.client.googleapis.GoogleUtils.MAJOR_VERSION == 1
				&& com.google.api.client.googleapis.GoogleUtils.MINOR_VERSION >= 15, "You are currently running with"
				+ " version %s of google-api-client. You need at least version 1.15 of google-api-client to run"
				+ " version 1.18.0-rc of the monoserviceendpoint library.", com.google.api.client.googleapis.GoogleUtils.VERSION);
	}

	/**
	 * The default encoded root URL of the service.
	 */
	public static final String DEFAULT_ROOT_URL = "https://service-host.example/_ah/api/";

	/**
	 * The default encoded service path of the service.
	 */
	public static final String DEFAULT_SERVICE_PATH = "monoserviceendpoint/v1/collectionresponse_dbsimilar/";

	/**
	 * The default encoded base URL of the service.
	 */
	public static final String DEFAULT_BASE_URL = DEFAULT_ROOT_URL + DEFAULT_SERVICE_PATH;

	/**
	 * Constructor.
	 *
	 * <p>
	 * Use {@link Builder} if you need to specify any of the optional parameters.
	 * </p>
	 *
	 * @param transport
	 *            HTTP transport
	 * @param jsonFactory
	 *            JSON factory
	 * @param httpRequestInitializer
	 *            HTTP request initializer or {@code null} for none
	 */
	public Monoserviceendpoint(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer httpRequestInitializer) {
		// Uses the builder's defaults: DEFAULT_ROOT_URL, DEFAULT_SERVICE_PATH and no client
		// request initializer.
		this(new Builder(transport, jsonFactory, httpRequestInitializer));
	}

	/**
	 * @param builder
	 *            builder
	 */
	Monoserviceendpoint(Builder builder) {
		super(builder);
	}

	@Override
	protected void initialize(AbstractGoogleClientRequest<?> httpClientRequest) throws IOException {
		// Every request built by this client passes through here, which is where any configured
		// client request initializer is applied.
		super.initialize(httpClientRequest);
	}

	/**
	 * Creates and initializes a request for the artists similar to the given one.
	 *
	 * @return the initialized request
	 */
	public GetSimilar getSimilar(String user, String artist) throws IOException {
		// initialize must run before the request is handed out, so settings from the request
		// initializer are already in place when the caller adds its own.
		GetSimilar result = new GetSimilar(user, artist);
		initialize(result);
		return result;
	}

	/**
	 * Builder for {@link Monoserviceendpoint}.
	 */
	public static final class Builder extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient.Builder {

		/**
		 * Returns an instance of a new builder.
		 *
		 * @param transport
		 *            HTTP transport
		 * @param jsonFactory
		 *            JSON factory
		 * @param httpRequestInitializer
		 *            HTTP request initializer or {@code null} for none
		 */
		public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer httpRequestInitializer) {
			// The final false switches off the legacy data wrapper, so response JSON is parsed
			// directly into the response class.
			super(transport, jsonFactory, DEFAULT_ROOT_URL, DEFAULT_SERVICE_PATH, httpRequestInitializer, false);
		}

		/** Builds a new instance of {@link Monoserviceendpoint}. */
		@Override
		public Monoserviceendpoint build() {
			return new Monoserviceendpoint(this);
		}

		@Override
		public Builder setRootUrl(String rootUrl) {
			// Builder overrides only narrow the return type so configuration calls chain down to
			// build().
			return (Builder) super.setRootUrl(rootUrl);
		}

		@Override
		public Builder setServicePath(String servicePath) {
			return (Builder) super.setServicePath(servicePath);
		}

		@Override
		public Builder setHttpRequestInitializer(HttpRequestInitializer httpRequestInitializer) {
			return (Builder) super.setHttpRequestInitializer(httpRequestInitializer);
		}

		@Override
		public Builder setApplicationName(String applicationName) {
			return (Builder) super.setApplicationName(applicationName);
		}

		@Override
		public Builder setSuppressPatternChecks(boolean suppressPatternChecks) {
			return (Builder) super.setSuppressPatternChecks(suppressPatternChecks);
		}

		@Override
		public Builder setSuppressRequiredParameterChecks(boolean suppressRequiredParameterChecks) {
			return (Builder) super.setSuppressRequiredParameterChecks(suppressRequiredParameterChecks);
		}

		@Override
		public Builder setSuppressAllChecks(boolean suppressAllChecks) {
			return (Builder) super.setSuppressAllChecks(suppressAllChecks);
		}

		/**
		 * Set the {@link MonoserviceendpointRequestInitializer}.
		 */
		public Builder setMonoserviceendpointRequestInitializer(MonoserviceendpointRequestInitializer httpRequestInitializer) {
			// This fills the same slot as setGoogleClientRequestInitializer, so whichever of the
			// two is called last wins.
			return (Builder) super.setGoogleClientRequestInitializer(httpRequestInitializer);
		}

		@Override
		public Builder setGoogleClientRequestInitializer(GoogleClientRequestInitializer googleClientRequestInitializer) {
			return (Builder) super.setGoogleClientRequestInitializer(googleClientRequestInitializer);
		}
	}

	/**
	 * GET request for the artists similar to a given artist, on behalf of a user.
	 */
	public class GetSimilar extends MonoserviceendpointRequest<CollectionResponseDbSimilar> {

		private static final String REST_PATH = "{user}/{artist}";

		/**
		 * Create the request. The client's {@code initialize} must be called on
		 * this instance right after the constructor.
		 *
		 * @param user
		 * @param artist
		 */
		protected GetSimilar(String user, String artist) {

			// GET carries no body, hence null.
			super(Monoserviceendpoint.this, "GET", REST_PATH, null, CollectionResponseDbSimilar.class);
			// Both path values are checked here and throw NullPointerException when null, because
			// neither placeholder can be left empty in REST_PATH.
			this.user = Preconditions.checkNotNull(user, "Required parameter user must be specified.");
			this.artist = Preconditions.checkNotNull(artist, "Required parameter artist must be specified.");

		}

		@Override
		public com.google.api.client.http.HttpResponse executeUsingHead() throws IOException {
			// Widens the library's protected HEAD support to public, since a GET request can also
			// be sent as HEAD.
			return super.executeUsingHead();
		}

		@Override
		public com.google.api.client.http.HttpRequest buildHttpRequestUsingHead()
				throws IOException {
			return super.buildHttpRequestUsingHead();
		}

		@Override
		public GetSimilar setAlt(String alt) {
			return (GetSimilar) super.setAlt(alt);
		}

		@Override
		public GetSimilar setFields(String fields) {
			return (GetSimilar) super.setFields(fields);
		}

		@Override
		public GetSimilar setKey(String key) {
			return (GetSimilar) super.setKey(key);
		}

		@Override
		public GetSimilar setOauthToken(String oauthToken) {
			return (GetSimilar) super.setOauthToken(oauthToken);
		}

		@Override
		public GetSimilar setPrettyPrint(Boolean prettyPrint) {
			return (GetSimilar) super.setPrettyPrint(prettyPrint);
		}

		@Override
		public GetSimilar setQuotaUser(String quotaUser) {
			return (GetSimilar) super.setQuotaUser(quotaUser);
		}

		@Override
		public GetSimilar setUserIp(String userIp) {
			return (GetSimilar) super.setUserIp(userIp);
		}

		@Key
		private String user;

		public String getUser() {
			return user;
		}

		/**
		 * Replaces the {user} path segment for the next execute.
		 */
		public GetSimilar setUser(String user) {
			this.user = user;
			return this;
		}

		@Key
		private String artist;

		public String getArtist() {
			return artist;
		}

		/**
		 * Replaces the {artist} path segment for the next execute.
		 */
		public GetSimilar setArtist(String artist) {
			this.artist = artist;
			return this;
		}

		@Override
		public GetSimilar set(String parameterName, Object value) {
			// Narrows the return type so generic parameters can be chained with the typed setters.
			return (GetSimilar) super.set(parameterName, value);
		}
	}

}
