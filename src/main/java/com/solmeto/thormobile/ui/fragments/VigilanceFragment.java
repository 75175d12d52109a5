package com.solmeto.thormobile.ui.fragments;

import android.content.Context;

import androidx.annotation.NonNull;

import com.solmeto.thormobile.R;

/**
 * Base of the vigilance module's screens (home, infections, exclusions). While one of them is
 * resumed the host shows the vigilance colour.
 */
public class VigilanceFragment extends MainFragment {

    private OnFragmentInteractionListener mCallbacks;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mCallbacks = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mCallbacks.setModuleColor(R.color.colorGreen58);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    /**
     * This must be implemented by the host activity. It takes the module's colour resource id.
     */
    public interface OnFragmentInteractionListener {
        void setModuleColor(int colorId);
    }
}
