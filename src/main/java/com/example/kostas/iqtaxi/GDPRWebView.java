/*
 * A WebView with nothing of its own: each of the three constructors passes its arguments to the
 * matching WebView constructor, so code and layout XML can both build it.
 */
package com.example.kostas.iqtaxi;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The web view that shows the GDPR terms inside GdprDialogFragment.
 */
public class GDPRWebView extends WebView {

    public GDPRWebView(Context context) {
        super(context);
    }

    public GDPRWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GDPRWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
