package com.evvera.android.bubbleupnp;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.real1.bebin2tv.R;

/**
 * A step of the remote-access setup wizard: a text (R.id.text), a Next button that runs
 * onNext() and a Cancel button that closes the step. Subclasses fill the text and the title.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected abstract void onNext();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DisplayPrefsActivity.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wizard);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNext();
            }
        });
        findViewById(R.id.cancel_button).setOnClickListener(v -> finish());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
