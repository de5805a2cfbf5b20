package android.support.v17.leanback.widget;

/**
 * Replacement for the leanback Action: an id and the label its button shows.
 */
public class Action {

    private final long mId;
    private final CharSequence mLabel1;

    public Action(long id, CharSequence label1) {
        mId = id;
        mLabel1 = label1;
    }

    public final long getId() {
        return mId;
    }

    public final CharSequence getLabel1() {
        return mLabel1;
    }
}
