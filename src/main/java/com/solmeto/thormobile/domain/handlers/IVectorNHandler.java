/*
 * Exposes VectorN detections as a list of VectorNModel and a call to update them, with the
 * IObserver contract typed to IVectorNListener.
 */
package com.solmeto.thormobile.domain.handlers;

import com.solmeto.thormobile.domain.listeners.IObserver;
import com.solmeto.thormobile.domain.listeners.IVectorNListener;
import com.solmeto.thormobile.domain.vectorn.ui.VectorNModel;

import java.util.List;

public interface IVectorNHandler extends IObserver<IVectorNListener> {
    List<VectorNModel> getDetections();
    void updateDetections();
}
