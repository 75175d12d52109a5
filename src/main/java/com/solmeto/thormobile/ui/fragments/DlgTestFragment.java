/*
 * Test screen whose four buttons start and stop the DLG handler, request storage permission, and
 * check whether a typed domain is infected. Starting goes through VpnService.prepare. Without
 * prior consent the system dialog is launched and the handler starts in onActivityResult on
 * RESULT_OK. Otherwise it starts at once. Permission outcomes and query results are only written
 * to the log.
 */
package com.solmeto.thormobile.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.solmeto.thormobile.R;
import com.solmeto.thormobile.comproot.Provider;
import com.solmeto.thormobile.coreservice.callbacks.ResultCallbackTyped;
import com.solmeto.thormobile.helpers.Logger;

/**
 * Test screen for starting, stopping and querying the DLG handler.
 */

public class DlgTestFragment extends Fragment {
    // region Declaration
    private static final int DLG_FILTER_VPN_REQUEST_PERMISSION_CODE = 1212;
    /**
     * Distinct from the VPN code, so the result callbacks can tell the two requests apart.
     */
    private static final int DLG_FILTER_DOWNLOAD_REQUEST_PERMISSION_CODE = 1213;
    // endregion

    // region Component
    private Button mBtnStartDlg;
    private Button mBtnStopDlg;
    private Button mBtnStartDownload;
    private Button mBtnCheckInfectedDomain;
    private EditText mEdtTxtDomain;
    // endregion

    // region Lifecycle
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_dlg_test, container, false);

        mBtnStartDlg = view.findViewById(R.id.buttonStartDlg);
        mBtnStopDlg = view.findViewById(R.id.buttonStopDlg);
        mBtnStartDownload = view.findViewById(R.id.buttonStartDownload);
        mBtnCheckInfectedDomain = view.findViewById(R.id.buttonCheckInfectedDomain);
        mEdtTxtDomain = view.findViewById(R.id.editTextDomain);

        mBtnStartDlg.setOnClickListener(v -> startDlg());

        mBtnStopDlg.setOnClickListener(v -> stopDlg());

        mBtnStartDownload.setOnClickListener(v -> startDownload());

        mBtnCheckInfectedDomain.setOnClickListener(v -> checkInfectedDomain());

        return view;
    }
    // endregion

    // region Event handlers
    @Override
    // Logs whether the requested permission was granted
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request codes other than the two declared here are ignored.
        switch (requestCode) {
            case DLG_FILTER_VPN_REQUEST_PERMISSION_CODE:
                if (wasPermissionGranted(grantResults)) {
                    Logger.debug("Persmission granted for DLG VPN!");
                } else {
                    Logger.debug("Persmission denied for DLG VPN!");
                }
                break;
            case DLG_FILTER_DOWNLOAD_REQUEST_PERMISSION_CODE:
                if (wasPermissionGranted(grantResults)) {
                    Logger.debug("Persmission granted for DLG FILTER DOWNLOAD!");
                } else {
                    Logger.debug("Persmission denied for DLG FILTER DOWNLOAD!");
                }
                break;
        }
    }
    // endregion

    // region Dlg
    private void startDlg() {
        try {
            // Returns null when this app already holds VPN consent, otherwise an Intent for the
            // system consent dialog.
            Intent permissionToStartDlg = VpnService.prepare(getContext());

            if (permissionToStartDlg != null) {
                // Started from the fragment, so the answer returns to this fragment's
                // onActivityResult with the same code.
                startActivityForResult(permissionToStartDlg, DLG_FILTER_VPN_REQUEST_PERMISSION_CODE);

                Logger.debug("DLG Service request permission to start vpn.");
            } else {
                Logger.debug("DLG Service has permission to start vpn.");

                Provider.getInstance().dlgHandler.start();
            }
        } catch (Exception ex) {
            // Any exception from prepare or start is only logged; nothing is retried.
            Logger.debug(ex.toString());
        }
    }

    private void stopDlg() {
        Provider.getInstance().dlgHandler.stop();
    }

    // Result of the VPN permission request
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the VPN consent result is handled; other request codes get just the call to super.
        if (requestCode == DLG_FILTER_VPN_REQUEST_PERMISSION_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                Logger.debug("DLG Service - permission granted - RESULT OK.");

                // Same start call as the direct path in startDlg, reached only after the user
                // accepts.
                Provider.getInstance().dlgHandler.start();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Logger.debug("DLG Service - permision request canceled");
            } else {
                // Any code besides RESULT_OK and RESULT_CANCELED is only logged with its number.
                Logger.debug("DLG Service - permission request - code: " + resultCode);
            }
        }
    }

    // FOR TEST
    private void startDownload(){
        // Request storage permission if not already granted
        requestDownloadPermission();
    }

    private void checkInfectedDomain(){
        // The text is passed as typed, with no trimming or checks; an empty field sends an empty
        // string.
        String domain = mEdtTxtDomain.getText().toString();

        Logger.debug("Check domain: " + domain);

        // The handler answers through this callback: onResult carries the verdict and onError any
        // failure, and both only log.
        Provider.getInstance().dlgHandler.isDomainInfected(domain, new ResultCallbackTyped<Boolean>() {
            @Override
            public void onResult(Boolean result) {
                Logger.debug("RESULT Domain is infected: " + result);
            }

            @Override
            public void onError(Exception exception) {
                Logger.debug("Check infected domain: " + exception.toString());
            }
        });
    }
    // endregion

    // region Helpers
    private void requestDownloadPermission() {
        // Any exception during the check or the request is logged and swallowed.
        try {
            // Check if permission is already granted
            if(ActivityCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){

                // Only request when no rationale needs to be shown
                boolean shouldShowRationale = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);

                // Android returns false before the first request and true after one denial. So the
                // first press asks, a press after a denial does nothing at all, and after the user
                // chose not to be asked again the request is made but denied at once.
                if(!shouldShowRationale){
                    // Requested through the fragment, so the answer reaches this fragment's
                    // onRequestPermissionsResult with code 1213.
                    requestPermissions( new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            DLG_FILTER_DOWNLOAD_REQUEST_PERMISSION_CODE);
                }
            } else {
                Logger.debug("Permission already granted for DLG FILTER DOWNLOAD!");
            }
        }catch (Exception ex){
            Logger.debug(ex.toString());
        }
    }

    // Check if permission granted
    private boolean wasPermissionGranted(@NonNull int[] grantResults){
        // Only index 0 is read since one permission is requested at a time; an empty array, which
        // Android delivers when the request is interrupted, counts as denied.
        return grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }
    // endregion
}
