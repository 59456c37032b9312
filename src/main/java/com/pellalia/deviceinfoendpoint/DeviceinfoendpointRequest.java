package com.pellalia.deviceinfoendpoint;

/**
 * DeviceInfo API.
 *
 * <p> This class implements an AbstractGoogleJsonClientRequest for the {@link Deviceinfoendpoint} service.
 */
public abstract class DeviceinfoendpointRequest<T>
    extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest<T> {

  /**
   * Create a DeviceinfoendpointRequest for the given parameters
   */
  public DeviceinfoendpointRequest(Deviceinfoendpoint client,
      String method,
      String uriTemplate,
      Object body,
      Class<T> responseClass) {
    // uriTemplate is resolved against the client's root URL and service path. The client is typed
    // as Deviceinfoendpoint, which is what makes the cast in getAbstractGoogleClient hold.
    super(client,
        method,
        uriTemplate,
        body,
        responseClass);
  }

  @com.google.api.client.util.Key
  private String alt;

  /** Data format for the response. */
  public String getAlt() {
    return alt;
  }

  /**
   * Setters return this so calls can be chained before execute.
   */
  public DeviceinfoendpointRequest<T> setAlt(String alt) {
    this.alt = alt;
    return this;
  }

  @com.google.api.client.util.Key
  private String fields;

  /** Selector specifying which fields to include in a partial response. */
  public String getFields() {
    return fields;
  }

  public DeviceinfoendpointRequest<T> setFields(String fields) {
    this.fields = fields;
    return this;
  }

  @com.google.api.client.util.Key
  private String key;

  /** API key. */
  public String getKey() {
    return key;
  }

  public DeviceinfoendpointRequest<T> setKey(String key) {
    this.key = key;
    return this;
  }

  /**
   * The explicit key keeps the wire name "oauth_token" even though the Java field is camel-cased.
   */
  @com.google.api.client.util.Key("oauth_token")
  private String oauthToken;

  /** OAuth 2.0 token for the current user. */
  public String getOauthToken() {
    return oauthToken;
  }

  public DeviceinfoendpointRequest<T> setOauthToken(String oauthToken) {
    this.oauthToken = oauthToken;
    return this;
  }

  @com.google.api.client.util.Key
  private Boolean prettyPrint;

  /** Returns response with indentations and line breaks. */
  public Boolean getPrettyPrint() {
    return prettyPrint;
  }

  public DeviceinfoendpointRequest<T> setPrettyPrint(Boolean prettyPrint) {
    this.prettyPrint = prettyPrint;
    return this;
  }

  @com.google.api.client.util.Key
  private String quotaUser;

  /** Available to use for quota purposes for server-side applications. Can be any arbitrary string
     assigned to a user. Overrides userIp if both are provided. */
  public String getQuotaUser() {
    return quotaUser;
  }

  public DeviceinfoendpointRequest<T> setQuotaUser(String quotaUser) {
    this.quotaUser = quotaUser;
    return this;
  }

  @com.google.api.client.util.Key
  private String userIp;

  /** IP address of the site where the request originates. */
  public String getUserIp() {
    return userIp;
  }

  public DeviceinfoendpointRequest<T> setUserIp(String userIp) {
    this.userIp = userIp;
    return this;
  }

  @Override
  public final Deviceinfoendpoint getAbstractGoogleClient() {
    // The cast always holds because the only constructor takes a Deviceinfoendpoint.
    return (Deviceinfoendpoint) super.getAbstractGoogleClient();
  }

  @Override
  public DeviceinfoendpointRequest<T> setDisableGZipContent(boolean disableGZipContent) {
    // These overrides only narrow the return type, so chained calls keep the request's own type
    // instead of falling back to the library base type.
    return (DeviceinfoendpointRequest<T>) super.setDisableGZipContent(disableGZipContent);
  }

  @Override
  public DeviceinfoendpointRequest<T> setRequestHeaders(com.google.api.client.http.HttpHeaders headers) {
    return (DeviceinfoendpointRequest<T>) super.setRequestHeaders(headers);
  }

  @Override
  public DeviceinfoendpointRequest<T> set(String parameterName, Object value) {
    return (DeviceinfoendpointRequest<T>) super.set(parameterName, value);
  }
}
