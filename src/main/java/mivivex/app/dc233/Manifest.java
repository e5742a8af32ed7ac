/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package mivivex.app.dc233;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="mivivex.app.dc233.permission.C2D_MESSAGE";
    }
}
