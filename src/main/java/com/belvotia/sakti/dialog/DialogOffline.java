package com.belvotia.sakti.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.belvotia.sakti.R;

/**
 * Non-cancellable notice shown when there is no connection. Its only button is Exit, which
 * reports to the listener.
 */
public class DialogOffline extends Dialog {

    private final OfflineListener offlineListener;

    public DialogOffline(@NonNull Activity activity, OfflineListener offlineListener) {
        super(activity);
        // Back presses and outside taps are ignored, so Exit is the only way out.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        this.offlineListener = offlineListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_offline);

        Button exit = (Button) findViewById(R.id.exit);
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                offlineListener.onExit();
            }
        });
    }

    public interface OfflineListener {
        void onExit();
    }
}
