package com.elvalio.itelmobiledialer.util;

import android.content.Context;

public class TextFormatter {

    /**
     * What a message body shows in a list row: the text itself, or nothing for no body.
     */
    public static CharSequence format(Context context, String text) {
        return text == null ? "" : text;
    }
}
