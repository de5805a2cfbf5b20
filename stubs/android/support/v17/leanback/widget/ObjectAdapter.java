package android.support.v17.leanback.widget;

/**
 * Replacement for the leanback ObjectAdapter: a list of items and the presenters to show them.
 */
public abstract class ObjectAdapter {

    private ClassPresenterSelector mPresenterSelector;

    public ObjectAdapter() {
    }

    public ObjectAdapter(ClassPresenterSelector presenterSelector) {
        mPresenterSelector = presenterSelector;
    }

    public final Presenter getPresenter(Object item) {
        return mPresenterSelector.getPresenter(item);
    }

    public abstract int size();

    public abstract Object get(int position);
}
