package br.com.ralvefen.appricot;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.widget.Button;

import br.com.ralvefen.BackendTestCase;
import br.com.ralvefen.appricot.views.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends BackendTestCase {

    @Test
    public void startOpensSixTabsAndLoggedOutDrawer() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals("Quem é você?", ((Button) activity.findViewById(R.id.ralvefen_identity_menu_layout_title)).getText().toString());
    }
}
