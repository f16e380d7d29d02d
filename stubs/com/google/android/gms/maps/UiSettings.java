// Stand-in for Google Maps' com.google.android.gms.maps.UiSettings (the stand-in map draws no
// controls of its own).
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean zoomControlsEnabled = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
