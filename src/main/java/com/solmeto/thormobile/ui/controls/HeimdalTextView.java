package com.solmeto.thormobile.ui.controls;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.TypefaceSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

public class HeimdalTextView extends AppCompatTextView {

    public HeimdalTextView(Context context) {
        super(context);
    }

    public HeimdalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeimdalTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The text is rebuilt from plain text, so spans already on it are dropped. Each substring must
     * occur in the text; otherwise indexOf gives -1 and setSpan throws. A span object covers one
     * range of a text, so each substring gets its own wrapper of the span.
     */
    public void setStyle(TypefaceSpan span, String[] subStrings) {
        String text = getText().toString();
        SpannableString spannableString = new SpannableString(text);
        for (String string : subStrings) {
            int startIndex = text.indexOf(string);
            spannableString.setSpan(CharacterStyle.wrap(span), startIndex, startIndex + string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(spannableString);
    }

    /**
     * clickableSpans needs an entry for each substring. Only the first occurrence of each
     * substring is linked.
     */
    public void setLinks(String[] substr, ClickableSpan[] clickableSpans) {
        String text = getText().toString();
        SpannableString spannableString = new SpannableString(text);
        for (int i = 0; i < substr.length; i++) {
            ClickableSpan span = clickableSpans[i];
            String subStr = substr[i];
            int startIndex = text.indexOf(subStr);
            spannableString.setSpan(span, startIndex, startIndex + subStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // A transparent highlight hides the tap highlight. LinkMovementMethod is what routes taps
        // to the ClickableSpans.
        setHighlightColor(Color.TRANSPARENT);
        setMovementMethod(LinkMovementMethod.getInstance());
        setText(spannableString, TextView.BufferType.SPANNABLE);
    }
}
