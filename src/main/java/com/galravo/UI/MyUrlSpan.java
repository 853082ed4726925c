/*
 * Turns an HTML string into text whose links are bold and send clicks to a caller-supplied
 * callback instead of the default URL handling. getSpanned parses the HTML and keeps only its
 * plain text. It then re-adds each link range with a bold style and a MyUrlSpan that carries the
 * same URL. onClick passes the view and the span to the callback.
 */
package com.galravo.UI;

import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.View;

import com.galravo.utils.VayoLog;

import java.util.Objects;
import java.util.logging.Level;

public class MyUrlSpan extends URLSpan {
    public static interface ICallBack{
        public void onClickListener(View view, MyUrlSpan span);
    }
    private final ICallBack iCallBack;
    public MyUrlSpan(String url, ICallBack iCallBack) {
        super(url);
        this.iCallBack = iCallBack;
        Objects.requireNonNull(iCallBack,"Callback can't be null");
    }

    public static Spanned getSpanned(String str, ICallBack iCallBack){
        Spanned spanned = Html.fromHtml(str);
        // Only the plain text is copied, so all other HTML formatting is dropped; the link offsets
        // stay valid because the text is unchanged.
        Spannable spannable = Spannable.Factory.getInstance().newSpannable(spanned.toString());


        try {
            int start, end;
            MyUrlSpan span;
        for (URLSpan ui : spanned.getSpans(0, spannable.length(), URLSpan.class)) {
                start = spanned.getSpanStart(ui);
                end = spanned.getSpanEnd(ui);
            span = new MyUrlSpan(ui.getURL(), iCallBack);
           spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            VayoLog.log(Level.WARNING, span.getURL());
        }
  } catch (Exception e){VayoLog.log(Level.WARNING, "Unable to get spanned", e);}

        return spannable;
    }
    @Override
    public void onClick(View view){
        this.iCallBack.onClickListener(view, this);
    }

}
