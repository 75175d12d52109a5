/*
 * Drives the antivirus status screen: a scan button with looping ring and dot animations, a green
 * or red status colour set by the infection count, a threat counter, antivirus switches, and a
 * "last scan" label. onAttach registers the fragment with the Provider's licence, policy and
 * antivirus handlers. onCreateView binds views and drawables, and each onResume re-applies
 * licence, then policy, then the last-scan label. Handler callbacks are re-posted to the main
 * looper. Scan, stop and infection requests go through the view model on an io thread, with
 * results delivered on the main thread. The mShouldStopAnimation and mScanInProgress flags are
 * shared by the click, animation and scan-finished paths.
 */
package com.solmeto.thormobile.ui.fragments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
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

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.ViewModelProviders;

import com.solmeto.thormobile.R;
import com.solmeto.thormobile.comproot.Provider;
import com.solmeto.thormobile.domain.ModuleStatus;
import com.solmeto.thormobile.domain.antivirus.enums.AVEngineStatus;
import com.solmeto.thormobile.domain.grouppolicy.GroupPolicy;
import com.solmeto.thormobile.domain.licensing.LicenseInfo;
import com.solmeto.thormobile.domain.listeners.IAntivirusListener;
import com.solmeto.thormobile.domain.listeners.IGroupPolicyListener;
import com.solmeto.thormobile.domain.listeners.ILicenseListener;
import com.solmeto.thormobile.helpers.DateFormatter;
import com.solmeto.thormobile.helpers.Logger;
import com.solmeto.thormobile.helpers.OnSwipeTouchListener;
import com.solmeto.thormobile.helpers.ViewHelper;
import com.solmeto.thormobile.ui.controls.HeimdalCardView;
import com.solmeto.thormobile.ui.controls.HeimdalSwitch;
import com.solmeto.thormobile.ui.controls.HeimdalTextView;
import com.solmeto.thormobile.ui.viewmodels.VigilanceViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class MainVigilanceFragment extends VigilanceFragment
    implements ILicenseListener, IGroupPolicyListener, IAntivirusListener {

  /**
   * Singleton that supplies the handlers this fragment listens to, the cached licence and policy
   * read by init, and the last-scan date.
   */
  private Provider mProvider = Provider.getInstance();
  /**
   * Collects the scan, stop-scan and infection-query subscriptions made from this fragment.
   */
  private final CompositeDisposable mDisposable = new CompositeDisposable();
  /**
   * Read by both animation-end callbacks: while false, each animated drawable restarts itself when
   * it ends, which makes it loop. It starts true, so nothing loops before startAnimation.
   */
  private boolean mShouldStopAnimation = true;
  /**
   * Decides whether a click on the scan button starts or stops a scan. It is set by startScan, and
   * by setVigilanceStatus when the engine is already scanning or canceling; only onScanFinished
   * clears it.
   */
  private boolean mScanInProgress = false;
  private boolean mUpdateLastScanScheduled = false;
  /**
   * Set from the group policy; while false, clicks on the scan button do nothing.
   */
  private boolean mScanEnabled;

  private MainVigilanceFragment.OnFragmentInteractionListener mListener;

  private Context mContext;
  private VigilanceViewModel mVigilanceViewModel;

  // Request code of the storage permission request
  private final int ACCESS_PERMISSIONS_CODE = 101;

  // UI Elements
  private ImageView mIvCircleColor, mIvDots, mIvVigilanceStatus;
  private ImageButton mIbScan;
  private TextView mTvScan, mTvStatus, mTvLastScan, mTvFreeLicenseWarning, mTvCancelingWarning;
  private HeimdalCardView mCardViewAntivirus;
  private TextView mTvThreatCount;
  private Button mBtnViewInfections, mBtnViewExclusions;
  private HeimdalTextView mTvQuickSettingsAntivirus;
  private HeimdalSwitch mSwitchAntivirus, mSwitchAntivirusDisabled;

  /**
   * Last ModuleStatus applied by setVigilanceStatus; onInfectionFound compares against it to skip
   * redundant redraws.
   */
  private int mCurrentVigilanceStatus;

  /**
   * Main-looper handler used for listener callbacks and the hourly label refresh; onDestroy drops
   * everything pending on it.
   */
  private Handler mHandler = new Handler(Looper.getMainLooper());

  private Drawable mStaticVectorDrawableCircleDashes;
  private AnimatedVectorDrawable mAnimatedVectorDrawableCircleDashes;
  private AnimatedVectorDrawable mAnimatedVectorDrawableDots;
  private Drawable mStaticVectorDrawableDots;

  public MainVigilanceFragment() {
    // Required empty public constructor
  }

  @Override public View onCreateView(LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View rootView = inflater.inflate(R.layout.fragment_main_vigilance, container, false);

    mContext = rootView.getContext();
    // Scoped to this fragment and created before any listener callback can use it;
    // onInfectionFound treats a null model as "views not ready yet".
    mVigilanceViewModel = ViewModelProviders.of(this).get(VigilanceViewModel.class);

    initializeLayout(rootView);

    return rootView;
  }

  @Override public void onResume() {
    super.onResume();

    // ** RESTORE UI **
    init();

    // Listeners are attached after init, whose policy pass sets both switches with
    // setCheckedSilent. A user toggle of either switch then pushes the new state to the policy
    // handler.
    mSwitchAntivirus.setOnCheckedChangeListener(
        (buttonView, isChecked) -> mProvider.policyHandler.setAntivirusState(isChecked));

    mSwitchAntivirusDisabled.setOnCheckedChangeListener(
        (buttonView, isChecked) -> mProvider.policyHandler.setAntivirusState(isChecked));
  }

  @Override public void onAttach(Context context) {
    super.onAttach(context);
    // The host must implement OnFragmentInteractionListener, otherwise attaching fails with a
    // RuntimeException.
    if (context instanceof MainVigilanceFragment.OnFragmentInteractionListener) {
      mListener = (MainVigilanceFragment.OnFragmentInteractionListener) context;
    } else {
      throw new RuntimeException(
          context.toString() + " must implement OnFragmentInteractionListener");
    }

    // Registration happens here, before views exist, so callbacks may arrive early; each one
    // either posts to the handler or checks the view model for null.
    mProvider.licenseHandler.addListener(this);
    mProvider.policyHandler.addListener(this);
    mProvider.antivirusHandler.addListener(this);
  }

  @Override public void onDestroy() {
    super.onDestroy();
    // Removes pending posts, including the hourly last-scan refresh, so none of them runs against
    // this fragment's views after destruction.
    mHandler.removeCallbacksAndMessages(null);
  }

  @Override public void onDetach() {
    super.onDetach();
    mListener = null;

    // Mirrors the registrations made in onAttach.
    mProvider.licenseHandler.removeListener(this);
    mProvider.policyHandler.removeListener(this);
    mProvider.antivirusHandler.removeListener(this);
  }

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    switch (requestCode) {
      // startScan began the animation before asking for permission. Whatever the result, the
      // animation is stopped without refreshing the label and no scan is started, so the user has
      // to tap again.
      case ACCESS_PERMISSIONS_CODE:
        stopAnimation(false);
        break;
    }
  }

  private void initializeLayout(View v) {
    // UI Linking
    mIvCircleColor = v.findViewById(R.id.imageViewCircleColor);
    mIbScan = v.findViewById(R.id.imageButtonScan);
    mIvDots = v.findViewById(R.id.imageViewDots);
    mTvScan = v.findViewById(R.id.textViewScan);
    mTvStatus = v.findViewById(R.id.textViewStatus);
    mTvLastScan = v.findViewById(R.id.textViewLastScan);
    mTvFreeLicenseWarning = v.findViewById(R.id.textViewFreeLicenseWarning);
    mTvCancelingWarning = v.findViewById(R.id.textViewCancelingWarning);

    mCardViewAntivirus = v.findViewById(R.id.cardViewMainAntivirus);
    mIvVigilanceStatus = v.findViewById(R.id.imageViewVigilanceStatus);
    mTvThreatCount = v.findViewById(R.id.textViewThreatCount);
    mBtnViewInfections = v.findViewById(R.id.buttonViewInfections);
    mBtnViewExclusions = v.findViewById(R.id.buttonViewExclusions);
    mTvQuickSettingsAntivirus = v.findViewById(R.id.textViewQuickSettingsAntivirus);
    mSwitchAntivirus = v.findViewById(R.id.switchAntivirusQuickSettings);

    mSwitchAntivirusDisabled = v.findViewById(R.id.switchAntivirusDisabled);

    // Vector drawables needed to animate the scan button
    mStaticVectorDrawableCircleDashes =
        ContextCompat.getDrawable(mContext, R.drawable.ic_circle_dashes);
    mAnimatedVectorDrawableCircleDashes =
        (AnimatedVectorDrawable) ContextCompat.getDrawable(mContext,
            R.drawable.animated_circle_dashes);
    // Restarts the ring on each end while mShouldStopAnimation is false, turning a one-shot
    // animation into a loop.
    mAnimatedVectorDrawableCircleDashes.registerAnimationCallback(
        new Animatable2.AnimationCallback() {
          @Override public void onAnimationEnd(Drawable drawable) {
            if (!mShouldStopAnimation) {
              mAnimatedVectorDrawableCircleDashes.start();
            }
          }
        });

    mStaticVectorDrawableDots = ContextCompat.getDrawable(mContext, R.drawable.ic_dots_green);
    // Green dots until setVigilanceStatus picks the status colour, so a scan can animate before.
    mAnimatedVectorDrawableDots =
        (AnimatedVectorDrawable) ContextCompat.getDrawable(mContext, R.drawable.animated_dots_green);

    // Click Functionality
    mIbScan.setOnClickListener(view -> {
      startScan();
    });

    // Font used for the bold span; its style is passed on to ViewHelper.createTypefaceSpan.
    Typeface tf = ResourcesCompat.getFont(mContext, R.font.segoeuib);
    TypefaceSpan segoeUiBold =
        ViewHelper.createTypefaceSpan("segoeui-bold", tf.getStyle());

    mBtnViewInfections.setOnClickListener(
        view -> changeFragment(R.id.infectionsFragment));

    mBtnViewExclusions.setOnClickListener(
        view -> changeFragment(R.id.exclusionsFragment));

    // Renders the given highlight phrase inside the quick-settings text with the bold span.
    mTvQuickSettingsAntivirus.setStyle(segoeUiBold,
        new String[] { mContext.getString(R.string.textView_quickSettings_antivirus_highlight) });

    //Enable the Swipe gesture (OnSwipeTouchListener)
    v.setOnTouchListener(new OnSwipeTouchListener(mContext) {
      // Swiping right navigates to the foresight screen through the host listener.
      @Override public void onSwipeRight() {
        changeFragment(R.id.mainForesightFragment);
      }
    });

    // We set the active menu item to the corresponding one
    checkMenuItem(R.string.nav_home_vigilance_title);
  }

  /**
   * Licence is applied before policy, and the policy is applied only when a licence exists. The
   * policy pass ends either in an infection query or in an immediate AtRisk status.
   */
  private void init() {
    // Reset the current vigilance status so the next status is always applied
    mCurrentVigilanceStatus = 0;

    // Setting modules IU state based on License Info
    LicenseInfo licenseInfo = mProvider.getLicense();
    if (licenseInfo != null) {
      initModulesStatesByLicense(licenseInfo);

      // Setting Antivirus IU state based on Group Policy
      GroupPolicy groupPolicy = mProvider.getPolicy();
      if (groupPolicy != null) {
        initModulesStatesByPolicy(groupPolicy, false);
      }
    }

    //Update the last scan date
    updateLastScan();
  }

  /************ Status & Setting methods ************/

  private void initModulesStatesByLicense(LicenseInfo licenseInfo) {

    // Only licence types 300, 500, 100 and 400 are handled; any other value leaves visibility and
    // switch states as they were.
    switch (licenseInfo.type) {
      case 300:
      case 500:
        mTvStatus.setVisibility(View.VISIBLE);
        mTvFreeLicenseWarning.setVisibility(View.INVISIBLE);

        //Gets the product type using the License Handler.
        int productType = mProvider.licenseHandler.getProductType(licenseInfo.products);

        if (productType == 300 || productType == 200) {
          mTvLastScan.setVisibility(View.VISIBLE);
          mSwitchAntivirus.setEnabled(true);
          mSwitchAntivirusDisabled.setEnabled(true);
        } else {
          mTvLastScan.setVisibility(View.INVISIBLE);
          mSwitchAntivirus.setEnabled(false);
          mSwitchAntivirusDisabled.setEnabled(false);
        }
        break;
      case 100:
        mTvStatus.setVisibility(View.INVISIBLE);
        mTvLastScan.setVisibility(View.INVISIBLE);
        mTvFreeLicenseWarning.setVisibility(View.VISIBLE);
        mSwitchAntivirus.setEnabled(false);
        mSwitchAntivirusDisabled.setEnabled(false);
        break;
      case 400:
        mTvStatus.setVisibility(View.VISIBLE);
        mTvLastScan.setVisibility(View.VISIBLE);
        mTvFreeLicenseWarning.setVisibility(View.INVISIBLE);
        mSwitchAntivirus.setEnabled(false);
        mSwitchAntivirusDisabled.setEnabled(false);
        break;
    }
  }

  private void initModulesStatesByPolicy(GroupPolicy groupPolicy,
      boolean fromPolicyRefresh) {
    // A null groupPolicyAntivirus is treated the same as a disabled antivirus.
    if (groupPolicy.groupPolicyAntivirus != null
        && groupPolicy.groupPolicyAntivirus.shouldEnableAntivirus) {
      setAntivirusStatus(true, fromPolicyRefresh);
      mScanEnabled = true;

      // The status colour is not set directly here; the infection query picks Healthy or AtRisk
      // from the count.
      onInfectionFound();
    } else {
      setVigilanceStatus(ModuleStatus.AtRisk);

      mScanEnabled = false;
      setAntivirusStatus(false, fromPolicyRefresh);
    }
  }

  private void setAntivirusStatus(boolean isActive, boolean fromPolicyRefresh) {
    mSwitchAntivirus.setCheckedSilent(isActive);
    mSwitchAntivirusDisabled.setCheckedSilent(isActive);
    // Policy refreshes arriving as events use the card's delayed enable, while init applies it
    // immediately.
    if (fromPolicyRefresh)
      mCardViewAntivirus.setEnabledDelayed(isActive);
    else
      mCardViewAntivirus.setEnabled(isActive);
  }

  /**
   * Builds the label from the hours since the last scan. Null gives "never", under 1 hour gives
   * "just scanned", and under 24 hours fills XXX with the hours. For example, 5 hours gives "5" in
   * the hours string, while 30 hours switches to DateFormatter.daysBetween for the days string.
   */
  private void updateLastScan() {
    Date lastScan = mProvider.modulesHandler.getLastScanVigilance();
    String finalLabel = mContext.getString(R.string.textView_lastScan_never);

    if (lastScan != null) {
      long diffHours = DateFormatter.hoursBetween(lastScan, new Date());
      if (diffHours < 1) {
        finalLabel = mContext.getString(R.string.textView_lastScan_justScanned);
      } else if (diffHours < 24) {
        finalLabel = mContext.getString(R.string.textView_lastScan_hours)
            .replace("XXX", Long.toString(diffHours));
      } else {
        long diffDays = DateFormatter.daysBetween(lastScan, new Date());
        finalLabel = mContext.getString(R.string.textView_lastScan_days)
            .replace("XXX", Long.toString(diffDays));
      }
    }

    mTvLastScan.setText(finalLabel);

    // Only the first call schedules a refresh. The flag is never cleared, so the delayed call
    // updates the label once an hour later but schedules no further refresh. onDestroy removes it.
    if (!mUpdateLastScanScheduled) {
      mUpdateLastScanScheduled = true;

      mHandler.postDelayed(() -> {
        //Updates the last scan label.
        updateLastScan();
      }, TimeUnit.HOURS.toMillis(1));
    }
  }

  /**
   * Only Healthy and AtRisk change colours, text and the dots drawable; any other value just
   * records the status and re-registers the callback on the current dots drawable.
   */
  private void setVigilanceStatus(int status) {
    switch (status) {
      case ModuleStatus.Healthy:
        mIvCircleColor.setImageResource(R.drawable.ic_circle_color_green);
        mTvScan.setTextColor(ContextCompat.getColor(mContext, R.color.colorGreen58));
        mTvStatus.setTextColor(ContextCompat.getColor(mContext, R.color.colorGreen58));
        mTvStatus.setText(mContext.getString(R.string.textView_vigilance_statusHealthy));
        mIvVigilanceStatus.setImageResource(R.drawable.ic_status_healthy);
        mAnimatedVectorDrawableDots =
            (AnimatedVectorDrawable) ContextCompat.getDrawable(mContext,
                R.drawable.animated_dots_green);
        break;
      case ModuleStatus.AtRisk:
        mIvCircleColor.setImageResource(R.drawable.ic_circle_color_red);
        mTvScan.setTextColor(ContextCompat.getColor(mContext, R.color.colorRedFD));
        mTvStatus.setTextColor(ContextCompat.getColor(mContext, R.color.colorRedFD));
        mTvStatus.setText(mContext.getString(R.string.textView_vigilance_statusAtRisk));
        mIvVigilanceStatus.setImageResource(R.drawable.ic_status_error);
        mAnimatedVectorDrawableDots =
            (AnimatedVectorDrawable) ContextCompat.getDrawable(mContext,
                R.drawable.animated_dots_red);
        break;
    }

    mCurrentVigilanceStatus = status;

    // Registered on whichever dots drawable was just chosen, so the loop follows the current
    // colour.
    mAnimatedVectorDrawableDots.registerAnimationCallback(
        new Animatable2.AnimationCallback() {
          @Override public void onAnimationEnd(Drawable drawable) {
            if (!mShouldStopAnimation) {
              mAnimatedVectorDrawableDots.start();
            }
          }
        });

    //Keep the scan button animating
    // if the AV engine status was cancelling or scanning
    switch(mProvider.antivirusHandler.getAVEngineStatus()){
      case AVEngineStatus.Scanning:
        mScanInProgress = true;
        startAnimation();
        break;
      case AVEngineStatus.Canceling:
        // Canceling shows the canceling warning in place of the status and last-scan label, as
        // stopScan does.
        mTvStatus.setVisibility(View.INVISIBLE);
        mTvLastScan.setVisibility(View.INVISIBLE);
        mTvCancelingWarning.setVisibility(View.VISIBLE);

        mScanInProgress = true;
        startAnimation();
        break;
    }
  }

  /************ Antivirus scan methods ************/

  private void startScan() {
    if (mScanEnabled) {
      // The click toggles: start a scan when none is in progress, otherwise request a stop.
      if (!mScanInProgress) {

        // The animation starts before the permission check, so the ring already turns while the
        // permission dialog is shown; onRequestPermissionsResult stops it again.
        startAnimation();

        if (ContextCompat.checkSelfPermission(mContext,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
          // Ask for permissions.
          requestPermissions(
              new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
              ACCESS_PERMISSIONS_CODE);
        } else {

          //Set the flag to avoid another click while it is running the scan
          mScanInProgress = true;

          //Start scan
          mDisposable.add(mVigilanceViewModel.startScan()
              .subscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe(() -> {
                Logger.debug("AV", "Scan onComplete!");
                //Note: We get notified of the mScanInProgress = false in onScanFinished
              }, throwable -> {
                // Completion and errors are only logged; the in-progress flag and the animation
                // are reset only by onScanFinished.
                Logger.debug("AV Scan error!!!", throwable.getMessage());
              }));
        }
      } else {
        stopScan();
      }
    }
  }

  //Stop the active scan
  private void stopScan() {
    // mScanInProgress is left set and the animation keeps running; both end when the engine
    // reports onScanFinished.
    mTvStatus.setVisibility(View.INVISIBLE);
    mTvLastScan.setVisibility(View.INVISIBLE);
    mTvCancelingWarning.setVisibility(View.VISIBLE);

    mDisposable.add(mVigilanceViewModel.stopScan()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(() -> {
              Logger.debug("AV", "StopScan onComplete!");
            }, throwable -> {
              Logger.debug("AV StopScan error!!!", throwable.getMessage());
            }));
  }

  /************ Animation methods ************/

  private void startAnimation() {
    // Cleared before start() so the end callbacks keep restarting the drawables.
    mShouldStopAnimation = false;

    mIbScan.setImageDrawable(mAnimatedVectorDrawableCircleDashes);
    mAnimatedVectorDrawableCircleDashes.start();

    // The dots drawable is read at call time, so it reflects the colour chosen by the last
    // setVigilanceStatus.
    mIvDots.setImageDrawable(mAnimatedVectorDrawableDots);
    mAnimatedVectorDrawableDots.start();

    mIvDots.setVisibility(View.VISIBLE);
    mTvScan.setVisibility(View.INVISIBLE);
  }

  private void stopAnimation(boolean updateLastScan) {
    mTvStatus.setVisibility(View.VISIBLE);
    mTvLastScan.setVisibility(View.VISIBLE);
    mTvCancelingWarning.setVisibility(View.INVISIBLE);

    // Set before stop() so any end callback fired by stopping does not restart the animation.
    mShouldStopAnimation = true;

    mIbScan.setImageDrawable(mStaticVectorDrawableCircleDashes);
    mAnimatedVectorDrawableCircleDashes.stop();

    mIvDots.setImageDrawable(mStaticVectorDrawableDots);
    mAnimatedVectorDrawableDots.stop();

    mIvDots.setVisibility(View.INVISIBLE);
    mTvScan.setVisibility(View.VISIBLE);

    // True only from onScanFinished; the permission path passes false.
    if (updateLastScan) updateLastScan();
  }

  /************ Menu methods ************/

  private void changeFragment(int idFragment) {
    // mListener is null after onDetach, so navigation requests are ignored then.
    if (null != mListener) {
      mListener.onChangeFragment(idFragment);
    }
  }

  private void checkMenuItem(int titleStringId) {
    if (null != mListener) {
      mListener.onCheckMenuItem(titleStringId);
    }
  }

  /************ Events methods ************/

  @Override public void onLicenseChanged(LicenseInfo licenseInfo) {
    // Re-posted so the view updates run on the main thread, whatever thread the licence handler
    // notifies from.
    mHandler.post(() -> initModulesStatesByLicense(licenseInfo));
  }

  @Override public void onLicenseActivated(LicenseInfo licenseInfo) {
    // Activation is handled exactly like a licence change.
    onLicenseChanged(licenseInfo);
  }

  @Override public void onPolicyChanged(GroupPolicy groupPolicy) {
    // Passing true makes the antivirus card use its delayed enable.
    mHandler.post(() -> initModulesStatesByPolicy(groupPolicy, true));
  }

  /**
   * An unchanged policy needs no UI update.
   */
  @Override public void onPolicyUpToDate() {

  }

  /**
   * Queries all infections, shows the count, and derives the status from it. For example, 0 gives
   * Healthy and 3 gives AtRisk. The status is redrawn only when it differs from
   * mCurrentVigilanceStatus, so after init's reset the first result is always applied.
   */
  @Override public void onInfectionFound() {
    // Events between onAttach and onCreateView are dropped; onResume's init queries the count.
    if (mVigilanceViewModel == null) return;

    mDisposable.add(mVigilanceViewModel.getAllInfections()
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(infections -> {
          int size = infections.size();
          mTvThreatCount.setText(Integer.toString(size));

          int vigilanceStatus = (size > 0) ? ModuleStatus.AtRisk : ModuleStatus.Healthy;

          if (vigilanceStatus != mCurrentVigilanceStatus) {
            setVigilanceStatus(vigilanceStatus);
          }
        }, throwable -> Logger.debug(throwable.getMessage())));
  }

  @Override public void onResolutionChanged() {
    // Re-runs the infection query so the count and colour reflect resolved items.
    onInfectionFound();
  }

  @Override public void onScanFinished() {
    //Update the UI thread
    mScanInProgress = false;
    mHandler.post(() -> stopAnimation(true));
  }

  /**
   * Implemented by the host activity to switch screens and to highlight the matching menu entry.
   */
  public interface OnFragmentInteractionListener {
    void onChangeFragment(int idFragment);

    void onCheckMenuItem(int titleStringId);
  }
}
