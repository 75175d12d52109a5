/*
 * Shows an About screen: a header with the app version above a two-level expandable list of legal
 * texts. onCreateView inflates the layout and fills the version into the header. It then builds
 * three categories, the EULA, the privacy policy and the third-party licenses, and maps each one
 * to a list of Section title and details pairs. It attaches all of this through RootAdapter. Each
 * root group has exactly one child, a nested expandable list. In that list, InnerAdapter shows
 * each section title as a group and the section's details as its only child. A host activity may
 * implement OnFragmentInteractionListener to receive the Uri forwarded by onButtonPressed.
 */
package com.solmeto.thormobile.ui.fragments;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;

import com.solmeto.thormobile.R;
import com.solmeto.thormobile.ui.controls.HeimdalInnerExpandableListView;
import com.solmeto.thormobile.ui.controls.HeimdalRootExpandableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AboutFragment extends Fragment {

    /**
     * Set only when the host implements the interface, so it may stay null for the whole life of
     * the fragment.
     */
    private OnFragmentInteractionListener mListener;
    private HeimdalRootExpandableListView mElvAbout;
    private RootAdapter mRootAdapter;
    private View mAboutHeader;
    private Context mContext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);

        mContext = view.getContext();
        mElvAbout = view.findViewById(R.id.expandableListViewAbout);
        // The header is inflated against the list so its layout params fit it, but it is not
        // attached, because addHeaderView adds it below.
        mAboutHeader = inflater.inflate(R.layout.list_about_header, mElvAbout, false);

        // Needs both mContext and mAboutHeader, so it must run after the two lines above.
        initAppVersion();
        mRootAdapter = initRootAdapterData();

        // Add header view to list
        mElvAbout.addHeaderView(mAboutHeader);
        // Set adapter
        mElvAbout.setAdapter(mRootAdapter);

        return view;
    }

    private void initAppVersion() {
        String packageName = mContext.getPackageName();
        // Shown when the package lookup throws NameNotFoundException, which the empty catch below
        // swallows.
        String versionName = "1.0.0";
        try {
            versionName = mContext.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        TextView tvVersion = mAboutHeader.findViewById(R.id.textViewVersion);
        // Replaces the XXX placeholder in the header's existing text, so a label such as "Version
        // XXX" becomes "Version 2.4.0" when versionName is 2.4.0.
        tvVersion.setText(tvVersion.getText().toString().replace("XXX", versionName));
    }

    private RootAdapter initRootAdapterData() {
        // Categories
        List<String> categories = new ArrayList<>();
        // Keyed by the localized category title, so the three titles must differ, or put would let
        // a later list replace an earlier one.
        HashMap<String, List<Section>> sections = new HashMap<>();

        //   EULA
        String eulaCategory = getString(R.string.eula);

        List<Section> eulaSections = new ArrayList<>();
        // Each Section pairs a title string with its details string. The order in which sections
        // are added is the order the nested list shows them.
        eulaSections.add(new Section(getString(R.string.eula_grantOfLicense_title)
                , getString(R.string.eula_grantOfLicense_details)));
        eulaSections.add(new Section(getString(R.string.eula_restrictions_title)
                , getString(R.string.eula_restrictions_details)));
        eulaSections.add(new Section(getString(R.string.eula_termsOfLicense_title)
                , getString(R.string.eula_termsOfLicense_details)));
        eulaSections.add(new Section(getString(R.string.eula_theService_title)
                , getString(R.string.eula_theService_details)));
        eulaSections.add(new Section(getString(R.string.eula_properUseAndMaintenance_title)
                , getString(R.string.eula_properUseAndMaintenance_details)));
        eulaSections.add(new Section(getString(R.string.eula_copyrightProtection_title)
                , getString(R.string.eula_copyrightProtection_details)));
        eulaSections.add(new Section(getString(R.string.eula_limitedOrNoWarranty_title)
                , getString(R.string.eula_limitedOrNoWarranty_details)));
        eulaSections.add(new Section(getString(R.string.eula_yourRemedies_title)
                , getString(R.string.eula_yourRemedies_details)));
        eulaSections.add(new Section(getString(R.string.eula_noOtherWarranties_title)
                , getString(R.string.eula_noOtherWarranties_details)));
        eulaSections.add(new Section(getString(R.string.eula_limitedLiability_title)
                , getString(R.string.eula_limitedLiability_details)));
        eulaSections.add(new Section(getString(R.string.eula_thirdPartyRights_title)
                , getString(R.string.eula_thirdPartyRights_details)));
        eulaSections.add(new Section(getString(R.string.eula_disputesChoiceOfLawAndVenue_title)
                , getString(R.string.eula_disputesChoiceOfLawAndVenue_details)));

        //   Privacy Policy
        String privacyPolicyCategory = getString(R.string.privacyPolicy);

        List<Section> privacyPolicySections = new ArrayList<>();
        privacyPolicySections.add(new Section(getString(R.string.privacyPolicy_about_title)
                , getString(R.string.privacyPolicy_about_details)));
        privacyPolicySections.add(new Section(getString(R.string.privacyPolicy_licenseStatus_title)
                , getString(R.string.privacyPolicy_licenseStatus_details)));
        privacyPolicySections.add(new Section(getString(R.string.privacyPolicy_licenseReset_title)
                , getString(R.string.privacyPolicy_licenseReset_details)));
        privacyPolicySections.add(new Section(getString(R.string.privacyPolicy_appUpdates_title)
                , getString(R.string.privacyPolicy_appUpdates_details)));
        privacyPolicySections.add(new Section(getString(R.string.privacyPolicy_filtersUpdates_title)
                , getString(R.string.privacyPolicy_filtersUpdates_details)));
        privacyPolicySections.add(new Section(getString(R.string.privacyPolicy_trialRequest_title)
                , getString(R.string.privacyPolicy_trialRequest_details)));
        privacyPolicySections.add(new Section(getString(R.string.privacyPolicy_crashes_title)
                , getString(R.string.privacyPolicy_crashes_details)));
        privacyPolicySections.add(new Section(getString(R.string.privacyPolicy_domainCheck_title)
                , getString(R.string.privacyPolicy_domainCheck_details)));
        privacyPolicySections.add(new Section(getString(R.string.privacyPolicy_dataUse_title)
                , getString(R.string.privacyPolicy_dataUse_details)));
        privacyPolicySections.add(new Section(getString(R.string.privacyPolicy_support_title)
                , getString(R.string.privacyPolicy_support_details)));

        //   Third-Party Licenses
        String thirdPartyLicensesCategory = getString(R.string.third_party_licenses);

        List<Section> thirdPartyLicensesSections = new ArrayList<>();
        thirdPartyLicensesSections.add(new Section(getString(R.string.apache_commons_io_title)
                , getString(R.string.apache_commons_io_details)));
        thirdPartyLicensesSections.add(new Section(getString(R.string.bigdigits_title)
                , getString(R.string.bigdigits_details)));
        thirdPartyLicensesSections.add(new Section(getString(R.string.bsdiff_title)
                , getString(R.string.bsdiff_details)));
        thirdPartyLicensesSections.add(new Section(getString(R.string.bzip2_title)
                , getString(R.string.bzip2_details)));
        thirdPartyLicensesSections.add(new Section(getString(R.string.gson_title)
                , getString(R.string.gson_details)));
        thirdPartyLicensesSections.add(new Section(getString(R.string.md5_opt_title)
                , getString(R.string.md5_opt_details)));
        thirdPartyLicensesSections.add(new Section(getString(R.string.okhttp_title)
                , getString(R.string.okhttp_details)));
        thirdPartyLicensesSections.add(new Section(getString(R.string.relinker_title)
                , getString(R.string.relinker_details)));
        thirdPartyLicensesSections.add(new Section(getString(R.string.retrofit_title)
                , getString(R.string.retrofit_details)));
        thirdPartyLicensesSections.add(new Section(getString(R.string.rxjava_title)
                , getString(R.string.rxjava_details)));
        thirdPartyLicensesSections.add(new Section(getString(R.string.sha_title)
                , getString(R.string.sha_details)));
        thirdPartyLicensesSections.add(new Section(getString(R.string.unrar_title)
                , getString(R.string.unrar_details)));
        thirdPartyLicensesSections.add(new Section(getString(R.string.volley_title)
                , getString(R.string.volley_details)));
        thirdPartyLicensesSections.add(new Section(getString(R.string.zlib_title)
                , getString(R.string.zlib_details)));

        // Populate data
        categories.add(eulaCategory);
        categories.add(privacyPolicyCategory);
        categories.add(thirdPartyLicensesCategory);
        // Each title added to categories needs a matching key here, or RootAdapter gets a null
        // section list for that group.
        sections.put(eulaCategory, eulaSections);
        sections.put(privacyPolicyCategory, privacyPolicySections);
        sections.put(thirdPartyLicensesCategory, thirdPartyLicensesSections);

        // The adapter keeps these collections by reference and does not copy them.
        return new RootAdapter(mContext, categories, sections);
    }

    /**
     * Forwards the Uri to the host only when a listener is attached, and does nothing otherwise.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface is accepted, and simply gets no callbacks.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment does not call an activity it is no longer attached to.
        mListener = null;
    }

    /**
     * Can be implemented by activities that contain this fragment to
     * receive interactions from this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * One collapsible entry in a nested list: the title is shown as the group row and the details
     * as its only child row.
     */
    class Section {
        String title;
        String details;

        Section(String title, String details) {
            this.title = title;
            this.details = details;
        }
    }

    /**
     * Root level of the list, with one group per category title. Each group's single child view
     * holds a nested list built from that category's sections.
     */
    class RootAdapter extends BaseExpandableListAdapter {
        private Context mContext;
        private List<String> mCategories;
        private HashMap<String, List<Section>> mSections;

        public RootAdapter(Context context, List<String> categories,
                           HashMap<String, List<Section>> sections) {
            mContext = context;
            mCategories = categories;
            mSections = sections;
        }

        @Override
        public int getGroupCount() {
            return mCategories.size();
        }

        @Override
        public int getChildrenCount(final int groupPosition) {
            // Every category has exactly one child, which is the whole nested list of its sections
            // and not one row per section.
            return 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mCategories.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, final int childPosition) {
            // Returns the category's entire section list whatever childPosition is, matching the
            // single child above.
            return mSections.get(mCategories.get(groupPosition));
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are plain positions, which is why hasStableIds returns false.
            return groupPosition;
        }

        @Override
        public long getChildId(final int groupPosition, final int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(final int groupPosition, final boolean isExpanded
                , View convertView, final ViewGroup parent) {
            final String category = mCategories.get(groupPosition);
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (convertView == null)
                convertView = inflater.inflate(R.layout.list_about_root_item, null);

            TextView tvCategory = convertView.findViewById(R.id.textViewCategory);
            ImageView ivArrow = convertView.findViewById(R.id.imageViewArrow);

            tvCategory.setText(category); // Write item's title
            // The arrow is picked again on every redraw from isExpanded, pointing down when the
            // group is open and right when it is closed.
            ivArrow.setImageDrawable(AppCompatResources.getDrawable(mContext, isExpanded
                    ? R.drawable.ic_arrow_down : R.drawable.ic_arrow_right)); // Set item's arrow

            return convertView;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition
                , final boolean lastChild, View convertView, final ViewGroup parent) {
            // Looks up the category title first and then its section list.
            final List<Section> sections = mSections.get(mCategories.get(groupPosition));
            LayoutInflater inflater = (LayoutInflater)mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (convertView == null)
                convertView = inflater.inflate(R.layout.list_about_root_item_details, null);

            HeimdalInnerExpandableListView elvSections = convertView
                    .findViewById(R.id.expandableListViewAboutSections);

            // A new InnerAdapter is set on every bind, recycled views included, so the nested list
            // always shows this group's sections and not those of the group the view last showed.
            elvSections.setAdapter(new InnerAdapter(mContext, sections));

            return convertView;
        }

        @Override
        public boolean isChildSelectable(final int groupPosition, final int childPosition) {
            // The child row holding the nested list reports itself selectable.
            return true;
        }
    }

    /**
     * Second level of the list: one group per Section, each with one child that shows the
     * section's details.
     */
    class InnerAdapter extends BaseExpandableListAdapter {
        private Context mContext;
        private List<Section> mSections;

        public InnerAdapter(Context context, List<Section> sections) {
            mContext = context;
            mSections = sections;
        }

        @Override
        public int getGroupCount() {
            return mSections.size();
        }

        @Override
        public int getChildrenCount(final int groupPosition) {
            // Exactly one child per section, the block of details text.
            return 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mSections.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, final int childPosition) {
            // Returns the same Section as getGroup. The child view reads its details and the group
            // view reads its title.
            return mSections.get(groupPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(final int groupPosition, final int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(final int groupPosition, final boolean isExpanded
                , View convertView, final ViewGroup parent) {
            final Section section = mSections.get(groupPosition);
            LayoutInflater inflater = (LayoutInflater)mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (convertView == null)
                convertView = inflater.inflate(R.layout.list_about_inner_item, null);

            TextView tvTitle = convertView.findViewById(R.id.textViewSectionTitle);
            ImageView ivArrow = convertView.findViewById(R.id.imageViewArrow);

            tvTitle.setText(section.title); // Write item's title
            ivArrow.setImageDrawable(AppCompatResources.getDrawable(mContext, isExpanded
                    ? R.drawable.ic_arrow_down : R.drawable.ic_arrow_right)); // Set item's arrow

            return convertView;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition
                , final boolean lastChild, View convertView, final ViewGroup parent) {
            final Section section = mSections.get(groupPosition);
            LayoutInflater inflater = (LayoutInflater)mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (convertView == null)
                convertView = inflater.inflate(R.layout.list_about_inner_item_details, null);

            TextView tvDetails = convertView.findViewById(R.id.textViewSectionDetails);

            tvDetails.setText(section.details); // Write item's details

            return convertView;
        }

        @Override
        public boolean isChildSelectable(final int groupPosition, final int childPosition) {
            // Detail rows are plain text and are not selectable.
            return false;
        }
    }
}
