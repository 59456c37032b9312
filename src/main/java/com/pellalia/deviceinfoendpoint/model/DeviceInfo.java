package com.pellalia.deviceinfoendpoint.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

/**
 * Model definition for DeviceInfo.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the DeviceInfo API.
 * </p>
 *
 */
public final class DeviceInfo extends GenericJson {

  /**
   * The value may be {@code null}.
   */
  @Key
  private String deviceInformation;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String deviceRegistrationID;

  /**
   * The value may be {@code null}.
   */
  @Key @JsonString
  private Long timestamp;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String user;

  /**
   * @return value or {@code null} for none
   */
  public String getDeviceInformation() {
    return deviceInformation;
  }

  /**
   * @param deviceInformation deviceInformation or {@code null} for none
   */
  public DeviceInfo setDeviceInformation(String deviceInformation) {
    // Setters return this so several fields can be filled in one chain.
    this.deviceInformation = deviceInformation;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getDeviceRegistrationID() {
    return deviceRegistrationID;
  }

  /**
   * @param deviceRegistrationID deviceRegistrationID or {@code null} for none
   */
  public DeviceInfo setDeviceRegistrationID(String deviceRegistrationID) {
    this.deviceRegistrationID = deviceRegistrationID;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getTimestamp() {
    // Because of @JsonString, timestamp travels as a JSON string rather than a number. This keeps
    // a 64-bit value exact for JSON readers that hold numbers as doubles.
    return timestamp;
  }

  /**
   * @param timestamp timestamp or {@code null} for none
   */
  public DeviceInfo setTimestamp(Long timestamp) {
    this.timestamp = timestamp;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getUser() {
    return user;
  }

  /**
   * @param user user or {@code null} for none
   */
  public DeviceInfo setUser(String user) {
    this.user = user;
    return this;
  }

  @Override
  public DeviceInfo set(String fieldName, Object value) {
    // This narrows the return type only. Unknown field names are kept as generic JSON data.
    return (DeviceInfo) super.set(fieldName, value);
  }

  @Override
  public DeviceInfo clone() {
    // GenericJson's clone returns an instance of the runtime class, so this cast holds.
    return (DeviceInfo) super.clone();
  }

}
