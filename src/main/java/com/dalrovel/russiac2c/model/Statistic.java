/*
 * Plain serializable record with no logic, whose fields are all public and set directly. Times are
 * whole seconds: start counts from the epoch and time is a duration.
 */
package com.dalrovel.russiac2c.model;

import java.io.Serializable;

/**
 * Figures of one stage, or the running totals of the race. Field names are the JSON names sent by
 * the server.
 */
public class Statistic implements Serializable {
    private static final long serialVersionUID = 4207693104835620731L;

    public int number;
    public String from_to;
    public String from_to_de;
    public String from_to_en;
    /**
     * Start of the stage, in seconds since the epoch.
     */
    public long start;
    public float difficulty;
    public double distance;
    /**
     * Stored as sent; no unit conversion happens here.
     */
    public double av_speed;
    /**
     * Riding time, in seconds.
     */
    public int time;
    public double altitude;
    public double altitude_diff;
    public int energy;
    public double temp;
    public double wind;
    /**
     * 1 = head, 2 = rear, 3 = side.
     */
    public int wind_direction;
    public double humidity;
}
