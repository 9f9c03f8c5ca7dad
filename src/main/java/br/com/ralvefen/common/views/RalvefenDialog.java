package br.com.ralvefen.common.views;

import android.support.v4.app.DialogFragment;

/**
 * Base class of the app's dialogs.
 */
public abstract class RalvefenDialog extends DialogFragment {
}
