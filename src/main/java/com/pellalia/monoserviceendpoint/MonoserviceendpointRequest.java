package com.pellalia.monoserviceendpoint;

/**
 * MonoService API.
 *
 * <p> This class implements an AbstractGoogleJsonClientRequest for the
 * {@link Monoserviceendpoint} service.
 */
public abstract class MonoserviceendpointRequest<T> extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest<T> {

	/**
	 * Create a MonoserviceendpointRequest for the given parameters
	 */
	public MonoserviceendpointRequest(Monoserviceendpoint client, String method, String uriTemplate,
			Object body, Class<T> responseClass) {
		// uriTemplate is relative to the client's base URL. The client must be a
		// Monoserviceendpoint, which lets getAbstractGoogleClient cast without checking.
		super(client, method, uriTemplate, body, responseClass);
	}

	@com.google.api.client.util.Key
	private String alt;

	/**
	 * Data format for the response.
	 */
	public String getAlt() {
		return alt;
	}

	/**
	 * Setters return this so parameters can be chained. Subclasses override them only to narrow
	 * the return type.
	 */
	public MonoserviceendpointRequest<T> setAlt(String alt) {
		this.alt = alt;
		return this;
	}

	@com.google.api.client.util.Key
	private String fields;

	/**
	 * Selector specifying which fields to include in a partial response.
	 */
	public String getFields() {
		return fields;
	}

	public MonoserviceendpointRequest<T> setFields(String fields) {
		this.fields = fields;
		return this;
	}

	@com.google.api.client.util.Key
	private String key;

	/**
	 * API key.
	 */
	public String getKey() {
		return key;
	}

	public MonoserviceendpointRequest<T> setKey(String key) {
		this.key = key;
		return this;
	}

	/**
	 * The explicit key pins the wire name to "oauth_token", independent of the Java field name.
	 */
	@com.google.api.client.util.Key("oauth_token")
	private String oauthToken;

	/**
	 * OAuth 2.0 token for the current user.
	 */
	public String getOauthToken() {
		return oauthToken;
	}

	public MonoserviceendpointRequest<T> setOauthToken(String oauthToken) {
		this.oauthToken = oauthToken;
		return this;
	}

	@com.google.api.client.util.Key
	private Boolean prettyPrint;

	/**
	 * Returns response with indentations and line breaks.
	 */
	public Boolean getPrettyPrint() {
		return prettyPrint;
	}

	public MonoserviceendpointRequest<T> setPrettyPrint(Boolean prettyPrint) {
		this.prettyPrint = prettyPrint;
		return this;
	}

	@com.google.api.client.util.Key
	private String quotaUser;

	/**
	 * Available to use for quota purposes for server-side applications. Can be any arbitrary string
	 * assigned to a user. Overrides userIp if both are provided.
	 */
	public String getQuotaUser() {
		return quotaUser;
	}

	public MonoserviceendpointRequest<T> setQuotaUser(String quotaUser) {
		this.quotaUser = quotaUser;
		return this;
	}

	@com.google.api.client.util.Key
	private String userIp;

	/**
	 * IP address of the site where the request originates.
	 */
	public String getUserIp() {
		return userIp;
	}

	public MonoserviceendpointRequest<T> setUserIp(String userIp) {
		this.userIp = userIp;
		return this;
	}

	@Override
	public final Monoserviceendpoint getAbstractGoogleClient() {
		// The cast always holds because the constructor accepts only a Monoserviceendpoint.
		return (Monoserviceendpoint) super.getAbstractGoogleClient();
	}

	@Override
	public MonoserviceendpointRequest<T> setDisableGZipContent(boolean disableGZipContent) {
		// These overrides change nothing but the return type, so chained calls keep this request
		// type.
		return (MonoserviceendpointRequest<T>) super.setDisableGZipContent(disableGZipContent);
	}

	@Override
	public MonoserviceendpointRequest<T> setRequestHeaders(com.google.api.client.http.HttpHeaders headers) {
		return (MonoserviceendpointRequest<T>) super.setRequestHeaders(headers);
	}

	@Override
	public MonoserviceendpointRequest<T> set(String parameterName, Object value) {
		return (MonoserviceendpointRequest<T>) super.set(parameterName, value);
	}
}
