/*
 * Lays out the row as nested LinearLayouts with one plain Button per action, where leanback uses
 * its own layout and a horizontal grid of action views.
 */
package android.support.v17.leanback.widget;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Replacement for the leanback FullWidthDetailsOverviewRowPresenter: lays out the row's logo, its
 * description and one button per action on plain Android views.
 */
public class FullWidthDetailsOverviewRowPresenter extends RowPresenter {

    public static final int ALIGN_MODE_MIDDLE = 1;
    public static final int STATE_HALF = 0;

    private final Presenter mDetailsPresenter;
    private final DetailsOverviewLogoPresenter mLogoPresenter;
    private int mBackgroundColor = Color.TRANSPARENT;
    private int mActionsBackgroundColor = Color.TRANSPARENT;
    private int mAlignmentMode;
    private OnActionClickedListener mOnActionClickedListener;

    public class ViewHolder extends RowPresenter.ViewHolder {
        final Presenter.ViewHolder mLogoViewHolder;
        final Presenter.ViewHolder mDetailsViewHolder;
        final LinearLayout mActionsView;

        ViewHolder(LinearLayout view, LinearLayout overview, LinearLayout actions) {
            super(view);
            mLogoViewHolder = mLogoPresenter.onCreateViewHolder(overview);
            mDetailsViewHolder = mDetailsPresenter.onCreateViewHolder(overview);
            mActionsView = actions;
            overview.addView(mLogoViewHolder.view);
            overview.addView(mDetailsViewHolder.view);
        }

        public final Presenter.ViewHolder getLogoViewHolder() {
            return mLogoViewHolder;
        }
    }

    public FullWidthDetailsOverviewRowPresenter(Presenter detailsPresenter,
            DetailsOverviewLogoPresenter logoPresenter) {
        mDetailsPresenter = detailsPresenter;
        mLogoPresenter = logoPresenter;
    }

    public final void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    public final void setActionsBackgroundColor(int color) {
        mActionsBackgroundColor = color;
    }

    public final void setAlignmentMode(int alignmentMode) {
        // Stored but never read, unlike leanback, which aligns logo and description by this mode.
        mAlignmentMode = alignmentMode;
    }

    public void setOnActionClickedListener(OnActionClickedListener listener) {
        mOnActionClickedListener = listener;
    }

    @Override
    protected RowPresenter.ViewHolder createRowViewHolder(ViewGroup parent) {
        LinearLayout view = new LinearLayout(parent.getContext());
        view.setOrientation(LinearLayout.VERTICAL);
        view.setBackgroundColor(mBackgroundColor);
        LinearLayout overview = new LinearLayout(parent.getContext());
        overview.setPadding(48, 48, 48, 24);
        LinearLayout actions = new LinearLayout(parent.getContext());
        actions.setBackgroundColor(mActionsBackgroundColor);
        actions.setPadding(48, 24, 48, 48);
        view.addView(overview);
        view.addView(actions);
        return new ViewHolder(view, overview, actions);
    }

    @Override
    protected void onBindRowViewHolder(RowPresenter.ViewHolder holder, Object item) {
        final ViewHolder viewHolder = (ViewHolder) holder;
        final DetailsOverviewRow row = (DetailsOverviewRow) item;
        mLogoPresenter.onBindViewHolder(viewHolder.mLogoViewHolder, row);
        onLayoutLogo(viewHolder, STATE_HALF, true);
        mDetailsPresenter.onBindViewHolder(viewHolder.mDetailsViewHolder, row.getItem());
        viewHolder.mActionsView.removeAllViews();
        ObjectAdapter actions = row.getActionsAdapter();
        for (int i = 0; i < actions.size(); i++) {
            final Action action = (Action) actions.get(i);
            Button button = new Button(viewHolder.view.getContext());
            button.setText(action.getLabel1());
            button.setFocusable(true);
            button.setOnClickListener(v -> {
                if (mOnActionClickedListener != null) {
                    mOnActionClickedListener.onActionClicked(action);
                }
            });
            button.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    viewHolder.notifySelected(action, row);
                }
            });
            viewHolder.mActionsView.addView(button);
        }
    }

    /**
     * Empty here, whereas leanback's default positions the logo for the given state.
     */
    protected void onLayoutLogo(ViewHolder viewHolder, int oldState, boolean logoChanged) {
    }
}
