/*
 * Lists the DLG whitelist domains taken from the group policy, one row per domain with a remove
 * button. init reads the license and the policy when the view is created, and a corporate license
 * disables the remove buttons. Between onAttach and onDetach the fragment listens to
 * policyHandler, and each changed whitelist string is split and shown again on the main thread. A
 * remove click only asks the view model to delete the domain; the visible list changes only when
 * refreshWhitelist runs again.
 */
package com.solmeto.thormobile.ui.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.solmeto.thormobile.R;
import com.solmeto.thormobile.comproot.Provider;
import com.solmeto.thormobile.domain.grouppolicy.GroupPolicy;
import com.solmeto.thormobile.domain.licensing.LicenseInfo;
import com.solmeto.thormobile.domain.listeners.IGroupPolicyListener;
import com.solmeto.thormobile.helpers.Logger;
import com.solmeto.thormobile.helpers.ViewHelper;
import com.solmeto.thormobile.ui.viewmodels.ForesightViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DlgWhitelistFragment extends Fragment implements IGroupPolicyListener {
    // region Providers
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Provider mProvider = Provider.getInstance();
    // endregion

    // region Components
    private DlgWhitelistAdapter mDlgWhitelistAdapter;
    private ListView mLvDlgWhitelist;

    private ForesightViewModel mForesightViewModel;
    // endregion

    // region Fields
    private final CompositeDisposable mDisposable = new CompositeDisposable();

    /**
     * This same list instance is handed to the adapter, so it is changed in place and never
     * reassigned, or the adapter would keep showing the old list.
     */
    private List<String> mWhitelistDomains = new ArrayList<>();

    /**
     * Read by getView on each bind, so init sets it before the rows are drawn.
     */
    private boolean mIsCorp;

    private Context mContext;

    // to determine if policy has changed
    private String mWhitelist = "";
    // endregion

    // region Activity fields
    private OnFragmentInteractionListener mListener;
    // endregion

    // region Lifecycle
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dlg_whitelist, container, false);

        mContext = view.getContext();

        mForesightViewModel = ViewModelProviders.of(this).get(ForesightViewModel.class);

        mLvDlgWhitelist = view.findViewById(R.id.listViewDlgWhitelist);

        // The adapter must exist before init, because refreshWhitelist notifies it.
        mDlgWhitelistAdapter = new DlgWhitelistAdapter(mContext, mWhitelistDomains);
        mLvDlgWhitelist.setAdapter(mDlgWhitelistAdapter);

        init();

        return view;
    }

    /**
     * Forwards the Uri only when the host implements the listener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Unlike DlgFragment, a host without the interface is accepted and mListener stays null.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }

        // From here onPolicyChanged and onPolicyUpToDate can be called until onDetach removes this
        // listener.
        mProvider.policyHandler.addListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;

        mProvider.policyHandler.removeListener(this);
    }
    // endregion

    // region Classes / Interfaces
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    class DlgWhitelistAdapter extends BaseAdapter {
        private Context mContext;
        private List<String> mWhitelistDomains;

        public DlgWhitelistAdapter(Context context, List<String> whitelistDomains) {
            mContext = context;
            mWhitelistDomains = whitelistDomains;
        }

        @Override
        public int getCount() {
            return mWhitelistDomains.size();
        }

        @Override
        public Object getItem(int position) {
            return mWhitelistDomains.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids shift when an earlier domain disappears from
            // the list.
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // Get data from the required position of the array
            final String domain = mWhitelistDomains.get(position);

            // Check if an existing view is being reused, otherwise inflate the view
            if(view == null){
                // Inflation happens only for new rows; recycled views skip it.
                LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Get the new view from particular layout design
                view = inflater.inflate(R.layout.list_dlg_whitelist_item, null);
            }

            // Get reference to the individual widgets
            TextView textViewDomain = view.findViewById(R.id.textViewDomain);
            Button buttonRemove = view.findViewById(R.id.buttonRemove);

            // Set data to the widgets
            textViewDomain.setText(domain);

            // Format ui
            ViewHelper.formatUnderline(buttonRemove);

            // Initialize handlers
            if(mIsCorp){
                // Corporate licenses show the button but disable it, so no whitelist entry can be
                // removed there.
                buttonRemove.setEnabled(false);
            } else {
                // The listener is set on every bind, so a recycled row removes the domain it now
                // shows, not the one it held before.
                buttonRemove.setOnClickListener(v -> {
                    // On removeDomain button click
                    Logger.debug("Remove " + domain);

                    // The local list is not touched here; the row stays until refreshWhitelist
                    // runs again from init or onPolicyChanged.
                    mDisposable.add(
                            mForesightViewModel.removeWhitelist(domain)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(
                                            () -> Logger.debug("Removed " + domain),
                                            error -> Logger.debug(error.getMessage())
                                    )
                    );
                });
            }

            return view;
        }
    }
    // endregion

    // region Interface implementation
    @Override
    public void onPolicyChanged(GroupPolicy policy) {
        // Compares the raw comma-separated string. An equal string skips the rebuild, and the null
        // check keeps equals from being called on null. A policy without a DLG section changes
        // nothing.
        if (policy.groupPolicyDLG != null
                && (mWhitelist == null || !mWhitelist.equals(policy.groupPolicyDLG.whitelistDomains))) {
            // Stored before posting; the posted task reads the field when it runs, so if two
            // changes arrive before it runs, both tasks show the newer string.
            mWhitelist = policy.groupPolicyDLG.whitelistDomains;

            // Posted to the main looper, where the list and the adapter are changed.
            mHandler.post(() -> refreshWhitelist(mWhitelist));
        }
    }

    /**
     * Nothing to do when the policy is unchanged.
     */
    @Override
    public void onPolicyUpToDate() {

    }
    // endregion

    // region Init
    private void init() {
        LicenseInfo licenseInfo = mProvider.getLicense();
        // Read once here; later updates arrive through onPolicyChanged.
        GroupPolicy policy = mProvider.getPolicy();

        // 400 is the corporate license type
        mIsCorp = (licenseInfo != null && licenseInfo.type == 400);

        // Refresh list
        mWhitelist = policy.groupPolicyDLG != null ? policy.groupPolicyDLG.whitelistDomains : null;

        // init runs inside onCreateView on the main thread, so the list is refreshed directly
        // rather than posted.
        refreshWhitelist(mWhitelist);
    }
    // endregion

    // region Helpers
    private void refreshWhitelist(String whitelist) {
        List<String> whitelistDomains = new ArrayList<String>();

        // Null or empty gives no rows. For example, "a.com,b.org" gives two rows. "a.com," gives
        // one row, because split drops trailing empty strings. ",a.com" gives an empty first row,
        // and "a.com, b.org" keeps the leading space in " b.org".
        if (whitelist != null && !whitelist.isEmpty()) {
            // The fixed-size list from Arrays.asList is only read, by addAll below.
            whitelistDomains = Arrays.asList(whitelist.split(","));
        }

        // Refresh list adapter
        mWhitelistDomains.clear();

        mWhitelistDomains.addAll(whitelistDomains);

        // Makes the ListView rebuild its rows from the new contents.
        mDlgWhitelistAdapter.notifyDataSetChanged();
    }
    // endregion
}
