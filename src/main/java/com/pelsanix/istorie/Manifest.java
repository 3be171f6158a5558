package com.pelsanix.istorie;

public final class Manifest {
    public static final class permission {
        /**
         * Fully qualified name of the app's C2D_MESSAGE permission.
         */
        public static final String C2D_MESSAGE = "com.garlano.istorie.permission.C2D_MESSAGE";
    }
}
