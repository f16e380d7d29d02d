// Stand-in for Google Maps' com.google.android.gms.maps.GoogleMap: holds markers, lines and the
// camera (centre and zoom level) that SupportMapFragment's plain view draws. Use on the main thread.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    private static final float MAX_ZOOM = 21;

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private LatLng target;
    private float zoom = 0;
    private View view;

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        // Options without a position are accepted here, while the real addMarker throws
        // IllegalArgumentException for them.
        Remover<Marker> remover = new Remover<Marker>(markers);
        Marker marker = new Marker(options, remover);
        remover.item = marker;
        markers.add(marker);
        redraw();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Remover<Polyline> remover = new Remover<Polyline>(polylines);
        Polyline polyline = new Polyline(options, remover);
        remover.item = polyline;
        polylines.add(polyline);
        redraw();
        return polyline;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            target = update.target;
        }
        // Zoom is clamped to 0..21 and starts at 0. The real map's range varies with map type and
        // place, and its levels are a world scale rather than one fitted to these points.
        zoom = Math.max(0, Math.min(MAX_ZOOM, zoom + update.zoomBy));
        redraw();
    }

    /** Applied at once, without animation. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** The markers now on the map. */
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers);
    }

    /** The lines now on the map. */
    public List<Polyline> getPolylines() {
        return new ArrayList<Polyline>(polylines);
    }

    /** 0 shows every point; each step in doubles the scale. */
    public float getZoom() {
        return zoom;
    }

    /** The camera centre, or null while none was set. */
    LatLng getTarget() {
        return target;
    }

    void setView(View view) {
        this.view = view;
    }

    private void redraw() {
        if (view != null) {
            view.invalidate();
        }
    }

    private class Remover<T> implements Runnable {
        private final List<T> list;
        T item;

        Remover(List<T> list) {
            this.list = list;
        }

        public void run() {
            list.remove(item);
            redraw();
        }
    }
}
