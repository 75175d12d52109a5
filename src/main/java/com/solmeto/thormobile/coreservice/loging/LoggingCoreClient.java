/*
 * Uploads a LogFile to the core service as a JSON POST body and reports success or failure through
 * a plain callback. Its listeners call the callback directly, on whatever thread the request queue
 * delivers them.
 */
package com.solmeto.thormobile.coreservice.loging;

import com.android.volley.Request;
import com.solmeto.thormobile.coreservice.callbacks.ResultCallback;
import com.solmeto.thormobile.coreservice.utils.BaseCoreClient;
import com.solmeto.thormobile.coreservice.utils.CoreServiceRequestQueue;
import com.solmeto.thormobile.domain.handlers.db.ILocalStorageHandler;
import com.solmeto.thormobile.domain.logging.LogFile;
import com.solmeto.thormobile.helpers.GsonSerializer;
import com.solmeto.thormobile.helpers.Logger;

import java.util.Map;

import org.json.JSONObject;

public class LoggingCoreClient extends BaseCoreClient implements ILoggingClient
{
    public LoggingCoreClient(CoreServiceRequestQueue coreServiceRequestQueue, ILocalStorageHandler localStorageHandler)
    {
        super(coreServiceRequestQueue, localStorageHandler, "/api/android/LoggingAndroid/");
    }

    @Override
    public void uploadLogs(LogFile logFile, final ResultCallback callback) {
        // Building the headers and URL happens outside the try, so failures there reach the caller
        // rather than onError.
        Map<String, String> headers = getLicenseHeaders();
        String url = getUrl("UploadLogs", null);
        // Logs the full upload URL at debug level before any request is attempted.
        Logger.debug(url);
        try
        {
            JSONObject content = new JSONObject(GsonSerializer.serialize(logFile, LogFile.class));
            mCoreServiceRequestQueue.addStringObjectRequest(Request.Method.POST, url, headers, content,
               response ->
               {
                   try
                   {
                       // Success is reported without reading the response.
                       callback.onSuccess();
                   } catch (Exception exception) {
                       callback.onError(exception);
                   }
               }, error -> callback.onError(error), "UploadLogs");
        }
        catch (Exception exception)
        {
            callback.onError(exception);
        }
    }
}
