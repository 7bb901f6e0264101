package com.velratix.readdekd;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.List;

/**
 * ExpandableListView whose groups can open and close with a short fade and slide of their child rows.
 */
public class AnimatedExpandableListView extends ExpandableListView {
    /**
     * Length of each row animation, in milliseconds.
     */
    private static final long DURATION = 250;

    public AnimatedExpandableListView(Context context) {
        super(context);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Expands the group at once, then fades and slides its visible child rows in after the next
     * layout. Returns what expandGroup returns (false when it was already expanded).
     */
    public boolean expandGroupWithAnimation(final int groupPos) {
        boolean done = expandGroup(groupPos);
        if (done) {
            final ViewTreeObserver vto = getViewTreeObserver();
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The observer captured when the listener was added may have died since (a
                    // view can get a new observer after re-attaching), and removing from a dead
                    // one throws, so the current one is used then.
                    ViewTreeObserver o = vto.isAlive() ? vto : getViewTreeObserver();
                    // The listener is removed first so the animation starts only on the first draw
                    // after expanding, not on every frame.
                    o.removeOnPreDrawListener(this);
                    // At pre-draw the new child rows are laid out, so childRows can find them; -1
                    // means no group is collapsed at the end.
                    animateRows(childRows(groupPos), true, -1);
                    return true;
                }
            });
        }
        return done;
    }

    /**
     * Fades and slides the group's visible child rows out, then collapses it. With no visible
     * child row (not laid out, or scrolled away) it collapses at once. Returns true when the
     * group was expanded.
     */
    public boolean collapseGroupWithAnimation(int groupPos) {
        if (!isGroupExpanded(groupPos)) return false;
        List<View> rows = childRows(groupPos);
        // Without a window there is nothing to show, so the group collapses at once instead of
        // waiting on an animation.
        if (rows.isEmpty() || getWindowToken() == null) {
            collapseGroup(groupPos);
        } else {
            animateRows(rows, false, groupPos);
        }
        return true;
    }

    /** The child rows of groupPos that are on screen now. */
    private List<View> childRows(int groupPos) {
        List<View> rows = new ArrayList<View>();
        int first = getFirstVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            // first + i turns the i-th on-screen view into its flat list position.
            long packed = getExpandableListPosition(first + i);
            if (getPackedPositionType(packed) == PACKED_POSITION_TYPE_CHILD
                    && getPackedPositionGroup(packed) == groupPos) {
                rows.add(getChildAt(i));
            }
        }
        return rows;
    }

    /**
     * Runs one animator over the rows. Rows always end with alpha 1 and no translation (they may be
     * reused); when collapseGroup >= 0 that group is collapsed at the end.
     */
    private void animateRows(final List<View> rows, final boolean in, final int collapseGroup) {
        if (rows.isEmpty()) return;
        if (in) {
            // Rows start hidden so they do not flash at full opacity before the animator's first
            // update.
            for (View v : rows) v.setAlpha(0f);
        }
        ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(DURATION);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (Float) animation.getAnimatedValue();
                float shown = in ? f : 1f - f;
                for (View v : rows) {
                    v.setAlpha(shown);
                    // A hidden row sits half its height above its place: for a 100 px row at shown
                    // 0.5, 25 px up.
                    v.setTranslationY(-(1f - shown) * v.getHeight() / 2f);
                }
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The list recycles row views, so each one is put back to its resting state
                // whatever way the animation went.
                for (View v : rows) {
                    v.setAlpha(1f);
                    v.setTranslationY(0f);
                }
                // The collapse comes after the reset, so rows reused by the collapsed layout are
                // not left faded or shifted.
                if (collapseGroup >= 0) collapseGroup(collapseGroup);
            }
        });
        anim.start();
    }

    /**
     * Adapter for AnimatedExpandableListView: subclasses give the child rows through
     * getRealChildView and getRealChildrenCount.
     */
    public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

        public abstract View getRealChildView(int groupPosition, int childPosition,
                                              boolean isLastChild, View convertView, ViewGroup parent);

        public abstract int getRealChildrenCount(int groupPosition);

        /**
         * Final, so child views and counts always come from the Real methods.
         */
        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                       View convertView, ViewGroup parent) {
            return getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
        }

        @Override
        public final int getChildrenCount(int groupPosition) {
            return getRealChildrenCount(groupPosition);
        }
    }
}
