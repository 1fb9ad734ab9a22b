/*
 * Gson-serialized upload body holding a header object plus lists of events and attributes under
 * the JSON keys header, events and attributes. The setters store the given list references as they
 * are, and only the event list has a getter.
 */
package com.renlenex.analytics.services;

import com.google.gson.annotations.SerializedName;
import com.renlenex.analytics.data.Attribute;
import com.renlenex.analytics.data.Event;

import java.util.List;

public class AnalyticsPayload {

    @SerializedName("header")
    private AnalyticsRequest header;

    @SerializedName("events")
    private List<Event> events;

    @SerializedName("attributes")
    private List<Attribute> attributes;

    public void setAttributes(List<Attribute> attributes) {
        this.attributes = attributes;
    }

    public void setEvents(List<Event> events) {
        this.events = events;
    }

    public void setHeader(AnalyticsRequest header) {
        this.header = header;
    }

    public List<Event> getEvents() {
        return events;
    }
}
