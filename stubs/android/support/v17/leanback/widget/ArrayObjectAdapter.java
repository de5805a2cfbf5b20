package android.support.v17.leanback.widget;

import java.util.ArrayList;
import java.util.List;

/**
 * Replacement for the leanback ArrayObjectAdapter: an ObjectAdapter over a list.
 */
public class ArrayObjectAdapter extends ObjectAdapter {

    private final List<Object> mItems = new ArrayList<>();

    public ArrayObjectAdapter(ClassPresenterSelector presenterSelector) {
        super(presenterSelector);
    }

    public void add(int index, Object item) {
        // Unlike leanback, adding here notifies no observers of the insertion.
        mItems.add(index, item);
    }

    @Override
    public int size() {
        return mItems.size();
    }

    @Override
    public Object get(int position) {
        return mItems.get(position);
    }
}
