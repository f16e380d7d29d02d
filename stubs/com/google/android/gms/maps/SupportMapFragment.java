// Stand-in for Google Maps' com.google.android.gms.maps.SupportMapFragment: no tiles and no
// renderer; its view is a plain View drawing the map's lines as strokes and markers as dots, in
// an equirectangular projection around the camera centre fitted to all points.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (map == null) {
            map = new GoogleMap();
        }
        MapCanvas view = new MapCanvas(getActivity(), map);
        map.setView(view);
        return view;
    }

    /** The map once this fragment's view exists, null before. */
    public GoogleMap getMap() {
        return getView() == null ? null : map;
    }

    private static class MapCanvas extends View {

        private final GoogleMap map;
        private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MapCanvas(Context context, GoogleMap map) {
            super(context);
            this.map = map;
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeCap(Paint.Cap.ROUND);
            linePaint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.rgb(0xE8, 0xE4, 0xDA));
            List<Polyline> polylines = map.getPolylines();
            List<Marker> markers = map.getMarkers();
            List<LatLng> all = new ArrayList<LatLng>();
            for (Polyline polyline : polylines) {
                all.addAll(polyline.getPoints());
            }
            for (Marker marker : markers) {
                all.add(marker.getPosition());
            }
            if (all.isEmpty() || getWidth() == 0 || getHeight() == 0) {
                return;
            }

            // Centre: the camera target, else the middle of all points.
            LatLng centre = map.getTarget();
            if (centre == null) {
                double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
                for (LatLng p : all) {
                    minLat = Math.min(minLat, p.latitude);
                    maxLat = Math.max(maxLat, p.latitude);
                    minLng = Math.min(minLng, p.longitude);
                    maxLng = Math.max(maxLng, p.longitude);
                }
                centre = new LatLng((minLat + maxLat) / 2, (minLng + maxLng) / 2);
            }
            // At zoom 0 every point fits around the centre; each zoom step doubles the scale.
            double cos = Math.cos(Math.toRadians(centre.latitude));
            double extent = 0;
            for (LatLng p : all) {
                // Unlike the real map, where zoom 0 shows the whole world about 256 dp wide, zoom
                // 0 here puts the farthest point 45% of the shorter side from the centre. For
                // example, with an 800 px side and a 2 degree extent there are 180 px per degree,
                // so that point sits 360 px out; at zoom 1 it sits 720 px out.
                extent = Math.max(extent, Math.abs(p.longitude - centre.longitude) * cos);
                extent = Math.max(extent, Math.abs(p.latitude - centre.latitude));
            }
            if (extent == 0) {
                extent = 1;
            }
            double scale = Math.min(getWidth(), getHeight()) * 0.45 / extent * Math.pow(2, map.getZoom());
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;

            for (Polyline polyline : polylines) {
                Path path = new Path();
                boolean first = true;
                for (LatLng p : polyline.getPoints()) {
                    // x is longitude times the cosine of the centre's latitude and y is plain
                    // latitude. A flat projection like this squeezes shapes far north or south of
                    // the centre compared with the Web Mercator projection the real map uses.
                    float x = cx + (float) ((p.longitude - centre.longitude) * cos * scale);
                    float y = cy - (float) ((p.latitude - centre.latitude) * scale);
                    if (first) {
                        path.moveTo(x, y);
                        first = false;
                    } else {
                        path.lineTo(x, y);
                    }
                }
                linePaint.setColor(polyline.getColor());
                linePaint.setStrokeWidth(polyline.getWidth());
                canvas.drawPath(path, linePaint);
            }

            float radius = 6 * getResources().getDisplayMetrics().density;
            for (Marker marker : markers) {
                LatLng p = marker.getPosition();
                float x = cx + (float) ((p.longitude - centre.longitude) * cos * scale);
                float y = cy - (float) ((p.latitude - centre.latitude) * scale);
                dotPaint.setColor(Color.WHITE);
                canvas.drawCircle(x, y, radius, dotPaint);
                dotPaint.setColor(Color.rgb(0x33, 0x33, 0x33));
                canvas.drawCircle(x, y, radius * 0.7f, dotPaint);
            }
        }
    }
}
