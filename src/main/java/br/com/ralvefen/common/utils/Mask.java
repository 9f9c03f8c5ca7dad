/*
 * Formats digit input against a pattern by stripping non-digits and refilling the pattern's '#'
 * slots on every text change; unmask recovers the bare digits.
 */
package br.com.ralvefen.common.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Input mask where each '#' takes one typed digit, e.g. "###.###.###-##".
 */
public class Mask {

    public static String unmask(String s) {
        return s.replaceAll("[^0-9]", "");
    }

    public static TextWatcher insert(final String mask, final EditText editText) {
        return new TextWatcher() {
            boolean isUpdating;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (isUpdating)
                    return;
                String digits = unmask(s.toString());
                StringBuilder out = new StringBuilder();
                int i = 0;
                // The loop stops once the digits run out, so trailing literals wait for the next
                // digit: mask ###.### with 1234 gives 123.4, with 123 gives 123.
                for (char m : mask.toCharArray()) {
                    if (i >= digits.length())
                        break;
                    if (m == '#')
                        out.append(digits.charAt(i++));
                    else
                        out.append(m);
                }
                // setText fires onTextChanged again; the flag makes that nested call return at
                // once.
                isUpdating = true;
                editText.setText(out.toString());
                // The caret goes to the end since the rebuilt text can differ in length from what
                // was typed.
                editText.setSelection(out.length());
                isUpdating = false;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }
}
