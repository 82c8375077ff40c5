/*
 * Decides in its constructor whether to show the prompt from two Preference values, and each of
 * its three buttons writes one of those values back before dismissing. Rate and never clear the
 * show flag, so the check fails on every later construction. Later resets the stored time, so the
 * interval starts over from that tap.
 */
package com.belvotia.sakti.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.belvotia.sakti.R;
import com.belvotia.sakti.utils.Preference;

/**
 * Rate prompt. Everything happens in the constructor: the dialog shows itself only while rateshow
 * is true and at least INTERVAL has passed since ratetime (seeded at the first start, reset by
 * "later").
 */
public class RateMe extends Dialog {

    // Three days, in milliseconds.
    private static final long INTERVAL = 3L * 24 * 60 * 60 * 1000;

    private final Activity activity;
    private final Preference preference;

    /**
     * Callers only construct it. show() is called from here, so when the check passes, onCreate
     * builds the views inside this constructor call.
     */
    public RateMe(@NonNull Activity activity) {
        super(activity);
        this.activity = activity;
        this.preference = new Preference(activity);

        // Example: with ratetime set at time t and the flag still true, a construction at t plus
        // two days shows nothing, and one at t plus three days or later shows the prompt.
        if (preference.getRateShow() && System.currentTimeMillis() - preference.getRateTime() >= INTERVAL) {
            show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_rate_me);

        TextView title = (TextView) findViewById(R.id.title);
        // The title string takes the app name as its format argument.
        title.setText(activity.getResources().getString(R.string.rate_me_title, activity.getResources().getString(R.string.app_name)));
        Button rate = (Button) findViewById(R.id.rate);
        Button later = (Button) findViewById(R.id.later);
        Button never = (Button) findViewById(R.id.never);

        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once the store page is opened the prompt is not shown again.
                preference.updateRateShow(false);
                // Only a store app handles the market scheme. Where none is installed,
                // startActivity throws ActivityNotFoundException, which is caught, so the flag
                // stays cleared and the dialog still closes.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                dismiss();
            }
        });

        later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preference.updateRateTime();
                dismiss();
            }
        });

        never.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preference.updateRateShow(false);
                dismiss();
            }
        });
    }
}
