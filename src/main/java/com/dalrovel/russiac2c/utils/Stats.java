/*
 * Lists the kinds of statistics the app shows, and each constant stores the string resource id of
 * its label, which getRes returns.
 */
package com.dalrovel.russiac2c.utils;

import com.dalrovel.russiac2c.R;

public enum Stats {
    SPEED(R.string.statistic_label_speed),
    DISTANCE(R.string.statistic_label_distance),
    ALTITUDE(R.string.statistic_label_altitude),
    ALTITUDE_DIFF(R.string.statistic_label_altitude_diff),
    ENERGY(R.string.statistic_label_energy),
    TIME(R.string.statistic_label_time);

    int res;

    private Stats(int res) {
        this.res = res;
    }

    public int getRes() {
        return res;
    }
}
