/*
 * Reads the old account's API key and e-mail from the default preferences, where each is null when
 * never written, and keeps a migrated flag there that defaults to false.
 */
package br.com.ralvefen.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads the old Stampr account data from the default preferences and keeps the migrated flag.
 */
public class StamprMigrator {

    private final Context context;
    private final SharedPreferences prefs;

    public StamprMigrator(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getAPIKey() {
        return prefs.getString("stampr_api_key", null);
    }

    public String getUserEmail() {
        return prefs.getString("stampr_user_email", null);
    }

    public boolean isAccountMigrated() {
        return prefs.getBoolean("stampr_account_migrated", false);
    }

    public void setAccountIsMigrated(boolean migrated) {
        prefs.edit().putBoolean("stampr_account_migrated", migrated).commit();
    }

    public boolean isUserLogged() {
        // Counts the user as logged in when any tokenType entry exists, whatever its value or
        // whether it still decrypts.
        return new SecurePreferences(context).containsKey("tokenType");
    }
}
