/*
 * Hosts the app's two module areas, foresight and vigilance, plus general screens, behind a drawer
 * menu and a navigation controller that the fragments hand over. The drawer list is built once in
 * onCreate. While resumed, the activity listens to the shared Provider's license and group-policy
 * handlers and reshapes the drawer when either changes. Fragments call back to set the
 * NavController, recolour the toolbar, check a drawer item or change screen. goToFragment arranges
 * the back stack so each module's home sits under its detail screens. No license in onResume sends
 * the user to StartActivity.
 */
package com.solmeto.thormobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.NavController;
import androidx.navigation.NavOptions;

import com.solmeto.thormobile.R;
import com.solmeto.thormobile.comproot.Provider;
import com.solmeto.thormobile.domain.grouppolicy.GroupPolicy;
import com.solmeto.thormobile.domain.licensing.LicenseInfo;
import com.solmeto.thormobile.domain.listeners.IGroupPolicyListener;
import com.solmeto.thormobile.domain.listeners.ILicenseListener;
import com.solmeto.thormobile.helpers.IntentHelper;
import com.solmeto.thormobile.helpers.ModuleHelper;
import com.solmeto.thormobile.ui.controls.HeimdalNavigationDrawer.NavigationDrawerAdapter;
import com.solmeto.thormobile.ui.controls.HeimdalNavigationDrawer.NavigationDrawerItem;
import com.solmeto.thormobile.ui.fragments.DlgFragment;
import com.solmeto.thormobile.ui.fragments.ExclusionsFragment;
import com.solmeto.thormobile.ui.fragments.ForesightFragment;
import com.solmeto.thormobile.ui.fragments.InfectionsFragment;
import com.solmeto.thormobile.ui.fragments.KeyFragment;
import com.solmeto.thormobile.ui.fragments.MainForesightFragment;
import com.solmeto.thormobile.ui.fragments.MainFragment;
import com.solmeto.thormobile.ui.fragments.MainVigilanceFragment;
import com.solmeto.thormobile.ui.fragments.VectorNFragment;
import com.solmeto.thormobile.ui.fragments.VigilanceFragment;
import com.solmeto.thormobile.ui.viewmodels.ForesightViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements MainFragment.OnFragmentInteractionListener,
        ForesightFragment.OnFragmentInteractionListener, MainForesightFragment.OnFragmentInteractionListener,
        DlgFragment.OnFragmentInteractionListener, VectorNFragment.OnFragmentInteractionListener,
        VigilanceFragment.OnFragmentInteractionListener, MainVigilanceFragment.OnFragmentInteractionListener,
        InfectionsFragment.OnFragmentInteractionListener, ExclusionsFragment.OnFragmentInteractionListener,
        KeyFragment.OnFragmentInteractionListener, ILicenseListener, IGroupPolicyListener {

    /**
     * A single shared Provider instance supplies the current license and policy and owns the
     * handlers this activity registers with.
     */
    private Provider mProvider = Provider.getInstance();
    /**
     * Holds the log-upload subscriptions until onDestroy clears them.
     */
    private final CompositeDisposable mDisposable = new CompositeDisposable();

    private NavController mNavController;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private Toolbar mToolbar;
    private Button mBtnUpgrade;
    private ActionBarDrawerToggle mDrawerToggle;
    private NavigationDrawerAdapter mDrawerAdapter;
    /**
     * Positions in this list are the drawer rows. Items are later found, replaced or removed by
     * their name, which is a string resource id.
     */
    private List<NavigationDrawerItem> mDrawerItems = new ArrayList<>();

    private ForesightViewModel mForesightViewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerList = findViewById(R.id.left_drawer);
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // The header is inflated against the list for layout parameters but not attached, so the
        // list adds it itself. It is added before setAdapter, which older platform versions
        // require for header views.
        View header = getLayoutInflater().inflate(R.layout.navigation_drawer_header, mDrawerList, false);
        mBtnUpgrade = header.findViewById(R.id.buttonUpgrade);
        mDrawerList.addHeaderView(header);

        initMenuItems();
        mDrawerAdapter = new NavigationDrawerAdapter(this, mDrawerItems);
        mDrawerAdapter.setOnMenuItemClickListener(this::onNavigationItemSelected);
        mDrawerList.setAdapter(mDrawerAdapter);

        // Links the toolbar's navigation icon to the drawer. Both accessibility descriptions reuse
        // the app name.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.app_name, R.string.app_name);
        mDrawerToggle.syncState();
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        // The view model is scoped to this activity, so it outlives configuration changes.
        mForesightViewModel = ViewModelProviders.of(this).get(ForesightViewModel.class);

        // If there is no license, the button does nothing.
        mBtnUpgrade.setOnClickListener(view -> {
            LicenseInfo licenseInfo = mProvider.getLicense();
            if (licenseInfo != null) {
                Intent intent = IntentHelper.getUpgradeLicenseIntent(this, licenseInfo.key);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The license and policy are read again on every resume, so changes made while paused
        // still reach the drawer.
        init();
        // Listeners are registered only between onResume and onPause. Their callbacks post to the
        // UI thread because they touch views and the adapter.
        mProvider.licenseHandler.addListener(this);
        mProvider.policyHandler.addListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mProvider.licenseHandler.removeListener(this);
        mProvider.policyHandler.removeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDisposable.clear();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // Detail screens go back to their module's home through goToFragment, which applies
            // the module animations. General screens pop to the vigilance home if it is on the
            // back stack, or else to the foresight home.
            int destId = mNavController.getCurrentDestination().getId();
            switch (destId) {
                case R.id.dlgFragment:
                case R.id.vectorNFragment:
                    goToFragment(R.id.mainForesightFragment);
                    break;
                case R.id.infectionsFragment:
                case R.id.exclusionsFragment:
                    goToFragment(R.id.mainVigilanceFragment);
                    break;
                case R.id.keyFragment:
                case R.id.settingsFragment:
                case R.id.aboutFragment:
                    // popBackStack returns false when the destination is not on the back stack.
                    // For example, a key screen opened from foresight falls through to popping to
                    // the foresight home.
                    if (!mNavController.popBackStack(R.id.mainVigilanceFragment, false)) {
                        mNavController.popBackStack(R.id.mainForesightFragment, false);
                    }
                    break;
                default:
                    super.onBackPressed();
                    break;
            }
        }
    }

    /**
     * Drawer items are identified by their title string resource. The drawer closes after any
     * item, including support and log upload, and the method always reports the click as handled.
     */
    public boolean onNavigationItemSelected(NavigationDrawerItem menuItem) {
        switch (menuItem.name) {
            case R.string.nav_home_foresight_title:
                goToFragment(R.id.mainForesightFragment);
                break;
            case R.string.nav_dlg_title:
                goToFragment(R.id.dlgFragment);
                break;
            case R.string.nav_vectorN_title:
                goToFragment(R.id.vectorNFragment);
                break;
            case R.string.nav_home_vigilance_title:
                goToFragment(R.id.mainVigilanceFragment);
                break;
            case R.string.nav_infections_title:
                goToFragment(R.id.infectionsFragment);
                break;
            case R.string.nav_exclusions_title:
                goToFragment(R.id.exclusionsFragment);
                break;
            case R.string.nav_settings_title:
                goToFragment(R.id.settingsFragment);
                break;
            case R.string.nav_key_title:
                goToFragment(R.id.keyFragment);
                break;
            case R.string.nav_support_title:
                // Code 0 marks a support request sent from the main screen. The activation screens
                // pass 1 or 2.
                Intent intent = IntentHelper.getEmailSupportIntent(this, 0);
                startActivity(intent);
                break;
            case R.string.nav_about_title:
                goToFragment(R.id.aboutFragment);
                break;
            case R.string.nav_logs_title:
                // The upload runs on the io scheduler and both toasts on the main thread. The
                // subscription is kept in mDisposable, which onDestroy clears.
                mDisposable.add(mForesightViewModel.uploadLogs()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                () -> showToast(getString(R.string.toast_logs_success)),
                                err -> showToast(err.getMessage())
                        ));
                break;
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSetNavController(NavController navController) {
        // Only the first controller is kept, and later calls are ignored. Navigation methods here
        // need a fragment to have called this first.
        if (mNavController == null) {
            mNavController = navController;
        }
    }

    @Override
    public void setModuleColor(int colorId) {
        // colorId is a colour resource and is resolved with getColor before it is applied.
        if (mToolbar != null) {
            mToolbar.setBackgroundColor(getColor(colorId));
        }
    }

    @Override
    public void onChangeFragment(int fragment) {
        goToFragment(fragment);
    }

    @Override
    public void onCheckMenuItem(int itemId) {
        // Maps the title resource to its row position in mDrawerItems, so a removed item such as
        // the key entry cannot be checked.
        int position = NavigationDrawerItem.findItemByName(mDrawerItems, itemId);
        mDrawerAdapter.setCheckedMenuItem(position);
    }

    @Override
    public void onLicenseChanged(LicenseInfo license) {
        // License callbacks may arrive off the main thread, so the drawer update is posted to the
        // UI thread.
        runOnUiThread(() -> initNavigationDrawer(license));
    }

    @Override
    public void onLicenseActivated(LicenseInfo license) {
        // An activation is handled exactly like any other license change.
        onLicenseChanged(license);
    }

    @Override
    public void onPolicyChanged(GroupPolicy groupPolicy) {
        runOnUiThread(() -> initNavigationDrawer(groupPolicy));
    }

    @Override
    public void onPolicyUpToDate() {}

    /**
     * Puts the target screen on top with module-specific slide animations. Switching modules first
     * rearranges the back stack. For example, going from dlgFragment to infectionsFragment pops to
     * the foresight home, pushes the vigilance home with foresight sliding out left, then pushes
     * infections entering from the right. The stack becomes foresight home, vigilance home,
     * infections. A target already on the back stack is simply popped to. Screens in neither
     * module navigate with null options, which gives default animations.
     */
    private void goToFragment(int destination) {
        NavOptions.Builder navOptionsBuilder = new NavOptions.Builder();
        NavOptions navOptions = null;

        int currentDestination = mNavController.getCurrentDestination().getId();

        // Choose the animations depending on moving between the foresight and vigilance fragment groups
        if (ModuleHelper.isVigilanceFragment(destination)) {
            navOptionsBuilder.setEnterAnim(R.anim.enter_from_right);
            navOptionsBuilder.setPopExitAnim(R.anim.exit_to_right);
            navOptionsBuilder.setExitAnim(R.anim.nothing);
            // These options are built before the exit and pop-enter changes below. A vigilance
            // detail screen therefore keeps exit "nothing", while only the intermediate hop to the
            // vigilance home slides foresight out to the left.
            navOptions = navOptionsBuilder.build();

            if (ModuleHelper.isForesightFragment(currentDestination)) {
                navOptionsBuilder.setExitAnim(R.anim.exit_to_left);
                navOptionsBuilder.setPopEnterAnim(R.anim.enter_from_left);
                if (currentDestination != R.id.mainForesightFragment) {
                    // Clears foresight detail screens so that the vigilance home is stacked
                    // directly on the foresight home.
                    mNavController.popBackStack(R.id.mainForesightFragment, false);
                }
                if (destination == R.id.mainVigilanceFragment) {
                    navOptions = navOptionsBuilder.build();
                } else {
                    mNavController.navigate(R.id.mainVigilanceFragment, null, navOptionsBuilder.build());
                }
            }
        }

        if (ModuleHelper.isForesightFragment(destination)) {
            navOptionsBuilder.setEnterAnim(R.anim.enter_from_left);
            navOptionsBuilder.setPopExitAnim(R.anim.exit_to_left);
            navOptionsBuilder.setExitAnim(R.anim.nothing);
            navOptions = navOptionsBuilder.build();

            // Going from vigilance to a foresight detail screen drops the vigilance screens first.
            // Going to the foresight home is left to the pop below.
            if (ModuleHelper.isVigilanceFragment(currentDestination) && destination != R.id.mainForesightFragment) {
                mNavController.popBackStack(R.id.mainForesightFragment, false);
            }
        }

        // If the destination is already on the back stack, popping to it reuses that entry instead
        // of adding a duplicate. Only when that fails is a new entry navigated to.
        boolean isPopSuccessful = mNavController.popBackStack(destination, false);
        if (!isPopSuccessful) {
            mNavController.navigate(destination, null, navOptions);
        }
    }

    /**
     * The policy is applied only when a license exists. Without a license, StartActivity is opened
     * but this activity is not finished.
     */
    private void init() {
        LicenseInfo license = mProvider.getLicense();

        if (license != null) {
            initNavigationDrawer(license);
            GroupPolicy groupPolicy = mProvider.getPolicy();
            if (groupPolicy != null) {
                initNavigationDrawer(groupPolicy);
            }
        } else {
            Intent intent = new Intent(this, StartActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }

    /**
     * The entry order sets the drawer order. The one-argument entries are the group headings. The
     * replace and remove calls elsewhere depend on these title resources.
     */
    private void initMenuItems() {
        mDrawerItems.add(new NavigationDrawerItem(R.string.nav_group_foresight_title));
        mDrawerItems.add(new NavigationDrawerItem(R.drawable.ic_menu_home_foresight, R.string.nav_home_foresight_title, true));
        mDrawerItems.add(new NavigationDrawerItem(R.drawable.ic_menu_dlg, R.string.nav_dlg_title, true));
        mDrawerItems.add(new NavigationDrawerItem(R.drawable.ic_menu_vectorn, R.string.nav_vectorN_title, true));

        mDrawerItems.add(new NavigationDrawerItem(R.string.nav_group_vigilance_title));
        mDrawerItems.add(new NavigationDrawerItem(R.drawable.ic_menu_home_vigilance, R.string.nav_home_vigilance_title, true));
        mDrawerItems.add(new NavigationDrawerItem(R.drawable.ic_menu_infections, R.string.nav_infections_title, true));
        mDrawerItems.add(new NavigationDrawerItem(R.drawable.ic_menu_exclusions, R.string.nav_exclusions_title, true));

        mDrawerItems.add(new NavigationDrawerItem(R.string.nav_group_general_title));
        mDrawerItems.add(new NavigationDrawerItem(R.drawable.ic_menu_settings, R.string.nav_settings_title, true));
        mDrawerItems.add(new NavigationDrawerItem(R.drawable.ic_menu_key, R.string.nav_key_title, true));
        mDrawerItems.add(new NavigationDrawerItem(R.drawable.ic_menu_support, R.string.nav_support_title, false));
        mDrawerItems.add(new NavigationDrawerItem(R.drawable.ic_menu_support, R.string.nav_logs_title, false));
        mDrawerItems.add(new NavigationDrawerItem(R.drawable.ic_menu_about, R.string.nav_about_title, true));
    }

    /**
     * Each item is enabled only when its policy section exists and its flag is set. VectorN also
     * needs DLG enabled, so a VectorN flag of true with DLG disabled still gives a disabled item.
     * Infections and exclusions share the antivirus flag. Items are replaced by name, so they keep
     * their drawer positions.
     */
    private void initNavigationDrawer(GroupPolicy groupPolicy) {
        boolean enabled;

        NavigationDrawerItem menuItemDLG;
        NavigationDrawerItem menuItemVectorN;
        if (groupPolicy.groupPolicyDLG != null && groupPolicy.groupPolicyDLG.shouldEnableDLG) {
            enabled = true;
            menuItemDLG = new NavigationDrawerItem(R.drawable.ic_menu_dlg, R.drawable.ic_menu_dlg_50p, R.string.nav_dlg_title, true, enabled);

            if (groupPolicy.groupPolicyVectorN != null && groupPolicy.groupPolicyVectorN.shouldEnableVectorN) {
                enabled = true;
                menuItemVectorN = new NavigationDrawerItem(R.drawable.ic_menu_vectorn, R.drawable.ic_menu_vectorn_50p, R.string.nav_vectorN_title, true, enabled);
            } else {
                enabled = false;
                menuItemVectorN = new NavigationDrawerItem(R.drawable.ic_menu_vectorn, R.drawable.ic_menu_vectorn_50p, R.string.nav_vectorN_title, true, enabled);
            }
        } else {
            enabled = false;
            menuItemDLG = new NavigationDrawerItem(R.drawable.ic_menu_dlg, R.drawable.ic_menu_dlg_50p, R.string.nav_dlg_title, true, enabled);
            menuItemVectorN = new NavigationDrawerItem(R.drawable.ic_menu_vectorn, R.drawable.ic_menu_vectorn_50p, R.string.nav_vectorN_title, true, enabled);
        }

        NavigationDrawerItem menuItemAntivirus;
        NavigationDrawerItem menuItemAntivirusEx;
        if (groupPolicy.groupPolicyAntivirus != null && groupPolicy.groupPolicyAntivirus.shouldEnableAntivirus) {
            enabled = true;
            menuItemAntivirus = new NavigationDrawerItem(R.drawable.ic_menu_infections, R.drawable.ic_menu_infections_50p, R.string.nav_infections_title, true, enabled);
            menuItemAntivirusEx = new NavigationDrawerItem(R.drawable.ic_menu_exclusions, R.drawable.ic_menu_exclusions_50p, R.string.nav_exclusions_title, true, enabled);
        } else {
            enabled = false;
            menuItemAntivirus = new NavigationDrawerItem(R.drawable.ic_menu_infections, R.drawable.ic_menu_infections_50p, R.string.nav_infections_title, true, enabled);
            menuItemAntivirusEx = new NavigationDrawerItem(R.drawable.ic_menu_exclusions, R.drawable.ic_menu_exclusions_50p, R.string.nav_exclusions_title, true, enabled);
        }

        NavigationDrawerItem.replaceItemByName(mDrawerItems, menuItemDLG);
        NavigationDrawerItem.replaceItemByName(mDrawerItems, menuItemVectorN);
        NavigationDrawerItem.replaceItemByName(mDrawerItems, menuItemAntivirus);
        NavigationDrawerItem.replaceItemByName(mDrawerItems, menuItemAntivirusEx);
        mDrawerAdapter.notifyDataSetChanged();
    }

    private void initNavigationDrawer(LicenseInfo licenseInfo) {
        // The upgrade button is hidden for license types 400 and 300 and shown for any other type.
        mBtnUpgrade.setVisibility((licenseInfo.type == 400 || licenseInfo.type == 300) ? View.GONE : View.VISIBLE);

        boolean isAppsLicense = licenseInfo.type == 400;
        if (isAppsLicense) {
            // Type 400 removes the key entry. Only initMenuItems adds that entry, so it stays gone
            // for the rest of this activity's life even if the license type later changes.
            NavigationDrawerItem.removeItemByName(mDrawerItems, R.string.nav_key_title);
            mDrawerAdapter.notifyDataSetChanged();
        }
    }
}
