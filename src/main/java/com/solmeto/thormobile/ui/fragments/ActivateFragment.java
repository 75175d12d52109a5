/*
 * Shows the first activation screen: an animated logo and four buttons for entering a key,
 * starting a trial, buying a license or contacting support. onCreateView inflates the layout,
 * binds the views, wires each button to a private method and starts the animations. Each private
 * method forwards to the hosting activity through OnFragmentInteractionListener. onAttach requires
 * the host to implement that interface and onDetach clears it, so the null checks drop clicks that
 * arrive while the fragment is detached.
 */
package com.solmeto.thormobile.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.solmeto.thormobile.R;
import com.solmeto.thormobile.helpers.ViewHelper;

public class ActivateFragment extends Fragment {
    private Context mContext;
    private ImageView mIvSolmeTo;
    private Button mBtnKey;
    private Button mBtnTrial;
    private Button mBtnPurchaseLicense;
    private Button mBtnContactSupport;

    private OnFragmentInteractionListener mListener;

    public ActivateFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_activate, container, false);

        mContext = view.getContext();

        initBindings(view);

        // Creating the animation objects
        Animation animScaleInTranslate = AnimationUtils.loadAnimation(mContext, R.anim.scale_in_translate);
        // The same alpha animation object is started on all four buttons below.
        Animation animAlpha = AnimationUtils.loadAnimation(mContext, R.anim.alpha);

        ViewHelper.formatUnderline(mBtnPurchaseLicense);

        // The target ids go to the host unchanged; the host decides how to show
        // R.id.activateKeyFragment or R.id.activateTrialFragment.
        mBtnKey.setOnClickListener(v -> changeFragment(R.id.activateKeyFragment));
        mBtnTrial.setOnClickListener(v -> changeFragment(R.id.activateTrialFragment));
        mBtnPurchaseLicense.setOnClickListener(v -> purchaseLicense());
        mBtnContactSupport.setOnClickListener(v -> contactSupport());

        // Starting the animation for the views
        mIvSolmeTo.startAnimation(animScaleInTranslate);
        mBtnKey.startAnimation(animAlpha);
        mBtnTrial.startAnimation(animAlpha);
        mBtnPurchaseLicense.startAnimation(animAlpha);
        mBtnContactSupport.startAnimation(animAlpha);

        return view;
    }

    private void initBindings(View view) {
        mIvSolmeTo = view.findViewById(R.id.imageViewSolmeTo);
        mBtnKey = view.findViewById(R.id.buttonKey);
        mBtnTrial = view.findViewById(R.id.buttonTrial);
        mBtnPurchaseLicense = view.findViewById(R.id.buttonPurchaseLicense);
        mBtnContactSupport = view.findViewById(R.id.buttonContactSupport);
    }

    private void changeFragment(int fragmentId) {
        if (mListener != null) {
            mListener.onChangeFragment(fragmentId);
        }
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
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host without the listener fails here with a RuntimeException, at attach time rather
        // than on the first click.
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
        // Cleared so the fragment keeps no reference to a detached activity; the click handlers
        // then do nothing.
        mListener = null;
    }

    /**
     * Implemented by the hosting activity; each method matches one button on this screen.
     */
    public interface OnFragmentInteractionListener {
        void onChangeFragment(int id);
        void onPurchaseLicense();
        void onContactSupport();
    }
}
