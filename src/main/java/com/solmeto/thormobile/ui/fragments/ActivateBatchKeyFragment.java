/*
 * Collects an e-mail address and asks ActivateLicenseViewModel to activate a batch key for it. The
 * keyboard's done action and the Activate button both call activate(). That method disables the
 * button, runs the request on the io scheduler and handles the result on the main thread. On
 * success the button is enabled again and the host is told through onActivateKey. On failure the
 * button is enabled again and the exception message is shown after being looked up as an error
 * code. The host activity must implement OnFragmentInteractionListener, or onAttach throws.
 * Subscriptions are kept in a CompositeDisposable that onDestroy clears.
 */
package com.solmeto.thormobile.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.solmeto.thormobile.R;
import com.solmeto.thormobile.coreservice.utils.SSLUtils;
import com.solmeto.thormobile.domain.exceptions.HeimdalException;
import com.solmeto.thormobile.ui.controls.HeimdalEditText;
import com.solmeto.thormobile.ui.viewmodels.ActivateLicenseViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public class ActivateBatchKeyFragment extends Fragment {

    /**
     * Holds the subscription of each activation request so that onDestroy can dispose of them
     * together.
     */
    private final CompositeDisposable mDisposable = new CompositeDisposable();
    private OnFragmentInteractionListener mListener;
    private ActivateLicenseViewModel mActivateLicenseViewModel;
    private TextView mTvEmailInfo;
    private HeimdalEditText mEtEmail;
    private Button mBtnActivate;
    private Button mBtnContactSupport;
    private Context mContext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_activate_batch_key, container, false);

        mContext = view.getContext();
        mTvEmailInfo = view.findViewById(R.id.textViewEmailInfo);
        mEtEmail = view.findViewById(R.id.editTextEmail);
        mBtnActivate = view.findViewById(R.id.buttonActivate);
        mBtnContactSupport = view.findViewById(R.id.buttonContactSupport);

        // ViewModelProviders.of(this) scopes the view model to this fragment, so it outlives
        // configuration changes of the view.
        mActivateLicenseViewModel = ViewModelProviders.of(this).get(ActivateLicenseViewModel.class);

        // Set the Action handler for the Enter key
        mEtEmail.setOnActionDoneListener(
                () -> {
                    activate();
                }
        );

        mBtnActivate.setOnClickListener(
                v -> {
                    // Only the button path hides the keyboard, and the done action calls activate
                    // directly.
                    mEtEmail.clearFocusHideKeyboard();
                    activate();
                }
        );

        mBtnContactSupport.setOnClickListener(
                v -> {
                    contactSupport();
                }
        );

        return view;
    }

    private void activate() {
        // Runs on every attempt, before the address is read or any request is made.
        SSLUtils.updateSecurityProvider(getContext());

        String email = mEtEmail.getText().toString();

        // With no host attached, nothing happens, not even the error text.
        if (mListener != null) {
            // An empty address is never sent. The error text for code "001" is shown instead.
            if (email.length() > 0) {
                // Disabled so no second request can start while one is pending. Both onSuccess and
                // onError enable it again.
                mBtnActivate.setEnabled(false);
                mDisposable.add(mActivateLicenseViewModel.activateBatchKey(email)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                () -> onSuccess(mBtnActivate),
                                (exception) -> onError(exception, mBtnActivate)));
            }
            else
                setInvalidKeyInfo("001");
        }
    }

    private void onError(Throwable exception, Button button) {
        button.setEnabled(true);
        // The exception message is treated as an error code and turned into readable text by
        // HeimdalException.getErrorMessage.
        setInvalidKeyInfo(exception.getMessage());
    }

    private void onSuccess(Button button) {
        button.setEnabled(true);
        // Hands control to the host, which decides what follows a successful activation.
        mListener.onActivateKey();
    }

    private void setInvalidKeyInfo(String errorCode) {
        // The same lookup serves server errors and the local code "001" for an empty address.
        String errorMessage = HeimdalException.getErrorMessage(mContext, errorCode);
        mTvEmailInfo.setText(errorMessage);

        // The text turns red, and nothing in this fragment sets it back to another color.
        mTvEmailInfo.setTextColor(mContext.getColor(R.color.colorRedF9));
    }

    private void contactSupport() {
        if (mListener != null)
            mListener.onContactSupport();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A request still running when the screen goes away no longer calls back into it.
        mDisposable.clear();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            // A host that does not implement the interface fails at attach time instead of later
            // at the first callback.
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
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Called from onSuccess after a batch key has been activated for the entered address.
         */
        void onActivateKey();
        /**
         * Called when the Contact Support button is pressed and a host is attached.
         */
        void onContactSupport();
    }
}
