/*
 * Runs a two-step e-mail check: local format validation first, then an asynchronous backend
 * lookup, with the dialog staying open through both. Only a successful lookup closes it and calls
 * back into the first WelcomeSlideAccountFragment found in the activity's fragment manager. A
 * failed lookup leaves an error on the field so the user can retry.
 */
package br.com.ralvefen.common.views.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import br.com.ralvefen.common.views.RalvefenDialog;
import br.com.ralvefen.common.views.fragments.WelcomeSlideAccountFragment;
import br.com.ralvefen.common.webservices.AppUserWebService;
import br.com.ralvefen.common.webservices.callbacks.WebServiceBooleanCallback;

import java.util.List;

/**
 * Asks for an e-mail, checks whether an account holds it and hands the answer to the account
 * slide: the password dialog when it exists, account creation otherwise.
 */
public class RalvefenVerifyEmailDialog extends RalvefenDialog {

    /**
     * Recreated by every onCreateDialog call, so after a rotation it is the new dialog's field.
     */
    private EditText editText;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        editText = new EditText(getActivity());
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        editText.setHint("E-mail");
        return new AlertDialog.Builder(getActivity())
                .setTitle("Entrar com e-mail")
                .setView(editText)
                .setPositiveButton("Continuar", null)
                .setNegativeButton("Cancelar", null)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Replaced after show so an invalid or unchecked e-mail keeps the dialog open.
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String email = editText.getText().toString().trim();
                if (!WelcomeSlideAccountFragment.isValidEmail(email)) {
                    editText.setError("E-mail inválido");
                    return;
                }
                // Every valid click starts its own lookup, so quick repeated clicks can send
                // several.
                AppUserWebService.getInstance().checkEmail(email, new WebServiceBooleanCallback() {
                    @Override
                    public void onComplete(boolean exists, Exception error) {
                        FragmentActivity activity = getActivity();
                        // A null activity means the dialog was detached before the answer came, so
                        // the answer is dropped.
                        if (activity == null)
                            return;
                        if (error != null) {
                            editText.setError("Não foi possível verificar o e-mail");
                            return;
                        }
                        // The answer can come after the activity saved its state, where a plain
                        // dismiss would throw.
                        dismissAllowingStateLoss();
                        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
                        // The support library's getFragments can return null when nothing was ever
                        // added.
                        if (fragments == null)
                            return;
                        for (Fragment f : fragments) {
                            if (f instanceof WelcomeSlideAccountFragment) {
                                if (exists)
                                    ((WelcomeSlideAccountFragment) f).showPasswordDialog(email);
                                else
                                    ((WelcomeSlideAccountFragment) f).createRalvefenAccount();
                                // Only the first matching slide is told; if none is found, the
                                // dialog is simply closed.
                                return;
                            }
                        }
                    }
                });
            }
        });
    }
}
