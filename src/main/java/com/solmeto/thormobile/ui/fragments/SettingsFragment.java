/*
 * Shows the settings screen's five protection switches and keeps them matched to the current
 * license and group policy. Each resume reads the license and policy from the shared Provider,
 * then attaches listeners that forward user toggles to the policy handler. Policy callbacks arrive
 * through the listener registered while the fragment is attached, and are posted to the main
 * thread before the switches are redrawn. The license decides which switches are enabled, and the
 * policy decides which are checked.
 */
package com.solmeto.thormobile.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.solmeto.thormobile.R;
import com.solmeto.thormobile.comproot.Provider;
import com.solmeto.thormobile.domain.grouppolicy.GroupPolicy;
import com.solmeto.thormobile.domain.licensing.LicenseInfo;
import com.solmeto.thormobile.domain.listeners.IGroupPolicyListener;
import com.solmeto.thormobile.domain.listeners.ILicenseListener;
import com.solmeto.thormobile.ui.controls.HeimdalSwitch;

public class SettingsFragment extends Fragment implements ILicenseListener, IGroupPolicyListener {

    /**
     * Bound to the main looper, so license and policy callbacks from other threads are replayed on
     * the UI thread, where the switches may be changed.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Provider mProvider = Provider.getInstance();

    private HeimdalSwitch mSwitchDlg;
    private HeimdalSwitch mSwitchVectorN;
    private HeimdalSwitch mSwitchAntivirus;
    private HeimdalSwitch mSwitchWifi;
    private HeimdalSwitch mSwitchNotifications;

    public SettingsFragment() {
        // Required empty public constructor
    }

    /**
     * Only looks up the switches; their state is set later in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        mSwitchDlg = view.findViewById(R.id.switchDlg);
        mSwitchVectorN = view.findViewById(R.id.switchVectorN);
        mSwitchAntivirus = view.findViewById(R.id.switchAntivirus);
        mSwitchWifi = view.findViewById(R.id.switchWifi);
        mSwitchNotifications = view.findViewById(R.id.switchNotifications);

        return view;
    }

    /**
     * init() runs before the listeners are attached, so on the first resume the switches are set
     * from stored values before any listener is attached.
     */
    @Override
    public void onResume() {
        super.onResume();

        init();

        // Each toggle is written straight to the policy handler; the switch's own state is not
        // checked against the license here.
        mSwitchDlg.setOnCheckedChangeListener((buttonView, isChecked) -> mProvider.policyHandler.setDlgState(isChecked));

        mSwitchVectorN.setOnCheckedChangeListener((buttonView, isChecked) -> mProvider.policyHandler.setVectorNState(isChecked));

        mSwitchAntivirus.setOnCheckedChangeListener((buttonView, isChecked) -> mProvider.policyHandler.setAntivirusState(isChecked));

        mSwitchWifi.setOnCheckedChangeListener((buttonView, isChecked) -> mProvider.policyHandler.setWifiOnlyState(isChecked));

        mSwitchNotifications.setOnCheckedChangeListener((buttonView, isChecked) -> mProvider.policyHandler.setNotificationsState(isChecked));
    }

    /**
     * Registers for policy changes for the whole attached lifetime, which is longer than the
     * view's life.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mProvider.policyHandler.addListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mProvider.policyHandler.removeListener(this);
    }

    /**
     * The license is applied later on the main thread, not in the calling thread.
     */
    @Override
    public void onLicenseChanged(LicenseInfo license) {
        mHandler.post(() -> {
            initSwitchStatesByLicense(license);
        });
    }

    /**
     * Activation is handled the same way as a change.
     */
    @Override
    public void onLicenseActivated(LicenseInfo license) {
        onLicenseChanged(license);
    }

    @Override
    public void onPolicyChanged(GroupPolicy groupPolicy) {
        mHandler.post(() -> {
            initSwitchStatesByPolicy(groupPolicy);
        });
    }

    /**
     * Nothing to do when the policy is already current.
     */
    @Override
    public void onPolicyUpToDate() {
    }

    /**
     * License is applied before policy on purpose: the policy step enables VectorN only if the DLG
     * switch is enabled, and that enabled state comes from the license step. Either value may be
     * null, and then its step is skipped.
     */
    private void init() {
        LicenseInfo licenseInfo;
        GroupPolicy groupPolicy;

        licenseInfo = mProvider.getLicense();
        groupPolicy = mProvider.getPolicy();

        if(licenseInfo != null) {
            initSwitchStatesByLicense(licenseInfo);
        }
        if(groupPolicy != null) {
            initSwitchStatesByPolicy(groupPolicy);
        }
    }

    /**
     * Sets checked states from the policy; a missing section turns its switches off. VectorN is
     * checked only when DLG is on and the VectorN section is present and enabled. For example, DLG
     * true with no VectorN section leaves VectorN unchecked.
     */
    private void initSwitchStatesByPolicy(GroupPolicy groupPolicy) {
        if(groupPolicy.groupPolicyGeneral != null) {
            mSwitchWifi.setCheckedSilent(groupPolicy.groupPolicyGeneral.shouldEnableWifiOnly);
            mSwitchNotifications.setCheckedSilent(groupPolicy.groupPolicyGeneral.shouldEnableNotifications);
        } else {
            mSwitchWifi.setCheckedSilent(false);
            mSwitchNotifications.setCheckedSilent(false);
        }

        if(groupPolicy.groupPolicyDLG != null) {
            mSwitchDlg.setCheckedSilent(groupPolicy.groupPolicyDLG.shouldEnableDLG);
            if(groupPolicy.groupPolicyDLG.shouldEnableDLG) {
                if(groupPolicy.groupPolicyVectorN != null) {
                    mSwitchVectorN.setCheckedSilent(groupPolicy.groupPolicyVectorN.shouldEnableVectorN);
                } else {
                    mSwitchVectorN.setCheckedSilent(false);
                }
            } else {
                mSwitchVectorN.setCheckedSilent(false);
            }
            // If the license has disabled DLG, VectorN keeps the enabled state the license gave
            // it.
            if(mSwitchDlg.isEnabled()) {
                mSwitchVectorN.setEnabled(groupPolicy.groupPolicyDLG.shouldEnableDLG);
            }
        } else {
            mSwitchDlg.setCheckedSilent(false);
            mSwitchVectorN.setCheckedSilent(false);
            mSwitchVectorN.setEnabled(false);
        }

        if(groupPolicy.groupPolicyAntivirus != null && groupPolicy.groupPolicyAntivirus.shouldEnableAntivirus) {
            mSwitchAntivirus.setCheckedSilent(true);
        } else {
            mSwitchAntivirus.setCheckedSilent(false);
        }
    }

    /**
     * Types 300 and 500 enable Wi‑Fi and notifications and ask the license handler for a product
     * type. Product 300 enables DLG, VectorN and antivirus, 100 enables DLG and VectorN, 200
     * enables antivirus only, and any other value enables none of them. Types 100 and 400 disable
     * all five switches.
     */
    private void initSwitchStatesByLicense(LicenseInfo licenseInfo) {
        switch (licenseInfo.type) {
            case 300:
            case 500:
                mSwitchWifi.setEnabled(true);
                mSwitchNotifications.setEnabled(true);

                int productType = mProvider.licenseHandler.getProductType(licenseInfo.products);

                mSwitchDlg.setEnabled(productType == 300 || productType == 100);
                mSwitchVectorN.setEnabled(productType == 300 || productType == 100);
                mSwitchAntivirus.setEnabled(productType == 300 || productType == 200);
                break;
            case 100:
            case 400:
                mSwitchDlg.setEnabled(false);
                mSwitchVectorN.setEnabled(false);
                mSwitchAntivirus.setEnabled(false);
                mSwitchWifi.setEnabled(false);
                mSwitchNotifications.setEnabled(false);
                break;
            default:
                // Other license types leave the switches unchanged
                break;
        }
    }
}
