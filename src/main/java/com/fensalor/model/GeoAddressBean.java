/*
 * Plain holder for one reverse-geocoded place, with the full address line, locality, sub-locality
 * and a known name kept as text. All fields start null.
 */
package com.fensalor.model;

/**
 * One reverse-geocoded place.
 */
public class GeoAddressBean {

    private String address;
    private String locality;
    private String subLocality;
    private String knownName;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLocality() {
        return locality;
    }

    public void setLocality(String locality) {
        this.locality = locality;
    }

    public String getSubLocality() {
        return subLocality;
    }

    public void setSubLocality(String subLocality) {
        this.subLocality = subLocality;
    }

    public String getKnownName() {
        return knownName;
    }
}
