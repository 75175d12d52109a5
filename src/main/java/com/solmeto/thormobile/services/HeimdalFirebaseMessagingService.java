/*
 * Links Firebase Cloud Messaging to device management. The current registration token is kept in
 * the "firebase" preferences file under the "token" key. onNewToken and regenerateToken write that
 * entry, and getFirebaseToken reads it. When no token is stored, getFirebaseToken requests one and
 * waits a fixed two seconds for it to be written. Data messages carry a numeric MessageCategory
 * that chooses location updates, lock or wipe on the device management handler.
 */
package com.solmeto.thormobile.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.solmeto.thormobile.comproot.Provider;
import com.solmeto.thormobile.domain.devicemanagement.enums.MessageCategory;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class HeimdalFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = HeimdalFirebaseMessagingService.class.getSimpleName();

    @Override
    public void onNewToken(String token) {
        // getFirebaseToken reads the token back from the same "firebase" preferences file and
        // "token" key.
        getSharedPreferences("firebase", MODE_PRIVATE).edit().putString("token", token).apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Messages without a data payload are ignored.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            Map<String, String> params = remoteMessage.getData();
            // Wrapping the map lets getString throw JSONException when the MessageCategory key is
            // missing. A non-numeric value throws NumberFormatException, and both are caught
            // below.
            JSONObject data = new JSONObject(params);

            try {
                int messageCategory = Integer.parseInt(data.getString("MessageCategory"));

                // Any category other than the three handled values passes through the switch with
                // no action.
                switch (messageCategory) {
                    case MessageCategory.MdmLocationRequest:
                        Provider.getInstance().deviceManagementHandler.requestLocationUpdates();
                        break;

                    case MessageCategory.MdmLockRequest:
                        Provider.getInstance().deviceManagementHandler.lockDevice();
                        break;

                    case MessageCategory.MdmWipeRequest:
                        Provider.getInstance().deviceManagementHandler.wipeDevice();
                        break;
                }

            } catch (JSONException | NumberFormatException e) {
                Log.w(TAG, "Message format unknown - " + remoteMessage.getData());
                Log.w(TAG, "Message format unknown", e.getCause());
            }
        }
    }

    /**
     * When a token is already stored, it is returned at once. Otherwise the caller's thread sleeps
     * for two seconds, so a call on the main thread stalls it. The method can still return null.
     */
    public static String getFirebaseToken(Context context) {
        SharedPreferences firebaseSharedPreferences = context.getSharedPreferences("firebase", MODE_PRIVATE);
        String token = firebaseSharedPreferences.getString("token", null);

        //there is no token, so we force the token
        if (token == null) {
            regenerateToken(firebaseSharedPreferences);

            try {
                //we wait 2 seconds so the listener can store the new token in shared preferences
                Thread.sleep(TimeUnit.SECONDS.toMillis(2));

                // The value is still null if the completion listener has not run within the two
                // seconds or the request failed.
                token = firebaseSharedPreferences.getString("token", null);
            } catch (InterruptedException e) {
                // On interruption the method returns null, and the interrupt status is not set
                // again.
                Log.w(TAG, "Thread interrupted", e.getCause());
            }
        }
        return token;
    }

    /**
     * The request is asynchronous, so this method returns at once. A token is stored only when the
     * task succeeds with a non-null result, and a failure is only logged.
     */
    public static void regenerateToken(final SharedPreferences firebaseSharedPreferences) {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        if (task.getResult() != null) {
                            String token = task.getResult().getToken();
                            firebaseSharedPreferences.edit().putString("token", token).apply();
                        }
                    }
                });
    }
}
