/*
 * Shows the animated welcome screen with terms-and-conditions links and Next and Cancel buttons.
 * Every navigation and cancel request is passed to the host activity, which must implement
 * OnFragmentInteractionListener. An optional "licenseKey" argument decides where Next leads: with
 * a key it goes to key activation, and without one to the general activation screen.
 */
package com.solmeto.thormobile.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solmeto.thormobile.R;
import com.solmeto.thormobile.helpers.ViewHelper;
import com.solmeto.thormobile.ui.controls.HeimdalTextView;

public class WelcomeFragment extends Fragment {

    private Context mContext;
    private OnFragmentInteractionListener mListener;

    /**
     * Read from the fragment arguments; null when there are no arguments or no such key.
     */
    private String mLicenseKey;

    private ImageView mIvShieldDots;
    private ImageView mIvShieldHeimdal;
    private TextView mTvWelcome;
    private HeimdalTextView mTvTermsAndConditions;
    private Button mBtnCancel;
    private Button mBtnNext;

    public WelcomeFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_welcome, container, false);

        mContext = view.getContext();

        initLicenseKey();

        mIvShieldDots = view.findViewById(R.id.imageViewShieldDots);
        mIvShieldHeimdal = view.findViewById(R.id.imageViewShieldHeimdal);

        mTvWelcome = view.findViewById(R.id.textViewWelcome);
        mTvTermsAndConditions = view.findViewById(R.id.textViewTermsAndConditions);

        mBtnNext = view.findViewById(R.id.buttonNext);
        mBtnCancel = view.findViewById(R.id.buttonCancel);

        // Both the EULA link and the privacy-policy link open the same about destination.
        ClickableSpan eulaClickableSpan = ViewHelper.createClickableSpan(mContext, () -> changeFragment(R.id.aboutFragment));
        ClickableSpan privacyPolicyClickableSpan = ViewHelper.createClickableSpan(mContext, () -> changeFragment(R.id.aboutFragment));

        // The link texts and their spans are passed as parallel arrays, so the order of the two
        // arrays must match.
        mTvTermsAndConditions.setLinks(new String[] { getString(R.string.textView_termsAndConditions_link_eula), getString(R.string.textView_termsAndConditions_link_privacyPolicy) },
                new ClickableSpan[] { eulaClickableSpan, privacyPolicyClickableSpan });

        ViewHelper.formatUnderline(mBtnCancel);

        // The key is checked at click time. For example, launching with a "licenseKey" argument
        // chooses the activate-key action.
        mBtnNext.setOnClickListener(v -> changeFragment(mLicenseKey != null ?
                R.id.action_welcomeFragment_to_activateKeyFragment :
                R.id.action_welcomeFragment_to_activateFragment));

        mBtnCancel.setOnClickListener(v -> onCancel());

        Animation scaleInTranslateDelayed = AnimationUtils.loadAnimation(mContext, R.anim.scale_in_translate_delayed);
        Animation scaleInDelayedTranslate = AnimationUtils.loadAnimation(mContext, R.anim.scale_in_delayed_translate);
        // One Animation instance is started on four views, so they fade in together.
        Animation alphaDelayed = AnimationUtils.loadAnimation(mContext, R.anim.alpha_delayed);

        mIvShieldDots.startAnimation(scaleInTranslateDelayed);
        mIvShieldHeimdal.startAnimation(scaleInDelayedTranslate);
        mTvWelcome.startAnimation(alphaDelayed);
        mTvTermsAndConditions.startAnimation(alphaDelayed);
        mBtnNext.startAnimation(alphaDelayed);
        mBtnCancel.startAnimation(alphaDelayed);

        return view;
    }

    private void initLicenseKey() {
        Bundle args = getArguments();
        if (args != null) {
            mLicenseKey = args.getString("licenseKey");
        }
    }

    /**
     * Does nothing while detached, so clicks after onDetach are ignored.
     */
    private void changeFragment(int fragmentId) {
        if (mListener != null) {
            mListener.onChangeFragment(fragmentId);
        }
    }

    private void onCancel() {
        if (mListener != null) {
            mListener.onCancel();
        }
    }

    /**
     * Fails fast if the host cannot handle navigation, instead of leaving every button inactive.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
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
     * The host carries out navigation by destination or action id, and cancels the welcome flow.
     */
    public interface OnFragmentInteractionListener {
        void onChangeFragment(int fragmentId);
        void onCancel();
    }
}
