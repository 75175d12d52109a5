/*
 * Drives a dashboard screen that shows protection status from the current license and group
 * policy, blocked-domain statistics, the latest detection risk level and toggles for the DLG and
 * VectorN modules. It also lets the user whitelist a blocked domain, start the VPN-based filter
 * and force a license and policy refresh. The fragment registers with four handlers of the
 * Provider singleton in onAttach and unregisters in onDetach. Their callbacks reach the views
 * either through mHandler or through Rx queries observed on the main thread. onResume runs init()
 * to paint the current state before it attaches the switch listeners. Two flags,
 * mLicenseUpdateFinished and mPolicyUpdateFinished, tie a forced refresh to its scan animation.
 */
package com.solmeto.thormobile.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.ViewModelProviders;

import com.solmeto.thormobile.R;
import com.solmeto.thormobile.comproot.Provider;
import com.solmeto.thormobile.domain.ModuleStatus;
import com.solmeto.thormobile.domain.dlg.ui.DlgModel;
import com.solmeto.thormobile.domain.dlg.ui.DlgModelAggregated;
import com.solmeto.thormobile.domain.grouppolicy.GroupPolicy;
import com.solmeto.thormobile.domain.licensing.LicenseInfo;
import com.solmeto.thormobile.domain.listeners.IDlgListener;
import com.solmeto.thormobile.domain.listeners.IGroupPolicyListener;
import com.solmeto.thormobile.domain.listeners.ILicenseListener;
import com.solmeto.thormobile.domain.listeners.IVectorNListener;
import com.solmeto.thormobile.domain.vectorn.ui.VectorNModel;
import com.solmeto.thormobile.helpers.DateFormatter;
import com.solmeto.thormobile.helpers.Logger;
import com.solmeto.thormobile.helpers.OnSwipeTouchListener;
import com.solmeto.thormobile.helpers.ViewHelper;
import com.solmeto.thormobile.services.DlgFilterService;
import com.solmeto.thormobile.ui.controls.HeimdalCardView;
import com.solmeto.thormobile.ui.controls.HeimdalSwitch;
import com.solmeto.thormobile.ui.controls.HeimdalTextView;
import com.solmeto.thormobile.ui.viewmodels.ForesightViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * The host activity must implement OnFragmentInteractionListener, or onAttach throws. Navigation
 * and menu highlighting are delegated to it.
 */
public class MainForesightFragment extends ForesightFragment implements
        ILicenseListener, IGroupPolicyListener, IDlgListener, IVectorNListener
{
    /**
     * Set in onAttach and cleared in onDetach. changeFragment and checkMenuItem do nothing while
     * it is null.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Listener callbacks post their view changes here so that those changes run on the main
     * thread, whatever thread calls the callback.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Provider mProvider = Provider.getInstance();

    /**
     * Holds every Rx subscription this fragment starts. Clearing it in onDestroyView cancels
     * pending results before they touch dropped views.
     */
    private final CompositeDisposable mDisposable = new CompositeDisposable();
    private ForesightViewModel mForesightViewModel;
    private Context mContext;

    private ImageView mIvCircleColor;
    private ImageButton mIbScan;
    private ImageView mIvDots;
    private TextView mTvScan;
    private TextView mTvStatus;
    private TextView mTvLastScan;
    private TextView mTvFreeLicenseWarning;

    private HeimdalCardView mCardViewDLG;
    private ImageView mIvDlgStatus;
    private TextView mTvDlgDetectionCount;
    private TextView mTvDlgDetectionCountText;
    private Button mBtnViewDLG;

    private TextView mTvVpnDisabled;
    private Button mBtnEnableVpn;

    private TextView mTvDomainNameMBD;
    private TextView mTvBlocksCountMBD;
    private Button mBtnUnblockMBD;

    private TextView mTvDomainNameLDB;
    private TextView mTvDateLDB;
    private Button mBtnUnblockLDB;

    private HeimdalTextView mTvQuickSettingsDLG;
    private HeimdalSwitch mSwitchDlg;
    private HeimdalSwitch mSwitchDlgDisabled;

    private HeimdalCardView mCardViewVectorN;
    private TextView mTvVectorNRiskLevel;
    private Button mBtnViewVectorN;
    private HeimdalTextView mTvQuickSettingsVectorN;
    private HeimdalSwitch mSwitchVectorN;
    private HeimdalSwitch mSwitchVectorNDisabled;

    /**
     * Each static drawable is shown when idle, and its animated counterpart is swapped in by
     * startAnimation and swapped out by tryStopAnimation.
     */
    private Drawable mStaticVectorDrawableCircleDashes;
    private AnimatedVectorDrawable mAnimatedVectorDrawableCircleDashes;
    private Drawable mStaticVectorDrawableDots;
    private AnimatedVectorDrawable mAnimatedVectorDrawableDots;

    /**
     * Copied from the last license seen. It stays 0 until then, and 0 passes the 400/100 checks in
     * setMbdEnabled and setLdbEnabled.
     */
    private int mLicenseType;
    /**
     * Read by the animation-end callbacks. While it is false, each animated drawable restarts
     * itself when it ends, which makes it loop.
     */
    private boolean mShouldStopAnimation = false;
    /**
     * Both flags true means no forced refresh is pending. forceUpdates sets both false, and the
     * license and policy callbacks, or the 15-second timeout, set them back to true.
     */
    private boolean mLicenseUpdateFinished = true;
    private boolean mPolicyUpdateFinished = true;
    /**
     * Set by the first updateLastScan call and not cleared in this class, so only that first call
     * schedules a delayed refresh.
     */
    private boolean mUpdateLastScanScheduled = false;

    /**
     * These hold the last loaded MBD and LDB entries. They stay null until a query returns data,
     * and while null they keep the matching unblock button disabled.
     */
    private DlgModelAggregated mDlgModelAggregated;
    private DlgModel mDlgModel;

    /**
     * Whitelist text from the last policy handled. onPolicyChanged compares against it to decide
     * whether to reload the blocked-domain lists.
     */
    private String mWhitelist;

    /**
     * Matched in onActivityResult to recognise the answer to the VPN consent request.
     */
    private static final int DLG_FILTER_REQUEST_PERMISSION_CODE = 1212;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_main_foresight, container, false);

        mContext = view.getContext();
        // Scoped to this fragment, so the same ViewModel instance is returned across configuration
        // changes.
        mForesightViewModel = ViewModelProviders.of(this).get(ForesightViewModel.class);

        mIvCircleColor = view.findViewById(R.id.imageViewCircleColor);
        mIbScan = view.findViewById(R.id.imageButtonScan);
        mIvDots = view.findViewById(R.id.imageViewDots);
        mTvScan = view.findViewById(R.id.textViewScan);
        mTvStatus = view.findViewById(R.id.textViewStatus);
        mTvLastScan = view.findViewById(R.id.textViewLastScan);
        mTvFreeLicenseWarning = view.findViewById(R.id.textViewFreeLicenseWarning);

        mCardViewDLG = view.findViewById(R.id.cardViewMainDlg);
        mIvDlgStatus = view.findViewById(R.id.imageViewDlgStatus);
        mTvDlgDetectionCount = view.findViewById(R.id.textViewDlgDetectionCount);
        mTvDlgDetectionCountText = view.findViewById(R.id.textViewDlgDetectionCountText);
        mBtnViewDLG = view.findViewById(R.id.buttonViewDlg);

        mTvVpnDisabled = view.findViewById(R.id.textViewVpnDisabled);
        mBtnEnableVpn = view.findViewById(R.id.buttonEnableVpn);

        mTvDomainNameMBD = view.findViewById(R.id.textViewDomainNameMBD);
        mTvBlocksCountMBD = view.findViewById(R.id.textViewBlocksCountMBD);
        mBtnUnblockMBD = view.findViewById(R.id.buttonUnblockMBD);

        mTvDomainNameLDB = view.findViewById(R.id.textViewDomainNameLDB);
        mTvDateLDB = view.findViewById(R.id.textViewDateLDB);
        mBtnUnblockLDB = view.findViewById(R.id.buttonUnblockLDB);

        mTvQuickSettingsDLG = view.findViewById(R.id.textViewQuickSettingsDLG);
        mSwitchDlg = view.findViewById(R.id.switchDlgQuickSettings);
        mSwitchDlgDisabled = view.findViewById(R.id.switchDlgDisabled);

        mCardViewVectorN = view.findViewById(R.id.cardViewMainVectorN);
        mTvVectorNRiskLevel = view.findViewById(R.id.textViewVectorNRiskLevel);
        mBtnViewVectorN = view.findViewById(R.id.buttonViewVectorN);
        mTvQuickSettingsVectorN = view.findViewById(R.id.textViewQuickSettingsVectorN);
        mSwitchVectorN = view.findViewById(R.id.switchVectorNQuickSettings);
        mSwitchVectorNDisabled = view.findViewById(R.id.switchVectorNDisabled);

        // The static dashes drawable and the looping animated one share the scan button. The
        // callback restarts the animation at every end until tryStopAnimation sets
        // mShouldStopAnimation.
        mStaticVectorDrawableCircleDashes = ContextCompat.getDrawable(mContext, R.drawable.ic_circle_dashes);
        mAnimatedVectorDrawableCircleDashes = (AnimatedVectorDrawable)ContextCompat.getDrawable(mContext, R.drawable.animated_circle_dashes);
        mAnimatedVectorDrawableCircleDashes.registerAnimationCallback(new Animatable2.AnimationCallback() {
            @Override
            public void onAnimationEnd(Drawable drawable) {
                if (mShouldStopAnimation) {
                    return;
                }
                mAnimatedVectorDrawableCircleDashes.start();
            }
        });
        mStaticVectorDrawableDots = ContextCompat.getDrawable(mContext, R.drawable.ic_dots_blue);
        // Blue dots until setForesightStatus picks the status colour, so a refresh can animate
        // before.
        mAnimatedVectorDrawableDots = (AnimatedVectorDrawable)ContextCompat.getDrawable(mContext, R.drawable.animated_dots_blue);

        // Tapping scan starts a forced refresh, unless one is already pending.
        mIbScan.setOnClickListener(v -> forceUpdates());

        // One bold span is built here and reused for both quick-settings texts.
        TypefaceSpan typefaceSpan = ViewHelper.createTypefaceSpan(
                "segoeui-bold", ResourcesCompat.getFont(mContext, R.font.segoeuib).getStyle());

        mBtnViewDLG.setOnClickListener(v -> changeFragment(R.id.dlgFragment));
        mBtnEnableVpn.setOnClickListener(v -> startDlg());
        // Whitelists whatever domain the MBD text view currently shows. The work runs on the io
        // scheduler and the toast on the main thread. Errors are only logged, and the enabled
        // state of this button is managed by setMbdEnabled.
        mBtnUnblockMBD.setOnClickListener(v ->
        {
            String domain = mTvDomainNameMBD.getText().toString();
            mDisposable.add(mForesightViewModel.addWhitelist(domain)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(() ->
            {
                String msg = domain + " " + mContext.getString(R.string.toast_whitelisted);
                Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
            }, error ->
            {
                Logger.debug(error.getMessage());
            }));
        });
        // Same flow as the MBD button, but it takes its domain from the LDB text view, and
        // setLdbEnabled controls whether it can be tapped.
        mBtnUnblockLDB.setOnClickListener(v ->
        {
            String domain = mTvDomainNameLDB.getText().toString();
            mDisposable.add(mForesightViewModel.addWhitelist(domain)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(() ->
            {
                String msg = domain + " " + mContext.getString(R.string.toast_whitelisted);
                Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
            }, error ->
            {
                Logger.debug(error.getMessage());
            }));
        });

        // Hands the shared span and the highlight string to the custom text view.
        mTvQuickSettingsDLG.setStyle(typefaceSpan, new String[]{ mContext.getString(R.string.textView_quickSettings_dlg_highlight) });

        mBtnViewVectorN.setOnClickListener(v -> changeFragment(R.id.vectorNFragment));
        mTvQuickSettingsVectorN.setStyle(typefaceSpan, new String[]{ mContext.getString(R.string.textView_quickSettings_vectorN_highlight) });

        // A left swipe anywhere on the root view navigates to the vigilance screen.
        view.setOnTouchListener(new OnSwipeTouchListener(mContext)
        {
            @Override
            public void onSwipeLeft() {
                changeFragment(R.id.mainVigilanceFragment);
            }
        });

        // mListener is already set here, because onAttach runs before onCreateView.
        checkMenuItem(R.string.nav_home_foresight_title);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // init() runs before the switch listeners are attached, so the checked states it sets are
        // not written back to the policy handler.
        init();

        // Each module has an enabled and a disabled switch, and both write the same setting.
        // setDlgStatus and setVectorNStatus keep each pair's checked state identical.
        mSwitchDlg.setOnCheckedChangeListener((enabledSwitch, isChecked) -> {
            mProvider.policyHandler.setDlgState(isChecked);
        });
        mSwitchDlgDisabled.setOnCheckedChangeListener((disabledSwitch, isChecked) -> {
            mProvider.policyHandler.setDlgState(isChecked);
        });
        mSwitchVectorN.setOnCheckedChangeListener((enabledSwitch, isChecked) -> {
            mProvider.policyHandler.setVectorNState(isChecked);
        });
        mSwitchVectorNDisabled.setOnCheckedChangeListener((disabledSwitch, isChecked) -> {
            mProvider.policyHandler.setVectorNState(isChecked);
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pending queries would update the views being dropped; init() reloads in onResume().
        mDisposable.clear();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast if the host cannot handle navigation, instead of failing later on a null
        // listener.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener)context;
        }
        else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }

        // Registration with the singleton handlers is undone in onDetach, so they hold no
        // reference to this fragment once it is detached.
        mProvider.licenseHandler.addListener(this);
        mProvider.policyHandler.addListener(this);
        mProvider.dlgHandler.addListener(this);
        mProvider.vectorNHandler.addListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;

        mProvider.licenseHandler.removeListener(this);
        mProvider.policyHandler.removeListener(this);
        mProvider.dlgHandler.removeListener(this);
        mProvider.vectorNHandler.removeListener(this);
    }

    //region ILicenseListener
    @Override
    public void onLicenseChanged(LicenseInfo licenseInfo)
    {
        // The finished flag only changes when a forced refresh is pending. tryStopAnimation then
        // stops the animation only if the policy side has finished too.
        mHandler.post( () ->
        {
            initModulesStatesByLicense(licenseInfo);

            if (!mLicenseUpdateFinished)
            {
                mLicenseUpdateFinished = true;
                tryStopAnimation();
            }
        });
    }

    @Override
    public void onLicenseActivated(LicenseInfo licenseInfo) {
        // An activation is handled exactly like any other license change.
        onLicenseChanged(licenseInfo);
    }
    //endregion

    //region IGroupPolicyListener
    @Override
    public void onPolicyChanged(GroupPolicy currentPolicy) {
        // animate is true here, so the cards switch state through setEnabledDelayed.
        mHandler.post(() -> initModulesStatesByPolicy(currentPolicy, true));

        // The blocked-domain lists are reloaded on the first policy, or when the whitelist text
        // differs, because their isWhitelisted flags drive the unblock buttons. A policy without a
        // DLG section leaves them as they are.
        if (currentPolicy.groupPolicyDLG != null
                && (mWhitelist == null || !mWhitelist.equals(currentPolicy.groupPolicyDLG.whitelistDomains))) {
            // Example: whitelists "a.com" and then "a.com" again reload only once. A null
            // whitelist is stored as "", and because "".equals(null) is false, every later policy
            // with a null whitelist triggers a reload.
            mWhitelist = currentPolicy.groupPolicyDLG.whitelistDomains != null ? currentPolicy.groupPolicyDLG.whitelistDomains : "";
            onDomainBlocked();
        }

        // The flag is flipped on the calling thread, while the stop check itself is posted to the
        // main thread.
        if (!mPolicyUpdateFinished)
        {
            mPolicyUpdateFinished = true;
            mHandler.post(this::tryStopAnimation);
        }
    }

    @Override
    public void onPolicyUpToDate() {
        // A policy that is already current ends the policy half of a forced refresh, just as a
        // changed policy does.
        if (!mPolicyUpdateFinished)
        {
            mPolicyUpdateFinished = true;
            mHandler.post(this::tryStopAnimation);
        }
    }
    //endregion

    //region IDlgListener
    @Override
    public void onDomainBlocked() {
        // The two queries run independently, and their results may arrive in either order on the
        // main thread.
        mDisposable.add(mForesightViewModel.getAllBlockedDomains()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(dlgModels ->
            {
                int count = dlgModels.size();
                mTvDlgDetectionCount.setText(Integer.toString(count));
                // With an empty list the count shows 0, but the previous LDB entry and its texts
                // stay in place.
                if (count > 0)
                {
                    mDlgModel = dlgModels.get(0);
                    mTvDomainNameLDB.setText(mDlgModel.domain);
                    mTvDateLDB.setText(DateFormatter.formatDate(mDlgModel.timestamp));
                }
                // Called on every result, so the LDB button reflects the current license and the
                // loaded entry's isWhitelisted flag.
                setLdbEnabled();
            }, error -> {
                Logger.debug(error.getMessage());
            }
            )
        );

        mDisposable.add(mForesightViewModel.getMostBlockedDomain()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(dlgModelAggregated ->
            {
                // A null result or a result without a domain leaves the previous MBD entry and
                // texts unchanged.
                if (dlgModelAggregated != null && dlgModelAggregated.domain != null)
                {
                    mDlgModelAggregated = dlgModelAggregated;
                    mTvDomainNameMBD.setText(dlgModelAggregated.domain);
                    mTvBlocksCountMBD.setText(Integer.toString(dlgModelAggregated.blocksCount));
                }
                setMbdEnabled();
            }, error -> {
                Logger.debug(error.getMessage());
            })
        );
    }

    @Override
    public void onVpnStatusChanged() {
        // The status check touches views, so it is posted to the main thread.
        mHandler.post(() -> checkVpnStatus());
    }
    //endregion

    //region IVectorNListener
    @Override
    public void onDetectionsUpdate() {
        mDisposable.add(mForesightViewModel.getAllDetections()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(detections -> {
                // Shows the risk level of the first detection in the returned list. An empty list
                // shows the low-risk text.
                if (detections.size() > 0) {
                    VectorNModel detection = detections.get(0);
                    mTvVectorNRiskLevel.setText(detection.riskLevel);
                }
                else {
                    mTvVectorNRiskLevel.setText(mContext.getString(R.string.vectorNRisk_low));
                }
            }, error -> {
                Logger.debug(error.getMessage());
            })
        );
    }
    //endregion

    private void init()
    {
        // Without a license nothing is refreshed. Without a policy only the license-driven state
        // is applied.
        LicenseInfo licenseInfo = mProvider.getLicense();
        if (licenseInfo != null)
        {
            initModulesStatesByLicense(licenseInfo);

            GroupPolicy policy = mProvider.getPolicy();
            if (policy != null)
            {
                initModulesStatesByPolicy(policy, false);

                // Records the whitelist so a later onPolicyChanged with the same text skips the
                // reload. With no DLG section it stays null, which forces a reload on the next
                // policy that has one.
                mWhitelist = policy.groupPolicyDLG != null ? policy.groupPolicyDLG.whitelistDomains : null;
                // Loads the lists, the detections and the last-scan text directly, instead of
                // waiting for handler callbacks.
                onDomainBlocked();
                onDetectionsUpdate();
                updateLastScan();
            }
        }
    }

    private void updateLastScan() {
        Date lastScanDate = mProvider.modulesHandler.getLastScanForesight();
        // The "never" text is used when the modules handler has no last scan date.
        String lastScanFormatted = mContext.getString(R.string.textView_lastScan_never);

        if (lastScanDate != null) {
            long hours = DateFormatter.hoursBetween(lastScanDate, new Date());
            // Example: 30 minutes gives 0 hours, which shows the just-scanned text. 5 hours gives
            // the hours text with "XXX" replaced by 5. 30 hours falls through to the days text,
            // with the count from daysBetween.
            if (hours < 1) {
                lastScanFormatted = mContext.getString(R.string.textView_lastScan_justScanned);
            }
            else if (hours < 24) {
                lastScanFormatted = mContext.getString(R.string.textView_lastScan_hours)
                        .replace("XXX", Long.toString(hours));
            }
            else {
                long days = DateFormatter.daysBetween(lastScanDate, new Date());
                lastScanFormatted = mContext.getString(R.string.textView_lastScan_days)
                        .replace("XXX", Long.toString(days));
            }
        }

        mTvLastScan.setText(lastScanFormatted);

        if (!mUpdateLastScanScheduled) {
            mUpdateLastScanScheduled = true;
            long delayMillis = TimeUnit.HOURS.toMillis(1);
            // Handler() binds to the calling thread's looper. The callers here run on the main
            // thread.
            new Handler().postDelayed(() -> updateLastScan(), delayMillis);
        }
    }

    private void initModulesStatesByPolicy(GroupPolicy policy, boolean animate)
    {
        // Without a DLG section every module is shown off and the status is AtRisk. VectorN can
        // only show as on when DLG is enabled.
        if (policy.groupPolicyDLG != null)
        {
            // DLG status is set before VectorN status because setDlgStatus may change whether the
            // VectorN switches are enabled.
            setDlgStatus(policy.groupPolicyDLG.shouldEnableDLG, animate);

            if (policy.groupPolicyDLG.shouldEnableDLG) {
                // Check vpn only if dlg is enabled.
                checkVpnStatus();

                if (policy.groupPolicyVectorN != null)
                {
                    setVectorNStatus(policy.groupPolicyVectorN.shouldEnableVectorN, animate);
                }
                else
                {
                    setVectorNStatus(false, animate);
                }
            }
            else
            {
                setForesightStatus(ModuleStatus.AtRisk);
                setVectorNStatus(false, animate);
            }
        }
        else
        {
            setForesightStatus(ModuleStatus.AtRisk);
            setDlgStatus(false, animate);
            setVectorNStatus(false, animate);
        }
    }

    private void initModulesStatesByLicense(LicenseInfo licenseInfo)
    {
        // Stored so that setMbdEnabled and setLdbEnabled can recheck it after later query results.
        // A type not listed below updates only this field.
        mLicenseType = licenseInfo.type;

        switch (licenseInfo.type)
        {
            case 300:
            case 500:
            {
                mTvStatus.setVisibility(View.VISIBLE);
                mTvFreeLicenseWarning.setVisibility(View.INVISIBLE);

                // Enable dlg & heimdalVectorN modules if the product type allows them.
                int type = mProvider.licenseHandler.getProductType(licenseInfo.products);
                // Types 300 and 500 unlock the switches only when the product type is 300 or 100.
                // Otherwise the switches are locked, and the unblock buttons keep their current
                // state.
                boolean isAvailable = type == 300 || type == 100;
                if (isAvailable)
                {
                    mTvLastScan.setVisibility(View.VISIBLE);

                    mSwitchDlg.setEnabled(true);
                    mSwitchDlgDisabled.setEnabled(true);
                    mSwitchVectorN.setEnabled(true);
                    mSwitchVectorNDisabled.setEnabled(true);
                    setMbdEnabled();
                    setLdbEnabled();
                }
                else
                {
                    mTvLastScan.setVisibility(View.INVISIBLE);

                    mSwitchDlg.setEnabled(false);
                    mSwitchDlgDisabled.setEnabled(false);
                    mSwitchVectorN.setEnabled(false);
                    mSwitchVectorNDisabled.setEnabled(false);
                }
                break;
            }
            case 400:
            {
                mTvStatus.setVisibility(View.VISIBLE);
                mTvLastScan.setVisibility(View.VISIBLE);
                mTvFreeLicenseWarning.setVisibility(View.INVISIBLE);

                // Type 400 shows status and last scan but locks every switch. Its setMbdEnabled
                // and setLdbEnabled calls always disable the unblock buttons, because both methods
                // reject type 400.
                mSwitchDlg.setEnabled(false);
                mSwitchDlgDisabled.setEnabled(false);
                mSwitchVectorN.setEnabled(false);
                mSwitchVectorNDisabled.setEnabled(false);
                setMbdEnabled();
                setLdbEnabled();
                break;
            }
            case 100:
            {
                // Type 100 hides status and last scan, shows the warning view and locks every
                // switch. The unblock buttons are left as they are here, but later refreshes
                // disable them.
                mTvStatus.setVisibility(View.INVISIBLE);
                mTvLastScan.setVisibility(View.INVISIBLE);
                mTvFreeLicenseWarning.setVisibility(View.VISIBLE);

                mSwitchDlg.setEnabled(false);
                mSwitchDlgDisabled.setEnabled(false);
                mSwitchVectorN.setEnabled(false);
                mSwitchVectorNDisabled.setEnabled(false);
                break;
            }
        }
    }

    private void setMbdEnabled()
    {
        // Example: with an entry loaded, license 300 and isWhitelisted false, the button is
        // enabled. The same entry with isWhitelisted true, or with license 400, leaves it
        // disabled.
        if (mDlgModelAggregated == null
            || mLicenseType == 400
            || mLicenseType == 100)
        {
            mBtnUnblockMBD.setEnabled(false);
            return;
        }

        boolean isEnabled = !mDlgModelAggregated.isWhitelisted;
        mBtnUnblockMBD.setEnabled(isEnabled);
    }

    private void setLdbEnabled()
    {
        // Same rule as setMbdEnabled, applied to the entry from the blocked-domain list.
        if (mDlgModel == null
            || mLicenseType == 400
            || mLicenseType == 100)
        {
            mBtnUnblockLDB.setEnabled(false);
            return;
        }

        boolean isEnabled = !mDlgModel.isWhitelisted;
        mBtnUnblockLDB.setEnabled(isEnabled);
    }

    private void setDlgStatus(boolean status, boolean animate)
    {
        // Silent updates keep both switches of the pair in step without firing their change
        // listeners.
        mSwitchDlg.setCheckedSilent(status);
        mSwitchDlgDisabled.setCheckedSilent(status);

        if (animate)
        {
            // The delayed variant is used for live policy changes, and the immediate one when
            // init() paints the screen.
            mCardViewDLG.setEnabledDelayed(status);
        }
        else
        {
            mCardViewDLG.setEnabled(status);
        }

        // The VectorN switches only follow DLG when the license left the DLG switch enabled.
        // Otherwise they keep the lock applied by initModulesStatesByLicense.
        if (mSwitchDlg.isEnabled())
        {
            // Heimdal Vector switches follow the dlg state while the dlg switch is usable.
            mSwitchVectorN.setEnabled(status);
            mSwitchVectorNDisabled.setEnabled(status);
        }
    }

    private void setVectorNStatus(boolean status, boolean animate)
    {
        // Only the checked state and the card change here. Whether the switches can be tapped is
        // decided by the license and by setDlgStatus.
        mSwitchVectorN.setCheckedSilent(status);
        mSwitchVectorNDisabled.setCheckedSilent(status);

        if (animate)
        {
            mCardViewVectorN.setEnabledDelayed(status);
        }
        else
        {
            mCardViewVectorN.setEnabled(status);
        }
    }

    private void checkVpnStatus()
    {
        // The status depends only on whether the filter service reports itself running, not on the
        // policy.
        if (DlgFilterService.isRunning())
        {
            setForesightStatus(ModuleStatus.Healthy);
        }
        else
        {
            setForesightStatus(ModuleStatus.AtRisk);
        }
    }

    /**
     * Mode Healthy shows the blue healthy state with the VPN-enabled group. Mode AtRisk shows
     * the red at-risk state with the enable-VPN group.
     */
    private void setForesightStatus(int mode)
    {
        switch (mode)
        {
            case ModuleStatus.Healthy:
            {
                mIvCircleColor.setImageResource(R.drawable.ic_circle_color_blue);
                mTvScan.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlue26));
                mTvStatus.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlue26));
                mTvStatus.setText(mContext.getString(R.string.textView_foresight_statusHealthy));

                mIvDlgStatus.setImageResource(R.drawable.ic_status_healthy);
                setGroupVpnEnabledVisibility(View.VISIBLE);
                setGroupVpnDisabledVisibility(View.INVISIBLE);

                // A fresh drawable in the status colour replaces the current one. The callback
                // below is registered on that new instance, and startAnimation uses whichever
                // instance is current.
                mAnimatedVectorDrawableDots = (AnimatedVectorDrawable)ContextCompat.getDrawable(mContext, R.drawable.animated_dots_blue);
                break;
            }
            case ModuleStatus.AtRisk:
            {
                mIvCircleColor.setImageResource(R.drawable.ic_circle_color_red);
                mTvScan.setTextColor(ContextCompat.getColor(mContext, R.color.colorRedFD));
                mTvStatus.setTextColor(ContextCompat.getColor(mContext, R.color.colorRedFD));
                mTvStatus.setText(mContext.getString(R.string.textView_foresight_statusAtRisk));

                mIvDlgStatus.setImageResource(R.drawable.ic_status_error);
                setGroupVpnEnabledVisibility(View.INVISIBLE);
                setGroupVpnDisabledVisibility(View.VISIBLE);

                mAnimatedVectorDrawableDots = (AnimatedVectorDrawable)ContextCompat.getDrawable(mContext, R.drawable.animated_dots_red);
                break;
            }
        }
        // Makes the dots animation loop until tryStopAnimation sets mShouldStopAnimation.
        mAnimatedVectorDrawableDots.registerAnimationCallback(new Animatable2.AnimationCallback() {
            @Override
            public void onAnimationEnd(Drawable drawable) {
                if (mShouldStopAnimation) {
                    return;
                }
                mAnimatedVectorDrawableDots.start();
            }
        });
    }

    private void setGroupVpnEnabledVisibility(int visibility)
    {
        // These views are shown while the filter is running, and the views in
        // setGroupVpnDisabledVisibility are shown while it is not. setForesightStatus always sets
        // the two groups to opposite visibilities.
        mTvDlgDetectionCount.setVisibility(visibility);
        mTvDlgDetectionCountText.setVisibility(visibility);
        mBtnViewDLG.setVisibility(visibility);
    }

    private void setGroupVpnDisabledVisibility(int visibility)
    {
        mTvVpnDisabled.setVisibility(visibility);
        mBtnEnableVpn.setVisibility(visibility);
    }

    private void forceUpdates()
    {
        // Start a new update only when no update is in progress.
        if (mLicenseUpdateFinished && mPolicyUpdateFinished)
        {
            // The animation starts before the flags are cleared, and tryStopAnimation stops it
            // only after both flags are true again.
            startAnimation();

            mLicenseUpdateFinished = false;
            mPolicyUpdateFinished = false;

            // The completion result is ignored. The refresh ends through onLicenseChanged and
            // onPolicyChanged or onPolicyUpToDate, which set the flags.
            mDisposable.add(mForesightViewModel.forceUpdates()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() ->
                    {
                        // Keep it empty
                    }, error -> {
                        Logger.debug(error.getMessage());
                    }
                    )
            );

            // If the updates haven't finished within 15 seconds, the animation is stopped anyway.
            long millis = TimeUnit.SECONDS.toMillis(15L);
            // Example: if the license answer arrives but no policy answer comes within 15 seconds,
            // this forces both flags true and stops the animation.
            new Handler().postDelayed(() ->
            {
                boolean isUpdateFinished = mLicenseUpdateFinished && mPolicyUpdateFinished;
                if (!isUpdateFinished)
                {
                    mLicenseUpdateFinished = true;
                    mPolicyUpdateFinished = true;
                    tryStopAnimation();
                }
            }, millis);
        }
    }

    private void startAnimation()
    {
        // Cleared first so that the end callbacks restart each animation, which keeps both
        // looping.
        mShouldStopAnimation = false;

        mIbScan.setImageDrawable(mAnimatedVectorDrawableCircleDashes);
        mAnimatedVectorDrawableCircleDashes.start();

        mIvDots.setImageDrawable(mAnimatedVectorDrawableDots);
        mAnimatedVectorDrawableDots.start();

        // The dots replace the scan label while a refresh runs, and tryStopAnimation swaps them
        // back.
        mIvDots.setVisibility(View.VISIBLE);

        mTvScan.setVisibility(View.INVISIBLE);
    }

    private void tryStopAnimation()
    {
        // When both license and policy are updated, stop animation.
        if (mLicenseUpdateFinished && mPolicyUpdateFinished)
        {
            // Set before stop() so that the end callbacks return instead of restarting the
            // animations.
            mShouldStopAnimation = true;

            mIbScan.setImageDrawable(mStaticVectorDrawableCircleDashes);
            mAnimatedVectorDrawableCircleDashes.stop();

            mIvDots.setImageDrawable(mStaticVectorDrawableDots);
            mAnimatedVectorDrawableDots.stop();

            mIvDots.setVisibility(View.INVISIBLE);

            mTvScan.setVisibility(View.VISIBLE);

            // Refreshes the last-scan text, since the refresh may have changed the last scan date.
            updateLastScan();
        }
    }

    private void changeFragment(int fragmentId)
    {
        if (mListener != null)
        {
            mListener.onChangeFragment(fragmentId);
        }
    }

    private void checkMenuItem(int menuItemId)
    {
        if (mListener != null)
        {
            mListener.onCheckMenuItem(menuItemId);
        }
    }

    private void startDlg()
    {
        try
        {
            // prepare returns an intent when the user still has to grant VPN consent, and null
            // when consent is already in place.
            Intent vpnPrepareIntent = VpnService.prepare(getContext());

            if (vpnPrepareIntent != null)
            {
                startActivityForResult(vpnPrepareIntent, DLG_FILTER_REQUEST_PERMISSION_CODE);
                Logger.debug("DLG Service request permission to start vpn.");
            }
            else
            {
                Logger.debug("DLG Service has permission to start vpn.");
                Provider.getInstance().dlgHandler.start();
            }
        }
        catch (Exception e)
        {
            // Any failure while preparing or starting is only logged, and the screen is left
            // unchanged.
            Logger.debug(e.toString());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == DLG_FILTER_REQUEST_PERMISSION_CODE)
        {
            // Only an OK result starts the filter. A cancel or any other code is just logged.
            if (resultCode == Activity.RESULT_OK)
            {
                Logger.debug("DLG Service - permission granted - RESULT OK.");
                Provider.getInstance().dlgHandler.start();
            }
            else if (resultCode == Activity.RESULT_CANCELED)
            {
                Logger.debug("DLG Service - permision request canceled");
            }
            else
            {
                Logger.debug("DLG Service - permission request - code: " + resultCode);
            }
        }
    }

    /**
     * Implemented by the host activity. onChangeFragment receives a navigation destination id such
     * as R.id.dlgFragment, and onCheckMenuItem receives a string resource id.
     */
    public interface OnFragmentInteractionListener
    {
        void onChangeFragment(int layoutId);
        void onCheckMenuItem(int menuItemId);
    }
}
