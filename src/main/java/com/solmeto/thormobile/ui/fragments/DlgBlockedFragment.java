/*
 * Lists blocked domains from ForesightViewModel in an ExpandableListView; each group row expands
 * into one details row with an unblock button. The fragment registers with the Provider's
 * policyHandler and dlgHandler in onAttach and unregisters in onDetach. onDomainBlocked reloads
 * all blocked domains into the shared mBlockedDlgModels list that the adapter reads, and
 * onPolicyChanged starts the same reload when the whitelist changes. init() reads the current
 * license and policy each time the view is created, deciding whether unblocking is allowed and
 * storing the whitelist for later comparison. Queries and whitelist requests run on the io
 * scheduler, return on the main thread and are held in a CompositeDisposable that onDestroyView
 * clears.
 */
package com.solmeto.thormobile.ui.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.solmeto.thormobile.R;
import com.solmeto.thormobile.comproot.Provider;
import com.solmeto.thormobile.domain.dlg.ui.DlgModel;
import com.solmeto.thormobile.domain.grouppolicy.GroupPolicy;
import com.solmeto.thormobile.domain.licensing.LicenseInfo;
import com.solmeto.thormobile.domain.listeners.IDlgListener;
import com.solmeto.thormobile.domain.listeners.IGroupPolicyListener;
import com.solmeto.thormobile.helpers.DateFormatter;
import com.solmeto.thormobile.helpers.Logger;
import com.solmeto.thormobile.ui.viewmodels.ForesightViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class DlgBlockedFragment extends Fragment implements IGroupPolicyListener, IDlgListener {
    private Context mContext;
    private ExpandableListView mElvDlgBlocked;
    private DlgBlockedAdapter mDlgBlockedAdapter;
    /**
     * The one list shared with the adapter; it is cleared and refilled in place, so the adapter
     * never needs a new reference.
     */
    private List<DlgModel> mBlockedDlgModels;

    private OnFragmentInteractionListener mListener;
    private ForesightViewModel mForesightViewModel;
    private Provider mProvider;
    private final CompositeDisposable mDisposable = new CompositeDisposable();

    private boolean mIsCorp;
    private String mWhitelist;

    public DlgBlockedFragment() {
        // Set in the constructor because onAttach uses mProvider before any view exists.
        mProvider = Provider.getInstance();
        mBlockedDlgModels = new ArrayList<>();
        // Replaced by init() when the view is created.
        mWhitelist = "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View contentView = inflater.inflate(R.layout.fragment_dlg_blocked, container, false);

        mContext = contentView.getContext();

        // Obtained before init() below, which starts the first query through it.
        mForesightViewModel = ViewModelProviders.of(this).get(ForesightViewModel.class);

        // Get references to the controls on the layout
        mElvDlgBlocked = contentView.findViewById(R.id.expandableListViewDlgBlocked);

        //Configure the expandable list view
        mDlgBlockedAdapter = new DlgBlockedAdapter(mContext, mBlockedDlgModels);
        mElvDlgBlocked.setAdapter(mDlgBlockedAdapter);

        // Runs after the adapter is set, so the first load has an adapter to notify.
        init();

        return contentView;
    }

    /**
     * Forwards a Uri to the host when one is attached; otherwise it does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Unlike the activation screens, a host without the listener is accepted and mListener
        // stays null.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }

        // Registers for policy and blocking events for as long as the fragment is attached;
        // onDetach removes both registrations.
        mProvider.policyHandler.addListener(this);
        mProvider.dlgHandler.addListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;

        mProvider.policyHandler.removeListener(this);
        mProvider.dlgHandler.removeListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pending reloads and unblocks would update the dropped views; init() reloads with the
        // next view.
        mDisposable.clear();
    }

    @Override
    public void onVpnStatusChanged() {
    }

    @Override
    public void onPolicyUpToDate() {
        // Not relevant for this fragment
    }

    @Override
    public void onDomainBlocked() {
        Logger.debug("--- OnDomainBlocked ---");

        // Replaces the whole list on each event instead of adding one domain, so the list matches
        // the last result of getAllBlockedDomains.
        mDisposable.add(mForesightViewModel.getAllBlockedDomains()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        dlgRecords -> {
                            mBlockedDlgModels.clear();
                            mBlockedDlgModels.addAll(dlgRecords);
                            mDlgBlockedAdapter.notifyDataSetChanged();
                        },
                        throwable -> Logger.debug(throwable.getMessage()))
        );
    }

    @Override
    public void onPolicyChanged(@NonNull GroupPolicy groupPolicy) {
        // Reloads only when the whitelist string actually changes, so unrelated policy updates
        // cause no query. The null check covers a policy that set the whitelist to null; a policy
        // without a DLG section changes nothing.
        if (groupPolicy.groupPolicyDLG != null && (mWhitelist == null
                || !mWhitelist.equals(groupPolicy.groupPolicyDLG.whitelistDomains))) {
            // Example: with mWhitelist "a.com", a policy with "a.com" does nothing, while one with
            // "a.com,b.com" stores the new value and reloads once.
            mWhitelist = groupPolicy.groupPolicyDLG.whitelistDomains;
            onDomainBlocked();
        }
    }

    private void init() {
        // Both are read again each time the view is created.
        LicenseInfo licenseInfo = mProvider.getLicense();
        GroupPolicy groupPolicy = mProvider.getPolicy();

        // A null license leaves mIsCorp false; only type 400 sets it, and with it set every
        // unblock button is disabled.
        mIsCorp = licenseInfo != null && licenseInfo.type == 400;
        // Null when the policy has no DLG section; onPolicyChanged then reloads on the first
        // policy that has one.
        mWhitelist = groupPolicy.groupPolicyDLG != null ? groupPolicy.groupPolicyDLG.whitelistDomains : null;

        onDomainBlocked();
    }

    /**
     * Lists the blocked domains, each with a details row that allows whitelisting it.
     */
    class DlgBlockedAdapter extends BaseExpandableListAdapter {
        private Context mContext;
        private List<DlgModel> mDlgModels;

        /**
         * Keeps the caller's list rather than a copy, which is how the fragment's refills reach
         * the adapter.
         */
        DlgBlockedAdapter(Context context, List<DlgModel> dlgModels) {
            mContext = context;
            mDlgModels = dlgModels;
        }

        @Override
        public int getGroupCount() {
            return mDlgModels.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Every domain has exactly one details row.
            return 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mDlgModels.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // The child is the same DlgModel as its group; the details row shows more fields of
            // it.
            return mDlgModels.get(groupPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Returns the model's id, which hasStableIds below declares stable across refills.
            return mDlgModels.get(groupPosition).id;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent) {
            DlgModel dlgModel = mDlgModels.get(groupPosition);

            View view = null;

            // Reuses a recycled row when the list offers one; otherwise inflates a new one without
            // a parent.
            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                view = layoutInflater.inflate(R.layout.list_dlg_blocked_item,null);
            }
            else {
                view = convertView;
            }

            TextView textViewDomain = view.findViewById(R.id.textViewDomain);
            TextView textViewDate = view.findViewById(R.id.textViewDate);
            ImageView imageViewDropDownArrow = view.findViewById(R.id.imageViewArrow);

            textViewDomain.setText(dlgModel.domain);
            textViewDate.setText(DateFormatter.formatDate(dlgModel.timestamp));

            // The arrow points down for an expanded group and right for a collapsed one.
            Drawable drawable = isExpanded
                    ? ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_down)
                    : ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_right);

            imageViewDropDownArrow.setImageDrawable(drawable);

            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {
            DlgModel dlgModel = mDlgModels.get(groupPosition);

            View view = null;
            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                view = layoutInflater.inflate(R.layout.list_dlg_blocked_item_details, null);
            }
            else {
                view = convertView;
            }

            TextView tvDomain = view.findViewById(R.id.textViewDomain);
            TextView tvThreatType = view.findViewById(R.id.textViewThreatType);
            TextView tvDate = view.findViewById(R.id.textViewDate);
            Button btnUnblock = view.findViewById(R.id.buttonUnblock);

            tvDomain.setText(dlgModel.domain);
            tvThreatType.setText(dlgModel.threatType);
            tvDate.setText(DateFormatter.formatDateTime(dlgModel.timestamp));

            // When mIsCorp is set the button stays disabled and gets no click listener; otherwise
            // it is enabled only for domains not yet whitelisted.
            if (mIsCorp) {
                btnUnblock.setEnabled(false);
            }
            else {
                btnUnblock.setEnabled(!dlgModel.isWhitelisted);
                // A recycled row gets a new listener bound to this row's dlgModel, replacing the
                // one for the domain it showed before. Success only shows a toast naming the
                // domain; the list is not reloaded here.
                btnUnblock.setOnClickListener(v -> mDisposable.add(
                        mForesightViewModel.addWhitelist(dlgModel.domain)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(
                                        () -> Toast.makeText(
                                                mContext,
                                                dlgModel.domain + " "
                                                        + mContext.getString(R.string.toast_whitelisted),
                                                Toast.LENGTH_SHORT).show(),
                                        throwable -> Logger.debug(throwable.getMessage()))
                ));
            }
            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Child rows are not selectable; the unblock button carries the only action.
            return false;
        }
    }

    /**
     * Optional for the host, as onAttach accepts a context without it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
