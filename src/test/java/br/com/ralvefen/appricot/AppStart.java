/*
 * Launches MainActivity once under Robolectric and reports on standard output instead of
 * asserting. The tab titles are read and the first screenshot is taken before the drawer is
 * opened, so the two images differ only by the drawer. save renders the window's decor view each
 * time it is called.
 */
package br.com.ralvefen.appricot;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import br.com.ralvefen.BackendTestCase;
import br.com.ralvefen.appricot.views.activities.MainActivity;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app (README: mvn -B test -Dtest=AppStart): the launcher activity against the stub
 * backend, printing what the main screen shows and saving it, with the drawer closed and open,
 * as target/main-screen.png and target/main-screen-drawer.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart extends BackendTestCase {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        StringBuilder tabs = new StringBuilder();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // The separator is skipped only for index 0, so pages A, B and C print as "A | B | C".
            tabs.append(i == 0 ? "" : " | ").append(pager.getAdapter().getPageTitle(i));
        }
        System.out.println("Abas: " + tabs);
        save(activity, "target/main-screen.png");

        // The home item goes straight to the activity's own handler; the isDrawerOpen line below
        // shows whether it opened the drawer.
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // Fifty 20 ms idles advance the main looper by one simulated second, and each
        // computeScroll lets the drawer's scroller move the view.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
        System.out.println("Menu lateral aberto: " + drawer.isDrawerOpen(GravityCompat.START));
        ViewGroup menu = (ViewGroup) activity.findViewById(R.id.ralvefen_identity_menu_layout);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View child = menu.getChildAt(i);
            if (child instanceof Button && child.getVisibility() == View.VISIBLE) {
                System.out.println("  " + ((Button) child).getText());
            }
        }

        save(activity, "target/main-screen-drawer.png");
    }

    private static void save(MainActivity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Width and height come from the laid-out decor view, which the w360dp-h640dp qualifier
        // fixes; a zero size would make createBitmap throw.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The target directory must already exist, or FileOutputStream throws before anything is
        // written.
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Tela salva em " + file);
    }
}
