package garteto.network;

import com.google.gson.annotations.SerializedName;

public class LocationResponse {

  @SerializedName("response")
  private ResponseData response;
  @SerializedName("status")
  private String status;

  /**
   * Gson model of a location lookup reply; the country is returned only when status is "success"
   * and both nested objects were present, otherwise null, so callers need a single null check.
   */
  public CountryInfo getLocation() {
    if ("success".equals(status) && response != null && response.getResolvedLocation() != null) {
      return response.getResolvedLocation();
    } else {
      return null;
    }
  }

  public static class ResponseData {

    @SerializedName("resolved_location")
    private CountryInfo resolvedLocation;

    public CountryInfo getResolvedLocation() {
      return resolvedLocation;
    }
  }
}
