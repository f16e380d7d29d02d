/*
 * Shows the route on a Google map with fixed start and finish markers and a line split into two
 * colours at the point reached, above a stats panel. While the fragment is resumed, three timers
 * run. One rebuilds the route every 10 seconds from the last known location and the shared
 * AllStatistic.stat status. One retries map setup and refreshes the panel time every second. One
 * refetches statistics every minute. The map fragment is added in onResume and polled every 100 ms
 * until it yields a GoogleMap, then markers and zoom buttons are set up once.
 */
package com.dalrovel.russiac2c.tabs;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.dalrovel.russiac2c.R;
import com.dalrovel.russiac2c.model.AllStatistic;
import com.dalrovel.russiac2c.model.Location;
import com.dalrovel.russiac2c.model.Statistic;
import com.dalrovel.russiac2c.utils.AppHelper;
import com.dalrovel.russiac2c.utils.ServiceProvider;
import com.dalrovel.russiac2c.utils.response.AllStatisticResponse;
import com.dalrovel.russiac2c.view.MapStatView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MapFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Stats panel whose settings section is toggled from the menu and whose content is refreshed
     * by updateInfo and the one-second timer.
     */
    private MapStatView mapStatView;

    /**
     * Kept across onCreateView calls so the same inflated layout, and the views found in it, are
     * reused.
     */
    protected View root;

    /**
     * Created once in addMap; the null check there stops each resume from adding another map
     * fragment.
     */
    private SupportMapFragment fragment;
    private MenuItem setting;
    private static final LatLng START = new LatLng(43.166437293736, 131.93301200867);
    private static final LatLng FINISH = new LatLng(59.9342474, 30.3350543);
    /**
     * Route points read from the asset on the first updatePath that has a statistic, then cached.
     */
    private List<LatLng> allPoints;
    private GoogleMap mMap;

    /**
     * Route-position marker placed at closePosition; replaced on every redraw.
     */
    private Marker myPosition;
    /**
     * Location the current lines were built from; a tick redraws only when the location differs,
     * and it is reset to null when the fragment is hidden.
     */
    private LatLng position;
    private LatLng closePosition;
    /**
     * Polylines now on the map, kept so each redraw can remove them before adding new ones.
     */
    private Polyline line1;
    private Polyline line2;
    /**
     * Created in onResume and cancelled in onPause, so every resume starts a fresh set.
     */
    private Timer updateTimer;
    private Timer infoTimer;
    private Timer timeTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A reused root is still attached to its previous parent, and Android refuses to add a
        // view that already has a parent, so it is detached first.
        if (root != null) {
            ((ViewGroup) root.getParent()).removeView(root);
        }
        if (root == null) {
            root = inflater.inflate(R.layout.map, null);
            mapStatView = (MapStatView) root.findViewById(R.id.map_stat);
        }
        // The settings section starts closed each time the view is created.
        mapStatView.setSettings(false);

        setTitle(R.string.title_map);
        setHasOptionsMenu(true);
        return root;
    }

    /**
     * Fragment transactions commit asynchronously, so the GoogleMap is not available right after
     * commit; initMap polls for it.
     */
    private void addMap() {
        if (fragment == null) {
            fragment = SupportMapFragment.newInstance();
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager()
                    .beginTransaction();
            fragmentTransaction.add(R.id.map, fragment, "map");
            fragmentTransaction.commit();
            initMap();
        }
    }

    private void removeMap() {
        // Removes only a map that is attached while the activity is still running; any exception
        // is printed and swallowed.
        try {
            if (fragment != null && fragment.isAdded() && !getActivity().isFinishing()) {
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager()
                        .beginTransaction();
                fragmentTransaction.remove(fragment);
                fragmentTransaction.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initMap() {
        root.postDelayed(initMapRunnable, 100);
    }

    /**
     * Reposts itself every 100 ms until setUpMapIfNeeded reports a ready map.
     */
    Runnable initMapRunnable = new Runnable() {
        public void run() {
            Log.d("initMapRunnable", "initMapRunnable");
            boolean ready = setUpMapIfNeeded();
            if (!ready) {
                root.postDelayed(initMapRunnable, 100);
            }
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.map, menu);
        setting = menu.findItem(R.id.action_settings);
        // The icon mirrors whether the settings section is open.
        setting.setIcon(mapStatView.isSettingsOpen() ? R.drawable.settings_active : R.drawable.settings);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true marks the settings item as handled; other items go to the base class.
        boolean ret = true;
        if (item.getItemId() == R.id.action_settings) {
            mapStatView.setSettings(!mapStatView.isSettingsOpen());
            setting.setIcon(mapStatView.isSettingsOpen() ? R.drawable.settings_active : R.drawable.settings);

        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * Runs once, when the GoogleMap is first obtained. The built-in zoom controls are hidden
     * because the layout's own zoomIn and zoomOut buttons, handled in onClick, replace them.
     */
    private void setUpMap() {
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.addMarker(new MarkerOptions()
                .position(START)
                .title("Start")
                .anchor(0.5f, 0.5f)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.start)));
        // The anchor is a fraction of the icon size, so the finish icon's point at a quarter of
        // its width and 83% of its height sits on the coordinate, while the start icon is centred.
        mMap.addMarker(new MarkerOptions()
                .position(FINISH)
                .title("Finish")
                .anchor(0.25f, 0.83f)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.finish)));
        mMap.moveCamera(CameraUpdateFactory.newLatLng(START));
        root.findViewById(R.id.zoomIn).setOnClickListener(this);
        root.findViewById(R.id.zoomOut).setOnClickListener(this);
    }

    /**
     * @return true if the map is ready to be used.
     */
    private boolean setUpMapIfNeeded() {
        if (mMap == null) {
            mMap = fragment.getMap();
            if (mMap != null) {
                setUpMap();
                return true;
            }
        }
        return mMap != null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Each asset line holds two space-separated numbers, latitude then longitude: the line "10.5
     * 20.25" becomes LatLng(10.5, 20.25). A line with fewer fields throws, and the exception
     * reaches the update timer task, which prints it.
     */
    private List<LatLng> getAllPoints() throws Exception {
        allPoints = new ArrayList<LatLng>();
        InputStream is = root.getContext().getAssets().open("path30.txt");
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader buffreader = new BufferedReader(isr);
        String line = buffreader.readLine();
        while (line != null) {
            String[] numbers = line.split(" ");
            allPoints.add(new LatLng(Double.parseDouble(numbers[0]),
                    Double.parseDouble(numbers[1])));
            line = buffreader.readLine();
        }
        buffreader.close();
        return allPoints;
    }

    /**
     * Returns the index i of the route segment from point i to point i+1 that is nearest to
     * position. The nearest point is found first. If it is the last point, i is the one before it.
     * If it is 0, i stays 0. Otherwise the closer neighbour decides: with the nearest at 5, i is 4
     * if point 4 is closer than point 6, else 5. At least two points are needed.
     */
    private int getCloseIndex(List<LatLng> allPoints) {
        int closeIndex = 0;
        // Any real distance is below this start value, so the first point always sets closeIndex.
        double minDist = Float.MAX_VALUE;
        for (int i = 0; i < allPoints.size(); i++) {
            LatLng latLng = allPoints.get(i);
            double dist = AppHelper.distanceBetween(latLng, position);
            if (dist < minDist) {
                closeIndex = i;
                minDist = dist;
            }
        }
        if (closeIndex == allPoints.size() - 1) {
            closeIndex = allPoints.size() - 2;
        } else if (closeIndex == 0) {
        } else {
            double dist1 = AppHelper.distanceBetween(allPoints.get(closeIndex - 1), position);
            double dist2 = AppHelper.distanceBetween(allPoints.get(closeIndex + 1), position);
            if (dist1 < dist2) {
                closeIndex--;
            }
        }
        return closeIndex;
    }

    private int getRacerIcon(int racerId, int time) {
        // The same drawable is returned for every racer and time.
        return R.drawable.marker;
    }

    /**
     * Runs on the update timer's thread. It refreshes statistics first, builds the polyline
     * options off the UI thread, and posts only the map changes to the UI thread. Without a
     * statistic, or with an unchanged location, nothing is drawn.
     */
    private void updatePath() throws Exception {
        if (mMap != null) {
            // A null location makes the comparison below throw, and the timer task prints the
            // exception.
            final Location lastLocation = ServiceProvider.getInstance().getLastLocation();
            updateInfo();
            if (AllStatistic.stat == null) {
                return;
            }
            if (position == null || position.latitude != lastLocation.Latitude
                    || position.longitude != lastLocation.Longitude) {
                position = new LatLng(lastLocation.Latitude, lastLocation.Longitude);
                final PolylineOptions polyline1 = new PolylineOptions();
                final PolylineOptions polyline2 = new PolylineOptions();
                if (allPoints == null) {
                    allPoints = getAllPoints();
                }
                // For status 1 the route is split at the projection of the position onto the
                // nearest segment. line1 gets points 0 to closeIndex plus the projection. line2
                // gets the projection plus points from closeIndex+1 to the end. For status 0
                // everything goes to line2 (blue), and for status 2 everything goes to line1
                // (red).
                if (AllStatistic.stat.status == 1) {
                    int closeIndex = getCloseIndex(allPoints);
                    LatLng middlePoint = AppHelper.getMiddlePoint(allPoints.get(closeIndex),
                            allPoints.get(closeIndex + 1));
                    closePosition = AppHelper.closestPointFrom(middlePoint,
                            allPoints.get(closeIndex),
                            allPoints.get(closeIndex + 1), position);
                    polyline1.addAll(allPoints.subList(0, closeIndex + 1));
                    polyline1.add(closePosition);
                    polyline2.add(closePosition);
                    polyline2.addAll(allPoints.subList(closeIndex + 1, allPoints.size()));
                } else if (AllStatistic.stat.status == 0) {
                    polyline2.addAll(allPoints);
                } else if (AllStatistic.stat.status == 2) {
                    polyline1.addAll(allPoints);
                }
                // A hidden fragment skips drawing, and clearing position makes the next visible
                // tick redraw even with the same location.
                if (!isVisible()) {
                    position = null;
                    return;
                }
                // Polylines and markers may only be changed on the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if (mMap != null) {
                            if (line1 != null) {
                                line1.remove();
                            }
                            if (line2 != null) {
                                line2.remove();
                            }
                            line1 = mMap.addPolyline(polyline1.color(Color.parseColor(
                                    "#DE0303")).width(
                                    AppHelper.getPx(4)));
                            line2 = mMap.addPolyline(polyline2.color(Color.parseColor(
                                    "#026AC9")).width(
                                    AppHelper.getPx(4)));
                            if (myPosition != null) {
                                myPosition.remove();
                            }
                            Statistic stat = AllStatistic.stat.getLastStage();
                            // closePosition is set only for status 1, so for other statuses the
                            // marker reuses the last status-1 projection, or is not drawn if there
                            // was none.
                            if (closePosition != null && stat != null) {
                                myPosition = mMap.addMarker(
                                        new MarkerOptions().position(closePosition).icon(
                                                BitmapDescriptorFactory.fromResource(
                                                        getRacerIcon(lastLocation.Racer,
                                                                stat.time))));
                            }
                        }
                    }
                });
            }

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling stops future runs but does not interrupt a task that is already running.
        if (updateTimer != null) {
            updateTimer.cancel();
        }
        if (infoTimer != null) {
            infoTimer.cancel();
        }
        if (timeTimer != null) {
            timeTimer.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        addMap();
        // First update runs at once, then every 10 seconds.
        updateTimer = new Timer();
        updateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    long start = System.currentTimeMillis();
                    updatePath();
                    Log.d("locations_time", "update all " + (System.currentTimeMillis() - start));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 0, 10000);

        timeTimer = new Timer();
        // Starts after one second and repeats every second. Its setUpMapIfNeeded call is a second
        // route to finishing map setup besides initMapRunnable.
        timeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        setUpMapIfNeeded();
                        mapStatView.updateTime();
                    }
                });
            }
        }, 1000, 1000);

        infoTimer = new Timer();
        // Runs at once and then every minute; updatePath also calls updateInfo, so statistics are
        // in practice fetched every 10 seconds as well.
        infoTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                updateInfo();
            }
        }, 0, 60000);
    }

    @SuppressLint("DefaultLocale")
    private void updateInfo() {
        final AllStatisticResponse response = ServiceProvider.getInstance().getStatistic();
        if (response != null) {
            AllStatistic.stat = response.response;
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        mapStatView.updateStat();
                    }
                });
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Zoom clicks before the map is ready are ignored.
        if (mMap != null) {
            switch (view.getId()) {
                case R.id.zoomIn:
                    mMap.animateCamera(CameraUpdateFactory.zoomIn());
                    break;
                case R.id.zoomOut:
                    mMap.animateCamera(CameraUpdateFactory.zoomOut());
                    break;
            }
        }
    }
}
