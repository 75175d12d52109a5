/*
 * Turns a list of NavigationDrawerItem objects into drawer rows, using two row layouts: one for
 * category headers and one for menu entries. getView sets each row's name, icon, text color and
 * click handler. A click on an enabled entry first notifies the registered OnMenuItemClickListener
 * and then, for checkable items, calls setCheckedMenuItem. That method stores the new checked
 * position and calls notifyDataSetChanged, so the redraw paints only that row with the highlight
 * color. The list is kept by reference, so changes made to it elsewhere appear only after the list
 * is redrawn.
 */
package com.solmeto.thormobile.ui.controls.HeimdalNavigationDrawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solmeto.thormobile.R;

import java.util.List;

public class NavigationDrawerAdapter extends BaseAdapter {
    Context mContext;
    List<NavigationDrawerItem> mNavigationDrawerItems;
    int mTransparentColor;
    int mHighlightColor;
    int mEnabledColor;
    int mDisabledColor;
    OnMenuItemClickListener mOnMenuItemClickListener;
    /**
     * Position painted with mHighlightColor. The constructor sets it to -1, which matches no row,
     * so nothing is highlighted until setCheckedMenuItem is called.
     */
    int mCheckedMenuItem;
    /**
     * Previously highlighted position. -1 means none.
     */
    int mUncheckedMenuItem;

    public interface OnMenuItemClickListener {
        void onMenuItemClick(NavigationDrawerItem navigationDrawerItem);
    }

    public NavigationDrawerAdapter(Context context, List<NavigationDrawerItem> navigationDrawerItems) {
        mContext = context;
        mNavigationDrawerItems = navigationDrawerItems;
        mCheckedMenuItem = -1;
        mUncheckedMenuItem = -1;
        // All four colors are resolved once here rather than on every getView call.
        mTransparentColor = mContext.getColor(android.R.color.transparent);
        mHighlightColor = mContext.getColor(R.color.colorBlueF5);
        mEnabledColor = mContext.getColor(R.color.colorGrey4D);
        mDisabledColor = mContext.getColor(R.color.colorGrey4D_50p);
    }

    @Override
    public int getCount() {
        return mNavigationDrawerItems.size();
    }

    @Override
    public NavigationDrawerItem getItem(int position) {
        return mNavigationDrawerItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must agree with getItemViewType, which only returns 0 or 1, so the list only offers a
        // recycled view that was inflated from the same kind of layout.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).isCategory ? 1 : 0;
    }

    @Override
    public boolean isEnabled(int position) {
        // Category items built with the one-argument constructor keep isEnabled at false, so
        // header rows are never enabled.
        NavigationDrawerItem navigationDrawerItem = mNavigationDrawerItems.get(position);

        return navigationDrawerItem.isEnabled;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final NavigationDrawerItem navigationDrawerItem = getItem(position);
        LayoutInflater inflater = (LayoutInflater)mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A recycled view is reused as it is. This only works because the view-type split
        // guarantees that convertView came from the layout for this item's kind.
        convertView = convertView != null ? convertView:
                navigationDrawerItem.isCategory
                    ? inflater.inflate(R.layout.navigation_drawer_category, parent, false)
                    : inflater.inflate(R.layout.navigation_drawer_item, parent, false);

        TextView tvName = convertView.findViewById(R.id.textViewName);
        tvName.setText(navigationDrawerItem.name);

        // Category rows get only their name, with no icon, color or click handler.
        if (!navigationDrawerItem.isCategory) {
            ImageView ivIcon = convertView.findViewById(R.id.imageViewIcon);
            if (navigationDrawerItem.isEnabled) {
                tvName.setTextColor(mEnabledColor);
                ivIcon.setImageResource(navigationDrawerItem.icon);
                // The lambda captures the position and item of this bind, and the next bind of the
                // row replaces it.
                convertView.setOnClickListener(view -> {
                    if (mOnMenuItemClickListener != null)
                        mOnMenuItemClickListener.onMenuItemClick(navigationDrawerItem);
                    // The listener is notified before the highlight moves, so the listener still
                    // sees the old checked position.
                    if (navigationDrawerItem.isCheckable)
                        setCheckedMenuItem(position);
                });
            }
            else {
                tvName.setTextColor(mDisabledColor);
                // Falls back to the normal icon when disabledIcon is 0, the value the
                // three-argument constructor stores.
                ivIcon.setImageResource(navigationDrawerItem.disabledIcon != 0
                        ? navigationDrawerItem.disabledIcon : navigationDrawerItem.icon);
                // Clears any handler left on a recycled row by an enabled item.
                convertView.setOnClickListener(null);
            }
        }

        // Highlights the checked row and resets every other row, since a recycled row may still
        // carry the highlight of another position.
        if (position == mCheckedMenuItem)
            convertView.setBackgroundColor(mHighlightColor);
        else
            convertView.setBackgroundColor(mTransparentColor);

        return convertView;
    }

    /**
     * Does nothing if the position is already checked. Otherwise it remembers the old position and
     * redraws the list, which moves the highlight.
     */
    public void setCheckedMenuItem(int position) {
        if (position != mCheckedMenuItem) {
            // For example, checking row 3 while row 1 is checked leaves mUncheckedMenuItem at 1
            // and mCheckedMenuItem at 3.
            mUncheckedMenuItem = mCheckedMenuItem;
            mCheckedMenuItem = position;
            // Redraws the visible rows, so the old row falls into the transparent branch of
            // getView and the new row gets the highlight.
            notifyDataSetChanged();
        }
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        mOnMenuItemClickListener = onMenuItemClickListener;
    }
}
