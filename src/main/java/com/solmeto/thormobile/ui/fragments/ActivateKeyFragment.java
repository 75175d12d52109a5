/*
 * Activates a license key typed into a HeimdalEditText, which can be prefilled from a "licenseKey"
 * fragment argument. The activate button and the keyboard's done action both run activateKey,
 * which disables the button, runs ActivateLicenseViewModel.activateKey on the io scheduler and
 * handles the result on the main thread. On success the host is told through onActivateKey. On
 * failure the exception message is treated as an error code that either switches to the batch key
 * screen or is shown in red under the field. The subscription is held in a CompositeDisposable
 * that onDestroy clears.
 */
package com.solmeto.thormobile.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.solmeto.thormobile.R;
import com.solmeto.thormobile.coreservice.utils.SSLUtils;
import com.solmeto.thormobile.domain.exceptions.HeimdalException;
import com.solmeto.thormobile.helpers.ViewHelper;
import com.solmeto.thormobile.ui.controls.HeimdalEditText;
import com.solmeto.thormobile.ui.viewmodels.ActivateLicenseViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public class ActivateKeyFragment extends Fragment {
    private Context mContext;
    private TextView mTvKeyInfo;
    private HeimdalEditText mEtKey;
    private Button mBtnActivateKey;
    private Button mBtnTrial;
    private Button mBtnPurchaseLicense;
    private Button mBtnContactSupport;

    /**
     * Set only from the "licenseKey" argument; stays null when the fragment is opened without
     * arguments.
     */
    private String mLicenseKey;

    private ActivateLicenseViewModel mActivateLicenseViewModel;
    private final CompositeDisposable mDisposable = new CompositeDisposable();

    private OnFragmentInteractionListener mListener;

    public ActivateKeyFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_activate_key, container, false);

        mContext = view.getContext();

        // Runs before the view setup below, which checks mLicenseKey to decide whether to prefill
        // the field.
        initLicenseKey();
        initBindings(view);

        ViewHelper.formatUnderline(mBtnPurchaseLicense);

        mEtKey.setOnActionDoneListener(this::activateKey);
        mBtnActivateKey.setOnClickListener(v -> {
            mEtKey.clearFocusHideKeyboard();
            activateKey();
        });
        mBtnTrial.setOnClickListener(v -> {
            mEtKey.clearFocusHideKeyboard();
            changeFragment(R.id.activateTrialFragment);
        });
        mBtnPurchaseLicense.setOnClickListener(v -> purchaseLicense());
        mBtnContactSupport.setOnClickListener(v -> contactSupport());

        // With a prefilled key the trial and purchase buttons are hidden; INVISIBLE keeps their
        // space in the layout, so the other views do not move.
        if (mLicenseKey != null){
            mEtKey.setText(mLicenseKey);
            mBtnTrial.setVisibility(View.INVISIBLE);
            mBtnPurchaseLicense.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    private void initLicenseKey()
    {
        Bundle bundle = getArguments();
        if (bundle != null) {
            mLicenseKey = bundle.getString("licenseKey");
        }
    }

    private void initBindings(View view) {
        mTvKeyInfo = view.findViewById(R.id.textViewKeyInfo);
        mEtKey = view.findViewById(R.id.editTextKey);
        mBtnActivateKey = view.findViewById(R.id.buttonActivateKey);
        mBtnTrial = view.findViewById(R.id.buttonTrial);
        mBtnPurchaseLicense = view.findViewById(R.id.buttonPurchaseLicense);
        mBtnContactSupport = view.findViewById(R.id.buttonContactSupport);

        // ViewModelProviders.of(this) scopes the view model to this fragment, so it survives
        // configuration changes and is a separate instance from the one on the trial screen.
        mActivateLicenseViewModel = ViewModelProviders.of(this).get(ActivateLicenseViewModel.class);
    }

    private void changeFragment(int fragmentId) {
        if (mListener != null) {
            mListener.onChangeFragment(fragmentId);
        }
    }

    private void activateKey() {
        // Runs on every attempt before the key is read, including attempts that end in the
        // empty-key message.
        SSLUtils.updateSecurityProvider(getContext());

        String key = mEtKey.getText().toString();
        // Without an attached host nothing happens, not even the empty-key message.
        if (mListener != null) {
            if (key.length() > 0) {
                // Stays disabled until onSuccess or onError re-enables it, so a second tap on the
                // button cannot start a parallel request.
                mBtnActivateKey.setEnabled(false);
                mDisposable.add(mActivateLicenseViewModel.activateKey(key)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                () -> onSuccess(mBtnActivateKey),
                                throwable -> onError(throwable, mBtnActivateKey)));
            }
            else {
                // An empty field never reaches the view model; the fixed code "001" goes through
                // the same lookup as errors from the request.
                setInvalidKeyInfo("001");
            }
        }
    }

    /**
     * Runs on the main thread because of observeOn, so the button and text view can be changed
     * directly.
     */
    private void onError(Throwable err, Button button) {
        button.setEnabled(true);

        // "00" means the key has to be activated as a batch key
        String errorCode = err.getMessage();
        if (errorCode.equals("00")) {
            changeFragment(R.id.activateBatchKeyFragment);
        }
        else {
            // Any other message is passed as the code to HeimdalException.getErrorMessage, which
            // returns the text shown.
            setInvalidKeyInfo(errorCode);
        }
    }

    private void onSuccess(Button button) {
        button.setEnabled(true);
        // Hands control to the host; this fragment shows no success message itself.
        mListener.onActivateKey();
    }

    private void setInvalidKeyInfo(String errorCode) {
        String errorMessage = HeimdalException.getErrorMessage(mContext, errorCode);
        mTvKeyInfo.setText(errorMessage);
        // Each failure overwrites the previous message in the same text view.
        mTvKeyInfo.setTextColor(mContext.getColor(R.color.colorRedF9));
    }

    private void purchaseLicense() {
        if (mListener != null) {
            mListener.onPurchaseLicense();
        }
    }

    private void contactSupport() {
        if (mListener != null) {
            mListener.onContactSupport();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A request still running when the screen goes away no longer calls back into it.
        mDisposable.clear();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
        else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Adds onActivateKey to the calls of the first screen's listener; the host implements this
     * interface separately.
     */
    public interface OnFragmentInteractionListener {
        void onChangeFragment(int id);
        void onActivateKey();
        void onPurchaseLicense();
        void onContactSupport();
    }
}
