// Stand-in for Google Play Services Location (com.google.android.gms.location.LocationServices):
// the API token for GoogleApiClient.Builder.addApi and the fused location entry point.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
