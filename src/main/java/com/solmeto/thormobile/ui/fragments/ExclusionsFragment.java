package com.solmeto.thormobile.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import com.solmeto.thormobile.R;
import com.solmeto.thormobile.comproot.Provider;
import com.solmeto.thormobile.domain.antivirus.ui.InfectionModel;
import com.solmeto.thormobile.domain.licensing.LicenseInfo;
import com.solmeto.thormobile.domain.listeners.IAntivirusListener;
import com.solmeto.thormobile.helpers.Logger;
import com.solmeto.thormobile.helpers.ViewHelper;
import com.solmeto.thormobile.ui.viewmodels.VigilanceViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the files excluded from antivirus handling, with their count. The list reloads on each
 * resolution change, and remove buttons are disabled under a corporate license.
 */
public class ExclusionsFragment extends VigilanceFragment implements IAntivirusListener {
    // region Providers
    private Provider mProvider = Provider.getInstance();
    // endregion

    // region Components
    private ExclusionsAdapter mExclusionsAdapter;
    private TextView mTvExclusionsCount;
    private ListView mLvExclusions;

    private VigilanceViewModel mVigilanceViewModel;
    // endregion

    // region Fields
    private final CompositeDisposable mDisposable = new CompositeDisposable();

    /**
     * This same instance is given to the adapter, so onResolutionChanged clears and refills it in
     * place and never reassigns it.
     */
    private List<InfectionModel> mExclusions = new ArrayList<>();

    private boolean mIsCorp;

    private Context mContext;
    // endregion

    // region Activity fields
    private OnFragmentInteractionListener mListener;
    // endregion

    // region Override
    @Override
    public void onInfectionFound() {

    }

    /**
     * Only onResolutionChanged reloads the list; this callback and onInfectionFound are left
     * empty.
     */
    @Override
    public void onScanFinished() {

    }
    // endregion

    // region Lifecycle
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout for this fragment
        View view = super.inflate(R.layout.fragment_exclusions, inflater, container, savedInstanceState);

        mContext = view.getContext();

        mVigilanceViewModel = ViewModelProviders.of(this).get(VigilanceViewModel.class);

        mTvExclusionsCount = view.findViewById(R.id.textViewExclusionsCount);

        mLvExclusions = view.findViewById(R.id.listViewExclusions);

        mExclusionsAdapter = new ExclusionsAdapter(mContext, mExclusions);
        mLvExclusions.setAdapter(mExclusionsAdapter);

        // mListener is already set, since onAttach runs before onCreateView.
        checkMenuItem(R.string.nav_exclusions_title);

        // Runs after the adapter and count view exist, because onResolutionChanged writes to both.
        init();

        return view;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, or attaching fails with a
        // RuntimeException.
        if (context instanceof ExclusionsFragment.OnFragmentInteractionListener) {
            mListener = (ExclusionsFragment.OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        // Registration lasts from attach to detach; onDetach removes it.
        mProvider.antivirusHandler.addListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mDisposable.dispose();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;

        mProvider.antivirusHandler.removeListener(this);
    }
    // endregion

    // region IAntivirusListener
    @Override
    public void onResolutionChanged() {
        // Loads on the IO scheduler and applies on the main thread. The list is replaced wholesale
        // and the count is taken from the same result, so both always agree. On error the message
        // is only logged and the previous list stays on screen. Events between onAttach and
        // onCreateView are dropped; the first load in onCreateView shows their result.
        if (mVigilanceViewModel == null)
            return;

        mDisposable.add(
                mVigilanceViewModel.getAllExclusions()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                infectionModels -> {
                                    // Refresh list adapter
                                    mExclusions.clear();

                                    mExclusions.addAll(infectionModels);

                                    mExclusionsAdapter.notifyDataSetChanged();

                                    mTvExclusionsCount.setText(Integer.toString(infectionModels.size()));
                                },

                                error -> Logger.debug(error.getMessage())
                        )
        );
    }
    // endregion

    // region Init
    private void init() {
        // A missing license counts as non-corporate.
        LicenseInfo licenseInfo = mProvider.getLicense();

        // 400 is the corporate license type
        mIsCorp = (licenseInfo != null && licenseInfo.type == 400);

        // Refresh list
        onResolutionChanged();
    }
    private void checkMenuItem(int menuItemId) {
        if (mListener != null) {
            mListener.onCheckMenuItem(menuItemId);
        }
    }
    // endregion

    // region Classes / Interfaces
    public interface OnFragmentInteractionListener {
        void onCheckMenuItem(int menuItemId);
    }

    class ExclusionsAdapter extends BaseAdapter {
        private Context mContext;
        private List<InfectionModel> mInfectionModels;

        public ExclusionsAdapter(Context context, List<InfectionModel> infectionModels) {
            mContext = context;
            mInfectionModels = infectionModels;
        }

        @Override
        public int getCount() {
            return mInfectionModels.size();
        }

        @Override
        public Object getItem(int position) {
            return mInfectionModels.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Unlike the whitelist adapter, the id follows the model's own id rather than its row
            // position.
            return mInfectionModels.get(position).id;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // Get data from the required position of the array
            final InfectionModel infectionModel = mInfectionModels.get(position);

            // Check if an existing view is being reused, otherwise inflate the view
            if(view == null){
                LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Get the new view from particular layout design
                view = inflater.inflate(R.layout.list_exclusions_item, null);
            }

            // Get reference to the individual widgets
            TextView textViewFile = view.findViewById(R.id.textViewFile);
            Button buttonRemoveExclusion = view.findViewById(R.id.buttonRemove);

            // Set data to the widgets
            textViewFile.setText(infectionModel.fileName);

            // Format ui
            ViewHelper.formatUnderline(buttonRemoveExclusion);

            // Initialize handlers
            if(mIsCorp){
                // The button is disabled and gets no click listener.
                buttonRemoveExclusion.setEnabled(false);
            } else {
                buttonRemoveExclusion.setOnClickListener(v -> {
                    // The exclusion is removed by infection GUID together with file path. The
                    // shown list is not edited here and changes only when onResolutionChanged
                    // reloads it.
                    mDisposable.add(
                            mVigilanceViewModel.removeExclusion(infectionModel.infectionGuid, infectionModel.filePath)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(
                                            () -> Logger.debug("Removed " + infectionModel.fileName),
                                            error -> Logger.debug(error.getMessage())
                                    )
                    );
                });
            }

            return view;
        }
    }
    // endregion
}
