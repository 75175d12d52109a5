package com.solmeto.thormobile.helpers;

import com.solmeto.thormobile.R;

/**
 * Tells which module a destination of the main navigation graph belongs to.
 */
public class ModuleHelper {

    /**
     * True for the foresight home, DLG and VectorN destinations.
     */
    public static boolean isForesightFragment(int destinationId) {
        return destinationId == R.id.mainForesightFragment
                || destinationId == R.id.dlgFragment
                || destinationId == R.id.vectorNFragment;
    }

    /**
     * True for the vigilance home, infections and exclusions destinations.
     */
    public static boolean isVigilanceFragment(int destinationId) {
        return destinationId == R.id.mainVigilanceFragment
                || destinationId == R.id.infectionsFragment
                || destinationId == R.id.exclusionsFragment;
    }
}
