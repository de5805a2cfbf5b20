package android.support.v17.leanback.widget;

/**
 * Replacement for the leanback OnItemViewSelectedListener.
 */
public interface OnItemViewSelectedListener {
    void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
            RowPresenter.ViewHolder rowViewHolder, Row row);
}
