/*
 * Hosts one MainFragment and hands it the options menu and the post-create sync. Each onCreate
 * also asks the backend for the brand's required fields. On success it writes their JSON into the
 * encrypted preferences; on failure the stored value is left as it was.
 */
package br.com.ralvefen.appricot.views.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import br.com.ralvefen.appricot.models.UserInfo;
import br.com.ralvefen.appricot.views.fragments.MainFragment;
import br.com.ralvefen.common.utils.SecurePreferences;
import br.com.ralvefen.common.webservices.BrandWebService;
import br.com.ralvefen.common.webservices.WebService;
import br.com.ralvefen.common.webservices.callbacks.WebServiceResourceCallback;

/**
 * The launcher: it hosts MainFragment and forwards to it the menu and the drawer's state. At start
 * it stores the brand's required fields under customerRequiredInfo.
 */
public class MainActivity extends FragmentActivity {

    private MainFragment mainFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager has restored the earlier fragment, so it is
        // looked up by tag rather than added twice.
        mainFragment = (MainFragment) getSupportFragmentManager().findFragmentByTag(MainFragment.TAG);
        if (mainFragment == null) {
            mainFragment = new MainFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, mainFragment, MainFragment.TAG).commit();
        }

        BrandWebService.getInstance().getRequiredInfo(new WebServiceResourceCallback<UserInfo>() {
            @Override
            public void onComplete(UserInfo resource, Exception error) {
                if (error == null) {
                    // The application context is used because the answer can arrive after this
                    // activity is gone.
                    new SecurePreferences(getApplicationContext())
                            .put("customerRequiredInfo", WebService.GSON.toJson(resource));
                }
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mainFragment.syncState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mainFragment.onCreateMenuOptions(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items the fragment does not handle fall through to the default handling.
        return mainFragment.onOptionMenuSelected(item) || super.onOptionsItemSelected(item);
    }
}
