// Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptor: names a drawable
// resource (the stand-in map draws markers as dots, so the image is not used).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
