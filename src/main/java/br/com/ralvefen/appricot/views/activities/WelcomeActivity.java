/*
 * Picks one welcome slide from the position extra and adds it full-screen; a missing extra counts
 * as 2, and any value other than 3 gets the account slide.
 */
package br.com.ralvefen.appricot.views.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import br.com.ralvefen.common.views.fragments.WelcomeSlideAccountFragment;
import br.com.ralvefen.common.views.fragments.WelcomeSlideUserDetailsFragment;

/**
 * Shows the welcome slide that the position extra names: 2 is the account slide, 3 the user
 * details form.
 */
public class WelcomeActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the slide, so adding it again would stack a
        // second copy.
        if (savedInstanceState == null) {
            int position = getIntent().getIntExtra("position", 2);
            Fragment slide = position == 3
                    ? WelcomeSlideUserDetailsFragment.newInstance(position)
                    : WelcomeSlideAccountFragment.newInstance(position);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, slide).commit();
        }
    }
}
