/*
 * Runs the license activation screens inside a navigation host and leaves for MainActivity once a
 * key or trial is activated. A license key passed in the launching intent's "licenseKey" extra is
 * wrapped in mBundle. mBundle becomes the start arguments of the navigation graph and goes with
 * every later fragment change, so any activation fragment can read it. Back presses are handled by
 * destination, and the rules differ depending on whether a key was passed in.
 */
package com.solmeto.thormobile.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.solmeto.thormobile.R;
import com.solmeto.thormobile.helpers.IntentHelper;
import com.solmeto.thormobile.ui.fragments.ActivateBatchKeyFragment;
import com.solmeto.thormobile.ui.fragments.ActivateFragment;
import com.solmeto.thormobile.ui.fragments.ActivateKeyFragment;
import com.solmeto.thormobile.ui.fragments.ActivateTrialFragment;
import com.solmeto.thormobile.ui.fragments.WelcomeFragment;

public class ActivateLicenseActivity extends AppCompatActivity implements
        WelcomeFragment.OnFragmentInteractionListener,
        ActivateFragment.OnFragmentInteractionListener,
        ActivateKeyFragment.OnFragmentInteractionListener,
        ActivateBatchKeyFragment.OnFragmentInteractionListener,
        ActivateTrialFragment.OnFragmentInteractionListener {

    private NavController mNavController;
    private Bundle mBundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activate_license);
        // This must run before the graph check below, because mBundle is only set here.
        initLicenseKey();

        mNavController = Navigation.findNavController(this, R.id.navHostFragmentActivate);
        if (mBundle != null) {
            // Resets the same graph with arguments so the start destination receives the passed-in
            // key. Without a key, the graph keeps no start arguments.
            mNavController.setGraph(mNavController.getGraph(), mBundle);
        }
    }

    @Override
    public void onChangeFragment(int fragment) {
        // Forwards mBundle on every change, which may be null, so each destination sees the same
        // passed-in key.
        mNavController.navigate(fragment, mBundle);
    }

    @Override
    public void onActivateKey() {
        goToMain();
    }

    @Override
    public void onActivateTrial() {
        goToMain();
    }

    @Override
    public void onPurchaseLicense() {
        Intent intent = IntentHelper.getPurchaseLicenseIntent(this);
        startActivity(intent);
    }

    @Override
    public void onContactSupport() {
        // The support intent gets code 1 when a key was passed in and 2 otherwise.
        Intent intent = IntentHelper.getEmailSupportIntent(this, mBundle != null ? 1 : 2);
        startActivity(intent);
    }

    @Override
    public void onCancel() {
        // Routes through onBackPressed so that cancelling follows the same destination-specific
        // rules as the back button.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        int destId = mNavController.getCurrentDestination().getId();

        switch (destId) {
            case R.id.activateKeyFragment:
                if (mBundle != null) {
                    super.onBackPressed();
                    break;
                }
                // no license key was passed in: fall through and return to the activation choice
            case R.id.activateTrialFragment:
                // Pops down to the activation choice but keeps it on screen, since inclusive is
                // false. If it is not on the back stack, nothing is popped.
                mNavController.popBackStack(R.id.activateFragment, false);
                break;
            default:
                super.onBackPressed();
                break;
        }
    }

    private void initLicenseKey() {
        // When the extra is absent, mBundle stays null, and the graph and navigations get no
        // arguments.
        String extraKey = getIntent().getStringExtra("licenseKey");
        if (extraKey != null) {
            Bundle bundle = new Bundle();
            bundle.putString("licenseKey", extraKey);
            mBundle = bundle;
        }
    }

    private void goToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finishing removes the activation screens from the task, so back from the main screen
        // does not return here.
        finish();
    }
}
