/*
 * Holds one permission name string as a constant for other code.
 */
package com.norvelin.skysafari;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.norvelin.skysafari6pro.permission.C2D_MESSAGE";
    }
}
