/*
 * Lets the user pick a file from a grid of the app's stored files and hands it on as a content URI
 * made through FileProvider. When started with the export action, the file is shared through a
 * chooser. Otherwise it becomes this activity's result for the caller.
 */
package com.pelridex.c64emulator;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

public class FileSelectActivity extends AppCompatActivity {

    private ImageAdapter imageAdapter;
    private Intent resultIntent;

    private boolean isFileProvider = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_select);

        Intent intent = getIntent();
        // Any other action, or no intent at all, puts the activity in return-a-file mode.
        if(intent != null && "android.intent.action.EXPORTNAPSHOTS".equals(intent.getAction())){
            // export snapshots through the share chooser
            isFileProvider = false;
        } else {
            // return the selected file to the caller
            isFileProvider = true;
            resultIntent = new Intent("com.example.c64emulator.ACTION_RETURN_FILE");
            // Set as the default result, so leaving without choosing reports a cancel.
            setResult(RESULT_CANCELED, null);
        }
        GridView g = findViewById(R.id.gridview);

        imageAdapter = new ImageAdapter(this, g);
        g.setAdapter(imageAdapter);
        g.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View v, int position, long id) {
                loadItem(imageAdapter.getRealPosition(position));
            }
        });
        // The adapter is reset and given its placeholder bitmaps before addDirList fills it.
        imageAdapter.cancel();
        imageAdapter.clear();
        imageAdapter.baseUrl = "";
        imageAdapter.dummyBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.c64_dummy);
        imageAdapter.emptyBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.empty);
        ArrayList<String> filenames = new ArrayList<String>();
        imageAdapter.addDirList(ImageAdapter.fileType.FILES_DIR, filenames);
    }
    /**
     * Negative positions and items without a path do nothing. item[0] is used as the file path.
     */
    public void loadItem(final int position){
        if(position < 0)
            return;

        String[] item = imageAdapter.getItemPath(position);
        if(item == null)
            return;

        try {
            File f = new File(item[0]);
            // getUriForFile throws IllegalArgumentException for a file outside the provider's
            // configured paths; the catch below ends loadItem without a result.
            Uri uri = FileProvider.getUriForFile(this, "com.example.c64emulator.fileprovider", f);
            if(uri != null) {
                ShareCompat.IntentBuilder t = ShareCompat.IntentBuilder.from(this);
                Intent snapshotIntent = t.setStream(uri)
                        .setType("application/x-c64-snapshot")
                        .getIntent()
                        .setAction(Intent.ACTION_SEND)
                        .setDataAndType(uri, "application/x-c64-snapshot")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if(isFileProvider) {
                    // In return mode the share intent keeps its stream, type and read grant, but
                    // it carries the return action.
                    snapshotIntent.setAction(resultIntent.getAction());
                    setResult(RESULT_OK, snapshotIntent );
                } else {
                    startActivity(Intent.createChooser(snapshotIntent, this.getString(R.string.pref_input_export)));
                }
            } else if(isFileProvider){
                // Without a URI, return mode reports a cancel with an empty type.
                resultIntent.setDataAndType(null, "");
                setResult(RESULT_CANCELED, resultIntent);
            }
        } catch(IllegalArgumentException e) {
        }
    }
}
