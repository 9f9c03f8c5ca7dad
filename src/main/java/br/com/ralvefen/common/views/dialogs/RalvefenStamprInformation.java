/*
 * Builds an alert that shows the values passed to newInstance, with one OK button that only
 * dismisses it.
 */
package br.com.ralvefen.common.views.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import br.com.ralvefen.common.views.RalvefenDialog;

/**
 * Shows the old Stampr account's API key and e-mail.
 */
public class RalvefenStamprInformation extends RalvefenDialog {

    private static final String ARG_API_KEY = "apiKey";
    private static final String ARG_EMAIL = "email";

    public static RalvefenStamprInformation newInstance(String apiKey, String email) {
        RalvefenStamprInformation dialog = new RalvefenStamprInformation();
        Bundle args = new Bundle();
        args.putString(ARG_API_KEY, apiKey);
        args.putString(ARG_EMAIL, email);
        // Arguments, unlike fields, survive the framework recreating the dialog through its
        // no-argument constructor.
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String email = getArguments().getString(ARG_EMAIL);
        // A null e-mail shows as a dash, while a null API key is concatenated as the text null.
        return new AlertDialog.Builder(getActivity())
                .setTitle("Conta Stampr")
                .setMessage("Chave da API: " + getArguments().getString(ARG_API_KEY)
                        + "\nE-mail: " + (email == null ? "-" : email))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
