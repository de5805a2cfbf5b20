package android.support.v17.leanback.widget;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Replacement for the leanback DetailsOverviewLogoPresenter: shows the row's image.
 */
public class DetailsOverviewLogoPresenter extends Presenter {

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        ImageView logo = new ImageView(parent.getContext());
        logo.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(logo);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        DetailsOverviewRow row = (DetailsOverviewRow) item;
        ImageView logo = (ImageView) viewHolder.view;
        logo.setScaleType(row.isImageScaleUpAllowed() ? ImageView.ScaleType.FIT_CENTER
                : ImageView.ScaleType.CENTER_INSIDE);
        // Leanback also notifies the row presenter that the logo is bound; this stub does not.
        logo.setImageDrawable(row.getImageDrawable());
    }
}
