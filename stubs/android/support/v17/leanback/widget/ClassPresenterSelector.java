package android.support.v17.leanback.widget;

import java.util.HashMap;
import java.util.Map;

/**
 * Replacement for the leanback ClassPresenterSelector: picks a presenter by the item's class.
 */
public final class ClassPresenterSelector {

    private final Map<Class<?>, Presenter> mClassMap = new HashMap<>();

    public ClassPresenterSelector addClassPresenter(Class<?> cls, Presenter presenter) {
        mClassMap.put(cls, presenter);
        return this;
    }

    public Presenter getPresenter(Object item) {
        // Exact class only; leanback also tries superclasses.
        return mClassMap.get(item.getClass());
    }
}
