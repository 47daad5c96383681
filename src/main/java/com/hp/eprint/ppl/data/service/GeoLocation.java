/*
 * Holds the geolocation attributes of a service as the strings Simple XML read, and turns the
 * distance into a number on demand.
 */
package com.hp.eprint.ppl.data.service;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Where a service is: latitude and longitude, and its distance from the search point as the server
 * wrote it.
 */
@Root(name = "geolocation", strict = false)
public class GeoLocation implements Serializable {

    @Attribute(required = false)
    private String latitude;

    @Attribute(required = false)
    private String longitude;

    @Attribute(required = false)
    private String distance;

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    /** The distance as a number; 0 when it is missing or not a number. */
    public float getFormattedDistance() {
        // The text is trimmed before parsing, so " 2.5 " gives 2.5, while null, "" or non-numeric
        // text all give 0; a missing distance therefore looks the same as a real zero.
        try {
            return distance == null ? 0 : Float.parseFloat(distance.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
