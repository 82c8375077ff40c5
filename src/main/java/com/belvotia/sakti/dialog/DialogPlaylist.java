/*
 * Edits or creates a playlist title in MainPlayListDB, depending on the id given to the
 * constructor: -1 means create, any other value renames that playlist. Save ignores an empty
 * title, refuses a duplicate title only when creating, and on success shows a toast, calls the
 * DialogListener and closes. The listener must be set through the DialogListener method before
 * save can succeed.
 */
package com.belvotia.sakti.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.belvotia.sakti.R;
import com.belvotia.sakti.database.MainPlayListDB;

public class DialogPlaylist extends Dialog {

    private final Context context;
    private final MainPlayListDB mainPlayListDB;
    /**
     * -1 selects create mode; any other value is the row id to rename.
     */
    private final int id;

    private Resources resources;
    private DialogListener dialogListener;


    public DialogPlaylist(@NonNull Context context, int id) {
        super(context);
        this.context = context;
        this.id = id;
        mainPlayListDB = new MainPlayListDB(context);
    }

    /**
     * Setter named after the interface; it only stores the callback that save calls.
     */
    public void DialogListener(DialogListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_playlist);

        EditText editTextTitle = (EditText) findViewById(R.id.editTextTitle);
        resources = context.getResources();
        Button close = (Button) findViewById(R.id.close);
        Button save = (Button) findViewById(R.id.save);

        // In rename mode the current title is prefilled so the user edits it instead of retyping
        // it.
        if (id != -1) {
            String title = mainPlayListDB.getTitle(id);
            editTextTitle.setText(title);
        }

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = editTextTitle.getText().toString();
                // An empty title is ignored without feedback; whitespace-only text is not empty
                // and passes.
                if (!title.isEmpty()) {
                    // Renaming does not consult titleExists, unlike creation below, and always
                    // reports success.
                    if (id != -1) {
                        mainPlayListDB.updateTitle(id, title);
                        showInfo(resources.getString(R.string.dialog_playlist_success));
                        dialogListener.onSave();
                        dismiss();
                    } else {
                        if (mainPlayListDB.titleExists(title)) {
                            showInfo(resources.getString(R.string.dialog_playlist_exists));
                        } else {
                            // A false return from add keeps the dialog open with a failure toast
                            // so the user can retry.
                            if (mainPlayListDB.add(2, "", title, "")) {
                                showInfo(resources.getString(R.string.dialog_playlist_success));
                                dialogListener.onSave();
                                dismiss();
                            } else {
                                showInfo(resources.getString(R.string.dialog_playlist_failed));
                            }
                        }
                    }
                }
            }
        });
    }

    private void showInfo(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    public interface DialogListener {
        void onSave();
    }
}
