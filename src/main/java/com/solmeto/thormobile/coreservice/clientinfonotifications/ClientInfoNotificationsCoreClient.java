/*
 * Client that posts one ClientInfoNotification to the ReportNotification endpoint under
 * /api/ClientInfoNotifications/. Unlike the antivirus and most DarkLayerGuard methods, it builds
 * and queues the request on the caller's thread. Only the success and error listeners move to an
 * AsyncTask before calling the callback.
 */
package com.solmeto.thormobile.coreservice.clientinfonotifications;

import android.os.AsyncTask;

import com.android.volley.Request;
import com.solmeto.thormobile.coreservice.callbacks.ResultCallback;
import com.solmeto.thormobile.coreservice.utils.BaseCoreClient;
import com.solmeto.thormobile.coreservice.utils.CoreServiceRequestQueue;
import com.solmeto.thormobile.domain.handlers.db.ILocalStorageHandler;
import com.solmeto.thormobile.domain.licensing.ClientInfoNotification;
import com.solmeto.thormobile.helpers.GsonSerializer;

import java.util.Map;

import org.json.JSONObject;

public class ClientInfoNotificationsCoreClient extends BaseCoreClient implements IClientInfoNotificationsClient {

    public ClientInfoNotificationsCoreClient(CoreServiceRequestQueue coreServiceRequestQueue, ILocalStorageHandler localStorageHandler) {
        super(coreServiceRequestQueue, localStorageHandler, "/api/ClientInfoNotifications/");
    }

    @Override
    public void reportNotification(ClientInfoNotification clientInfoNotification, ResultCallback resultCallback) {
        try{
            Map<String, String> headers = super.getLicenseHeaders();
            String url = getUrl("ReportNotification", null);
            // The notification is serialized to JSON text and then parsed into a JSONObject. If
            // that text is not a JSON object, the constructor throws and the catch reports the
            // exception.
            mCoreServiceRequestQueue.addStringObjectRequest(Request.Method.POST, url, headers, new JSONObject(GsonSerializer.serialize(clientInfoNotification, ClientInfoNotification.class)), response -> AsyncTask.execute(()-> {
                try{
                    // If onSuccess throws, onError is called as well.
                    resultCallback.onSuccess();
                } catch (Exception ex) {
                    resultCallback.onError(ex);
                }
            }), error -> AsyncTask.execute(()-> resultCallback.onError(error)), "ReportNotification");
        } catch (Exception ex) {
            // This onError runs synchronously on the caller's thread, before reportNotification
            // returns.
            resultCallback.onError(ex);
        }
    }
}
