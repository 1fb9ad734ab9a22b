/*
 * Holds the country code that Gson reads from a JSON "country_code" field.
 */
package garteto.network;

import com.google.gson.annotations.SerializedName;

public class CountryInfo {

  @SerializedName("country_code")
  private String countryCode;

  public String getCountryCode() {
    return countryCode;
  }
}
