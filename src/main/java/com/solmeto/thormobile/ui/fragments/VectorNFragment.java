/*
 * Lists VectorN detections as an expandable list and shows a risk level taken from the first
 * detection. The fragment and its inner adapter share one list instance: each reload clears and
 * refills that list, then notifies the adapter. Reloads run when the view is created and whenever
 * the VectorN handler reports new detections, which it can do only while the fragment is attached.
 * The host activity must implement OnFragmentInteractionListener, so it can mark the matching menu
 * item.
 */
package com.solmeto.thormobile.ui.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.lifecycle.ViewModelProviders;

import com.solmeto.thormobile.R;
import com.solmeto.thormobile.comproot.Provider;
import com.solmeto.thormobile.domain.listeners.IVectorNListener;
import com.solmeto.thormobile.domain.vectorn.ui.VectorNModel;
import com.solmeto.thormobile.helpers.DateFormatter;
import com.solmeto.thormobile.helpers.Logger;
import com.solmeto.thormobile.ui.viewmodels.ForesightViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VectorNFragment extends ForesightFragment implements IVectorNListener {

    private Context mContext;
    private ForesightViewModel mForesightViewModel;
    private Provider mProvider = Provider.getInstance();
    private final CompositeDisposable mDisposable = new CompositeDisposable();
    private VectorNAdapter mVectorNAdapter;
    /**
     * Owned by the fragment and passed by reference to the adapter, so changes here are what the
     * adapter shows after notifyDataSetChanged.
     */
    private List<VectorNModel> mVectorNModels = new ArrayList<>();

    private ExpandableListView mElvVectorN;
    private TextView mTvVectorNRiskLevel;

    private OnFragmentInteractionListener mListener;

    public VectorNFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = super.inflate(R.layout.fragment_vectorn, inflater, container, savedInstanceState);

        mContext = view.getContext();

        // Scoped to this fragment, so the same view model is returned across view recreations
        // while the fragment lives.
        mForesightViewModel = ViewModelProviders.of(this).get(ForesightViewModel.class);

        mTvVectorNRiskLevel = view.findViewById(R.id.textViewVectorNRiskLevel);

        mElvVectorN = view.findViewById(R.id.expandableListViewVectorN);
        mVectorNAdapter = new VectorNAdapter(mContext, mVectorNModels);
        mElvVectorN.setAdapter(mVectorNAdapter);

        // onAttach runs before onCreateView, so mListener is already set here.
        checkMenuItem(R.string.nav_vectorN_title);

        init();

        return view;
    }

    @Override
    public void onDetectionsUpdate() {
        // The query runs on the io scheduler, and results are delivered on the main thread because
        // the callback updates views. Each call adds one more subscription to mDisposable, cleared
        // when the view is destroyed.
        mDisposable.add(mForesightViewModel
                .getAllDetections()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(detections -> {

                    // An empty result shows the low-risk string instead of leaving the previous
                    // text in place.
                    if(detections.size() > 0) {
                        VectorNModel vectorNModel = detections.get(0);

                        mTvVectorNRiskLevel.setText(vectorNModel.riskLevel);
                    } else {
                        mTvVectorNRiskLevel.setText(mContext.getString(R.string.vectorNRisk_low));
                    }

                    // The list is refilled in place, not replaced, because the adapter holds this
                    // exact instance.
                    mVectorNModels.clear();
                    mVectorNModels.addAll(detections);
                    mVectorNAdapter.notifyDataSetChanged();
                }, throwable -> {
                    // Errors are only logged; the list and risk text keep their last values.
                    Logger.debug(throwable.getMessage());
                }));
    }

    private void init() {
        onDetectionsUpdate();
    }

    private void checkMenuItem(int menuItemId) {
        if (mListener != null) {
            mListener.onCheckMenuItem(menuItemId);
        }
    }

    /**
     * Throws if the host does not implement the interface; the VectorN listener is registered only
     * once the host is known to implement it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
            mProvider.vectorNHandler.addListener(this);
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Unregisters so the handler stops calling a fragment that has left its host.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        mProvider.vectorNHandler.removeListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pending queries would update the dropped views; init() reloads with the next view.
        mDisposable.clear();
    }

    /**
     * Implemented by the host so it can highlight the menu entry for this screen.
     */
    public interface OnFragmentInteractionListener {
        void onCheckMenuItem(int itemId);
    }

    /**
     * Every detection is one group with exactly one child. The group row shows a short summary,
     * and the child shows the same detection with its count and full date-time.
     */
    class VectorNAdapter extends BaseExpandableListAdapter {
        
        private Context mContext;
        private List<VectorNModel> mVectorNModels;

        public VectorNAdapter(Context context, List<VectorNModel> vectorNListDetails) {
            mContext = context;
            mVectorNModels = vectorNListDetails;
        }

        @Override
        public int getGroupCount() {
            return this.mVectorNModels.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Each detection has one detail row, so every group expands to a single child.
            return 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return this.mVectorNModels.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // The child is the same model as its group; only the layout differs.
            return this.mVectorNModels.get(groupPosition);
        }

        /**
         * Ids come from the model's id, and hasStableIds below reports them as stable, so the list
         * can keep expanded groups matched to their detections across reloads.
         */
        @Override
        public long getGroupId(int groupPosition) {
            return this.mVectorNModels.get(groupPosition).id;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // With a single child per group, this is always 0.
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Recycled rows are reused as given, so every field is set again on each call to clear the
         * values of the last detection shown.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            VectorNModel vectorNItem = (VectorNModel) getGroup(groupPosition);

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_vectorn_item, null);
            }

            TextView textViewPattern = convertView.findViewById(R.id.textViewPattern);
            TextView textViewRiskLevel = convertView.findViewById(R.id.textViewRiskLevel);
            TextView textViewDate = convertView.findViewById(R.id.textViewDate);
            ImageView imageViewArrow = convertView.findViewById(R.id.imageViewArrow);

            textViewPattern.setText(vectorNItem.pattern);
            textViewRiskLevel.setText(vectorNItem.riskLevel);

            textViewDate.setText(DateFormatter.formatDate(vectorNItem.timestamp));

            final Drawable arrowRight = AppCompatResources.getDrawable(mContext, R.drawable.ic_arrow_right);
            final Drawable arrowDown = AppCompatResources.getDrawable(mContext, R.drawable.ic_arrow_down);

            // The arrow points down when the group is expanded and right when it is collapsed.
            final Drawable drawable = isExpanded ? arrowDown : arrowRight;
            imageViewArrow.setImageDrawable(drawable);

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            VectorNModel vectorNItem = (VectorNModel) getGroup(groupPosition);

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_vectorn_item_details, null);
            }

            TextView textViewPattern = convertView.findViewById(R.id.textViewPattern);
            TextView textViewRiskLevel = convertView.findViewById(R.id.textViewRiskLevel);
            TextView textViewCount = convertView.findViewById(R.id.textViewCount);
            TextView textViewDate = convertView.findViewById(R.id.textViewDate);

            textViewPattern.setText(vectorNItem.pattern);
            textViewRiskLevel.setText(vectorNItem.riskLevel);
            // Formatted with Locale.US so the count's digits do not depend on the device locale.
            textViewCount.setText(String.format(Locale.US, "%d", vectorNItem.count));
            textViewDate.setText(DateFormatter.formatDateTime(vectorNItem.timestamp));

            return convertView;
        }

        /**
         * Detail rows only show information and cannot be selected.
         */
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }
    }
}
