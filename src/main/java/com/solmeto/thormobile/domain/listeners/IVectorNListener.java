/*
 * A single callback fired when the VectorN detections are updated.
 */
package com.solmeto.thormobile.domain.listeners;

public interface IVectorNListener {
    void onDetectionsUpdate();
}
