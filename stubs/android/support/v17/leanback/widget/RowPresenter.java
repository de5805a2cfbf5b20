package android.support.v17.leanback.widget;

import android.support.v17.leanback.app.DetailsFragment;
import android.view.View;
import android.view.ViewGroup;

/**
 * Replacement for the leanback RowPresenter: a presenter of whole rows, whose view holder knows
 * where item selections go.
 */
public abstract class RowPresenter extends Presenter {

    public static class ViewHolder extends Presenter.ViewHolder {
        private DetailsFragment mSelectionSource;

        public ViewHolder(View view) {
            super(view);
        }

        public void setSelectionSource(DetailsFragment fragment) {
            mSelectionSource = fragment;
        }

        void notifySelected(Object item, Row row) {
            if (mSelectionSource != null && mSelectionSource.getOnItemViewSelectedListener() != null) {
                mSelectionSource.getOnItemViewSelectedListener().onItemSelected(null, item, this, row);
            }
        }
    }

    protected abstract ViewHolder createRowViewHolder(ViewGroup parent);

    protected void onBindRowViewHolder(ViewHolder viewHolder, Object item) {
    }

    /**
     * Unlike leanback, which can wrap the row view in a header container view holder, this stub
     * hands back the row view holder just as it was created.
     */
    @Override
    public final Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        return createRowViewHolder(parent);
    }

    @Override
    public final void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        onBindRowViewHolder((ViewHolder) viewHolder, item);
    }
}
