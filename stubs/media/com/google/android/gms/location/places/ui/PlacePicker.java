// Stand-in for the old Google Places SDK's place picker (com.google.android.gms.location.places.ui,
// which Maven Central does not serve). Google's picker screen is not rebuilt: the intent asks for
// any activity that picks a place, and getPlace reads the place such an activity returns in the
// extras "latitude", "longitude", "name" and "address".
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class PlacePicker {

    public static final String ACTION_PICK_PLACE = "com.google.android.gms.location.places.ui.PICK_PLACE";
    public static final String EXTRA_BOUNDS = "bounds";

    public static class IntentBuilder {
        private LatLngBounds bounds;

        public IntentBuilder setLatLngBounds(LatLngBounds bounds) {
            this.bounds = bounds;
            return this;
        }

        public Intent build(Activity activity) throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            Intent intent = new Intent(ACTION_PICK_PLACE);
            if (bounds != null) intent.putExtra(EXTRA_BOUNDS, bounds);
            return intent;
        }
    }

    public static Place getPlace(Context context, Intent intent) {
        if (intent == null || !intent.hasExtra("latitude") || !intent.hasExtra("longitude")) return null;
        final LatLng latLng = new LatLng(intent.getDoubleExtra("latitude", 0.0), intent.getDoubleExtra("longitude", 0.0));
        final String name = intent.getStringExtra("name");
        final String address = intent.getStringExtra("address");
        final LatLngBounds viewport = intent.getParcelableExtra(EXTRA_BOUNDS);
        return new Place() {
            @Override public CharSequence getName() { return name; }
            @Override public CharSequence getAddress() { return address; }
            @Override public LatLng getLatLng() { return latLng; }
            @Override public LatLngBounds getViewport() { return viewport; }
        };
    }
}
