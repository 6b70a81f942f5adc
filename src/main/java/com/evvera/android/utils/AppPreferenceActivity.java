/*
 * Gives a PreferenceActivity AppCompat features by forwarding content views, menus, title, action
 * bar and lifecycle callbacks to an AppCompatDelegate. The delegate is made lazily on first use,
 * which in practice is attachBaseContext, since the framework calls that before the other methods.
 * The lifecycle and view overrides call the delegate alongside or instead of the framework method.
 * Subclasses may choose a theme with setThemeResId before onCreate runs, and failed activity
 * launches become a toast rather than an exception.
 */
package com.evvera.android.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

/** @noinspection WeakerAccess*/
public class AppPreferenceActivity  extends PreferenceActivity {

    private androidx.appcompat.app.AppCompatDelegate mDelegate;
    int _themeResId;

    /**
     * Created once with no callback; later calls reuse the same instance, so all forwarded calls
     * share its state.
     */
    private androidx.appcompat.app.AppCompatDelegate getDelegate() {
        if (mDelegate == null) {
            mDelegate = androidx.appcompat.app.AppCompatDelegate.create(this, null);
        }
        return mDelegate;
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Lets the delegate wrap the base context before the framework stores it.
        super.attachBaseContext(getDelegate().attachBaseContext2(newBase));
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    public androidx.appcompat.app.ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Zero means no theme was chosen; the theme and the delegate's view factory are both set
        // up before super.onCreate, as AppCompat requires.
        if(_themeResId > 0)
            setTheme(_themeResId);
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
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
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().setTitle(title);
    }

    @Override
    public void setContentView(int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    public void setSupportActionBar(Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
    }

    /**
     * Has effect only if called before onCreate, since the value is read there once.
     */
    protected void setThemeResId(int resId) {
        _themeResId = resId;
    }

    @Override
    public void startActivity(Intent intent) {
        try {
            super.startActivity(intent);
        } catch (SecurityException | ActivityNotFoundException ex) {
            // Security or missing-activity failures are shown as a long toast that includes the
            // exception message, instead of propagating.
            AppUtils.showLongToast(this, getString(AppResources.cannotStartActivity, org.seamless.util.Exceptions.getMessage(ex)));
        }
    }
}
