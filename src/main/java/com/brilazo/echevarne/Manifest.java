/*
 * Holds the app's own map-receive permission name as a constant.
 */
package com.brilazo.echevarne;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.brilazo.echevarne.permission.MAPS_RECEIVE";
    }
}
