/*
 * Builds a centered text view that reads the stored user name every time its view is created. A
 * stored name fills the card-holder string; without one it shows the sign-in prompt.
 */
package br.com.ralvefen.appricot.views.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.ralvefen.appricot.R;
import br.com.ralvefen.common.utils.SecurePreferences;

/**
 * The loyalty card: the logged-in user's name as the card holder, or a line asking to sign in.
 * MainFragment redraws it by detaching and attaching it.
 */
public class LoyaltyFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView holder = new TextView(getActivity());
        holder.setGravity(Gravity.CENTER);
        // Read here rather than once, so a detach and attach after sign-in or sign-out shows the
        // current state.
        String userName = new SecurePreferences(getActivity().getApplicationContext()).getString("userName");
        if (userName != null) {
            holder.setText(getString(R.string.ralvefen_loyalty_card_holder, userName));
        } else {
            holder.setText(R.string.ralvefen_loyalty_sign_in);
        }
        return holder;
    }
}
