package com.google.ads;

import android.location.Location;

/**
 * Stand-in for the old ad SDK's AdRequest: no ad service is reached; it keeps the location.
 */
public class AdRequest {
    private Location mLocation;

    public void setLocation(Location location) {
        mLocation = location;
    }
}
