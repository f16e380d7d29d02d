/*
 * Plain JUnit checks of the AppHelper geometry that the Map tab uses to split its route at the
 * rider: great-circle distance in metres, the midpoint of two points, the index of the route
 * segment nearest a point, and the nearest point on one segment. Expected values are worked on a
 * sphere of radius 6371000 m, so one degree along a meridian is about 111195 m.
 */
package com.dalrovel.russiac2c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalrovel.russiac2c.utils.AppHelper;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** The geometry the map's split rests on (AppHelper). */
public class MapRulesTest {

    private static LatLng p(double lat, double lng) {
        return new LatLng(lat, lng);
    }

    @Test
    public void distanceInMeters() {
        // π × 6371000 / 180 ≈ 111195 m, with 1 m of tolerance.
        assertEquals(111195, AppHelper.distanceBetween(p(0, 0), p(1, 0)), 1);
        // Half the equator, from longitude -90 to 90: π × 6371000 ≈ 20015 km.
        assertEquals(Math.PI * 6371000, AppHelper.distanceBetween(p(0, -90), p(0, 90)), 10);
        // a degree of longitude shrinks with the latitude: at 60° it is half as long
        assertEquals(111195 / 2.0, AppHelper.distanceBetween(p(60, 30), p(60, 31)), 10);
    }

    @Test
    public void middlePoint() {
        assertLatLng(p(0, 5), AppHelper.getMiddlePoint(p(0, 0), p(0, 10)));
        assertLatLng(p(30, 20), AppHelper.getMiddlePoint(p(0, 20), p(60, 20)));
        // on the great circle, north of the parallel
        assertLatLng(p(54.7356, 45), AppHelper.getMiddlePoint(p(45, 0), p(45, 90)));
    }

    @Test
    public void nearestSegment() {
        // Four points on the equator make three segments. Index i names the segment from point i
        // to point i + 1, so the answers range from 0 to 2.
        List<LatLng> line = Arrays.asList(p(0, 0), p(0, 1), p(0, 2), p(0, 3));
        assertEquals(0, AppHelper.getCloseIndex(line, p(0.1, -0.5))); // before the first point
        assertEquals(0, AppHelper.getCloseIndex(line, p(0.1, 0.9))); // nearest 1, 0 nearer than 2
        assertEquals(1, AppHelper.getCloseIndex(line, p(0.1, 1.2))); // nearest 1, 2 nearer than 0
        assertEquals(2, AppHelper.getCloseIndex(line, p(-0.1, 2.6)));
        assertEquals(2, AppHelper.getCloseIndex(line, p(0, 3.5))); // past the last point
    }

    @Test
    public void closestPointOnSegment() {
        LatLng a = p(0, 0), b = p(0, 1);
        LatLng foot = AppHelper.closestPointFrom(AppHelper.getMiddlePoint(a, b), a, b, p(0.2, 0.3));
        // The foot of the perpendicular on the equator is (0, 0.3), accepted within 50 m.
        assertTrue(AppHelper.distanceBetween(foot, p(0, 0.3)) < 50);
        LatLng end = AppHelper.closestPointFrom(AppHelper.getMiddlePoint(a, b), a, b, p(0.1, 1.5));
        // A point beyond b is clamped to the endpoint b.
        assertTrue(AppHelper.distanceBetween(end, b) < 50);
        // a segment under 100 m is not split: its middle is the answer
        LatLng c = p(0, 0.0008), mid = AppHelper.getMiddlePoint(a, c);
        assertEquals(mid, AppHelper.closestPointFrom(mid, a, c, p(0, 0)));
    }

    private static void assertLatLng(LatLng expected, LatLng actual) {
        assertEquals(expected.latitude, actual.latitude, 1e-4);
        assertEquals(expected.longitude, actual.longitude, 1e-4);
    }
}
