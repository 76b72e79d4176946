/*
 * Exposes one permission name as a string constant inside a nested permission holder class.
 */
package de.ellazo.outdoor;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="de.alpstein.alpregio.permission.MAPS_RECEIVE";
    }
}
