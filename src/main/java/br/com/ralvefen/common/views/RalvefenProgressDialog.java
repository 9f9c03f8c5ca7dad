/*
 * A ProgressDialog whose message is fixed at construction; setMessage can still replace it.
 */
package br.com.ralvefen.common.views;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Progress dialog with the app's waiting message.
 */
public class RalvefenProgressDialog extends ProgressDialog {

    public RalvefenProgressDialog(Context context) {
        super(context);
        setMessage("Aguarde...");
    }
}
