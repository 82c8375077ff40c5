/*
 * Wraps the app's private SharedPreferences file, named after the package. It holds the save
 * folder, rate prompt timing, feature and ghost flags, tokens, ad unit ids and a few integers. The
 * constructor seeds defaults only for keys not yet stored, so existing values survive each
 * construction. configuration copies values from a JSON object, and the other methods read or
 * write single keys, each writer applying asynchronously. One editor serves every writer of an
 * instance, so puts from one method are committed by whichever apply runs next.
 */
package com.belvotia.sakti.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class Preference {
    private final SharedPreferences sharedPreferences;
    /**
     * Reused for every write; apply commits everything put on it so far.
     */
    private final SharedPreferences.Editor editor;

    public Preference(Context context) {
        this.sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        this.editor = this.sharedPreferences.edit();

        //  Preference first open app
        if (!sharedPreferences.contains("savefolder")) {
            // File download default
            String savepath = "";
            // Seeding uses the public Downloads directory and creates it if absent. If mkdir
            // fails, the stored folder is an empty string rather than missing.
            File downloadfolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            boolean isSuccess = true;
            if (!downloadfolder.exists()) {
                isSuccess = downloadfolder.mkdir();
            }
            if (isSuccess) {
                savepath = downloadfolder.getAbsolutePath();
            }
            this.editor.putString("savefolder", savepath);
        }

        if (!sharedPreferences.contains("treeUri")) {
            this.editor.putBoolean("treeUri", false);
        }

        if (!sharedPreferences.contains("ratetime")) {
            // Stamps the first construction time, which getRateTime later returns.
            Long timenow = System.currentTimeMillis();
            this.editor.putLong("ratetime", timenow);
        }

        if (!sharedPreferences.contains("rateshow")) {
            this.editor.putBoolean("rateshow", true);
        }

        if (!sharedPreferences.contains("features")) {
            this.editor.putBoolean("features", false);
        }

        if (!sharedPreferences.contains("access_token")) {
            this.editor.putString("access_token", "");
        }

        if (!sharedPreferences.contains("legacy_token")) {
            this.editor.putString("legacy_token", "");
        }

        if (!sharedPreferences.contains("video_player")) {
            this.editor.putInt("video_player", 0);
        }

        if (!sharedPreferences.contains("token_type")) {
            this.editor.putInt("token_type", 0);
        }

        if (!sharedPreferences.contains("isGhost")) {
            this.editor.putBoolean("isGhost", false);
        }

        // A single apply commits all seeded defaults together.
        this.editor.apply();
    }

    /**
     * Requires "random_start", "random_finish", "random_selected" and "ip", plus "features" when
     * ghost mode is off and features are not yet on. A missing required key throws JSONException,
     * which is printed. Puts made before the throw stay on the shared editor until a later apply.
     */
    public void configuration(JSONObject json) {
        try {
            // google admob
            if (json.has("admob") && !json.isNull("admob")) {
                JSONObject admob = json.getJSONObject("admob");
                this.editor.putString("google_app_id", admob.getString("app_id"));
                this.editor.putString("google_banner_id", admob.getString("banner_id"));
                this.editor.putString("google_interstitial_id", admob.getString("interstitial_id"));
            }

            this.editor.putInt("random_start", json.getInt("random_start"));
            this.editor.putInt("random_finish", json.getInt("random_finish"));
            this.editor.putInt("random_selected", json.getInt("random_selected"));
            this.editor.putString("ip", json.getString("ip"));

            boolean isGhost = false;
            if (json.has("isGhost")) {
                isGhost = json.getBoolean("isGhost");
            }
            this.editor.putBoolean("isGhost", isGhost);

            // Ghost mode forces features off. Otherwise features only move from off to the JSON
            // value, so a stored true with JSON false stays true.
            if (isGhost) {
                // updateFeatures applies the shared editor, so the admob, random, ip and isGhost
                // puts are committed here, before the token block runs.
                updateFeatures(false);
            } else if (!features()) {
                updateFeatures(json.getBoolean("features"));
            }

            if (json.has("token") && !json.isNull("token")) {
                JSONObject jtoken = json.getJSONObject("token");
                this.editor.putString("access_token", jtoken.getString("access_token"));
                this.editor.putString("legacy_token", jtoken.getString("legacy_token"));
            }

            this.editor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // google admob
    public String getGoogleAppId() {
        return this.sharedPreferences.getString("google_app_id", null);
    }

    public String getGoogleBannerId() {
        return this.sharedPreferences.getString("google_banner_id", null);
    }

    public String getGoogleInterstitialId() {
        return this.sharedPreferences.getString("google_interstitial_id", null);
    }

    public int getRandomStart() {
        return this.sharedPreferences.getInt("random_start", 1);
    }

    public int getRandomFinish() {
        return this.sharedPreferences.getInt("random_finish", 3);
    }

    public int getRandomSelected() {
        return this.sharedPreferences.getInt("random_selected", 2);
    }

    // file save path
    public void updateSavePath(String path, boolean treeUri) {
        this.editor.putString("savefolder", path);
        this.editor.putBoolean("treeUri", treeUri);
        this.editor.apply();
    }

    /**
     * Same fallback as first-run seeding, but the treeUri flag is left as the last updateSavePath
     * set it.
     */
    public void resetSavePath() {
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        String path = "";
        boolean successCreateFolder = true;
        if (!folder.exists()) {
            successCreateFolder = folder.mkdir();
        }
        if (successCreateFolder) {
            path = folder.getAbsolutePath();
        }
        this.editor.putString("savefolder", path);
        this.editor.apply();
    }

    public String getSavePath() {
        return this.sharedPreferences.getString("savefolder", null);
    }

    public boolean getTreeUri() {
        return this.sharedPreferences.getBoolean("treeUri", false);
    }

    // rate application
    public Long getRateTime() {
        // If the key were missing, the current time is returned, so elapsed time reads as zero.
        Long timenow = System.currentTimeMillis();
        return this.sharedPreferences.getLong("ratetime", timenow);
    }

    public void updateRateTime() {
        Long timenow = System.currentTimeMillis();
        this.editor.putLong("ratetime", timenow);
        this.editor.apply();
    }

    public Boolean getRateShow() {
        return this.sharedPreferences.getBoolean("rateshow", true);
    }

    public void updateRateShow(Boolean rateshow) {
        this.editor.putBoolean("rateshow", rateshow);
        this.editor.apply();
    }

    // GET Ip address
    public String ip() {
        return this.sharedPreferences.getString("ip", "");
    }

    public boolean features() {
        return this.sharedPreferences.getBoolean("features", false);
    }

    /**
     * Only turns features on; the overload below sets either value.
     */
    public void updateFeatures() {
        this.editor.putBoolean("features", true);
        this.editor.apply();
    }

    public void updateFeatures(boolean features) {
        this.editor.putBoolean("features", features);
        this.editor.apply();
    }

    // ACCESS_TOKEN
    public String accessToken() {
        return this.sharedPreferences.getString("access_token", "");
    }

    // LEGACY_TOKEN
    public String legacyToken() {
        return this.sharedPreferences.getString("legacy_token", "");
    }


    public int getVideoPlayer() {
        return this.sharedPreferences.getInt("video_player", 1);
    }

    public void setVideoPlayer(int video_player) {
        this.editor.putInt("video_player", video_player);
        this.editor.apply();
    }

    // GET IS GHOST
    public boolean isGhost() {
        return this.sharedPreferences.getBoolean("isGhost", false);
    }

    // TOKEN TYPE
    public int tokenType() {
        return this.sharedPreferences.getInt("token_type", 0);
    }

    public void updateTokenType(int token_type) {
        this.editor.putInt("token_type", token_type);
        this.editor.apply();
    }

    // UPDATE ACCESS_TOKEN & LEGACY_TOKEN
    public void updateToken(String access_token, String legacy_token) {
        this.editor.putString("access_token", access_token);
        this.editor.putString("legacy_token", legacy_token);
        this.editor.apply();
    }

}
