/*
 * Checks SettingsActivity and its preference fragment, importing snapshots from a picked file or
 * zip, exporting through FileSelectActivity and a share chooser, FileSelectActivity answering a
 * GET_CONTENT pick with a FileProvider URI, and the SimpleIME input method. A document pick is
 * simulated by returning a FileProvider URI for a file the test wrote.
 */
package com.pelridex.c64emulator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Settings, the snapshot picker that returns or shares a file, and the input method. */
public class SettingsTest extends AppTest {

    static void clickPreference(PreferenceFragment fragment, String key) {
        Preference preference = fragment.findPreference(key);
        // Calls the preference's click listener directly, which needs the preference to exist and
        // to have a listener.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    Uri importPicked(SettingsActivity settings, PreferenceFragment fragment, File picked) {
        clickPreference(fragment, "pref_import");
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        // Import must ask for the file with ACTION_OPEN_DOCUMENT.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        Uri uri = uriFor(picked);
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        return uri;
    }

    @Test
    public void settingsShowSummariesImportSnapshotsAndZipsAndExportThroughTheChooser() throws Exception {
        pref("touch_mode_list", "2");
        write("Kept.s64", new byte[]{7});
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        assertTrue(settings.getSupportActionBar().isShowing());
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        // Touch mode "2" is shown as the touch2 string in the preference's summary.
        assertEquals(app.getString(R.string.touch2), fragment.findPreference("touch_mode_list").getSummary());

        byte[] snapshot = serverFile("snapshots/Maze_Run.s64");
        // The picked snapshot is copied byte for byte into the files folder under its own name,
        // and the toast reports a count of 1.
        importPicked(settings, fragment, write("user_saves/Maze_Run.s64", snapshot));
        assertArrayEquals(snapshot, Files.readAllBytes(new File(app.getFilesDir(), "Maze_Run.s64").toPath()));
        assertEquals(app.getString(R.string.pref_import_saved) + 1, toast());

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // Four entries: A.s64 is new, Kept.s64 already exists, ../Outside.s64 points above the
            // folder, and readme.txt is not a snapshot. Only A.s64 is added: the count is 1,
            // Kept.s64 keeps its single byte, and nothing is written above the files folder.
            for (String name : new String[]{"A.s64", "Kept.s64", "../Outside.s64", "readme.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(snapshot);
            }
        }
        importPicked(settings, fragment, write("user_saves/pack.zip", zip.toByteArray()));
        assertEquals(app.getString(R.string.pref_import_saved) + 1, toast());
        assertTrue(new File(app.getFilesDir(), "A.s64").exists());
        assertEquals(1, new File(app.getFilesDir(), "Kept.s64").length());
        assertFalse(new File(app.getFilesDir().getParentFile(), "Outside.s64").exists());

        clickPreference(fragment, "pref_export");
        // Export opens FileSelectActivity. Clicking a grid item there starts a chooser whose
        // wrapped intent carries a data URI.
        Intent export = shadowOf(settings).getNextStartedActivity();
        FileSelectActivity select = Robolectric.buildActivity(FileSelectActivity.class, export).setup().get();
        ((GridView) select.findViewById(R.id.gridview)).performItemClick(null, 8, 0);
        Intent chooser = shadowOf(select).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertNotNull(chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getData());
    }

    @Test
    public void fileSelectReturnsAFileProviderUriForThePickedSnapshot() throws Exception {
        byte[] snapshot = serverFile("snapshots/Star_Field.s64");
        write("Star_Field.s64", snapshot);
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/x-c64-snapshot");
        // A GET_CONTENT request for the snapshot MIME type resolves to FileSelectActivity.
        assertEquals(FileSelectActivity.class.getName(), app.getPackageManager().resolveActivity(pick, 0).activityInfo.name);

        // an explicit start carries no action
        FileSelectActivity select = Robolectric.buildActivity(FileSelectActivity.class, new Intent(app, FileSelectActivity.class)).setup().get();
        // The result starts as cancelled, so leaving without a pick returns no file.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(select).getResultCode());
        idle();
        ((GridView) select.findViewById(R.id.gridview)).performItemClick(null, 8, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        Uri uri = shadowOf(select).getResultIntent().getData();
        // The URI is the authority followed by "/files/" and the file name, and reading it through
        // the content resolver gives back the same bytes.
        assertEquals("content://" + AUTHORITY + "/files/Star_Field.s64", uri.toString());
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(snapshot, in.readAllBytes());
        }
    }

    @Test
    public void inputMethodCreatesItsKeyboardView() {
        Intent bind = new Intent("android.view.InputMethod").setPackage(app.getPackageName());
        // The input-method bind intent for this package resolves to SimpleIME.
        assertEquals(SimpleIME.class.getName(), app.getPackageManager().resolveService(bind, 0).serviceInfo.name);
        SimpleIME ime = Robolectric.buildService(SimpleIME.class).create().get();
        // The interface is initialized before the input view is created, as the system does for an
        // input method. The view holds the full qwerty key count.
        ime.onInitializeInterface();
        KeyboardView view = (KeyboardView) ime.onCreateInputView();
        assertEquals(new Keyboard(app, R.xml.qwerty).getKeys().size(), view.getKeyboard().getKeys().size());
    }
}
