package com.velratix.readdekd;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;

/**
 * AutoCompleteTextView with a clear button on the right, shown while it holds text; touching it empties the box.
 */
public class ClearableAutoCompleteTextView extends AutoCompleteTextView {
    private Drawable clearIcon;
    private Drawable rightIcon;     // the right drawable given in XML, shown while the box is empty
    private boolean clearDown;      // a touch started on the clear button

    public ClearableAutoCompleteTextView(Context context) {
        super(context);
        init();
    }

    public ClearableAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClearableAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Read before any text change swaps it, so the XML right drawable can come back when the
        // box is emptied.
        rightIcon = getCompoundDrawables()[2];
        clearIcon = getContext().getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel, null);
        int size = (int) (24 * getResources().getDisplayMetrics().density);
        // setCompoundDrawables draws only drawables with bounds set; the button is 24 dp square.
        clearIcon.setBounds(0, 0, size, size);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateClearButton();
            }
        });
        // Sets the right icon for any text given in XML at construction.
        updateClearButton();
    }

    /** True while the clear button is shown. */
    public boolean isClearButtonShown() {
        return getCompoundDrawables()[2] == clearIcon;
    }

    private void updateClearButton() {
        Drawable[] d = getCompoundDrawables();
        Drawable right = length() > 0 ? clearIcon : rightIcon;
        // Changed only when it differs, to avoid a relayout on every keystroke.
        if (d[2] != right) setCompoundDrawables(d[0], d[1], right, d[3]);
    }

    /** True when x falls on the clear button (the right padding area that holds it). */
    private boolean onClearButton(float x) {
        // The right compound padding covers the drawable and its padding, so the whole strip to
        // the right edge counts.
        return isClearButtonShown() && x >= getWidth() - getCompoundPaddingRight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Decided on DOWN and kept for the whole gesture, so a touch that starts on the button
        // never reaches the text or the drop-down.
        if (action == MotionEvent.ACTION_DOWN) clearDown = onClearButton(event.getX());
        if (clearDown) {
            if (action == MotionEvent.ACTION_UP) {
                clearDown = false;
                // Clears only when the finger is lifted still on the button; sliding off and
                // lifting does nothing.
                if (onClearButton(event.getX())) setText("");
            } else if (action == MotionEvent.ACTION_CANCEL) {
                clearDown = false;
            }
            // Every event of a gesture that started on the button is consumed here.
            return true;
        }
        return super.onTouchEvent(event);
    }
}
