/*
 * Decides where the app starts, and shows no layout of its own. It validates the stored login
 * token on an io thread. On success it opens MainActivity. On error it opens
 * ActivateLicenseActivity, carrying any "key" query parameter of the launching URI as the
 * "licenseKey" extra that the activation screen reads.
 */
package com.solmeto.thormobile.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;

import com.solmeto.thormobile.ui.viewmodels.StartViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public class StartActivity extends AppCompatActivity {

    private final CompositeDisposable mDisposable = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StartViewModel startViewModel = ViewModelProviders.of(this).get(StartViewModel.class);

        mDisposable.add(startViewModel.validateLoginToken()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onSuccess, this::onError)
        );

        // The activity finishes right after subscribing, without waiting. The success or error
        // handler opens the next screen later, when the check ends.
        finish();
    }

    private void onSuccess() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP reuses an existing MainActivity in the task and drops anything above it,
        // instead of stacking another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void onError(Object err) {
        Intent intent = new Intent(this, ActivateLicenseActivity.class);
        Uri data = getIntent().getData();

        if (data != null) {
            // For example, a launch URI ending in "?key=ABC" forwards "ABC". A URI without that
            // parameter opens activation with no key.
            String licenseKey = data.getQueryParameter("key");
            if (licenseKey != null) {
                intent.putExtra("licenseKey", licenseKey);
            }
        }

        startActivity(intent);
    }
}
