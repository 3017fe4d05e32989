package com.pelrotia.vantop.utils;

import android.text.InputFilter;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.Arrays;

public class EditUtils {

    /**
     * Caps the text at maxLength characters, keeping the filters already set, and adds watcher.
     */
    public static void limitEditTextLength(EditText editText, int maxLength, TextWatcher watcher) {
        InputFilter[] filters = editText.getFilters();
        InputFilter[] all = Arrays.copyOf(filters, filters.length + 1);
        all[filters.length] = new InputFilter.LengthFilter(maxLength);
        editText.setFilters(all);
        editText.addTextChangedListener(watcher);
    }
}
