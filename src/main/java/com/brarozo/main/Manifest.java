/*
 * Holds the app's custom permission names, each prefixed with the package name.
 */
package com.brarozo.main;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.brarozo.main.permission.C2D_MESSAGE";
        public static final String SHOW_ALERTS = "com.brarozo.main.permission.SHOW_ALERTS";
    }
}
