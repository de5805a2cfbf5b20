/*
 * Builds the three text views in code with fixed sizes and white text, where leanback inflates its
 * own layout; binding only calls onBindDescription and leaves empty views visible.
 */
package android.support.v17.leanback.widget;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Replacement for the leanback AbstractDetailsDescriptionPresenter: a title, a subtitle and a body
 * text that the subclass fills in onBindDescription.
 */
public abstract class AbstractDetailsDescriptionPresenter extends Presenter {

    public static class ViewHolder extends Presenter.ViewHolder {
        private final TextView mTitle;
        private final TextView mSubtitle;
        private final TextView mBody;

        public ViewHolder(LinearLayout view) {
            super(view);
            mTitle = addText(view, 28);
            mSubtitle = addText(view, 20);
            mBody = addText(view, 16);
        }

        private static TextView addText(LinearLayout view, int size) {
            TextView text = new TextView(view.getContext());
            text.setTextColor(Color.WHITE);
            text.setTextSize(size);
            view.addView(text);
            return text;
        }

        public TextView getTitle() {
            return mTitle;
        }

        public TextView getSubtitle() {
            return mSubtitle;
        }

        public TextView getBody() {
            return mBody;
        }
    }

    @Override
    public final ViewHolder onCreateViewHolder(ViewGroup parent) {
        LinearLayout view = new LinearLayout(parent.getContext());
        view.setOrientation(LinearLayout.VERTICAL);
        view.setPadding(32, 0, 0, 0);
        return new ViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        onBindDescription((ViewHolder) viewHolder, item);
    }

    protected abstract void onBindDescription(ViewHolder vh, Object item);
}
