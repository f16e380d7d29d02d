/*
 * Plain data holder filled from the location response; the field names keep their capitalised
 * form.
 */
package com.dalrovel.russiac2c.model;

/**
 * Last known position of the rider.
 */
public class Location {
    public double Latitude;
    public double Longitude;
    public int Racer;
}
