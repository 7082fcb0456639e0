/*
 * Mutable holder for one tracked position: the coordinates are strings, as in the other models,
 * and a Date records when the point was taken. All three start null until the setters fill them.
 */
package com.fensalor.model;

import java.util.Date;

/**
 * A tracked point: latitude and longitude as text, and when it was taken.
 */
public class TrackActivityBean {

    private String latitude;
    private String longitude;
    private Date trackDate;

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

    public Date getTrackDate() {
        return trackDate;
    }

    public void setTrackDate(Date trackDate) {
        this.trackDate = trackDate;
    }
}
