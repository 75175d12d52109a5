/*
 * Provides static helpers for styling text in views, and none of them keep state. Two methods
 * return spans that the caller attaches to spannable text. One span forces a family in a given
 * style, and the other is a clickable link that reports clicks to a Listener. The two underline
 * overloads change a view's paint flags directly.
 */
package com.solmeto.thormobile.helpers;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solmeto.thormobile.R;

public class ViewHelper {

    /**
     * The span draws and measures its text with the family in the given style. A plain
     * TypefaceSpan of the family would keep the style the text already has.
     */
    public static TypefaceSpan createTypefaceSpan(String typeface, int textStyle) {
        // The styled Typeface is resolved once here, so the anonymous span reuses the same object
        // on every draw and measure pass.
        Typeface styledTypeface = Typeface.create(typeface, textStyle);

        return new TypefaceSpan(typeface) {
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setTypeface(styledTypeface);
            }

            @Override
            public void updateMeasureState(TextPaint paint) {
                paint.setTypeface(styledTypeface);
            }
        };
    }

    /**
     * Clicks go to the listener's onLinkClick. When drawing, super applies the default link paint
     * first, and the next two lines then override it, so the underline is removed and the resource
     * colour is used. Moving those lines before super would let the default link style win.
     */
    public static ClickableSpan createClickableSpan(Context context, Listener listener) {
        return new ClickableSpan() {
            @Override
            public void onClick(View view) {
                listener.onLinkClick();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.setColor(context.getColor(R.color.colorBlue26));
            }
        };
    }

    public static void formatUnderline(TextView textView) {
        // OR-ing in the flag keeps any other paint flags already set, and repeated calls change
        // nothing further.
        textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    public static void formatUnderline(Button button) {
        button.setPaintFlags(button.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    public interface Listener {
        void onLinkClick();
    }
}
