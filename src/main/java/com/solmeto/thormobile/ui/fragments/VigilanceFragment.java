package com.solmeto.thormobile.ui.fragments;

import com.solmeto.thormobile.R;

/**
 * Base of the vigilance module's screens (home, infections, exclusions). While one of them is resumed the
 * host shows the vigilance colour.
 */
public class VigilanceFragment extends MainFragment {

    @Override
    public void onResume() {
        super.onResume();
        // The host activity implements this listener, as it does MainFragment's.
        ((OnFragmentInteractionListener) requireActivity()).setModuleColor(R.color.colorGreen58);
    }

    /**
     * This must be implemented by the host activity. It takes the module's colour resource id.
     */
    public interface OnFragmentInteractionListener {
        void setModuleColor(int colorId);
    }
}
