/*
 * Keeps only the digits after each edit and writes back their grouped form from S.getdecformat.
 */
package com.fendelin.giftgift.classes;

import android.text.Editable;
import android.text.TextWatcher;

/** Rewrites the typed amount with thousands separators (1,250,000) as the user types. */
public class CurrencyTextWatcher implements TextWatcher {
    private boolean editing;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // s.replace triggers afterTextChanged again; the flag makes that nested call return at
        // once.
        if (editing)
            return;
        editing = true;
        // Typing 5 after 1,250 gives 1,2505, which becomes 12505 and then 12,505; an empty field
        // stays empty.
        String digits = s.toString().replaceAll("[^0-9]", "");
        s.replace(0, s.length(), S.getdecformat(digits));
        editing = false;
    }
}
