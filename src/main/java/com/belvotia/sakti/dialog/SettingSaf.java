/*
 * Shows a fixed help layout whose single OK button only dismisses it; it keeps no state and
 * reports to no listener.
 */
package com.belvotia.sakti.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.belvotia.sakti.R;
import com.belvotia.sakti.activity.Setting;

/**
 * Help text about choosing the download folder, closed with OK.
 */
public class SettingSaf extends Dialog {

    /**
     * Takes the Setting activity rather than any Context, so only that screen can open it.
     */
    public SettingSaf(@NonNull Setting context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_setting_saf);

        Button ok = (Button) findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
