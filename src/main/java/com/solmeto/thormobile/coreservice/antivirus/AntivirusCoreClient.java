/*
 * Client for the service's antivirus endpoints under /api/Antivirus/, built on BaseCoreClient for
 * license headers and URL building. Each method moves onto an AsyncTask background task, gathers
 * headers and the endpoint URL, and queues a request on the shared CoreServiceRequestQueue, tagged
 * with the endpoint name. Replies and failures reach the caller only through the supplied
 * callback, not as a return value. The two GET methods turn the reply's string array into
 * InfectionInfo objects one element at a time.
 */
package com.solmeto.thormobile.coreservice.antivirus;

import android.os.AsyncTask;

import com.android.volley.Request;
import com.solmeto.thormobile.coreservice.callbacks.ResultCallback;
import com.solmeto.thormobile.coreservice.callbacks.ResultCallbackTyped;
import com.solmeto.thormobile.coreservice.utils.BaseCoreClient;
import com.solmeto.thormobile.coreservice.utils.CoreServiceRequestQueue;
import com.solmeto.thormobile.domain.antivirus.InfectionInfo;
import com.solmeto.thormobile.domain.handlers.db.ILocalStorageHandler;
import com.solmeto.thormobile.helpers.GsonSerializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AntivirusCoreClient extends BaseCoreClient implements IAntivirusClient{

    public AntivirusCoreClient(CoreServiceRequestQueue coreServiceRequestQueue, ILocalStorageHandler localStorageHandler) {
        super(coreServiceRequestQueue, localStorageHandler, "/api/Antivirus/");
    }

    @Override
    public void reportOrUpdateStatistics(List<? extends InfectionInfo> infectionInfo, ResultCallback resultCallback) {
        // Because the whole body runs in a background task, the caller returns at once, and any
        // failure, including while building headers or the URL, reaches onError on that task's
        // thread.
        AsyncTask.execute(()-> {
            try{
                Map<String, String> headers = super.getLicenseHeaders();
                String url = getUrl("ReportOrUpdateStatistics", null);
                // The whole list is serialized into one JSON array body. Both the success and
                // error listeners move to a background task before calling the callback.
                mCoreServiceRequestQueue.addStringObjectRequestArray(Request.Method.POST, url, headers, GsonSerializer.serialize(infectionInfo), response -> AsyncTask.execute(()-> {
                    try{
                        // If onSuccess itself throws, the catch below also calls onError, so a
                        // caller can see both.
                        resultCallback.onSuccess();
                    } catch (Exception ex) {
                        resultCallback.onError(ex);
                    }
                }), error -> AsyncTask.execute(()-> resultCallback.onError(error)), "ReportOrUpdateStatistics");
            } catch (Exception ex) {
                resultCallback.onError(ex);
            }
        });
    }

    @Override
    public void getPendingCommands(ResultCallbackTyped<List<InfectionInfo>> resultCallback) {
        AsyncTask.execute(()-> {
            try{
                Map<String, String> headers = super.getLicenseHeaders();
                String url = getUrl("GetPendingCommands", null);
                // GET with a null body. This listener calls the callback directly, without moving
                // to a background task as reportOrUpdateStatistics does.
                mCoreServiceRequestQueue.addStringArrayRequest(Request.Method.GET, url, headers, null, response -> {
                    try{
                        List<InfectionInfo> infectionInfos = new ArrayList<InfectionInfo>();
                        // Each array element is decoded on its own, so one bad element sends the
                        // whole call to onError. An empty array yields an empty list, and a null
                        // response throws here and also ends in onError.
                        for(String json:response){
                            infectionInfos.add(GsonSerializer.deserialize(json, InfectionInfo.class));
                        }

                        // If onResult throws, the catch also reports that exception through
                        // onError.
                        resultCallback.onResult(infectionInfos);
                    } catch (Exception ex) {
                        resultCallback.onError(ex);
                    }
                }, error -> resultCallback.onError(error), "GetPendingCommands");
            } catch (Exception ex) {
                resultCallback.onError(ex);
            }
        });
    }

    @Override
    public void getExclusions(ResultCallbackTyped<List<InfectionInfo>> resultCallback) {
        AsyncTask.execute(()-> {
            try{
                Map<String, String> headers = super.getLicenseHeaders();
                String url = getUrl("GetExclusions", null);
                // Same decoding and error rules as getPendingCommands, against the GetExclusions
                // endpoint.
                mCoreServiceRequestQueue.addStringArrayRequest(Request.Method.GET, url, headers, null, response -> {
                    try{
                        List<InfectionInfo> infectionInfos = new ArrayList<InfectionInfo>();
                        for(String json:response){
                            infectionInfos.add(GsonSerializer.deserialize(json, InfectionInfo.class));
                        }

                        resultCallback.onResult(infectionInfos);
                    } catch (Exception ex) {
                        resultCallback.onError(ex);
                    }
                }, error -> resultCallback.onError(error), "GetExclusions");
            } catch (Exception ex) {
                resultCallback.onError(ex);
            }
        });
    }
}
