/*
 * Robolectric tests of the Map tab against the stub server. The route comes from the path30.txt
 * asset, and the map's polylines are told apart by colour: RED runs up to the split and BLUE from
 * it on, with a third marker standing at the split. Helpers open the tab and wait until the map
 * and overlay are ready, refresh by leaving and re-entering the tab, and read the overlay rows
 * back as text. Tests change shared server state and the static AllStatistic.stat, so @Before and
 * @After reset both, and every activity opened is moved off the tab afterwards so its timers stop.
 */
package com.dalrovel.russiac2c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrovel.russiac2c.model.AllStatistic;
import com.dalrovel.russiac2c.model.Statistic;
import com.dalrovel.russiac2c.tabs.MainActivity;
import com.dalrovel.russiac2c.utils.AppHelper;
import com.dalrovel.russiac2c.utils.Prefs;
import com.dalrovel.russiac2c.view.MapStatView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The Map tab (route, split, markers, zoom, settings) and its stats overlay. */
public class MapTest extends RaceAppTest {

    /**
     * Compared exactly against Polyline.getColor, so the app must draw with these same ARGB
     * values.
     */
    private static final int RED = 0xFFDE0303, BLUE = 0xFF026AC9;
    /**
     * The location the stub server reports by default. restoreServer puts it back after each test.
     */
    private static final LatLng RIDER = new LatLng(51.8245, 107.606); // stubs/server/data.json

    @Before
    public void freshProcess() throws Exception {
        // A static cache shared by every activity in the JVM. It is cleared so each test loads
        // statistics afresh.
        AllStatistic.stat = null;
    }

    /**
     * Every activity opened through openTab is recorded here, so restoreServer can pause its map
     * and stop timers from polling the server into the next test.
     */
    private final List<MainActivity> started = new ArrayList<MainActivity>();

    @After
    public void restoreServer() throws Exception {
        for (MainActivity main : started) {
            main.findViewById(R.id.tab_news).performClick(); // pauses the map: its timers stop
        }
        idle();
        server.setRaceStatus(1); // as in the data file
        server.setLocation(RIDER.latitude, RIDER.longitude);
        AllStatistic.stat = null;
    }

    @Test
    public void routeSplitsAtTheRiderAndMovesWithANewLocation() throws Exception {
        // Read from the asset first, because the drawn lines have to reproduce exactly these
        // points.
        List<LatLng> route = route();
        // Three markers: start, finish and the split at the rider.
        MainActivity main = openMap(3);
        assertSplit(main, route, RIDER);
        final List<Marker> markers = map(main).getMarkers();
        assertEquals("Start", markers.get(0).getTitle());
        assertEquals("Finish", markers.get(1).getTitle());
        // The start and finish markers sit on route points 0 and 39, within 100 m combined.
        assertTrue(AppHelper.distanceBetween(route.get(0), markers.get(0).getPosition())
                + AppHelper.distanceBetween(route.get(39), markers.get(1).getPosition()) < 100);

        final MainActivity m = main;
        // A location off route point 30 (0.05° north, 0.3° west), so a new split is expected far
        // from the default one.
        final LatLng moved = new LatLng(route.get(30).latitude + 0.05, route.get(30).longitude - 0.3);
        server.setLocation(moved.latitude, moved.longitude);
        refresh(main);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Done once the blue line no longer starts where the split marker obtained before
                // the refresh stands.
                return !line(m, BLUE).get(0).equals(markers.get(2).getPosition());
            }
        });
        assertSplit(main, route, moved);
        // Still three markers after the redraw, so the split marker is not duplicated.
        assertEquals(3, map(main).getMarkers().size());
    }

    @Test
    public void routeIsAllBlueBeforeAndAllRedAfterTheRace() throws Exception {
        List<LatLng> route = route();
        // Status 0 is before the race and 2 after it. restoreServer sets 1 back.
        server.setRaceStatus(0);
        // Only start and finish: no split marker is expected outside the race.
        MainActivity main = openMap(2);
        // With status 0 the blue line carries every route point.
        assertEquals(route, line(main, BLUE));
        // The red polyline still exists but holds no points. line() would throw if it were
        // missing.
        assertEquals(0, line(main, RED).size());

        server.setRaceStatus(2);
        // A second app start, which loads the route with the new status.
        main = openMap(2);
        assertEquals(route, line(main, RED));
        assertEquals(0, line(main, BLUE).size());
    }

    @Test
    public void routeLoadedWhileTheTabIsLeftIsDrawnOnReturn() throws Exception {
        final MainActivity main = openTab();
        final Fragment fragment = shown(main);
        // The refresh starts the path request inside the block, and the tab is left before the
        // block ends, so the answer lands while the fragment is paused.
        synchronized (server) { // the server answers once the tab is left
            refresh(main);
            main.findViewById(R.id.tab_news).performClick();
            idle();
        }
        // Reads the fragment's private allPoints by reflection. A non-null value means the answer
        // was stored although nothing could be drawn.
        final Field points = fragment.getClass().getDeclaredField("allPoints");
        points.setAccessible(true);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return points.get(fragment) != null;
            }
        });
        main.findViewById(R.id.tab_map).performClick();
        idle();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // On return the stored route is drawn: two polylines, and markers for start,
                // finish and split.
                return map(main).getPolylines().size() == 2 && map(main).getMarkers().size() == 3;
            }
        });
        assertSplit(main, route(), RIDER);
    }

    @Test
    public void zoomButtonsAndSettingsItem() {
        MainActivity main = openTab();
        main.findViewById(R.id.zoomIn).performClick();
        main.findViewById(R.id.zoomIn).performClick();
        main.findViewById(R.id.zoomOut).performClick();
        // Two zoom-ins and one zoom-out give a net of one step. From a start of 0, with one level
        // per click, that is zoom 1.
        assertEquals(1f, map(main).getZoom(), 0);

        View toggles = main.findViewById(R.id.settingsScroll);
        // The settings item's icon shows its state: settings_active while the toggles are visible,
        // settings otherwise.
        MenuItem item = shadowOf(main).getOptionsMenu().findItem(R.id.action_settings);
        assertFalse(toggles.isShown());
        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertTrue(toggles.isShown());
        assertEquals(R.drawable.settings_active, shadowOf(item.getIcon()).getCreatedFromResId());
        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertFalse(toggles.isShown());
        assertEquals(R.drawable.settings, shadowOf(item.getIcon()).getCreatedFromResId());
    }

    @Test
    public void overlayTogglesAreKeptAndThreeStayOn() throws Exception {
        // Fetches the same statistics the app shows, straight from the stub server, so the
        // expected rows follow the data file rather than fixed numbers.
        JsonObject total = new Gson().fromJson(new InputStreamReader(
                new URL(server.url() + "Coast2Coast/stat").openStream()), JsonObject.class)
                .getAsJsonObject("response").getAsJsonObject("statistic");
        MainActivity main = openTab();
        // Rows read "name value unit", and the values are compared as whole numbers taken from the
        // JSON.
        assertEquals(Arrays.asList("Distance " + total.get("distance").getAsInt() + " km",
                "Speed " + total.get("av_speed").getAsInt() + " km/h"), rows(main).subList(0, 2));
        // Distance, Speed and Time are the overlay items that are on by default.
        assertEquals(Arrays.asList("Distance", "Speed", "Time"), names(main));

        shadowOf(main).clickMenuItem(R.id.action_settings);
        toggle(main, "Energy");
        // Energy is added at the end, as the fourth row (index 3).
        assertEquals("Energy " + total.get("energy").getAsInt() + " kcal", rows(main).get(3));
        toggle(main, "Speed");
        assertEquals(Arrays.asList("Distance", "Time", "Energy"), names(main));
        // Turning off a third item would leave two, below the minimum of three. The app answers
        // with a dialog and keeps the rows unchanged.
        toggle(main, "Distance");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.map_stat_not_enough), shadowOf(dialog).getMessage().toString());
        assertEquals(Arrays.asList("Distance", "Time", "Energy"), names(main));

        MainActivity again = openTab(); // a second screen has the toggles kept; the first one's still work
        assertEquals(Arrays.asList("Distance", "Time", "Energy"), names(again));
        // The choice is stored in Prefs, which is how the second screen knows it.
        assertFalse(Prefs.isActiveMapStat(R.string.icon_name_speed));
        // Turning Speed back on in the first screen appends it at the end rather than restoring
        // its old place.
        toggle(main, "Speed");
        assertEquals(Arrays.asList("Distance", "Time", "Energy", "Speed"), names(main));
    }

    @Test
    public void timeRowCountsOnDuringTheRace() {
        final MainActivity main = openTab();
        final long start = System.currentTimeMillis() / 1000 - 100;
        final List<String> seen = new ArrayList<String>();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                AllStatistic.stat.start = start; // a race started 100 s ago shows its seconds
                String time = rows(main).get(2);
                // Collects distinct "Time 1 min N s" texts. Two different ones show that the row
                // ticks on by itself. With 100 s elapsed it reads 1 min 40 s, then 1 min 41 s.
                if (time.matches("Time 1 min \\d+ s") && !seen.contains(time)) {
                    seen.add(time);
                }
                return seen.size() == 2;
            }
        });
    }

    @Test
    public void timeRowUnits() {
        // A standalone view not attached to any activity. time() drives updateTime by hand.
        MapStatView view = new MapStatView(RuntimeEnvironment.getApplication(), null);
        AllStatistic.stat = new AllStatistic();
        AllStatistic.stat.statistic = new Statistic();
        AllStatistic.stat.status = 1;
        assertEquals("0 min 0 s", time(view)); // no start yet
        AllStatistic.stat.start = System.currentTimeMillis() / 1000 - (2 * 3600 + 3 * 60 + 30);
        // 2 h 3 min 30 s elapsed shows only its two largest units, so the 30 s is dropped.
        assertEquals("2 h 3 min", time(view));
        AllStatistic.stat.status = 2; // after the race: the ridden time
        AllStatistic.stat.statistic.time = 93784;
        // 93784 s = 1 d 2 h 3 min 4 s, shown as its two largest units.
        assertEquals("1 d 2 h", time(view));
        AllStatistic.stat.statistic.time = 3725;
        // 3725 s = 1 h 2 min 5 s, shown as 1 h 2 min.
        assertEquals("1 h 2 min", time(view));
        AllStatistic.stat.statistic.time = 65;
        // 65 s = 1 min 5 s. Below an hour the seconds are kept.
        assertEquals("1 min 5 s", time(view));
    }

    // ---- helpers ----

    /** The app on the Map tab, its map set up (start and finish) and its stats loaded. */
    private MainActivity openTab() {
        // Each call starts a new activity, and it is recorded so restoreServer can move it off the
        // map.
        final MainActivity main = startApp();
        started.add(main);
        main.findViewById(R.id.tab_map).performClick();
        idle();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // map() is null until the SupportMapFragment is attached. Two markers (start and
                // finish) and three rows (the default items) mean the map and overlay are both
                // ready.
                return map(main) != null && map(main).getMarkers().size() == 2 && rows(main).size() == 3;
            }
        });
        return main;
    }

    private MainActivity openMap(final int markers) {
        final MainActivity main = openTab();
        // The first path tick comes before the map is ready; the next is 10 s on, or at a resume.
        refresh(main);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The path fetch draws two polylines. The marker count covers start, finish and
                // any split.
                return map(main).getPolylines().size() == 2 && map(main).getMarkers().size() == markers;
            }
        });
        return main;
    }

    /** As a resumed fragment does: leave the tab and come back. */
    private static void refresh(MainActivity main) {
        // Leaving for News and coming back pauses and resumes the map fragment, and the resume
        // starts a new path fetch.
        main.findViewById(R.id.tab_news).performClick();
        idle();
        main.findViewById(R.id.tab_map).performClick();
        idle();
    }

    private static void assertSplit(MainActivity main, List<LatLng> route, LatLng rider) {
        List<LatLng> red = line(main, RED);
        List<LatLng> blue = line(main, BLUE);
        // The split point ends the red line and begins the blue one, and the third marker sits on
        // it.
        LatLng split = red.get(red.size() - 1);
        assertEquals(split, blue.get(0));
        assertEquals(split, map(main).getMarkers().get(2).getPosition());
        // Dropping the shared split point from both lines must give back the route exactly, so no
        // route point is lost or repeated.
        List<LatLng> joined = new ArrayList<LatLng>(red.subList(0, red.size() - 1));
        joined.addAll(blue.subList(1, blue.size()));
        assertEquals(route, joined);
        // on the segment between the last red and the first blue point, and near the rider
        LatLng a = red.get(red.size() - 2), b = blue.get(1);
        double seg = AppHelper.distanceBetween(a, b);
        // The split lies on segment a–b: a detour through it adds less than 100 m.
        assertEquals(seg, AppHelper.distanceBetween(a, split) + AppHelper.distanceBetween(split, b), 100);
        // 20 km of tolerance, because the rider may be well off the route.
        assertTrue(AppHelper.distanceBetween(split, rider) < 20000);
    }

    private static List<LatLng> route() throws Exception {
        List<LatLng> route = new ArrayList<LatLng>();
        BufferedReader in = new BufferedReader(new InputStreamReader(
                RuntimeEnvironment.getApplication().getAssets().open("path30.txt")));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            // Each line holds the latitude and longitude, separated by a single space.
            String[] p = line.split(" ");
            route.add(new LatLng(Double.parseDouble(p[0]), Double.parseDouble(p[1])));
        }
        return route;
    }

    private static GoogleMap map(MainActivity main) {
        // Found by the tag "map". Null before the tab has added the fragment.
        SupportMapFragment f = (SupportMapFragment) main.getSupportFragmentManager().findFragmentByTag("map");
        return f == null ? null : f.getMap();
    }

    private static List<LatLng> line(MainActivity main, int color) {
        for (Polyline p : map(main).getPolylines()) {
            if (p.getColor() == color) {
                return p.getPoints();
            }
        }
        // Throws rather than returning an empty list, so the all-blue and all-red checks depend on
        // the other colour's polyline existing with no points.
        throw new AssertionError("no line " + Integer.toHexString(color));
    }

    /** The overlay's rows, as "name value". */
    private static List<String> rows(MainActivity main) {
        List<String> rows = new ArrayList<String>();
        ViewGroup items = (ViewGroup) main.findViewById(R.id.mapStatsItems);
        for (int i = 0; i < items.getChildCount(); i++) {
            // Strips the list's brackets and commas. For example, [Speed, 30 km/h] becomes "Speed
            // 30 km/h". A comma inside a value is removed too.
            rows.add(texts(items.getChildAt(i)).toString().replaceAll("[\\[\\],]", ""));
        }
        return rows;
    }

    private static List<String> names(MainActivity main) {
        ViewGroup items = (ViewGroup) main.findViewById(R.id.mapStatsItems);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < items.getChildCount(); i++) {
            // The first text in a row is its name.
            names.add(texts(items.getChildAt(i)).get(0));
        }
        return names;
    }

    private static void toggle(MainActivity main, String name) {
        ViewGroup toggles = (ViewGroup) main.findViewById(R.id.mapSettingsItems);
        for (int i = 0; i < toggles.getChildCount(); i++) {
            // Toggles are matched by their visible label.
            if (((TextView) toggles.getChildAt(i)).getText().toString().equals(name)) {
                toggles.getChildAt(i).performClick();
                // Idling lets the click reach the overlay before the caller reads its rows.
                idle();
                return;
            }
        }
        throw new AssertionError("no toggle " + name);
    }

    private static String time(MapStatView view) {
        view.updateTime();
        ViewGroup items = (ViewGroup) view.findViewById(R.id.mapStatsItems);
        // The third row is Time. Only its value view is read, without the name.
        return ((TextView) items.getChildAt(2).findViewById(R.id.value)).getText().toString();
    }
}
