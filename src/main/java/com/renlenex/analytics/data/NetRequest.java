/*
 * Holds one monitoring record in boxed fields, so a value never set stays null and, with Gson's
 * default settings, is left out of the JSON rather than written as 0. The two constructors fill
 * only the fields that a timeout or a finished response has, and setters add the rest. Several
 * setters write the same field under a second name. writeToParcel and the Parcel constructor must
 * handle the fields in the same order and with the same methods, or every later field is read
 * wrongly.
 */
package com.renlenex.analytics.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

/**
 * One network monitoring record: the outcome of one HTTP response, or of one timeout. Gson writes
 * the annotated fields (the keys match the columns of the "requests" table), and the Parcel form
 * carries the same fields.
 */
public class NetRequest implements Parcelable {

    /**
     * Kept as text: the constructors store the UUID's toString form, and a null UUID leaves it
     * null.
     */
    @SerializedName("ray_id") private String rayId;
    @SerializedName("version") private String version;
    @SerializedName("url") private String url;
    @SerializedName("method") private String method;
    @SerializedName("country_code") private String countryCode;
    @SerializedName("radio_type") private String radioType;
    @SerializedName("operator") private String operator;
    @SerializedName("dns_time") private Long dnsTime;
    /**
     * Null for a timeout, which got no response.
     */
    @SerializedName("response_status") private Integer responseStatus;
    @SerializedName("response_type") private String responseType;
    /**
     * Null when the response did not tell its length.
     */
    @SerializedName("response_size") private Long responseSize;
    /**
     * A primitive, so it is never null: the no-argument constructor leaves it 0, and the parcel
     * carries it with writeLong.
     */
    @SerializedName("response_time") private long responseTime;
    @SerializedName("http_version") private Float httpVersion;
    /**
     * Goes into the parcel as one byte, 1 for true and 0 for false.
     */
    @SerializedName("debug") private boolean debug;
    /**
     * Both debug records are Parcelable and are nested with writeParcelable, so a null one comes
     * back null.
     */
    @SerializedName("request") private NetRequestDebug requestDebug;
    @SerializedName("response") private NetRequestDebug responseDebug;
    @SerializedName("device_id") private String deviceId;
    @SerializedName("package_name") private String packageName;

    /**
     * The database row id. Transient, so Gson leaves it out, and the parcel does not carry it.
     */
    private transient int index;

    /**
     * Used by Gson and by callers that fill everything through setters; every boxed field starts
     * null.
     */
    public NetRequest() {

    }

    /**
     * A request that timed out after responseTime ms.
     */
    public NetRequest(UUID rayId, long responseTime, String url) {
        // Only the ray id, time and url are set here, so responseStatus, responseType,
        // responseSize and httpVersion stay null; a null responseStatus is what tells a timeout
        // apart from a response.
        this.rayId = rayId == null ? null : rayId.toString();
        this.responseTime = responseTime;
        this.url = url;
    }

    /**
     * A response read to its end. responseSize is null when the length was unknown.
     */
    public NetRequest(UUID rayId, String responseType, long responseTime, Long responseSize, int responseStatus,
                      String url, float httpVersion) {
        // A null UUID gives a null ray id, as in the timeout constructor. The int status and the
        // float version are boxed on assignment, so after this constructor neither of them is
        // null.
        this.rayId = rayId == null ? null : rayId.toString();
        this.responseType = responseType;
        this.responseTime = responseTime;
        // Passed through as given, so an unknown length stays null instead of becoming 0.
        this.responseSize = responseSize;
        this.responseStatus = responseStatus;
        this.url = url;
        this.httpVersion = httpVersion;
    }

    /**
     * 0 until setId runs, and 0 again for a record rebuilt from a parcel.
     */
    public int getIndex() {
        return index;
    }

    /**
     * Sets the database row id, read back by getIndex.
     */
    public void setId(int id) {
        this.index = id;
    }

    public String getRayId() {
        return rayId;
    }

    public void setRayId(String rayId) {
        this.rayId = rayId;
    }

    /**
     * The app version code.
     */
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Writes the same field as setVersion; the two setters can be used interchangeably.
     */
    public void setVersionCode(String versionCode) {
        this.version = versionCode;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMethod() {
        return method;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * The network type (wifi, mobile, ...).
     */
    public String getRadioType() {
        return radioType;
    }

    public void setRadioType(String radioType) {
        this.radioType = radioType;
    }

    /**
     * Writes the same field as setRadioType.
     */
    public void setNetworkType(String networkType) {
        this.radioType = networkType;
    }

    /**
     * The mobile carrier.
     */
    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    /**
     * Writes the same field as setOperator.
     */
    public void setCarrier(String carrier) {
        this.operator = carrier;
    }

    public Long getDnsTime() {
        return dnsTime;
    }

    /**
     * Takes a primitive, so once this is called the field can no longer be null; the same holds
     * for the status, size and HTTP version setters.
     */
    public void setDnsTime(long dnsTime) {
        this.dnsTime = dnsTime;
    }

    public Integer getResponseStatus() {
        return responseStatus;
    }

    public void setResponseStatus(int responseStatus) {
        this.responseStatus = responseStatus;
    }

    public String getResponseType() {
        return responseType;
    }

    public void setResponseType(String responseType) {
        this.responseType = responseType;
    }

    public Long getResponseSize() {
        return responseSize;
    }

    public void setResponseSize(long responseSize) {
        this.responseSize = responseSize;
    }

    public long getResponseTime() {
        return responseTime;
    }

    public void setResponseTime(long responseTime) {
        this.responseTime = responseTime;
    }

    public Float getHttpVersion() {
        return httpVersion;
    }

    public void setHttpVersion(float httpVersion) {
        this.httpVersion = httpVersion;
    }

    public boolean getDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * True when the request and response debug data are captured too.
     */
    public void setDebugEnabled(boolean debugEnabled) {
        // Writes the same field as setDebug.
        this.debug = debugEnabled;
    }

    public NetRequestDebug getRequestDebug() {
        return requestDebug;
    }

    public void setRequestDebug(NetRequestDebug requestDebug) {
        this.requestDebug = requestDebug;
    }

    public NetRequestDebug getResponseDebug() {
        return responseDebug;
    }

    public void setResponseDebug(NetRequestDebug responseDebug) {
        this.responseDebug = responseDebug;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    // Serialization

    protected NetRequest(Parcel in) {
        // Nullable numbers travel through writeValue, which keeps null apart from a value.
        this.rayId = in.readString();
        // Reads run in the exact order of the writes in writeToParcel; each read pairs with the
        // write at the same position.
        this.version = in.readString();
        this.url = in.readString();
        this.method = in.readString();
        this.countryCode = in.readString();
        this.radioType = in.readString();
        this.operator = in.readString();
        // readValue returns the boxed value that writeValue wrote, or null, so the cast keeps a
        // missing value missing.
        this.dnsTime = (Long) in.readValue(Long.class.getClassLoader());
        this.responseStatus = (Integer) in.readValue(Integer.class.getClassLoader());
        this.responseType = in.readString();
        this.responseSize = (Long) in.readValue(Long.class.getClassLoader());
        this.responseTime = in.readLong();
        this.httpVersion = (Float) in.readValue(Float.class.getClassLoader());
        // Any non-zero byte is read as true.
        this.debug = in.readByte() != 0;
        this.requestDebug = in.readParcelable(NetRequestDebug.class.getClassLoader());
        this.responseDebug = in.readParcelable(NetRequestDebug.class.getClassLoader());
        this.deviceId = in.readString();
        this.packageName = in.readString();
    }

    @Override
    public int describeContents() {
        // 0: no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The first value written must be the first one read in the Parcel constructor, so a new
        // field goes into both lists at the same place.
        dest.writeString(this.rayId);
        dest.writeString(this.version);
        dest.writeString(this.url);
        dest.writeString(this.method);
        dest.writeString(this.countryCode);
        dest.writeString(this.radioType);
        dest.writeString(this.operator);
        // writeValue writes a type tag before the value, so a null Long survives the round trip,
        // which writeLong could not carry.
        dest.writeValue(this.dnsTime);
        dest.writeValue(this.responseStatus);
        dest.writeString(this.responseType);
        dest.writeValue(this.responseSize);
        dest.writeLong(this.responseTime);
        dest.writeValue(this.httpVersion);
        dest.writeByte(this.debug ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.requestDebug, flags);
        dest.writeParcelable(this.responseDebug, flags);
        dest.writeString(this.deviceId);
        dest.writeString(this.packageName);
    }

    /**
     * Parcel finds this static field by the name CREATOR to rebuild records; createFromParcel
     * hands the parcel to the protected constructor.
     */
    public static final Creator<NetRequest> CREATOR = new Creator<NetRequest>() {
        @Override
        public NetRequest createFromParcel(Parcel source) {
            return new NetRequest(source);
        }

        @Override
        public NetRequest[] newArray(int size) {
            // Used for arrays of records; the slots start null.
            return new NetRequest[size];
        }
    };

}
