/*
 * Starts a trial license for an e-mail address typed by the user. The activate button and the
 * keyboard's done action both call activateTrial, which disables the button, runs
 * ActivateLicenseViewModel.activateTrial on the io scheduler and handles the result on the main
 * thread. Success is reported to the host through onActivateTrial, and any error message is looked
 * up as an error code and shown in red under the field. The key button switches to the key screen,
 * and the remaining buttons forward to the host as on the other activation screens.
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

public class ActivateTrialFragment extends Fragment {
    private Context mContext;
    private TextView mTvEmailInfo;
    private HeimdalEditText mEtEmail;
    private Button mBtnActivateTrial;
    private Button mBtnKey;
    private Button mBtnPurchaseLicense;
    private Button mBtnContactSupport;

    private ActivateLicenseViewModel mActivateLicenseViewModel;
    /**
     * Holds the running trial request so that onDestroy can drop its callbacks.
     */
    private final CompositeDisposable mDisposable = new CompositeDisposable();

    private OnFragmentInteractionListener mListener;

    public ActivateTrialFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_activate_trial, container, false);

        mContext = view.getContext();

        initBindings(view);

        ViewHelper.formatUnderline(mBtnPurchaseLicense);

        mEtEmail.setOnActionDoneListener(this::activateTrial);
        mBtnActivateTrial.setOnClickListener(v -> {
            // Only the button path hides the keyboard here; the done action calls activateTrial
            // directly.
            mEtEmail.clearFocusHideKeyboard();
            activateTrial();
        });
        mBtnKey.setOnClickListener(v -> {
            mEtEmail.clearFocusHideKeyboard();
            changeFragment(R.id.activateKeyFragment);
        });
        mBtnPurchaseLicense.setOnClickListener(v -> purchaseLicense());
        mBtnContactSupport.setOnClickListener(v -> contactSupport());

        return view;
    }

    private void initBindings(View view) {
        mTvEmailInfo = view.findViewById(R.id.textViewEmailInfo);
        mEtEmail = view.findViewById(R.id.editTextEmail);
        mBtnActivateTrial = view.findViewById(R.id.buttonActivateTrial);
        mBtnKey = view.findViewById(R.id.buttonKey);
        mBtnPurchaseLicense = view.findViewById(R.id.buttonPurchaseLicense);
        mBtnContactSupport = view.findViewById(R.id.buttonContactSupport);

        // Scoped to this fragment, so it is a separate instance from the one used by the key
        // screen.
        mActivateLicenseViewModel = ViewModelProviders.of(this).get(ActivateLicenseViewModel.class);
    }

    private void changeFragment(int fragmentId) {
        if (mListener != null) {
            mListener.onChangeFragment(fragmentId);
        }
    }

    private void activateTrial() {
        // Runs on every attempt, before the e-mail is read or checked.
        SSLUtils.updateSecurityProvider(getContext());

        String email = mEtEmail.getText().toString();
        if (mListener != null) {
            // Only emptiness is checked here; no format check of the address is made in this
            // fragment.
            if (email.length() > 0) {
                // Re-enabled in both onSuccess and onError, so the button is off only while a
                // request is running.
                mBtnActivateTrial.setEnabled(false);
                mDisposable.add(mActivateLicenseViewModel.activateTrial(email)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                () -> onSuccess(mBtnActivateTrial),
                                throwable -> onError(throwable, mBtnActivateTrial)));
            }
            else {
                // The fixed code "002" goes through the same lookup as errors from the request.
                setInvalidEmailInfo("002");
            }
        }
    }

    /**
     * Unlike the key screen, no error code switches screens here; every message is shown as text.
     */
    private void onError(Throwable err, Button button) {
        button.setEnabled(true);

        setInvalidEmailInfo(err.getMessage());
    }

    private void onSuccess(Button button) {
        button.setEnabled(true);
        // The host decides what follows a started trial.
        mListener.onActivateTrial();
    }

    private void setInvalidEmailInfo(String errorCode) {
        String errorMessage = HeimdalException.getErrorMessage(mContext, errorCode);
        mTvEmailInfo.setText(errorMessage);
        mTvEmailInfo.setTextColor(mContext.getColor(R.color.colorRedF9));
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
        // A host without this interface fails at attach time, as on the other activation screens.
        if (context instanceof ActivateTrialFragment.OnFragmentInteractionListener) {
            mListener = (ActivateTrialFragment.OnFragmentInteractionListener) context;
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
     * Declared apart from the other screens' listeners, so the host implements each one it embeds.
     */
    public interface OnFragmentInteractionListener {
        void onChangeFragment(int id);
        void onActivateTrial();
        void onPurchaseLicense();
        void onContactSupport();
    }
}
