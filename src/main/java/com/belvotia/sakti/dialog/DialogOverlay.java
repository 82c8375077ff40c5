/*
 * Shows a non-cancellable dialog with a bundled HTML page and two buttons, reporting the user's
 * choice to an OverlayListener. Because back presses and outside taps are disabled in the
 * constructor, close and allow are the user's only ways out, and each dismisses before calling its
 * listener method.
 */
package com.belvotia.sakti.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

import com.belvotia.sakti.R;

public class DialogOverlay extends Dialog {

    private final OverlayListener overlayListener;

    public DialogOverlay(@NonNull Context context, OverlayListener overlayListener) {
        super(context);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        this.overlayListener = overlayListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_overlay);

        WebView webView = (WebView) findViewById(R.id.webview);
        // Overview mode with a wide viewport scales the page to fit the WebView width instead of
        // showing it at its natural size.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.loadUrl("file:///android_asset/html/overlay.html");

        Button close = (Button) findViewById(R.id.close);
        Button allow = (Button) findViewById(R.id.allow);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                overlayListener.onClose();
            }
        });

        allow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                overlayListener.onAllow();
            }
        });
    }

    /**
     * One of the two methods runs whenever the user closes the dialog, since the user has no other
     * way to close it.
     */
    public interface OverlayListener {
        void onClose();

        void onAllow();
    }
}
