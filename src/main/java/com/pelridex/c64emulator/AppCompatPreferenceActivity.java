/*
 * Gives a platform PreferenceActivity an AppCompat support action bar by sending its lifecycle
 * callbacks, content view and action bar requests through one AppCompatDelegate, which is created
 * lazily. The delegate installs its view factory and runs its onCreate before the superclass's
 * onCreate. Its post-create, post-resume, stop and destroy hooks each run after the superclass's.
 */
package com.pelridex.c64emulator;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;

/**
 * A PreferenceActivity that runs an AppCompatDelegate, so that it has a support action bar.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

    private AppCompatDelegate mDelegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view factory is installed before super.onCreate, so that any views inflated from
        // then on are created through the delegate.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    @Override
    public void setContentView(int layoutResID) {
        // The layout goes only to the delegate, so it is placed inside the AppCompat decor that
        // holds the support action bar.
        getDelegate().setContentView(layoutResID);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    /**
     * Created on first use, so whichever callback runs first gets the same delegate as every later
     * call; the null argument gives the delegate no callback.
     */
    private AppCompatDelegate getDelegate() {
        if (mDelegate == null) {
            mDelegate = AppCompatDelegate.create(this, null);
        }
        return mDelegate;
    }
}
