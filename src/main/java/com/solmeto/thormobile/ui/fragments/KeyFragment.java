/*
 * Shows the current license as a trial or home icon and label, plus either the days left or a
 * free-license warning, and lets the user enter and activate a key. onCreateView reads the license
 * from the provider and fills the views through initByLicense, and the license callbacks post that
 * same method to the main thread. activateKey sends the key to the view model on an IO thread. On
 * success the host is asked to switch to the main foresight fragment, while errors and empty input
 * show a message resolved through HeimdalException.
 */
package com.solmeto.thormobile.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.solmeto.thormobile.R;
import com.solmeto.thormobile.comproot.Provider;
import com.solmeto.thormobile.domain.exceptions.HeimdalException;
import com.solmeto.thormobile.domain.licensing.LicenseInfo;
import com.solmeto.thormobile.domain.listeners.ILicenseListener;
import com.solmeto.thormobile.helpers.DateFormatter;
import com.solmeto.thormobile.ui.controls.HeimdalEditText;
import com.solmeto.thormobile.ui.viewmodels.ForesightViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Date;

/**
 * The hosting activity must implement OnFragmentInteractionListener, or onAttach throws.
 */
public class KeyFragment extends Fragment implements ILicenseListener
{
    private OnFragmentInteractionListener mListener;
    private final CompositeDisposable mDisposable = new CompositeDisposable();
    private ForesightViewModel mForesightViewModel;
    /**
     * Main-looper handler that moves license callbacks onto the UI thread, since initByLicense
     * touches views.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private ImageView mIvIcon;
    private TextView mTvLicenseType;
    private TextView mTvDaysLeft;
    private TextView mTvFreeLicenseWarning;
    private TextView mTvKeyInfo;
    private HeimdalEditText mEtKey;
    private Button mBtnActivateKey;
    private Context mContext;

    /**
     * Implemented by the host to switch fragments by navigation id.
     */
    public interface OnFragmentInteractionListener
    {
        void onChangeFragment(int itemId);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        LicenseInfo license = Provider.getInstance().getLicense();

        View view = inflater.inflate(R.layout.fragment_key_home, container, false);

        mContext = view.getContext();
        mIvIcon = view.findViewById(R.id.imageViewHomeIcon);
        mTvLicenseType = view.findViewById(R.id.textViewLicenseType);
        mTvDaysLeft = view.findViewById(R.id.textViewDaysLeft);
        mTvFreeLicenseWarning = view.findViewById(R.id.textViewFreeLicenseWarning);
        mTvKeyInfo = view.findViewById(R.id.textViewKeyInfo);
        mEtKey = view.findViewById(R.id.editTextKey);
        mBtnActivateKey = view.findViewById(R.id.buttonActivateKey);

        // License type 500 is the trial license
        if (license.type == 500)
        {
            mIvIcon.setImageDrawable(mContext.getDrawable(R.drawable.ic_key_trial));
            mTvLicenseType.setText(R.string.textView_licenseType_trial);
        }

        mForesightViewModel = ViewModelProviders.of(this).get(ForesightViewModel.class);

        // The keyboard's done action and the button both call activateKey; the button also clears
        // focus and hides the keyboard first.
        mEtKey.setOnActionDoneListener(() -> activateKey());
        mBtnActivateKey.setOnClickListener(v ->
        {
            mEtKey.clearFocusHideKeyboard();
            activateKey();
        });
        initByLicense(license);

        return view;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener)
            mListener = (OnFragmentInteractionListener) context;
        else
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onLicenseChanged(LicenseInfo info)
    {
        // Posted rather than run directly, so a callback from any thread updates the views on the
        // main thread.
        mHandler.post(() -> initByLicense(info));
    }

    @Override
    public void onLicenseActivated(LicenseInfo info)
    {
        // An activated license is displayed the same way as a changed one.
        onLicenseChanged(info);
    }

    /**
     * Refreshes the icon, label and day count for the given license. A free license shows its
     * warning in place of the day count.
     */
    private void initByLicense(LicenseInfo info)
    {
        // 400 corporate, 100 free, 500 trial
        if (info.type == 400)
            getActivity().onBackPressed();

        // E.g. an expiration ten days ahead gives 10, while a date already past gives a negative
        // count that the next lines clamp to 0.
        long days = DateFormatter.daysBetween(new Date(), info.expirationDate);
        if (days < 0)
            days = 0;

        if(info.type == 100)
        {
            // INVISIBLE rather than GONE keeps the hidden view's space, so the layout doesn't
            // shift between license types.
            mTvDaysLeft.setVisibility(View.INVISIBLE);
            mTvFreeLicenseWarning.setVisibility(View.VISIBLE);
        }
        else
        {
            mTvDaysLeft.setVisibility(View.VISIBLE);
            mTvFreeLicenseWarning.setVisibility(View.INVISIBLE);
        }

        if (info.type == 500)
        {
            mIvIcon.setImageDrawable(mContext.getDrawable(R.drawable.ic_key_trial));
            mTvLicenseType.setText(R.string.textView_licenseType_trial);
        }
        else
        {
            mIvIcon.setImageDrawable(mContext.getDrawable(R.drawable.ic_key_home));
            mTvLicenseType.setText(R.string.textView_licenseType_home);
        }

        // The days-left text holds an "XXX" placeholder for the number of days
        String daysLeft = mTvDaysLeft.getText().toString();
        daysLeft = daysLeft.replace("XXX", Long.toString(days));
        mTvDaysLeft.setText(daysLeft);
    }

    /**
     * Does nothing while detached. Empty input shows the error for code "001" without calling the
     * view model. Otherwise the button stays disabled until the activation call ends, so the same
     * key can't be submitted twice at once.
     */
    private void activateKey()
    {
        String key = mEtKey.getText().toString();
        if (mListener != null)
        {
            if (key.length() > 0)
            {
                mBtnActivateKey.setEnabled(false);
                mDisposable.add(
                        mForesightViewModel.activateKey(key)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe
                                (
                                        () -> onSuccess(mBtnActivateKey),
                                        error -> onError(error, mBtnActivateKey)
                                )
                );
            }
            else
                setInvalidKeyInfo("001");
        }
    }

    /**
     * Re-enables the button and shows the message mapped from the error's message text.
     */
    private void onError(Throwable error, Button buttonActivate)
    {
        buttonActivate.setEnabled(true);
        setInvalidKeyInfo(error.getMessage());
    }

    /**
     * Re-enables the button before asking the host to move to the main foresight fragment.
     */
    private void onSuccess(Button buttonActivate)
    {
        buttonActivate.setEnabled(true);
        changeFragment(R.id.mainForesightFragment);
    }

    /**
     * Maps an error code or message to user text through HeimdalException and shows it in red
     * under the key field.
     */
    private void setInvalidKeyInfo(String error)
    {
        String errorMessage = HeimdalException.getErrorMessage(mContext, error);
        mTvKeyInfo.setText(errorMessage);
        mTvKeyInfo.setTextColor(mContext.getColor(R.color.colorRedF9));
    }

    /**
     * Forwards only while attached, since mListener is null after onDetach.
     */
    private void changeFragment(int itemId)
    {
        if (mListener != null)
            mListener.onChangeFragment(itemId);
    }
}
