package com.dorrovia.android.itelmobile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

/**
 * A Spinner that shows a ComboBoxAdapter, whose row 0 stands for "nothing selected". Selections
 * and the item-selected listener speak in indexes of the wrapped adapter's items, -1 for none.
 * Selecting the nothing row reaches the listener as onNothingSelected.
 */
public class ComboBox extends Spinner {

    public ComboBox(Context context) {
        super(context);
    }

    public ComboBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ComboBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @param index the item index in the wrapped adapter; -1 selects the nothing row.
     */
    public void setComboBoxSelection(int index) {
        setSelection(index + 1);
    }

    /**
     * @return the selected item index in the wrapped adapter, or -1 when nothing is selected.
     */
    public int getComboBoxSelection() {
        return Math.max(-1, getSelectedItemPosition() - 1);
    }

    @Override
    public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
        if (listener == null) {
            super.setOnItemSelectedListener(null);
            return;
        }
        super.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    listener.onNothingSelected(parent);
                } else {
                    listener.onItemSelected(parent, view, position - 1, id);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                listener.onNothingSelected(parent);
            }
        });
    }
}
