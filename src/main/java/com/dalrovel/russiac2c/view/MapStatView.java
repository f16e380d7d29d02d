/*
 * Shows a row of toggle labels for six trip statistics and a panel with one info item per active
 * statistic, filled from the shared AllStatistic.stat. The AttributeSet constructor inflates
 * map_stat, hides the settings row, builds the MapStat list with each active flag read from Prefs,
 * adds the labels and info items, and copies each flag onto its label. Tapping a label adds or
 * removes its info item and saves the flag, but refuses to turn one off while exactly three are
 * active. updateStat and updateTime refresh the values shown.
 */
package com.dalrovel.russiac2c.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrovel.russiac2c.R;
import com.dalrovel.russiac2c.model.AllStatistic;
import com.dalrovel.russiac2c.model.MapStat;
import com.dalrovel.russiac2c.model.Statistic;
import com.dalrovel.russiac2c.utils.AppHelper;
import com.dalrovel.russiac2c.utils.Prefs;

import java.util.ArrayList;
import java.util.List;

public class MapStatView extends RelativeLayout implements View.OnClickListener {
    /**
     * The inflated map_stat layout, added as this view's child in the AttributeSet constructor.
     */
    private View root;

    /**
     * Holds one toggle label per stat, in list order.
     */
    private ViewGroup mapSettingsItems;
    /**
     * Holds one info item per active stat; items for stats switched on later are appended at the
     * end.
     */
    private ViewGroup mapStatsItems;
    /**
     * Shown or hidden by setSettings; the constructor starts it hidden.
     */
    private View settingsScroll;

    /**
     * Each MapStatView builds its own six MapStat objects, active as Prefs say, so none of them
     * holds on to an earlier view or its activity.
     */
    private List<MapStat> stats;
    /**
     * Kept outside the list as well, so updateTime can refresh the time item without touching the
     * others.
     */
    private MapStat statTime;

    /**
     * Builds nothing, so root, stats and the containers stay null; the other methods need an
     * instance made through the AttributeSet constructor.
     */
    public MapStatView(Context c) {
        super(c);
    }

    /**
     * Order matters here: the containers must be found before addSettings fills them, and
     * setSelectedSettings needs the labels that addSettings links to each stat.
     */
    public MapStatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        root = View.inflate(getContext(), R.layout.map_stat, null);
        settingsScroll = root.findViewById(R.id.settingsScroll);
        mapSettingsItems = (ViewGroup) root.findViewById(R.id.mapSettingsItems);
        mapStatsItems = (ViewGroup) root.findViewById(R.id.mapStatsItems);
        setSettings(false);
        addSettings();
        setSelectedSettings();
        addView(root);
    }

    /**
     * Builds the six MapStat entries only while stats is null, then inflates one label per entry
     * and an info item for each active one. On first run, distance, speed and time are switched on
     * in Prefs before their flags are read back; the other three are not switched on here.
     */
    private void addSettings() {
        if (stats == null) {
            stats = new ArrayList<MapStat>();
            boolean firstRun = Prefs.isFirstRun();
            MapStat distance = new MapStat(R.string.icon_name_distance) {
                @Override
                public CharSequence getStat(Statistic stat) {
                    String units = getContext().getString(R.string.kmeters);
                    // The cast truncates, so a distance of 12.9 is shown as 12 followed by the
                    // units string; a null stat shows 0.
                    return (stat == null) ? "0 "+units : ((int) stat.distance) + " " + units;
                }
            };
            if (firstRun) {
                Prefs.setActiveMapStat(distance.settingsName, true);
            }
            distance.active = Prefs.isActiveMapStat(distance.settingsName);
            stats.add(distance);
            MapStat speed = new MapStat(R.string.icon_name_speed) {
                @Override
                public CharSequence getStat(Statistic stat) {
                    String units = getContext().getString(R.string.speed);
                    return (stat == null) ? "0 "+units : ((int) stat.av_speed) + " " + units;
                }
            };
            if (firstRun) {
                Prefs.setActiveMapStat(speed.settingsName, true);
            }
            speed.active = Prefs.isActiveMapStat(speed.settingsName);
            stats.add(speed);
            statTime = new MapStat(R.string.icon_name_time) {
                @Override
                public CharSequence getStat(Statistic stat) {
                    String s;

                    // With no statistic, or a start of 0, the value shown is zero minutes and zero
                    // seconds.
                    if (AllStatistic.stat == null || AllStatistic.stat.start == 0) return "0 "+getContext().getString(R.string.minuts)+" 0 "+getContext().getString(R.string.seconds);
                    // Elapsed seconds are the current epoch seconds minus start; when status is 2,
                    // the stored stat.time is used instead.
                    int ts = (int) (System.currentTimeMillis() / 1000 - AllStatistic.stat.start);
                    if (AllStatistic.stat.status == 2) ts = stat.time;
                    // Splits the seconds into days, hours, minutes and seconds. For example, 93784
                    // gives d=1, h=2, m=3 and sec=4. Only the two largest units are shown: days
                    // and hours, hours and minutes, or minutes and seconds, so this case shows 1
                    // day and 2 hours.
                    int d = ts / (60 * 60 * 24);
                    int h = (ts - d * 60 * 60 * 24) / (60 * 60);
                    int m = (ts - d * 60 * 60 * 24 - h * 60 * 60) / 60;
                    int sec = ts - d * 60 * 60 * 24 - h * 60 * 60 - m * 60;
                    if (d != 0) {
                        s = d + " " + getContext().getString(R.string.days) + " " + h + " " + getContext().getString(R.string.hours);
                    } else if (h != 0) {
                        s = h + " " + getContext().getString(R.string.hours) + " " + m + " " + getContext().getString(R.string.minuts);
                    } else {
                        s = m + " " + getContext().getString(R.string.minuts) + " " + sec + " " + getContext().getString(R.string.seconds);
                    }
                    return s;
                }
            };
            if (firstRun) {
                Prefs.setActiveMapStat(statTime.settingsName, true);
            }
            statTime.active = Prefs.isActiveMapStat(statTime.settingsName);
            stats.add(statTime);
            MapStat altitude = new MapStat(R.string.icon_name_altitude) {
                @Override
                public CharSequence getStat(Statistic stat) {
                    // A null stat gives 0; the unit is the literal m, not a string resource.
                    int altitude_diff = 0;
                    if (stat != null) altitude_diff = (int) stat.altitude_diff;
                    return altitude_diff + " m";
                }
            };
            altitude.active = Prefs.isActiveMapStat(altitude.settingsName);
            stats.add(altitude);
            MapStat curAltitude = new MapStat(R.string.icon_name_cur_altitude) {
                @Override
                public CharSequence getStat(Statistic stat) {
                    String units = getContext().getString(R.string.meters);
                    return (stat == null) ? "0 "+units : ((int) stat.altitude) + " " + units;
                }
            };
            curAltitude.active = Prefs.isActiveMapStat(curAltitude.settingsName);
            stats.add(curAltitude);
            MapStat energy = new MapStat(R.string.icon_name_energy) {
                @Override
                public CharSequence getStat(Statistic stat) {
                    String units = getContext().getString(R.string.callories);
                    return (stat == null) ? "0 "+units : stat.energy + " " + units;
                }
            };
            energy.active = Prefs.isActiveMapStat(energy.settingsName);
            stats.add(energy);
            // The first-run flag is cleared only after all six flags have been read, so the
            // first-run defaults apply to the whole set.
            if (firstRun) {
                Prefs.setFirstRun(false);
            }
        }

        // Each label is linked back through settingsView, which the click listener compares with
        // equals to find the tapped stat. After the loop, only the last label gets a right margin,
        // which closes the row with the same AppHelper.getPx(10) spacing used on the left.
        for (MapStat stat : stats) {
            final TextView settingsIcon = (TextView) View.inflate(getContext(), R.layout.map_settings_item, null);
            settingsIcon.setText(stat.settingsName);
            settingsIcon.setOnClickListener(settingsIconListener);
            // The label is added before its layout params are cast; a view inflated without a
            // parent gets LinearLayout params only once it is added to mapSettingsItems.
            mapSettingsItems.addView(settingsIcon);
            ((LinearLayout.LayoutParams) settingsIcon.getLayoutParams()).leftMargin = AppHelper.getPx(10);
            if (stat.active) {
                settingsIcon.setSelected(true);
            }
            settingsIcon.setTextColor(getContext().getResources().getColor(stat.active ? R.color.map_settings_text_sel : R.color.map_settings_text_unsel));

            stat.settingsView = settingsIcon;
            if (stat.active) addStatView(stat);
        }
        ((LinearLayout.LayoutParams) stats.get(stats.size() - 1).settingsView.getLayoutParams()).rightMargin = AppHelper.getPx(10);
    }

    /**
     * Writes the stat's current value and name into its info item, so stat.infoView must already
     * exist. When AllStatistic.stat is null, the item is left unchanged.
     */
    private void setStatToInfo(MapStat stat) {
        if (AllStatistic.stat != null) {
            ((TextView) stat.infoView.findViewById(R.id.value)).setText(stat.getStat(AllStatistic.stat.statistic));
            ((TextView) stat.infoView.findViewById(R.id.name)).setText(stat.settingsName);
        }
    }

    /**
     * Appends the new item at the end of mapStatsItems, so a stat switched on later shows after
     * the others rather than in list order.
     */
    private void addStatView(MapStat stat) {
        final View info = View.inflate(getContext(), R.layout.map_stat_item, null);
        mapStatsItems.addView(info);
        stat.infoView = info;
        setStatToInfo(stat);
    }

    /**
     * Copies each stat's active flag onto its label's selected state; it runs after construction
     * and after each tap.
     */
    private void setSelectedSettings() {
        for (MapStat stat : stats) {
            stat.settingsView.setSelected(stat.active);
        }
    }

    public void setSettings(boolean settingsOpen) {
        if (settingsOpen) {
            settingsScroll.setVisibility(View.VISIBLE);
        } else {
            settingsScroll.setVisibility(View.GONE);
        }
    }

    public boolean isSettingsOpen() {
        return settingsScroll.getVisibility() == View.VISIBLE;
    }

    View.OnClickListener settingsIconListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Turning a stat off is refused while exactly three are active. With no
            // AllStatistic.stat the count reports all six, so in that case it is never refused.
            // Turning a stat on inflates a fresh info item and turning it off removes the old one;
            // either way the text color is updated and the new flag is saved to Prefs.
            for (MapStat stat : stats) {
                if (stat.settingsView.equals(v)) {
                    if (stat.active) {
                        if(getActiveSettingsCount()==3){
                            showNotEnoughDialog();
                            return;
                        }

                        mapStatsItems.removeView(stat.infoView);
                    } else {
                        addStatView(stat);
                    }
                    stat.active = !stat.active;
                    ((TextView) stat.settingsView).setTextColor(getContext().getResources().getColor(stat.active ? R.color.map_settings_text_sel : R.color.map_settings_text_unsel));

                    Prefs.setActiveMapStat(stat.settingsName,stat.active);
                }
            }
            setSelectedSettings();
        }
    };

    /**
     * The button handler is empty; the tap was already ignored, so the dialog only shows the
     * message.
     */
    private void showNotEnoughDialog(){
        new AlertDialog.Builder(getContext()).setMessage(R.string.map_stat_not_enough).setPositiveButton(R.string.map_stat_not_enough_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).create().show();
    }

    /**
     * Refreshes each active stat's item from AllStatistic.stat and does nothing while that is
     * null.
     */
    public void updateStat() {
        if (AllStatistic.stat != null) {
            for (MapStat stat : stats) {
                if (stat.active) setStatToInfo(stat);
            }
        }
    }
    /**
     * Refreshes the time item alone, and only when a statistic exists, its status is nonzero and
     * the time stat is active, so it can be called often without recomputing the other values.
     */
    public void updateTime() {
        if (AllStatistic.stat!=null&&AllStatistic.stat.status != 0 && statTime.active) setStatToInfo(statTime);
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Without a statistic the count is stats.size(), which is 6. With a statistic and distance,
     * speed and time active, it returns 3.
     */
    public int getActiveSettingsCount(){
        int count;
        if (AllStatistic.stat == null) {
            count = stats.size();
        }else {
            count = 0;
            for (MapStat stat : stats) {
                if (stat.active) count++;
            }
        }
        return count;
    }
}
