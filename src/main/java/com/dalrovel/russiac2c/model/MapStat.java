/*
 * Base for one overlay statistic. A subclass formats its value in getStat, and the fields hold the
 * name resource, the on/off state and the two views that show it.
 */
package com.dalrovel.russiac2c.model;

import android.view.View;

/**
 * One statistic of the map overlay: its name, whether it is shown, its toggle and its row.
 */
public abstract class MapStat {
    /**
     * String resource of the name; also the key of the toggle in Prefs.
     */
    public int settingsName;
    public boolean active;
    public View settingsView;
    public View infoView;

    public MapStat(int settingsName) {
        this.settingsName = settingsName;
    }

    /**
     * Text of the value taken from the given totals, which may be null.
     */
    public abstract CharSequence getStat(Statistic stat);
}
