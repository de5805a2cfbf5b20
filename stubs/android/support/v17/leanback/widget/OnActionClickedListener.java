package android.support.v17.leanback.widget;

/**
 * Replacement for the leanback OnActionClickedListener.
 */
public interface OnActionClickedListener {
    void onActionClicked(Action action);
}
