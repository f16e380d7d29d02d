/*
 * Holds the maps receive permission name as a compile-time string constant.
 */
package com.dalrovel.russiac2c;

public final class Manifest {

    public static final class permission {

        public static final String MAPS_RECEIVE = "com.vogella.android.locationapi.maps.permission.MAPS_RECEIVE";
    }
}
