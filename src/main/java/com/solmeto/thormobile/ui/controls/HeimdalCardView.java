package com.solmeto.thormobile.ui.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;

import com.solmeto.thormobile.R;

/**
 * Custom CardView that makes use of custom attributes (header and details heights,
 * header and details layout resources and animation duration) for displaying an
 * expandable card.
 * <p/>
 * This CardView overrides {@link #setEnabled(boolean)}: when a disabled layout is
 * configured, the card layout and the disabled layout are switched between instead
 * of the default enable/disable behaviour.
 * <p/>
 * There are 2 additional custom attributes for configuring the disabled view layout height
 * and the disabled layout resource.
 */
public class HeimdalCardView extends CardView {

    private LinearLayout mCardLayout = null;
    private View mHeaderView = null;
    private View mDetailsView = null;
    private ImageButton mBtnExpand = null;
    private LinearLayout mCardLayoutDisabled = null;
    private View mDisabledView = null;

    private boolean mIsExpanded = false;
    /**
     * The state last passed to setEnabled while a disabled layout is set.
     */
    private boolean mIsEnabled = true;
    private long mAnimDuration;

    // Custom XML attributes
    private int mHeaderViewHeight, mDetailsViewHeight, mBtnExpandHeight,
            mCardLayoutDisabledHeight;
    private int mCardLayoutHeight;
    private int mHeaderViewRes, mDetailsViewRes, mDisabledViewRes;

    public HeimdalCardView(Context context) {
        this(context, null, 0);
    }

    public HeimdalCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * initView must run before the click listener is attached, because it looks up mBtnExpand.
     * Without attrs, every height, layout resource and the duration stay 0.
     */
    public HeimdalCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initView(context);
        if (attrs != null) {
            initAttributes(context, attrs);
        }

        mBtnExpand.setOnClickListener(view -> {
            // Toggle expansion animation.
            if (mIsExpanded)
                collapse();
            else
                expand();
        });
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.heimdal_cardview, this);
        mBtnExpand = findViewById(R.id.buttonExpand);
        mCardLayout = findViewById(R.id.cardLayout);
        mCardLayoutDisabled = findViewById(R.id.cardLayoutDisabled);
    }

    /**
     * Missing attributes give 0 for heights, 400 ms for the duration and -1 for layouts.
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        // Parse custom attributes.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HeimdalCardView);

        // Resolve animation duration.
        mAnimDuration = a.getInteger(R.styleable.HeimdalCardView_expandDuration, 400);

        // Resolve view heights.
        mHeaderViewHeight = (int) a.getDimension(R.styleable.HeimdalCardView_cardHeaderHeight, 0);
        mDetailsViewHeight = (int) a.getDimension(R.styleable.HeimdalCardView_cardDetailsHeight, 0);
        mBtnExpandHeight = (int) a.getDimension(R.styleable.HeimdalCardView_cardButtonHeight, 0);
        mCardLayoutDisabledHeight = (int) a.getDimension(R.styleable.HeimdalCardView_cardDisabledHeight, 0);

        // Resolve layout resources.
        mHeaderViewRes = a.getResourceId(R.styleable.HeimdalCardView_headerViewLayout, -1);
        mDetailsViewRes = a.getResourceId(R.styleable.HeimdalCardView_detailsViewLayout, -1);
        mDisabledViewRes = a.getResourceId(R.styleable.HeimdalCardView_disabledViewLayout, -1);

        // The collapsed card height leaves out the details, which start at 0. For example, a 56 px
        // header plus a 40 px button gives 96 px.
        mCardLayoutHeight = mHeaderViewHeight + mBtnExpandHeight;

        a.recycle();
    }

    /**
     * This runs after the constructor has read the attributes. The header and details layouts must
     * be set, because inflating the -1 default fails.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Inflate header layout and match its dimens.
        ViewStub stubHeader = findViewById(R.id.cardHeader);
        stubHeader.setLayoutResource(mHeaderViewRes);
        mHeaderView = stubHeader.inflate();
        mHeaderView.getLayoutParams().height = mHeaderViewHeight;

        // Inflate details layout and hide it.
        ViewStub stubDetails = findViewById(R.id.cardDetails);
        stubDetails.setLayoutResource(mDetailsViewRes);
        mDetailsView = stubDetails.inflate();
        // Details start at height 0, so the card starts collapsed, which matches mIsExpanded being
        // false.
        mDetailsView.getLayoutParams().height = 0;

        // Inflate disabled layout if exists.
        if (mDisabledViewRes > -1) {
            // When no disabled layout is set, mDisabledView stays null.
            ViewStub stubDisabled = findViewById(R.id.cardDisabled);
            stubDisabled.setLayoutResource(mDisabledViewRes);
            mDisabledView = stubDisabled.inflate();
            mDisabledView.getLayoutParams().height = mCardLayoutDisabledHeight;
        }

        // Match height dimens.
        mCardLayout.getLayoutParams().height = mCardLayoutHeight;
    }

    /**
     * Overridden base-class method for en/disabling the CardView.
     * <p/>
     * If disabled, the expanded part of the view collapses and a disabled
     * view is shown to prevent user interaction.
     *
     * @param enabled Pass true to enable the CardView. False to disable.
     */
    @Override
    public void setEnabled(boolean enabled) {
        // Disabled overlay isn't set, simply enable/disable view.
        if (mDisabledViewRes == -1) {
            super.setEnabled(enabled);
            return;
        }

        mIsEnabled = enabled;
        // INVISIBLE, not GONE, keeps both layouts taking their space while they are swapped.
        if (enabled) { // Viewing card
            mCardLayout.setVisibility(VISIBLE);
            mCardLayoutDisabled.setVisibility(INVISIBLE);
        } else {       // Viewing disabled view
            // If card details are expanded, run collapse animation first,
            // then swap views.
            if (mIsExpanded) {
                collapse();
                // The swap waits for the collapse to finish, e.g. the default 400 ms plus 50 gives
                // 450 ms. new Handler() binds to the calling thread's Looper, so call this on the
                // UI thread. A card enabled again in the meantime stays shown.
                new Handler().postDelayed(() -> {
                    if (!mIsEnabled) {
                        mCardLayout.setVisibility(INVISIBLE);
                        mCardLayoutDisabled.setVisibility(VISIBLE);
                    }
                }, (mAnimDuration + 50));
            } else {
                mCardLayout.setVisibility(INVISIBLE);
                mCardLayoutDisabled.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * This always waits 400 ms, regardless of mAnimDuration.
     */
    public void setEnabledDelayed(boolean enabled) {
        new Handler().postDelayed(() -> {
            setEnabled(enabled);
        }, 400);
    }

    // Animation-related methods
    private void expand() {
        animateTransition(mCardLayoutHeight, mDetailsViewHeight, AnimationType.EXPAND);
    }

    private void collapse() {
        // The card shrinks from its full height by the details height, back down to
        // mCardLayoutHeight.
        animateTransition(mCardLayoutHeight + mDetailsViewHeight, mDetailsViewHeight, AnimationType.COLLAPSE);
    }

    /**
     * Helper method for cardview expand/collapse animations.
     *
     * @param startHeight The height at which the CardView will start animating.
     * @param distance    The additional distance that the CardView will animate.
     * @param type        The animation type from the {@link AnimationType} nested class.
     */
    private void animateTransition(final int startHeight, final int distance, final int type) {
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Animate card height.
                mCardLayout.requestLayout();
                // This runs each frame with interpolatedTime going from 0 to 1. For example,
                // expanding from 96 by 120 gives 156 at 0.5. The new height is picked up on the
                // layout pass that requestLayout schedules.
                mCardLayout.getLayoutParams().height = type == AnimationType.EXPAND ?
                        (int) (startHeight + distance * interpolatedTime) :
                        (int) (startHeight - distance * interpolatedTime);

                // Animate details height simultaneously.
                mDetailsView.requestLayout();
                // The details grow from 0, or shrink to 0, in step with the card.
                mDetailsView.getLayoutParams().height = type == AnimationType.EXPAND ?
                        (int) (0.0f + mDetailsViewHeight * interpolatedTime) :
                        (int) (mDetailsViewHeight - mDetailsViewHeight * interpolatedTime);
            }

            // This tells the framework that the animation changes the card's bounds.
            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setDuration(mAnimDuration);

        // Animate the expand/collapse button.
        Animation btnAnim = AnimationUtils.loadAnimation(getContext(),
                type == AnimationType.EXPAND ? R.anim.rotate_clockwise_180 : R.anim.rotate_anticlockwise_180);
        // This keeps the button at its rotated end state; otherwise a view animation snaps back
        // when it ends.
        btnAnim.setFillAfter(true);
        btnAnim.setDuration(mAnimDuration);

        startAnimation(a);
        mBtnExpand.startAnimation(btnAnim);
        // The flag is set when the animation starts, not when it ends. The click listener and
        // setEnabled both read it.
        mIsExpanded = type == AnimationType.EXPAND;
    }

    /**
     * Nested class grouping animation transformation types for
     * expanding and collapsing animations.
     */
    class AnimationType {
        static final int EXPAND = 1;
        static final int COLLAPSE = 2;
    }
}
