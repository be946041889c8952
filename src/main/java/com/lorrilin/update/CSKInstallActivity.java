package com.lorrilin.update;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.lorrilin.cskar.R;
import com.lorrilin.utils.Utils;

/**
 * Opened by Save when the companion app is missing: offers its store page. Back returns to the
 * share screen, which checks again for the app.
 */
public class CSKInstallActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_install);
    }

    public void install(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + Utils.cskPackage)));
    }
}
