/*
 * Hosts two tabbed child pages, blocked domains and whitelist, and shows how many blocked domains
 * are stored. onAttach requires the host to implement OnFragmentInteractionListener and registers
 * this fragment with the provider's dlgHandler; onDetach undoes both. onCreateView builds the view
 * model, pager and tabs, loads the count once, then asks the host to check this screen's menu
 * item. Each later onDomainBlocked callback reloads the whole blocked list and shows its size, and
 * pending loads are cleared when the view is destroyed.
 */
package com.solmeto.thormobile.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.solmeto.thormobile.R;
import com.solmeto.thormobile.comproot.Provider;
import com.solmeto.thormobile.domain.listeners.IDlgListener;
import com.solmeto.thormobile.helpers.Logger;
import com.solmeto.thormobile.ui.viewmodels.ForesightViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class DlgFragment extends ForesightFragment implements IDlgListener {
    // region Providers
    private Provider mProvider = Provider.getInstance();
    // endregion

    // region Components
    private ViewPager mVpDlg;
    private TabLayout mTlDlg;

    /**
     * Scoped to this fragment; it must be set before init runs because onDomainBlocked subscribes
     * through it.
     */
    private ForesightViewModel mForesightViewModel;

    /**
     * Shows the blocked-domain count as plain decimal text, e.g. a list of 12 domains gives "12".
     */
    private TextView mTvDlgDetectionCount;
    // endregion

    // region Fields
    private final CompositeDisposable mDisposable = new CompositeDisposable();
    // endregion

    // region Activity fields
    private OnFragmentInteractionListener mListener;
    // endregion

    // region Override
    @Override
    public void onVpnStatusChanged() {

    }
    // endregion

    // region Lifecycle
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout for this fragment
        View view = super.inflate(R.layout.fragment_dlg, inflater, container, savedInstanceState);

        mForesightViewModel = ViewModelProviders.of(this).get(ForesightViewModel.class);

        mTvDlgDetectionCount = view.findViewById(R.id.textViewDlgDetectionCount);

        mVpDlg = view.findViewById(R.id.viewPagerDlg);
        // The adapter is installed before the tabs are linked, so each tab takes its label from
        // getPageTitle.
        initViewPager(mVpDlg);

        mTlDlg = view.findViewById(R.id.tabLayoutDlg);
        mTlDlg.setupWithViewPager(mVpDlg);

        // init comes after the view model and the count view are assigned, since the first count
        // query reads the former and writes the latter.
        init();

        checkMenuItem(R.string.nav_dlg_title);

        return view;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            // A host without the interface fails here at attach time, not later when a menu item
            // is checked.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        // From here until onDetach the handler can call onDomainBlocked on this fragment.
        mProvider.dlgHandler.addListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;

        // Unregistering stops further count refreshes once the fragment has left its host.
        mProvider.dlgHandler.removeListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pending count queries would update the dropped view; init() reloads with the next view.
        mDisposable.clear();
    }
    // endregion

    // region IDlgListener
    @Override
    public void onDomainBlocked() {
        // The query runs on the IO scheduler and the text is set on the main thread. Each call
        // adds one more subscription to mDisposable, cleared when the view is destroyed. On error
        // the message is only logged and the old count stays.
        mDisposable.add(
                mForesightViewModel.getAllBlockedDomains()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                domainModels ->
                                        mTvDlgDetectionCount.setText(Integer.toString(domainModels.size())),

                                error -> Logger.debug(error.getMessage())
                        )
        );
    }
    // endregion

    // region Init
    private void init() {
        onDomainBlocked(); // Refresh DLG detection count
    }
    /**
     * Does nothing when no host listener is set, as after onDetach.
     */
    private void checkMenuItem(int menuItemId) {
        if (mListener != null) {
            mListener.onCheckMenuItem(menuItemId);
        }
    }

    private void initViewPager(ViewPager viewPagerController) {
        // The child fragment manager makes both pages belong to this fragment.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());

        // The order of the addFragment calls sets the tab order: position 0 is blocked and
        // position 1 is whitelist.
        adapter.addFragment(new DlgBlockedFragment(), getString(R.string.tabItem_dlg_blocked));
        adapter.addFragment(new DlgWhitelistFragment(), getString(R.string.tabItem_dlg_whitelist));

        viewPagerController.setAdapter(adapter);
    }
    // endregion

    // region Classes / Interfaces
    public interface OnFragmentInteractionListener {
        void onCheckMenuItem(int menuItemId);
    }

    /**
     * Keeps pages and titles in two parallel lists; addFragment appends to both, so index i names
     * the same page in each.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragments = new ArrayList<>();
        private final List<String> mFragmentTitles = new ArrayList<>();

        ViewPagerAdapter(FragmentManager fragmentManager){
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when no fragment for the position is in the
            // manager yet, and then gets the instance added in initViewPager.
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            // Two pages once initViewPager has run.
            return mFragments.size();
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitles.get(position);
        }

        void addFragment(Fragment fragment, String title){
            mFragments.add(fragment);
            mFragmentTitles.add(title);
        }
    }
    // endregion
}
