package com.garlatra.helpers;

import android.text.TextWatcher;

/**
 * A TextWatcher for callers that only react once the text has changed: subclasses implement
 * afterTextChanged alone.
 */
public abstract class TextWatcherAfterTextChangedOnly implements TextWatcher {

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Only afterTextChanged is of interest.
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        // Only afterTextChanged is of interest.
    }
}
