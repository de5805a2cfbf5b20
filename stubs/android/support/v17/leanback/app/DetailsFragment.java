package android.support.v17.leanback.app;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v17.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import android.support.v17.leanback.widget.ObjectAdapter;
import android.support.v17.leanback.widget.OnItemViewSelectedListener;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.RowPresenter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Replacement for the leanback DetailsFragment (no registry serves leanback-v17 in a form this
 * build can use): shows each row of its adapter through the presenter the adapter picks for it,
 * with plain Android views.
 */
public class DetailsFragment extends Fragment {

    private ObjectAdapter mAdapter;
    private OnItemViewSelectedListener mOnItemViewSelectedListener;
    private LinearLayout mRowsView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRowsView = new LinearLayout(getActivity());
        mRowsView.setOrientation(LinearLayout.VERTICAL);
        showRows();
        return mRowsView;
    }

    /**
     * Unlike leanback, whose setAdapter calls setupDetailsOverviewRowPresenter for such
     * presenters, this one never does.
     */
    public void setAdapter(ObjectAdapter adapter) {
        mAdapter = adapter;
        showRows();
    }

    /**
     * Hook to set up the presenter of the details overview row.
     */
    protected void setupDetailsOverviewRowPresenter(FullWidthDetailsOverviewRowPresenter presenter) {
    }

    public void setOnItemViewSelectedListener(OnItemViewSelectedListener listener) {
        mOnItemViewSelectedListener = listener;
    }

    private void showRows() {
        if (mRowsView == null || mAdapter == null) {
            return;
        }
        mRowsView.removeAllViews();
        for (int i = 0; i < mAdapter.size(); i++) {
            Object row = mAdapter.get(i);
            Presenter presenter = mAdapter.getPresenter(row);
            Presenter.ViewHolder holder = presenter.onCreateViewHolder(mRowsView);
            if (holder instanceof RowPresenter.ViewHolder) {
                ((RowPresenter.ViewHolder) holder).setSelectionSource(this);
            }
            presenter.onBindViewHolder(holder, row);
            mRowsView.addView(holder.view);
        }
    }

    /**
     * The listener set now, read when an item is selected, since the app sets it after the
     * adapter.
     */
    public OnItemViewSelectedListener getOnItemViewSelectedListener() {
        return mOnItemViewSelectedListener;
    }
}
