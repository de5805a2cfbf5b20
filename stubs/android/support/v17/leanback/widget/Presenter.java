package android.support.v17.leanback.widget;

import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

/**
 * Replacement for the leanback Presenter: creates a view for an item and binds the item to it.
 */
public abstract class Presenter {

    private final Map<Class<?>, Object> mFacets = new HashMap<>();

    public static class ViewHolder {
        public final View view;

        public ViewHolder(View view) {
            this.view = view;
        }
    }

    public abstract ViewHolder onCreateViewHolder(ViewGroup parent);

    public abstract void onBindViewHolder(ViewHolder viewHolder, Object item);

    public final void setFacet(Class<?> facetClass, Object facet) {
        mFacets.put(facetClass, facet);
    }
}
