/*
 * Holds the app's Maps receive permission name as a constant.
 */
package com.ixsarel.eatmydirt;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.ixsarel.eatmydirt.permission.MAPS_RECEIVE";
    }
}
