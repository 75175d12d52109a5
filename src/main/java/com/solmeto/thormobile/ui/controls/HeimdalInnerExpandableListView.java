package com.solmeto.thormobile.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/**
 * A special extension for the default {@link android.widget.ExpandableListView}
 * which overrides onMeasure() method to receive all the collection's content
 * as a whole and behave as an inner ListView to prevent the nested scrolling effect.
 */
public class HeimdalInnerExpandableListView extends ExpandableListView {

    public HeimdalInnerExpandableListView(Context context) {
        this(context, null);
    }

    public HeimdalInnerExpandableListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HeimdalInnerExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Restricts expanding more than one group at a time.
        setOnGroupExpandListener(new OnGroupExpandListener() {

            // This is -1 until a group has been expanded.
            int previousPosition = -1;

            @Override
            public void onGroupExpand(int groupPosition) {
                if (groupPosition != previousPosition)
                    collapseGroup(previousPosition);

                previousPosition = groupPosition;
            }
        });
    }

    /**
     * AT_MOST with a very large bound lets the list measure all its rows and take its full content
     * height. The enclosing scroll view then scrolls instead of the list.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Create a new Y specification:
        int newHeightSpec = MeasureSpec.makeMeasureSpec(999999, MeasureSpec.AT_MOST);

        // Apply the new spec.
        super.onMeasure(widthMeasureSpec, newHeightSpec);
    }
}
