/*
 * Contract for fetching VectorN detections asynchronously, delivering either the list or an error
 * through the callback.
 */
package com.solmeto.thormobile.coreservice.vectorn;

import com.solmeto.thormobile.coreservice.callbacks.ResultCallbackTyped;
import com.solmeto.thormobile.domain.vectorn.VectorNInfo;

import java.util.List;

public interface IVectorNClient {
    void getDetections(ResultCallbackTyped<List<VectorNInfo>> callback);
}
