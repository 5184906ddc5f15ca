/*
 * Settings screen that shows one preference fragment built from pref_input and keeps each bound
 * preference's summary matching its stored value. The import button opens the system file picker.
 * loadUri then resolves the chosen document's display name, and saveSnapshots copies it into the
 * app's files directory: a single .s64 file directly, or each .s64 entry of a .zip. A toast
 * reports how many were saved. The export button opens FileSelectActivity with an export action.
 */
package com.pelridex.c64emulator;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SettingsActivity extends AppCompatPreferenceActivity {

    /**
     * True when the screen-size bits of screenLayout are at least the XLARGE size class.
     */
    private static boolean isXLargeTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * For a ListPreference, the summary is the entry label matching the stored value, or null when
     * the value is not among the entries. Returning true lets the new value be stored.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);

            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            return true;
        }
    };

    /**
     * The listener is called once directly with the current stored string, or "" when nothing is
     * stored, so the summary is right before any change happens.
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // Trigger the listener immediately with the preference's
        // current value.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();

        // The fragment replaces the content view, so the header list in onBuildHeaders is left
        // empty.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new InputPreferenceFragment()).commit();
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onIsMultiPane() {
        return isXLargeTablet(this);
    }


    @Override
    public void onBuildHeaders(List<Header> target) {
    }

    /**
     * Only these two fragment class names may be instantiated by the activity.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        return PreferenceFragment.class.getName().equals(fragmentName) ||
                InputPreferenceFragment.class.getName().equals(fragmentName);
    }


    /**
     * Each key bound below must exist in pref_input, because findPreference returns null for an
     * unknown key and that null is passed on directly.
     */
    public static class InputPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_input);
            setHasOptionsMenu(true);

            bindPreferenceSummaryToValue(findPreference("touch_mode_list"));
            bindPreferenceSummaryToValue(findPreference("touch_mode_size_list"));
            bindPreferenceSummaryToValue(findPreference("pref_keyboard_list"));
            bindPreferenceSummaryToValue(findPreference("userButton0"));
            bindPreferenceSummaryToValue(findPreference("userButton1"));
            bindPreferenceSummaryToValue(findPreference("userButton2"));
            bindPreferenceSummaryToValue(findPreference("userButton3"));
            bindPreferenceSummaryToValue(findPreference("pref_floppy_fastload"));
            bindPreferenceSummaryToValue(findPreference("pref_toolbar_mode"));
            bindPreferenceSummaryToValue(findPreference("pref_extension_ram"));

            Preference buttonImport = findPreference("pref_import");
            buttonImport.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The cast holds because this fragment is hosted by SettingsActivity, so the
                    // preference's context is that activity.
                    final SettingsActivity activity = (SettingsActivity) preference.getContext();

                    activity.selectFileDialog();
                    return true;
                }
            });

            Preference buttonExport = findPreference("pref_export");
            buttonExport.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    final SettingsActivity activity = (SettingsActivity) preference.getContext();

                    activity.selectExportDialog();
                    return true;
                }
            });
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            // The Up button restarts SettingsActivity.
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Request code that onActivityResult matches to route the picked document to loadUri.
     */
    static final int PICK_IMPORT_SNAPSHOT_FILE= 1;

    /**
     * Uses ACTION_OPEN_DOCUMENT from KitKat on and ACTION_GET_CONTENT before. Any type is accepted
     * because saveSnapshots filters by file extension.
     */
    private void selectFileDialog()
    {
        Intent i;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        }
        else{
            i = new Intent(Intent.ACTION_GET_CONTENT);
        }

        i.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");


        startActivityForResult(i, PICK_IMPORT_SNAPSHOT_FILE);
    }

    private void selectExportDialog()
    {
        // Started with startActivity, not for a result, so nothing returns to onActivityResult.
        Intent i = new Intent(SettingsActivity.this, FileSelectActivity.class);
        i.setAction("android.intent.action.EXPORTNAPSHOTS");
        startActivity(i);
    }


    /**
     * Only a RESULT_OK import with a non-null URI proceeds; a cancelled picker does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        if (resultCode == RESULT_OK) {
            Uri uri = null;

            if (resultData != null) {
                uri = resultData.getData();
            }

            switch (requestCode) {
                case PICK_IMPORT_SNAPSHOT_FILE:
                    if(uri != null) {
                        loadUri(uri);
                    }
                    break;
            }
        }
    }

    /**
     * Takes the name from the DISPLAY_NAME column. If the query returns no cursor, it falls back
     * to the last segment of the URI path, but only when that path ends in .s64. For example,
     * "/games/a.s64" gives "a.s64". Returns true whenever a name was found, even if copying later
     * fails.
     */
    private boolean loadUri(Uri uri)
    {
        boolean ok;

        String fileName = null;

        String[] projection = { MediaStore.MediaColumns.DISPLAY_NAME };
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                fileName = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // A cursor with no rows does not reach this fallback, so fileName stays null and ok is
        // false.
        if(cursor == null) {
            if (uri.getPath() != null && uri.getPath().toLowerCase().endsWith(".s64")) {
                int cut = uri.getPath().lastIndexOf('/');
                if (-1 != cut)
                {
                    fileName = uri.getPath().substring(cut + 1);
                }
                else
                {
                    fileName = uri.getPath();
                }
            }
        }

        ok = fileName != null;

        if(fileName != null) {
            try {
                int saved;
                InputStream is = getContentResolver().openInputStream(uri);
                saved = saveSnapshots(fileName, is);

                // The count is appended to the message; any exception while copying is swallowed
                // and shows no toast.
                Toast.makeText(this, getString(R.string.pref_import_saved) + saved, Toast.LENGTH_LONG).show();
                is.close();
            } catch (Throwable th) {

            }
        }

        return ok;
    }

    /**
     * Returns how many snapshots were written. When is is null, pathName is opened as a file.
     * Extensions are compared case-insensitively. A .s64 file is written under its base name into
     * getFilesDir(), replacing any existing file, and returns 1 on success. A .zip copies each
     * qualifying .s64 entry. Any other extension returns 0.
     */
    private int saveSnapshots(String pathName, InputStream is)
    {
        int saved = 0;
        if(is == null)
        {
            try {
                is = new FileInputStream(pathName);
            }
            catch(Exception ex)
            {
                return saved;
            }
        }

        byte[] buffer = new byte[8192];

        if(pathName.toLowerCase().endsWith(".s64")) {

            int cut = pathName.lastIndexOf('/');
            if (-1 != cut)
            {
                pathName = pathName.substring(cut + 1);
            }

            OutputStream os = null;
            try {
                os = new FileOutputStream(new File(getFilesDir(), pathName));

                int data;
                while ((data = is.read(buffer)) != -1) {
                    os.write(buffer, 0, data);
                }
                os.close();

                saved = 1;
            } catch (Exception ex) {
                try {
                    if (os != null) os.close();
                } catch (Exception e) {
                }
            }
        }
        else if(pathName.toLowerCase().endsWith(".zip")) {
            ZipInputStream zs = new ZipInputStream(is);
            ZipEntry ze = null;

            try {
                ze = zs.getNextEntry();
            }catch(Exception ex)
            {

            }

            while (ze != null) {
                if(ze.getName().toLowerCase().endsWith(".s64"))
                {
                    OutputStream os = null;
                    try {
                        File ns = new File(getFilesDir(), ze.getName());
                        // Only accept entries that stay inside the files directory
                        boolean inside = ns.getCanonicalPath()
                                .startsWith(getFilesDir().getCanonicalPath() + File.separator);
                        // Unlike a single .s64 import, zip entries never overwrite an existing
                        // file.
                        if(inside && !ns.exists()) {

                            os = new FileOutputStream(ns);
                            int data;

                            // The zip stream returns -1 at the end of the current entry, so each
                            // file gets only its own bytes.
                            while ((data = zs.read(buffer)) != -1) {
                                os.write(buffer, 0, data);
                            }
                            os.close();
                            saved++;
                        }
                    }
                    catch(Exception ex)
                    {
                        try {
                            if (os != null) os.close();
                        } catch (Exception e) {
                        }
                    }
                }
                // Any error while moving to the next entry ends the loop, and the count saved so
                // far is kept.
                try {
                    zs.closeEntry();
                    ze = zs.getNextEntry();
                }catch(Exception ex)
                {
                    ze = null;
                }
            }
            try {
                zs.close();
            } catch (Exception ex) {
            }
        }
        return saved;
    }
}
