// Stand-in for the old Google Places SDK's place (com.google.android.gms.location.places, which
// Maven Central does not serve): what the app reads of a picked place.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public interface Place {
    CharSequence getName();

    CharSequence getAddress();

    LatLng getLatLng();

    LatLngBounds getViewport();
}
