package android.support.v17.leanback.widget;

import android.graphics.drawable.Drawable;

/**
 * Replacement for the leanback DetailsOverviewRow: an item with an image and an adapter of actions.
 */
public class DetailsOverviewRow extends Row {

    private final Object mItem;
    private ObjectAdapter mActionsAdapter;
    private Drawable mImageDrawable;
    /**
     * Starts false here, while leanback defaults it to true; these setters also notify no
     * observers.
     */
    private boolean mImageScaleUpAllowed;

    public DetailsOverviewRow(Object item) {
        mItem = item;
    }

    public final Object getItem() {
        return mItem;
    }

    public final void setActionsAdapter(ObjectAdapter adapter) {
        mActionsAdapter = adapter;
    }

    public final ObjectAdapter getActionsAdapter() {
        return mActionsAdapter;
    }

    public final void setImageDrawable(Drawable drawable) {
        mImageDrawable = drawable;
    }

    public final Drawable getImageDrawable() {
        return mImageDrawable;
    }

    public void setImageScaleUpAllowed(boolean allowed) {
        mImageScaleUpAllowed = allowed;
    }

    public boolean isImageScaleUpAllowed() {
        return mImageScaleUpAllowed;
    }
}
