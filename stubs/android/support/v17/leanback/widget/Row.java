package android.support.v17.leanback.widget;

/**
 * Replacement for the leanback Row: one row of a details screen.
 */
public class Row {
}
