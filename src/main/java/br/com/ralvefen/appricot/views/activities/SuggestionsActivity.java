package br.com.ralvefen.appricot.views.activities;

import android.app.Activity;

/**
 * A plain screen with its title (the label in the manifest).
 */
public class SuggestionsActivity extends Activity {
}
