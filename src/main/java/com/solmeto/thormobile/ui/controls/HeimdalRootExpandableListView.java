package com.solmeto.thormobile.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/**
 * A special extension for the default {@link android.widget.ExpandableListView}
 * which restricts expanding more than one group.
 */
public class HeimdalRootExpandableListView extends ExpandableListView {

    public HeimdalRootExpandableListView(Context context) {
        this(context, null);
    }

    public HeimdalRootExpandableListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HeimdalRootExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Restricts expanding more than one group at a time.
        setOnGroupExpandListener(new OnGroupExpandListener() {

            // This is -1 until a group has been expanded.
            int previousPosition = -1;

            @Override
            public void onGroupExpand(int groupPosition) {
                // The guard skips the first expansion, when no group is open yet. Expanding the
                // same group again never collapses it.
                if (groupPosition != previousPosition && previousPosition >= 0)
                    collapseGroup(previousPosition);

                previousPosition = groupPosition;
            }
        });
    }
}
