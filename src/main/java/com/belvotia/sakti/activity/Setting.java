/*
 * Lets the user choose where downloads are saved, which player opens media and which token source
 * is used, and writes each choice to Preference. With no network, onCreate shows only the offline
 * dialog and skips the ads, the folder text and the change and help buttons, but it binds the
 * player and token radio groups either way. A folder change goes to the system document-tree
 * picker, or on older systems or when launching that picker throws, to a directory chooser
 * activity. onActivityResult then stores either a plain path or a tree URI string. A token change
 * runs getToken, which registers a VevoUtils listener before it starts the request.
 */
package com.belvotia.sakti.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.belvotia.sakti.R;
import com.belvotia.sakti.dialog.DialogOffline;
import com.belvotia.sakti.dialog.SettingSaf;
import com.belvotia.sakti.network.NetUtils;
import com.belvotia.sakti.utils.FileUtils;
import com.belvotia.sakti.utils.Loading;
import com.belvotia.sakti.utils.Preference;
import com.belvotia.sakti.utils.VevoUtils;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;
import net.rdrei.android.dirchooser.DirectoryChooserConfig;

@SuppressWarnings({"FieldCanBeLocal", "ConstantConditions"})
public class Setting extends ActivityHeader {

    // Request code for the directory chooser. onActivityResult tests only this code and treats any
    // other request that returns RESULT_OK as a document-tree pick.
    private static final int REQUEST_DIRECTORY = 0;
    // Kept so the anonymous listeners can pass the activity, since inside them this refers to the
    // listener.
    private Setting context;
    private Preference preference;
    private FileUtils fileUtils;
    private Resources res;
    private RadioGroup radioToken;
    private TextView savefolder;
    private VevoUtils vevoUtils;
    private Loading loading;

    // Request code for the document-tree picker. It is never compared directly, because the result
    // branch is chosen by testing REQUEST_DIRECTORY.
    private static final int READ_REQUEST_CODE = 42;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setting);

        context = this;
        res = getResources();

        preference = new Preference(this);
        fileUtils = new FileUtils(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionbar = getSupportActionBar();

        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setDisplayShowHomeEnabled(true);
        }

        NetUtils netUtils = new NetUtils(this);
        vevoUtils = new VevoUtils(this);

        LinearLayout adView = (LinearLayout) findViewById(R.id.adView);
        ImageView progressBar = (ImageView) findViewById(R.id.progressBar);
        loading = new Loading(progressBar);

        Button buttonChange = (Button) findViewById(R.id.buttonChange);
        Button buttonHelp = (Button) findViewById(R.id.buttonHelp);
        savefolder = (TextView) findViewById(R.id.saveFolder);
        radioToken = (RadioGroup) findViewById(R.id.radioToken);
        RadioGroup radioPlayer = (RadioGroup) findViewById(R.id.radioPlayer);
        TextView kitkatWarning = (TextView) findViewById(R.id.kitkatWarning);

        DialogOffline dialogOffline = new DialogOffline(this, new DialogOffline.OfflineListener() {
            @Override
            public void onExit() {
            }
        });

        // When offline only the dialog appears, so the save folder text, the KitKat warning and
        // both button listeners are not set up.
        if (!netUtils.isOnline()) {
            dialogOffline.show();
        } else {

            adSakti.smartBanner(adView);
            adSakti.getInterstitial();

            String savePath = preference.getSavePath();

            savefolder.setText(savePath);

            // This is an exact match, so the warning shows on API 19 only and on no earlier or
            // later level.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                kitkatWarning.setVisibility(View.VISIBLE);
            }

            buttonChange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any exception from starting the picker, for example when no activity handles
                    // ACTION_OPEN_DOCUMENT_TREE, falls back to the directory chooser.
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            startActivityForResult(intent, READ_REQUEST_CODE);
                        } else {
                            generalFolder();
                        }
                    } catch (Exception e) {
                        generalFolder();
                    }
                }
            });

            buttonHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SettingSaf settingSaf = new SettingSaf(context);
                    settingSaf.show();
                }
            });

        }

        ((RadioButton) radioPlayer.getChildAt(preference.getVideoPlayer())).setChecked(true);

        // The stored player index selects a child by position, so the children must stay in the
        // order videoActivity, videoPopUp, audioPopUp to match the values 0, 1 and 2 written
        // below. The initial check is applied before this listener is attached, so it writes
        // nothing.
        radioPlayer.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioPlayer, int resId) {
                switch (resId) {
                    case R.id.videoActivity:
                        preference.setVideoPlayer(0);
                        break;
                    case R.id.videoPopUp:
                        preference.setVideoPlayer(1);
                        break;
                    case R.id.audioPopUp:
                        preference.setVideoPlayer(2);
                        break;
                }
            }
        });

        ((RadioButton) radioToken.getChildAt(preference.tokenType())).setChecked(true);

        // The same positional rule applies here: child 0 is us and child 1 is network, matching
        // token types 0 and 1.
        radioToken.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioToken, int resId) {
                // Checking the stored type again, as a failed fetch does, fetches nothing.
                switch (resId) {
                    case R.id.us:
                        if (preference.tokenType() != 0) getToken(0);
                        break;
                    case R.id.network:
                        if (preference.tokenType() != 1) getToken(1);
                        break;
                }
            }
        });
    }

    // Shows the loader, installs the reply handler on vevoUtils, then starts the US update for
    // type 0 or the local update for type 1. Any other type starts no request and leaves the
    // loader showing.
    private void getToken(final int type) {
        loading.show();
        vevoUtils.setTokenListener(new VevoUtils.TokenListener() {
            @Override
            public void onResponse(int tokenType, int code) {
                loading.hide();
                // Code 0 is a failed update: a message names the source and the radio reverts to
                // the type still stored. Code 1 stores the new type and checks its button. Any
                // other code only hides the loader.
                switch (code) {
                    case 0:
                        if (tokenType == 0) {
                            showInfo(res.getString(R.string.setting_update_token_failed, res.getString(R.string.setting_us)));
                        } else {
                            showInfo(res.getString(R.string.setting_update_token_failed, res.getString(R.string.setting_network)));
                        }

                        ((RadioButton) radioToken.getChildAt(preference.tokenType())).setChecked(true);
                        break;
                    case 1:
                        if (tokenType == 0) {
                            ((RadioButton) radioToken.getChildAt(0)).setChecked(true);
                            preference.updateTokenType(0);
                            showInfo(res.getString(R.string.setting_update_token_success, res.getString(R.string.setting_us)));
                        } else {
                            preference.updateTokenType(1);
                            ((RadioButton) radioToken.getChildAt(1)).setChecked(true);
                            showInfo(res.getString(R.string.setting_update_token_success, res.getString(R.string.setting_network)));
                        }
                        break;
                }
            }
        });

        // The listener is set above first so that the reply to this request reaches it.
        switch (type) {
            case 0:
                vevoUtils.updateUsToken();
                break;
            case 1:
                vevoUtils.updateLocalToken();
                break;
        }
    }

    // Fallback picker for filesystem paths. The chooser proposes a new folder named after the app,
    // lets that name be edited, and accepts read-only folders, which onActivityResult then rejects
    // through fileUtils.writable.
    private void generalFolder() {

        final Intent intent = new Intent(this, DirectoryChooserActivity.class);

        final DirectoryChooserConfig config = DirectoryChooserConfig.builder()
                .newDirectoryName(res.getString(R.string.app_name))
                .allowReadOnlyDirectory(true)
                .allowNewDirectoryNameModification(true)
                .build();

        intent.putExtra(DirectoryChooserActivity.EXTRA_CONFIG, config);

        startActivityForResult(intent, REQUEST_DIRECTORY);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent readData) {
        super.onActivityResult(requestCode, resultCode, readData);
        if (requestCode == REQUEST_DIRECTORY) {
            // A path is saved only when the chooser reports a selection and the folder passes the
            // write test. Otherwise a toast names the rejected path and the old setting stays.
            if (resultCode == DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED) {
                final String selectedPath = readData.getStringExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR);

                if (fileUtils.writable(selectedPath)) {
                    savefolder.setText(selectedPath);
                    // The flag is false here for a plain path and true on the tree-URI branch
                    // below.
                    preference.updateSavePath(selectedPath, false);
                } else {
                    Toast.makeText(context, res.getString(R.string.setting_writable_failed, selectedPath), Toast.LENGTH_LONG).show();
                }
            }
        } else if (resultCode == RESULT_OK) {
            Uri treeUri = readData.getData();
            int takeFlags = readData.getFlags();
            // Keeps only the read and write grant bits of the returned intent's flags, because
            // takePersistableUriPermission accepts only those. For example, read|write plus
            // unrelated flags becomes read|write.
            takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Makes the grant survive process restarts, so the stored URI string stays usable
                // later.
                getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
            }

            String uriString = treeUri.toString();

            savefolder.setText(uriString);
            preference.updateSavePath(uriString, true);
        }
    }

    private void showInfo(final String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBackPressed() {
        // When showInterstitial returns true the activity is left open here. Only a false return
        // finishes it with the slide-out animation.
        if (!adSakti.showInterstitial()) {
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {

        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // Up navigation follows the same rule as the back button.
                if (!adSakti.showInterstitial()) {
                    finish();
                    overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                }
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }
}
