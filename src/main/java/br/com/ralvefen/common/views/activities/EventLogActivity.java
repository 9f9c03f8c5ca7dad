package br.com.ralvefen.common.views.activities;

import android.app.Activity;

/**
 * A plain screen with its title (the label in the manifest).
 */
public class EventLogActivity extends Activity {
}
