/*
 * Shows detected infections in an expandable list and lets the user exclude, delete or uninstall
 * each one. onAttach registers the fragment with the provider's antivirus handler. Infection and
 * resolution callbacks reload the whole list through the view model on an IO thread, then refill
 * the shared mInfections list that the adapter reads by reference. Each group row has one detail
 * child whose buttons start view-model actions or a system uninstall. The uninstall result comes
 * back through onActivityResult, which uses the app id and name saved by the click, and every
 * subscription goes into one CompositeDisposable disposed in onDestroy.
 */
package com.solmeto.thormobile.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;

import com.solmeto.thormobile.R;
import com.solmeto.thormobile.comproot.Provider;
import com.solmeto.thormobile.domain.antivirus.enums.AVFileType;
import com.solmeto.thormobile.domain.antivirus.ui.InfectionModel;
import com.solmeto.thormobile.domain.licensing.LicenseInfo;
import com.solmeto.thormobile.domain.listeners.IAntivirusListener;
import com.solmeto.thormobile.helpers.DateFormatter;
import com.solmeto.thormobile.helpers.Logger;
import com.solmeto.thormobile.ui.viewmodels.VigilanceViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to antivirus events; the hosting activity must implement OnFragmentInteractionListener,
 * or onAttach throws.
 */
public class InfectionsFragment extends VigilanceFragment implements IAntivirusListener
{
    /**
     * Provider singleton used for the license lookup in init and for registering with the
     * antivirus handler.
     */
    private Provider mProvider = Provider.getInstance();
    private OnFragmentInteractionListener mListener;
    /**
     * Collects every Rx subscription started here so onDestroy can dispose them in one call; once
     * it is disposed, any later add disposes the new subscription at once.
     */
    private final CompositeDisposable mDisposable = new CompositeDisposable();
    private VigilanceViewModel mVigilanceViewModel;

    private Context mContext;
    private TextView mTvInfectionsCount;
    /**
     * The adapter holds this same instance, so reloads clear and refill it in place; assigning a
     * new list to the field would leave the adapter on the old one.
     */
    private List<InfectionModel> mInfections = new ArrayList<>();
    private ExpandableListView mElvInfections;
    private InfectionsAdapter mInfectionsAdapter;
    /**
     * True for a corporate license; set once in init and read by getChildView to disable the
     * exclude and delete buttons.
     */
    private boolean mIsCorp;
    /**
     * Request code that onActivityResult matches to pick out results of the uninstall activity
     * started from a detail row.
     */
    private final int UNISTALL_REQUEST_CODE = 1015;
    /**
     * Name and id of the app whose uninstall was last started, set by the click handler before
     * startActivityForResult and read when the result arrives; only one pending uninstall is
     * tracked, so a second click overwrites the first.
     */
    private String mUninstalledAppName;
    private String mUninstalledAppId;

    /**
     * Implemented by the host activity so the fragment can mark its navigation menu item as
     * checked.
     */
    public interface OnFragmentInteractionListener
    {
        void onCheckMenuItem(int itemId);
    }

    /**
     * Builds the view and binds the adapter to mInfections, then checks the menu item and runs
     * init, which does the first load. The view model is fetched here, so onInfectionFound does
     * nothing before this method runs.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = super.inflate(R.layout.fragment_infections, inflater, container, savedInstanceState);

        mContext = view.getContext();
        mVigilanceViewModel = ViewModelProviders.of(this).get(VigilanceViewModel.class);
        mTvInfectionsCount = view.findViewById(R.id.textViewInfectionsCount);
        mElvInfections = view.findViewById(R.id.expandableListViewInfections);
        mInfectionsAdapter = new InfectionsAdapter(mContext, mInfections);
        mElvInfections.setAdapter(mInfectionsAdapter);

        // mListener was set in onAttach, which runs before onCreateView, so the host can be
        // notified here.
        checkMenuItem(R.string.nav_infections_title);
        init();

        return view;
    }

    /**
     * Registers for antivirus events only after the host passes the listener check; a host without
     * the interface gets a RuntimeException and no registration.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener)
        {
            mListener = (OnFragmentInteractionListener) context;
            mProvider.antivirusHandler.addListener(this);
        }
        else
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Cancels pending loads, excludes, deletes and uninstall-result calls so their callbacks
        // stop touching views once the fragment is gone.
        mDisposable.dispose();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mListener = null;
        // Pairs with addListener in onAttach so antivirus events stop reaching a detached
        // fragment.
        mProvider.antivirusHandler.removeListener(this);
    }

    /**
     * No action when a scan ends; the list is refreshed on infection and resolution events
     * instead.
     */
    @Override
    public void onScanFinished()
    {

    }

    @Override
    public void onInfectionFound()
    {
        // Events between onAttach and onCreateView are dropped; the first load in onCreateView
        // shows their result.
        if (mVigilanceViewModel == null)
            return;

        // Fetches all infections on an IO thread and applies them on the main thread, where the
        // adapter and count view may be touched. The full result replaces the old list, so
        // repeated events give the same state; an error is only logged and the old list stays
        // shown.
        mDisposable.add(
                mVigilanceViewModel.getAllInfections()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe
                        (
                                infections ->
                                {
                                    mInfections.clear();
                                    mInfections.addAll(infections);
                                    mInfectionsAdapter.notifyDataSetChanged();
                                    // Shows the size of the list just loaded, e.g. three records
                                    // display "3".
                                    mTvInfectionsCount.setText(Integer.toString(infections.size()));
                                },
                                error -> { Logger.debug(error.getMessage()); }
                        )
        );
    }

    /**
     * A change in how an infection was resolved reloads the full list, the same way a new
     * infection does.
     */
    @Override
    public void onResolutionChanged()
    {
        onInfectionFound();
    }

    /**
     * Handles the system uninstall result: RESULT_OK records the saved app id as uninstalled,
     * cancel and RESULT_FIRST_USER each show their own toast, and other result codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == UNISTALL_REQUEST_CODE)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // Records the uninstall through the view model off the main thread; the success
                // toast uses the app name that was saved with the id at click time.
                mDisposable.add(
                        mVigilanceViewModel.setUninstalledInfection(mUninstalledAppId)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe
                                (
                                        () -> { Toast.makeText(mContext, mUninstalledAppName + " " + mContext.getString(R.string.toast_uninstalled), Toast.LENGTH_SHORT).show(); },
                                        error ->
                                        {
                                            Logger.debug(error.getMessage());
                                            Toast.makeText(mContext, mContext.getString(R.string.toast_delete_failed), Toast.LENGTH_SHORT).show();
                                        }
                                )
                );
            }
            else if (resultCode == Activity.RESULT_CANCELED)
                Toast.makeText(mContext, mContext.getString(R.string.toast_uninstall_canceled), Toast.LENGTH_SHORT).show();
            else if (resultCode == Activity.RESULT_FIRST_USER)
                Toast.makeText(mContext, mContext.getString(R.string.toast_uninstall_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the license once to fix mIsCorp before the list is first drawn, then does the initial
     * load; a null license counts as non-corporate.
     */
    private void init()
    {
        LicenseInfo license = mProvider.getLicense();
        // License type 400 is the corporate license
        mIsCorp = license != null && license.type == 400;
        onInfectionFound();
    }

    /**
     * Forwards only while attached, since mListener is null after onDetach.
     */
    private void checkMenuItem(int itemId)
    {
        if (mListener != null)
            mListener.onCheckMenuItem(itemId);
    }

    /**
     * One group per infection, each with exactly one detail child. The adapter reads the
     * fragment's mInfections list directly, so changes show only when the fragment calls
     * notifyDataSetChanged.
     */
    class InfectionsAdapter extends BaseExpandableListAdapter
    {
        private Context mContext;
        private List<InfectionModel> mInfectionModels;

        InfectionsAdapter(Context context, List<InfectionModel> infections)
        {
            mContext = context;
            mInfectionModels = infections;
        }

        @Override
        public int getGroupCount()
        {
            return mInfectionModels.size();
        }

        @Override
        public int getChildrenCount(int groupPosition)
        {
            // Every infection expands into a single detail row.
            return 1;
        }

        @Override
        public Object getGroup(int groupPosition)
        {
            return mInfectionModels.get(groupPosition);
        }

        /**
         * The single child stands for the same infection as its group.
         */
        @Override
        public Object getChild(int groupPosition, int childPosition)
        {
            return mInfectionModels.get(groupPosition);
        }

        /**
         * Group ids come from the infection id, which is what lets hasStableIds report true.
         */
        @Override
        public long getGroupId(int groupPosition)
        {
            return mInfectionModels.get(groupPosition).id;
        }

        /**
         * With one child per group, childPosition and so this id are 0.
         */
        @Override
        public long getChildId(int groupPosition, int childPosition)
        {
            return childPosition;
        }

        @Override
        public boolean hasStableIds()
        {
            return true;
        }

        /**
         * Reuses convertView when the list supplies one and inflates the row layout otherwise; the
         * arrow points down when the group is expanded and right when collapsed.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
        {
            InfectionModel infectionModel = mInfectionModels.get(groupPosition);

            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_infections_item, null);
            }

            TextView textViewFileName = convertView.findViewById(R.id.textViewFile);
            TextView textViewDate = convertView.findViewById(R.id.textViewDate);
            ImageView imageViewArrow = convertView.findViewById(R.id.imageViewArrow);

            textViewFileName.setText(infectionModel.fileName);
            textViewDate.setText(DateFormatter.formatDate(infectionModel.timestamp));
            imageViewArrow.setImageDrawable(ContextCompat.getDrawable(mContext, isExpanded ? R.drawable.ic_arrow_down : R.drawable.ic_arrow_right));

            return convertView;
        }

        /**
         * Fills the detail row for the given infection and wires its buttons. Rows are recycled,
         * so listeners are set on each call to capture the infection currently shown.
         */
        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
        {
            final InfectionModel infectionModel = mInfectionModels.get(groupPosition);

            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_infections_item_details, null);
            }

            TextView textViewFileName = convertView.findViewById(R.id.textViewFile);
            TextView textViewThreatName = convertView.findViewById(R.id.textViewThreat);
            TextView textViewThreatType = convertView.findViewById(R.id.textViewThreatType);
            TextView textViewDate = convertView.findViewById(R.id.textViewDate);
            Button buttonExclude = convertView.findViewById(R.id.buttonExclude);
            Button buttonDelete = convertView.findViewById(R.id.buttonDelete);

            textViewThreatName.setText(infectionModel.threatName);
            textViewThreatType.setText(infectionModel.threatType);
            textViewDate.setText(DateFormatter.formatDateTime(infectionModel.timestamp));

            // File type AndroidApp marks an installed app, which is uninstalled rather than deleted
            if (infectionModel.fileType == AVFileType.AndroidApp)
            {
                // For an app, filePath is shown as the file name and is also used as the package
                // name in the uninstall intent.
                textViewFileName.setText(infectionModel.filePath);
                buttonDelete.setText(R.string.button_uninstall);
            }
            else
            {
                textViewFileName.setText(infectionModel.fileName);
                buttonDelete.setText(R.string.button_delete);
            }

            // Under a corporate license both actions are disabled and no listeners are attached.
            if(mIsCorp)
            {
                buttonExclude.setEnabled(false);
                buttonDelete.setEnabled(false);
            }
            else
            {
                buttonExclude.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Excludes the infection by its GUID off the main thread and confirms with
                        // a toast; a failure is only logged.
                        mDisposable.add(
                                mVigilanceViewModel.excludeInfection(infectionModel.infectionGuid)
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe
                                        (
                                                () -> { Toast.makeText(mContext, infectionModel.fileName + " " + mContext.getString(R.string.toast_excluded), Toast.LENGTH_SHORT).show(); },
                                                error -> { Logger.debug(error.getMessage()); }
                                        )
                        );
                    }
                });

                if (infectionModel.fileType == AVFileType.AndroidApp)
                {
                    buttonDelete.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            try
                            {
                                // Stored before launching so onActivityResult knows which app the
                                // result refers to.
                                mUninstalledAppId = infectionModel.infectionGuid;
                                mUninstalledAppName = infectionModel.fileName;
                                Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
                                // filePath serves as the package name and forms a package: URI for
                                // the uninstaller.
                                intent.setData(Uri.parse("package:" + infectionModel.filePath));
                                // Asks the uninstaller to report its outcome back through
                                // onActivityResult.
                                intent.putExtra(Intent.EXTRA_RETURN_RESULT,true);
                                startActivityForResult(intent, UNISTALL_REQUEST_CODE);
                            }
                            catch (Exception error)
                            {
                                // Any exception while starting the uninstall, such as no activity
                                // handling the intent, is logged and reported with a failure
                                // toast.
                                Logger.debug(error.getMessage());
                                Toast.makeText(mContext, mContext.getString(R.string.toast_uninstall_failed), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
                else
                {
                    buttonDelete.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // Deletes the file by GUID and path off the main thread; success and
                            // failure each show their own toast.
                            mDisposable.add(
                                    mVigilanceViewModel.deleteInfection(infectionModel.infectionGuid, infectionModel.filePath)
                                            .subscribeOn(Schedulers.io())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe
                                            (
                                                    () -> { Toast.makeText(mContext, infectionModel.fileName + " " + mContext.getString(R.string.toast_deleted), Toast.LENGTH_SHORT).show(); },
                                                    error ->
                                                    {
                                                        Logger.debug(error.getMessage());
                                                        Toast.makeText(mContext, mContext.getString(R.string.toast_delete_failed), Toast.LENGTH_SHORT).show();
                                                    }
                                            )
                            );
                        }
                    });
                }
            }

            return convertView;
        }

        /**
         * Child rows aren't selectable; their buttons handle all interaction.
         */
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            return false;
        }
    }
}
