package com.solmeto.thormobile.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

/**
 * Base of the screens hosted by the main navigation graph. Once its view exists, each screen hands
 * the graph's NavController to the host activity, which navigates and handles back with it.
 */
public class MainFragment extends Fragment {

    private OnFragmentInteractionListener mCallbacks;

    /**
     * Inflates the screen's layout into the container without attaching it, as onCreateView
     * expects.
     */
    protected View inflate(int layoutId, LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener, or attaching fails.
        if (context instanceof OnFragmentInteractionListener) {
            mCallbacks = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fragment is inside the NavHostFragment by now, so its controller can be found.
        mCallbacks.onSetNavController(NavHostFragment.findNavController(this));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    /**
     * This must be implemented by the host activity. It receives the navigation controller.
     */
    public interface OnFragmentInteractionListener {
        void onSetNavController(NavController navController);
    }
}
