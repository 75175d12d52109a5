/*
 * Fetches VectorN detections from the core service. getDetections sends a GET to the client's base
 * path plus "GetDetections" with license headers and no body. It then turns each returned string
 * into a VectorNInfo with Gson and reports either the list or any failure through the callback.
 */
package com.solmeto.thormobile.coreservice.vectorn;

import com.android.volley.Request;
import com.solmeto.thormobile.coreservice.callbacks.ResultCallbackTyped;
import com.solmeto.thormobile.coreservice.utils.BaseCoreClient;
import com.solmeto.thormobile.coreservice.utils.CoreServiceRequestQueue;
import com.solmeto.thormobile.domain.handlers.db.ILocalStorageHandler;
import com.solmeto.thormobile.domain.vectorn.VectorNInfo;
import com.solmeto.thormobile.helpers.GsonSerializer;
import com.solmeto.thormobile.helpers.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VectorNCoreClient extends BaseCoreClient implements IVectorNClient {
    public VectorNCoreClient(CoreServiceRequestQueue coreServiceRequestQueue, ILocalStorageHandler localStorageHandler) {
        super(coreServiceRequestQueue, localStorageHandler, "/api/VectorN/");
    }

    @Override
    public void getDetections(ResultCallbackTyped<List<VectorNInfo>> callback) {
        Map<String, String> mapHeaders = this.getLicenseHeaders();
        String url = this.getUrl("GetDetections", null);
        Logger.debug(url);

        try {
            // The tag "GetDetections" lets callers cancel this request through
            // CoreServiceRequestQueue.cancelRequest.
            mCoreServiceRequestQueue.addStringArrayRequest(Request.Method.GET,
                    url, mapHeaders, null,
                    strings -> {
                        // Each array element is deserialized on its own, and one bad element
                        // aborts the whole list, sending onError instead of a partial result.
                        try {
                            List<VectorNInfo> list = new ArrayList<VectorNInfo>();
                            for (String element : strings) {
                                VectorNInfo vectornInfo = GsonSerializer.deserialize(element, VectorNInfo.class);
                                list.add(vectornInfo);
                            }

                            // An exception thrown by onResult itself is also caught below, so
                            // onError can follow onResult.
                            callback.onResult(list);
                        } catch (Exception err) {
                            callback.onError(err);
                        }
                    },
                    error -> {
                        callback.onError(error);
                    }, "GetDetections");
        } catch (Exception e) {
            // Only failures while enqueueing reach here, because header and URL building run
            // before the try.
            callback.onError(e);
        }
    }
}
