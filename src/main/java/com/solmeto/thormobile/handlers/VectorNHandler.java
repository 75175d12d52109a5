/*
 * Mirrors the VectorN detection list from the client into the local database and tells registered
 * listeners when the copy has been replaced. getDetections reads only the database, while
 * updateDetections fetches from the client, rewrites the database on a background task and then
 * notifies.
 */
package com.solmeto.thormobile.handlers;

import android.content.Context;
import android.os.AsyncTask;

import com.solmeto.thormobile.coreservice.callbacks.ResultCallbackTyped;
import com.solmeto.thormobile.coreservice.vectorn.IVectorNClient;
import com.solmeto.thormobile.domain.handlers.IVectorNHandler;
import com.solmeto.thormobile.domain.handlers.db.IVectorNDbHandler;
import com.solmeto.thormobile.domain.listeners.IVectorNListener;
import com.solmeto.thormobile.domain.vectorn.VectorNInfo;
import com.solmeto.thormobile.domain.vectorn.ui.VectorNModel;
import com.solmeto.thormobile.helpers.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VectorNHandler implements IVectorNHandler {
    //region Contructor
    public VectorNHandler(Context appContext, IVectorNDbHandler vectorNDbHandler, IVectorNClient vectorNClient) {
        mAppContext = appContext;
        mVectorNDbHandler = vectorNDbHandler;
        mVectorNClient = vectorNClient;
        mVectorNListeners = new CopyOnWriteArrayList<>();
    }
    //endregion

    //region Methods
    @Override
    public List<VectorNModel> getDetections() {
        return this.mVectorNDbHandler.getAll();
    }

    @Override
    public void updateDetections() {
        this.mVectorNClient.getDetections(
                new ResultCallbackTyped<List<VectorNInfo>>() {
                    @Override
                    public void onResult(List<VectorNInfo> vectorNInfos) {
                        AsyncTask.execute(() -> {
                            // The database is cleared before the new entries are added, so the
                            // client's list fully replaces the stored one; an empty list leaves it
                            // empty.
                            mVectorNDbHandler.clear();
                            for (VectorNInfo vn : vectorNInfos) {
                                mVectorNDbHandler.add(vn);
                            }
                            // Listeners are called one after another on this same background task,
                            // not each on its own task.
                            notifyDetectionsUpdated();
                        });
                    }

                    @Override
                    public void onError(Exception error) {
                        // On error the stored detections stay as they were and no listener is
                        // notified.
                        Logger.debug(error.toString());
                    }
                }
        );
    }

    @Override
    public void addListener(IVectorNListener listener) {
        // The equals-based check stops a listener from being added twice.
        if (!mVectorNListeners.contains(listener))
            mVectorNListeners.add(listener);
    }

    @Override
    public void removeListener(IVectorNListener listener) {
        mVectorNListeners.remove(listener);
    }

    private void notifyDetectionsUpdated() {
        for (IVectorNListener listener : mVectorNListeners) {
            listener.onDetectionsUpdate();
        }
    }
    //endregion

    //region Members
    private final Context mAppContext;
    private final IVectorNDbHandler mVectorNDbHandler;
    private final IVectorNClient mVectorNClient;
    /**
     * A CopyOnWriteArrayList lets notifyDetectionsUpdated iterate while listeners are added or
     * removed on other threads.
     */
    private List<IVectorNListener> mVectorNListeners;
    //endregion
}
