/*
 * Lists playlists from MainPlayListDB in a RecyclerView so the user can pick one, and lets a new
 * playlist be created inline. Picking is handled by AdapterSelectPlaylist, which receives the
 * SelectListener and this dialog; creating adds a row and refreshes the adapter while the dialog
 * stays open.
 */
package com.belvotia.sakti.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.belvotia.sakti.R;
import com.belvotia.sakti.adapter.AdapterSelectPlaylist;
import com.belvotia.sakti.database.MainPlayListDB;

public class DialogSelectPlaylist extends Dialog {

    private final Context context;

    private SelectListener selectListener;
    private AdapterSelectPlaylist adapterSelectPlaylist;
    private Resources resources;
    private MainPlayListDB mainPlayListDB;


    public DialogSelectPlaylist(@NonNull Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Must be called before the first show(), because onCreate hands the listener's value at that
     * moment to the adapter.
     */
    public void SelectListener(SelectListener selectListener) {
        this.selectListener = selectListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_select_playlist);

        resources = context.getResources();
        // The database helper is created here instead of in the constructor, so it stays null
        // until the dialog is first shown.
        mainPlayListDB = new MainPlayListDB(context);

        LinearLayoutManager linear = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(linear);

        EditText editText = (EditText) findViewById(R.id.editText);
        Button save = (Button) findViewById(R.id.save);

        adapterSelectPlaylist = new AdapterSelectPlaylist(mainPlayListDB, selectListener, this);
        recyclerView.setAdapter(adapterSelectPlaylist);

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = editText.getText().toString();
                // Same checks as creation in DialogPlaylist: empty input is ignored and an
                // existing title is refused with a toast.
                if (!title.isEmpty()) {
                    if (mainPlayListDB.titleExists(title)) {
                        showInfo(resources.getString(R.string.dialog_playlist_exists));
                    } else {
                        if (mainPlayListDB.add(2, "", title, "")) {
                            showInfo(resources.getString(R.string.dialog_playlist_success));
                            // Refreshing makes the new playlist appear in the list; the typed text
                            // stays in the field and the dialog stays open.
                            adapterSelectPlaylist.refresh();
                        } else {
                            showInfo(resources.getString(R.string.dialog_playlist_failed));
                        }
                    }
                }
            }
        });
    }

    private void showInfo(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Callback taking an int id, passed to the adapter for its selections.
     */
    public interface SelectListener {
        void onSelect(int id);
    }
}
