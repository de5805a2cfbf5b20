package android.support.v17.leanback.widget;

/**
 * Replacement for the leanback ItemAlignmentFacet: keeps the alignment it is given (focus
 * alignment has nothing to do on the plain views of these replacements).
 */
public final class ItemAlignmentFacet {

    private ItemAlignmentDef[] mAlignmentDefs;

    public static class ItemAlignmentDef {
        private int mViewId;
        private int mOffset;
        private float mOffsetPercent;

        public final void setItemAlignmentViewId(int viewId) {
            mViewId = viewId;
        }

        public final void setItemAlignmentOffset(int offset) {
            mOffset = offset;
        }

        public final void setItemAlignmentOffsetPercent(float percent) {
            mOffsetPercent = percent;
        }
    }

    public void setAlignmentDefs(ItemAlignmentDef[] defs) {
        // Leanback rejects a null or empty array with IllegalArgumentException; this stub keeps
        // whatever it is given.
        mAlignmentDefs = defs;
    }
}
