/*
 * Exchanges ServerMessage lists with the core service: it downloads pending messages as an array
 * of JSON strings and uploads resolved ones as one serialized list. Each method does all its work
 * inside AsyncTask.execute, so it returns to the caller at once. Every outcome, including failures
 * in building headers or the URL, arrives through the callback on a background thread. Both
 * directions use license headers.
 */
package com.solmeto.thormobile.coreservice.servermessages;

import android.os.AsyncTask;

import com.android.volley.Request;
import com.solmeto.thormobile.coreservice.callbacks.ResultCallback;
import com.solmeto.thormobile.coreservice.callbacks.ResultCallbackTyped;
import com.solmeto.thormobile.coreservice.utils.BaseCoreClient;
import com.solmeto.thormobile.coreservice.utils.CoreServiceRequestQueue;
import com.solmeto.thormobile.domain.handlers.db.ILocalStorageHandler;
import com.solmeto.thormobile.domain.servermessages.ServerMessage;
import com.solmeto.thormobile.helpers.GsonSerializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ServerMessagesClient extends BaseCoreClient implements IServerMessagesClient
{
    public ServerMessagesClient(CoreServiceRequestQueue coreServiceRequestQueue, ILocalStorageHandler localStorageHandler)
    {
        super(coreServiceRequestQueue, localStorageHandler, "/api/ServerMessages/");
    }

    @Override
    public void getPendingMessages(final ResultCallbackTyped<List<ServerMessage>> callback) {
        AsyncTask.execute(() -> {
            try {
                Map<String, String> headers = getLicenseHeaders();
                String url = getUrl("GetPendingCommands", null);
                mCoreServiceRequestQueue.addStringArrayRequest(Request.Method.GET, url, headers, null, response -> {
                    try
                    {
                        List<ServerMessage> serverMessages = new ArrayList<>();
                        // Each array element is a raw JSON string parsed on its own; one malformed
                        // element ends the loop and goes to onError, so no partial list is
                        // delivered, and an empty array yields an empty list.
                        for (String rawMessage : response)
                        {
                            ServerMessage serverMessage = GsonSerializer.deserialize(rawMessage, ServerMessage.class);
                            serverMessages.add(serverMessage);
                        }
                        callback.onResult(serverMessages);
                    } catch (Exception exception) {
                        callback.onError(exception);
                    }
                }, error -> callback.onError(error), "GetPendingMessages");
            } catch (Exception exception) {
                // Catches failures in building the headers or URL; these happen on the background
                // thread, so the callback is the only way to report them.
                callback.onError(exception);
            }
        });
    }

    @Override
    public void sendResolvedMessages(List<ServerMessage> resolvedMessages, final ResultCallback callback)
    {
        AsyncTask.execute(() -> {
            try {
                Map<String, String> headers = getLicenseHeaders();
                String url = getUrl("SendResolvedMessages", null);
                // The whole list is serialized into one JSON array string and sent as the POST
                // body via the array variant of the request call. Success and error are each
                // posted to AsyncTask again, so the callback does not run on the thread that
                // delivers the queue's listeners.
                mCoreServiceRequestQueue.addStringObjectRequestArray(Request.Method.POST, url, headers, GsonSerializer.serialize(resolvedMessages),
                    response -> AsyncTask.execute(() -> {
                        try {
                            callback.onSuccess();
                        } catch (Exception e) {
                            callback.onError(e);
                        }
                    }), error -> AsyncTask.execute(() -> {
                        callback.onError(error);
                    }), "SendResolvedMessages");
            } catch (Exception exception) {
                callback.onError(exception);
            }
        });
    }
}
