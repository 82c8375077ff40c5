/*
 * Startup screen that animates the branding in, then runs a fixed chain of gates before opening
 * MainPage: network check, devSakti check, storage permissions, overlay permission, remote
 * configuration and, when the stored token type is 1, a token fetch. Each gate calls the next one
 * only on success. On failure, showDialog offers exit and, depending on a type code, a retry that
 * re-enters the failed step. Network replies arrive through Retrofit callbacks, so dialogs are
 * shown only while the activity is alive. goToMainPage finishes this screen so it cannot be
 * returned to.
 */
package com.belvotia.sakti.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvotia.sakti.R;
import com.belvotia.sakti.dialog.DialogOverlay;
import com.belvotia.sakti.network.NetInterceptor;
import com.belvotia.sakti.network.NetInterface;
import com.belvotia.sakti.network.NetUtils;
import com.belvotia.sakti.network.VevoSakti;
import com.belvotia.sakti.utils.JUtils;
import com.belvotia.sakti.utils.Loading;
import com.belvotia.sakti.utils.Preference;

import java.util.TreeMap;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

@SuppressWarnings("FieldCanBeLocal")
public class SplashScreen extends ActivityHeader {

    private NetUtils netUtils;
    private VevoSakti vevoSakti;
    private Preference preference;
    private JUtils jUtils;
    private Resources resources;
    private ImageView progressBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash_screen);

        resources = getResources();

        ImageView logo = (ImageView) findViewById(R.id.logo);
        // Made fully opaque so the logo shows during its slide, unlike the other views, which
        // start from alpha 0 in showAnim.
        logo.setAlpha(1f);

        Animation anim = AnimationUtils.loadAnimation(this, R.anim.translate_top_to_center);
        logo.startAnimation(anim);

        vevoSakti = new VevoSakti(this);
        netUtils = new NetUtils(this);
        preference = new Preference(this);
        jUtils = new JUtils();

        TextView appName = (TextView) findViewById(R.id.appName);
        progressBar = (ImageView) findViewById(R.id.progressBar);
        Loading loading = new Loading(progressBar);
        loading.show();

        TextView version = (TextView) findViewById(R.id.version);

        version.setText(resources.getString(R.string.version, resources.getString(R.string.app_name), "1.0"));

        // The name and spinner start fading in at 1700 ms and the version at 2500 ms. With 500 ms
        // durations the version finishes last, at 3000 ms, and its end triggers the startup
        // checks.
        showAnim(appName, 1700).start();
        showAnim(progressBar, 1700).start();

        ObjectAnimator objectAnimator = showAnim(version, 2500);
        objectAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The offline and unauthorized dialogs use type 0, which offers only exit.
                if (!netUtils.isOnline()) {
                    showDialog(resources.getString(R.string.noinet), 0);
                } else if (!vevoSakti.devSakti()) {
                    showDialog(resources.getString(R.string.unautorized), 0);
                } else {
                    requestPermission();
                }
                super.onAnimationEnd(animation);
            }
        });
        objectAnimator.start();
    }

    private void requestPermission() {
        // checkSelfPermission returns 0 for granted and -1 for denied, so the sum is 0 only when
        // both are granted: one denial gives -1 and two give -2. Below API 23 this check is
        // skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) +
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Code 112 is the one onRequestPermissionsResult inspects.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE}, 112);
        } else {
            requestOverlay();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean error = false;
        // Only code 112 is inspected. Other codes, and an empty result array, leave error false
        // and continue to the overlay step. The first denial shows a type 1 dialog whose retry
        // asks again.
        switch (requestCode) {
            case 112:
                if (grantResults.length > 0) {
                    for (int grantResult : grantResults) {
                        if (grantResult == PackageManager.PERMISSION_DENIED) {
                            error = true;
                            showDialog(resources.getString(R.string.permission_rejected), 1);
                            break;
                        }
                    }
                }
                break;
        }

        if (!error) {
            requestOverlay();
        }
    }

    /**
     * Where overlays are not yet allowed, DialogOverlay appears first: closing it exits, and
     * allowing opens the system settings page. Otherwise the configuration loads straight away.
     */
    private void requestOverlay(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            DialogOverlay dialogOverlay = new DialogOverlay(this, new DialogOverlay.OverlayListener() {
                @Override
                public void onClose() {
                    exit();
                }

                @Override
                public void onAllow() {
                    overLayPermission();
                }
            });
            dialogOverlay.show();
        } else {
            appConfig();
        }
    }

    private void overLayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            // Opens the overlay settings for this package; the result comes back on code 2084.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, 2084);
        } else {
            appConfig();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The settings screen's result code is not used; canDrawOverlays is queried again to learn
        // the outcome. A refusal shows a type 3 dialog that retries requestOverlay.
        if (requestCode == 2084) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this))
                appConfig();
            else {
                showDialog(resources.getString(R.string.overlay_rejected), 3);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    private void appConfig() {
        // Seconds since the epoch, for example 1234567 ms gives "1234". The same string is both
        // signed and sent alongside its signature.
        String unixTime = String.valueOf(System.currentTimeMillis() / 1000L);
        String signature = vevoSakti.sign(unixTime);

        // Entries keyed by header names, handed to NetInterceptor: user agent, client version 1
        // and the package name.
        TreeMap<String, String> params = netUtils.params();
        params.put("User-Agent", netUtils.ua());
        params.put("X-Client-Version", "1");
        params.put("X-Client-Name", getPackageName());

        OkHttpClient.Builder httpClient = netUtils.builder();
        httpClient.addInterceptor(new NetInterceptor(params));

        Retrofit retrofit = netUtils.retrofit(netUtils.configUrl(), httpClient);
        NetInterface netInterface = retrofit.create(NetInterface.class);

        Call<String> call = netInterface.appConfig(signature, unixTime);

        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                // Success needs a non-empty body that parses as JSON and contains admob. Anything
                // else, including a parse error, keeps error true and shows a type 2 dialog that
                // retries appConfig.
                boolean error = true;

                try {

                    String body = netUtils.getBody(response);

                    if (body != null && !body.isEmpty()) {

                        JSONObject json = new JSONObject(body);

                        if (jUtils.has(json, "admob")) {

                            error = false;

                            preference.configuration(json);

                            // Token type 1 needs a token fetched before the main page opens; other
                            // types go straight on.
                            if (preference.tokenType() == 1) {
                                getToken();
                            } else {
                                goToMainPage();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (error) {
                    showDialog(resources.getString(R.string.config_failed), 2);
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                showDialog(resources.getString(R.string.config_failed), 2);
            }
        });

    }

    private void getToken() {
        // The token request posts this form-encoded anonymous grant string to the full endpoint
        // URL.
        String url = "https://accounts.vevo.com/token";
        String postString = "client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET&country=US&grant_type=urn%3Avevo%3Aparams%3Aoauth%3Agrant-type%3Aanonymous&locale=en-US";
        TreeMap<String, String> params = netUtils.params();
        params.put("User-Agent", netUtils.ua());
        OkHttpClient.Builder httpClient = netUtils.builder();
        httpClient.addInterceptor(new NetInterceptor(params));
        Retrofit retrofit = netUtils.retrofit("https://accounts.vevo.com", httpClient);
        NetInterface netInterface = retrofit.create(NetInterface.class);

        Call<String> call = netInterface.post(url, postString);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                // Both access_token and legacy_token must be present, and they are stored together
                // before moving on. Missing fields, a null body or a parse error show a type 4
                // dialog that retries getToken.
                boolean error = true;

                String body = netUtils.getBody(response);

                try {
                    if (body != null) {
                        JSONObject json = new JSONObject(body);

                        if (jUtils.has(json, "access_token") && jUtils.has(json, "legacy_token")) {
                            error = false;
                            preference.updateToken(json.getString("access_token"), json.getString("legacy_token"));
                            goToMainPage();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (error) {
                    showDialog(resources.getString(R.string.get_token_error), 4);
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                showDialog(resources.getString(R.string.get_token_error), 4);
            }
        });
    }

    private void goToMainPage() {
        // Stops the spinner. finish then removes the splash from the back stack, so pressing back
        // in MainPage does not return here.
        progressBar.clearAnimation();

        Intent intent = new Intent(this, MainPage.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        finish();
    }

    /**
     * The type picks the retry action: 1 retries permissions, 2 the configuration, 3 the overlay
     * step and 4 the token. 0 or any other value gives a dialog with exit only.
     */
    private void showDialog(String msg, final int type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);

        builder.setNeutralButton(resources.getString(R.string.exit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                exit();
            }
        });

        switch (type) {
            case 1:
                builder.setPositiveButton(resources.getString(R.string.tryagain), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        requestPermission();
                    }
                });
                break;
            case 2:
                builder.setPositiveButton(resources.getString(R.string.tryagain), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        appConfig();
                    }
                });
                break;
            case 3:
                builder.setPositiveButton(resources.getString(R.string.tryagain), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        requestOverlay();
                    }
                });
                break;
            case 4:
                builder.setPositiveButton(resources.getString(R.string.tryagain), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        getToken();
                    }
                });
                break;
        }

        AlertDialog alert = builder.create();
        // Returning true consumes every key, so the back key cannot dismiss the dialog; back
        // instead calls exit, like the exit button.
        alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    exit();
                }
                return true;
            }
        });

        // Network callbacks can arrive after the activity has finished, and showing a dialog on a
        // finished or destroyed activity fails with a window error.
        if (!isDestroyed() && !isFinishing()) {
            alert.show();
        }
    }

    private ObjectAnimator showAnim(View view, int delay) {
        // Fades a view from transparent to opaque over 500 ms after the given delay; the caller
        // must start the animator.
        ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(view, "alpha", 0.0f, 1.0f);
        alphaAnimation.setStartDelay(delay);
        alphaAnimation.setDuration(500);
        return alphaAnimation;
    }

    @Override
    public void onBackPressed() {
        // Back calls exit() instead of the default finish.
        exit();
    }
}
