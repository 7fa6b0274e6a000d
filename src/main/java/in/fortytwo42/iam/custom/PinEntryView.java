package in.fortytwo42.iam.custom;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Six PIN cells over one plain EditText that holds the digits: each cell shows a dot per digit,
 * the next cell to fill is highlighted, and the listener hears the PIN at its sixth character.
 */
public class PinEntryView extends LinearLayout {
    private static final int PIN_LENGTH = 6;
    private final EditText editText;
    private final TextView[] cells = new TextView[PIN_LENGTH];
    private OnPinEnteredListener onPinEnteredListener;

    public interface OnPinEnteredListener {
        void onPinEntered(String pin);
    }

    public PinEntryView(Context context) {
        this(context, null);
    }

    public PinEntryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        editText = new EditText(context);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(PIN_LENGTH)});
        editText.setCursorVisible(false);
        editText.setBackground(null);
        editText.setAlpha(0f);
        addView(editText, new LayoutParams(1, LayoutParams.WRAP_CONTENT));
        int size = (int) (40 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < PIN_LENGTH; i++) {
            cells[i] = new TextView(context);
            cells[i].setGravity(Gravity.CENTER);
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(size / 8, 0, size / 8, 0);
            addView(cells[i], params);
        }
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateCells();
                if (s.length() == PIN_LENGTH && onPinEnteredListener != null) {
                    onPinEnteredListener.onPinEntered(s.toString());
                }
            }
        });
        setOnClickListener(v -> editText.requestFocus());
        updateCells();
    }

    public EditText getEditText() {
        return editText;
    }

    public Editable getText() {
        return editText.getText();
    }

    public void setText(CharSequence text) {
        editText.setText(text);
        editText.setSelection(editText.length());
    }

    public void setOnPinEnteredListener(OnPinEnteredListener listener) {
        onPinEnteredListener = listener;
    }

    /** Shows a dot in each filled cell and highlights the next one to fill. */
    public void updateCells() {
        for (int i = 0; i < PIN_LENGTH; i++) {
            cells[i].setText(i < editText.length() ? "\u25CF" : "");
            highlight(i, i == Math.min(editText.length(), PIN_LENGTH - 1));
        }
    }

    public void highlightFirstCell() {
        editText.requestFocus();
        for (int i = 0; i < PIN_LENGTH; i++) {
            highlight(i, i == 0);
        }
    }

    private void highlight(int cell, boolean on) {
        GradientDrawable border = new GradientDrawable();
        border.setCornerRadius(8);
        border.setStroke(on ? 4 : 2, on ? Color.DKGRAY : Color.LTGRAY);
        cells[cell].setBackground(border);
        cells[cell].setSelected(on);
    }
}
