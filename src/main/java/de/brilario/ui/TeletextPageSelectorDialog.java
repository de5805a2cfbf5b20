/*
 * Dialog with three single-digit pickers for choosing a three-digit teletext page from 100 to 999.
 * Each picker change updates its digit, rebuilds mValue and passes the three digits as strings to
 * the registered listener. setValue works the other way, splitting a page number into digits and
 * positioning the pickers.
 */
package de.brilario.ui;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

public class TeletextPageSelectorDialog extends Dialog implements NumberPicker.OnValueChangeListener {

    private static final String TAG = "TtxPageSelectorDialog";
    private static final int MAX_VALUE = 9;
    private static final int MIN_VALUE = 0;
    /**
     * The first digit starts at 1, so a picked page is never below 100.
     */
    private static final int MIN_VALUE_FIRST = 1;

    public interface OnValueChange {

        /**
         * Receives the hundreds, tens and units digits in that order, each as a decimal string.
         */
        void onValueChange(String first, String second, String third);
    }

    private final Context mContext;

    private final LinearLayout mContainer;

    private final NumberPicker mNumberPicker1;

    private final NumberPicker mNumberPicker2;

    private final NumberPicker mNumberPicker3;

    private OnValueChange mOnValueChange;

    /**
     * Per-digit cache that notifyValueChange combines into mValue.
     */
    private Integer mFirstValue;

    private Integer mSecondValue;

    private Integer mThirdValue;

    private Integer mValue;

    public TeletextPageSelectorDialog(Context context) {
        super(context);
        // Must come before init, which adds the content view; Android rejects window features
        // requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContext = context;
        mContainer = new LinearLayout(mContext);
        mNumberPicker1 = new NumberPicker(mContext);
        mNumberPicker2 = new NumberPicker(mContext);
        mNumberPicker3 = new NumberPicker(mContext);

        init();
    }

    private void init() {
        mContainer.setOrientation(LinearLayout.HORIZONTAL);
        mContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addContentView(mContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mNumberPicker1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mNumberPicker2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mNumberPicker3.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mNumberPicker1.setOnValueChangedListener(this);
        mNumberPicker2.setOnValueChangedListener(this);
        mNumberPicker3.setOnValueChangedListener(this);

        mNumberPicker1.setMinValue(MIN_VALUE_FIRST);
        mNumberPicker1.setMaxValue(MAX_VALUE);
        mNumberPicker2.setMinValue(MIN_VALUE);
        mNumberPicker2.setMaxValue(MAX_VALUE);
        mNumberPicker3.setMinValue(MIN_VALUE);
        mNumberPicker3.setMaxValue(MAX_VALUE);

        mContainer.addView(mNumberPicker1);
        mContainer.addView(mNumberPicker2);
        mContainer.addView(mNumberPicker3);

        // Fills the digit fields so notifyValueChange never unboxes a null, and opens the dialog
        // on page 100.
        setValue(100);
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

        if (picker.equals(mNumberPicker1)) {
            Log.i(TAG, "onValueChange for mNumberPicker1: " + newVal);
            mFirstValue = newVal;
        }
        if (picker.equals(mNumberPicker2)) {
            Log.i(TAG, "onValueChange for mNumberPicker2: " + newVal);
            mSecondValue = newVal;
        }
        if (picker.equals(mNumberPicker3)) {
            Log.i(TAG, "onValueChange for mNumberPicker3: " + newVal);
            mThirdValue = newVal;
        }

        // Runs on every single step of any picker, so the listener may fire several times while
        // one page is entered.
        notifyValueChange();
    } 

    public void setOnValueChange(OnValueChange onValueChange) {
        mOnValueChange = onValueChange;
    }

    public Integer getValue() {
        return mValue;
    }

    /**
     * Values outside 100..999 are ignored and the previous page is kept. For example, 472 splits
     * into 4, (472/10)%10 = 7 and (472%100)%10 = 2. NumberPicker.setValue does not call the change
     * listener, so no callback fires from here.
     */
    public void setValue(int value) {

        if (value < 100 || value > 999) {
            return;
        }

        mValue = value;
        mFirstValue = mValue / 100;
        mSecondValue = (mValue / 10) % 10;
        mThirdValue = (mValue % 100) % 10;

        mNumberPicker1.setValue(mFirstValue);
        mNumberPicker2.setValue(mSecondValue);
        mNumberPicker3.setValue(mThirdValue);
    }

    /**
     * Index 0 is hundreds, 1 is tens and 2 is units; any other index returns "".
     */
    public String getValueByIndex(int i) {

        String value = "";

        switch (i) {

            case 0:
                value = mFirstValue.toString();
                break;

            case 1:
                value = mSecondValue.toString();
                break;

            case 2:
                value = mThirdValue.toString();
                break;
        }

        return value;
    }

    private void notifyValueChange() {

        // Rebuilds the page from the digits; for example, 3, 0, 5 gives 300 + 0 + 5 = 305.
        mValue = 0;
        mValue = mFirstValue * 100;
        mValue += mSecondValue * 10;
        mValue += mThirdValue;

        Log.i(TAG, "notifyValueChange called, new value is: " + mValue);

        if (mOnValueChange != null) {
            mOnValueChange.onValueChange(getValueByIndex(0), getValueByIndex(1), getValueByIndex(2));
        }
    }
}
