/*
 * Client for the DarkLayerGuard endpoints. Three methods POST a ProxyAndTrafficActionInfo as a
 * JSON object, and one GETs filter download info by type. Each request takes license headers and a
 * URL from BaseCoreClient and goes onto the shared CoreServiceRequestQueue. Its listeners move to
 * an AsyncTask before calling back. Results are the raw reply string, a Gson-decoded
 * DomainReportInfo or DownloadInfo, or plain success.
 */
package com.solmeto.thormobile.coreservice.dlg;

import android.os.AsyncTask;

import com.android.volley.Request;
import com.solmeto.thormobile.coreservice.callbacks.ResultCallback;
import com.solmeto.thormobile.coreservice.callbacks.ResultCallbackTyped;
import com.solmeto.thormobile.coreservice.utils.BaseCoreClient;
import com.solmeto.thormobile.coreservice.utils.CoreServiceRequestQueue;
import com.solmeto.thormobile.domain.dlg.DomainReportInfo;
import com.solmeto.thormobile.domain.dlg.DownloadInfo;
import com.solmeto.thormobile.domain.dlg.ProxyAndTrafficActionInfo;
import com.solmeto.thormobile.domain.handlers.db.ILocalStorageHandler;
import com.solmeto.thormobile.helpers.GsonSerializer;
import com.solmeto.thormobile.helpers.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DlgCoreClient  extends BaseCoreClient implements IDlgClient {

    public DlgCoreClient(CoreServiceRequestQueue coreServiceRequestQueue, ILocalStorageHandler localStorageHandler) {
        super(coreServiceRequestQueue, localStorageHandler, "/api/DarkLayerGuard/");
    }

    public void analyzeInfectedDomain(ProxyAndTrafficActionInfo proxyAndTrafficActionInfo, ResultCallbackTyped<String> resultCallbackTyped){
        AsyncTask.execute(()-> {
            try{
                Map<String, String> headers = super.getLicenseHeaders();
                String url = getUrl("AnalyzeInfectedDomain", null);
                mCoreServiceRequestQueue.addStringObjectRequest(Request.Method.POST, url, headers, new JSONObject(GsonSerializer.serialize(proxyAndTrafficActionInfo, ProxyAndTrafficActionInfo.class)), response -> AsyncTask.execute(()-> {
                    try{
                        // The reply string is passed on without decoding. If onResult throws,
                        // onError follows.
                        resultCallbackTyped.onResult(response);
                    } catch (Exception ex) {
                        resultCallbackTyped.onError(ex);
                    }
                }), error -> AsyncTask.execute(()-> resultCallbackTyped.onError(error)), "AnalyzeInfectedDomain");
            } catch (Exception ex) {
                resultCallbackTyped.onError(ex);
            }
        });
    }

    public void getDomainReportInfo(ProxyAndTrafficActionInfo proxyAndTrafficActionInfo, ResultCallbackTyped<DomainReportInfo> resultCallbackTyped){

        // This method is not wrapped in a background task. Headers and URL are computed on the
        // caller's thread, outside the try, so exceptions from them propagate to the caller
        // instead of reaching the callback.
        Map<String, String> headers = super.getLicenseHeaders();
        String url = getUrl("GetDomainReportInfo", null);
        try{
            mCoreServiceRequestQueue.addStringObjectRequest(Request.Method.POST, url, headers, new JSONObject(GsonSerializer.serialize(proxyAndTrafficActionInfo, ProxyAndTrafficActionInfo.class)), response -> AsyncTask.execute(()-> {
                try{
                    // The reply body is decoded with Gson. A body that fails to decode goes to
                    // onError.
                    DomainReportInfo domainReportInfo = GsonSerializer.deserialize(response, DomainReportInfo.class);
                    resultCallbackTyped.onResult(domainReportInfo);
                } catch (Exception ex) {
                    resultCallbackTyped.onError(ex);
                }
            }), error -> AsyncTask.execute(()-> resultCallbackTyped.onError(error)), "GetDomainReportInfo");
        } catch (Exception ex) {
            // A failure while serializing or queueing is reported from a background task, so
            // onError does not run on the caller's thread even though the request was built there.
            AsyncTask.execute(()-> resultCallbackTyped.onError(ex));
        }
    }

    public void logMaliciousDomain(ProxyAndTrafficActionInfo proxyAndTrafficActionInfo, ResultCallback resultCallback){
        AsyncTask.execute(()-> {
            try{
                Map<String, String> headers = super.getLicenseHeaders();
                String url = getUrl("LogMaliciousDomain", null);
                mCoreServiceRequestQueue.addStringObjectRequest(Request.Method.POST, url, headers, new JSONObject(GsonSerializer.serialize(proxyAndTrafficActionInfo, ProxyAndTrafficActionInfo.class)), response -> AsyncTask.execute(()-> {
                    try{
                        // Success carries no payload, and the reply body is ignored.
                        resultCallback.onSuccess();
                    } catch (Exception ex) {
                        resultCallback.onError(ex);
                    }
                }), error -> AsyncTask.execute(()-> resultCallback.onError(error)), "LogMaliciousDomain");
            } catch (Exception ex) {
                resultCallback.onError(ex);
            }
        });
    }

    public void getFilterDownloadInfo(int filterType, ResultCallbackTyped<DownloadInfo> resultCallbackTyped){
        AsyncTask.execute(()-> {
            try{
                Map<String, String> headers = super.getLicenseHeaders();
                HashMap<String, String> queryParams = new HashMap<String, String>();
                // The type travels as a decimal query value. For example, filterType 2 is stored
                // as the string "2" under FilterType.
                queryParams.put("FilterType", Integer.toString(filterType));
                String url = getUrl("GetFilterDowloadInfo", queryParams);
                // The full URL, query included, is written to the debug log.
                Logger.debug(url);

                // GET with a null body. The reply is decoded below as a single DownloadInfo.
                mCoreServiceRequestQueue.addStringObjectRequest(Request.Method.GET, url, headers, null, response -> AsyncTask.execute(()-> {
                    try{
                        DownloadInfo downloadInfo = GsonSerializer.deserialize(response, DownloadInfo.class);
                        resultCallbackTyped.onResult(downloadInfo);
                    } catch (Exception ex) {
                        resultCallbackTyped.onError(ex);
                    }
                }), error -> AsyncTask.execute(()-> resultCallbackTyped.onError(error)), "LogMaliciousDomain");
            } catch (Exception ex) {
                resultCallbackTyped.onError(ex);
            }
        });
    }
}
