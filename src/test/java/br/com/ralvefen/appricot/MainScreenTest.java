/*
 * Checks MainActivity's screen and navigation drawer against the backend from BackendTestCase,
 * reading and writing the SecurePreferences keys the app uses for tokens, profile and required
 * information. Each test builds a fresh activity with setup(), and most seed preferences first
 * through signIn or stamprKey, because the activity reads them while starting. Asynchronous
 * answers are awaited with waitFor, and Robolectric's shadows supply started intents, toasts and
 * menu clicks. The helpers at the end find the drawer title, the main fragment and the loyalty
 * text, and consume started intents in order.
 */
package br.com.ralvefen.appricot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.ralvefen.BackendTestCase;
import br.com.ralvefen.appricot.views.activities.HelpActivity;
import br.com.ralvefen.appricot.views.activities.MainActivity;
import br.com.ralvefen.appricot.views.activities.StoresMapActivity;
import br.com.ralvefen.appricot.views.activities.SuggestionsActivity;
import br.com.ralvefen.appricot.views.activities.WelcomeActivity;
import br.com.ralvefen.appricot.views.fragments.MainFragment;
import br.com.ralvefen.common.models.AppUser;
import br.com.ralvefen.common.models.TokenAPI;
import br.com.ralvefen.common.utils.SecurePreferences;
import br.com.ralvefen.common.views.activities.EventLogActivity;
import br.com.ralvefen.common.webservices.AppUserWebService;
import br.com.ralvefen.common.webservices.AuthWebService;
import br.com.ralvefen.common.webservices.callbacks.WebServiceEmptyCallback;
import br.com.ralvefen.common.webservices.callbacks.WebServiceResourceCallback;

import com.facebook.AccessToken;
import com.facebook.Session;

import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends BackendTestCase {

    /**
     * The same five-key JSON that WebServicesTest expects from the backend's required-info call;
     * each key lines up with one of the user* preferences set in
     * requiredInformationIsStoredAtStartAndChecked.
     */
    private static final String REQUIRED = "{\"first_name\":true,\"last_name\":true,\"email\":true,\"document\":true,\"phone\":true}";

    /**
     * JUnit makes a new test instance per method, so each test gets its own wrapper over the
     * application's store; the tests read the activity's writes back through it.
     */
    private final SecurePreferences prefs = new SecurePreferences(RuntimeEnvironment.getApplication());

    @Test
    public void startOpensSixTabsAndLoggedOutDrawer() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals("Lojas", pager.getAdapter().getPageTitle(3));
        assertNotNull(activity.findViewById(R.id.tabs));
        // With no tokenType stored, the drawer shows the signed-out title and only the sign-in
        // button, never the sign-out one.
        assertEquals("Quem é você?", title(activity).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ralvefen_identity_menu_sign_in_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ralvefen_identity_menu_sign_out_button).getVisibility());
    }

    @Test
    public void mapItemShowsOnStoresTabOnlyAndActionBarButtonsWork() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // Index 3 is the stores tab, titled "Lojas" in the first test; the map item's visibility
        // must follow the pager on the same RoboMenu that onCreateOptionsMenu filled.
        pager.setCurrentItem(3);
        assertTrue(menu.findItem(R.id.actionbar_map).isVisible());
        mainFragment(activity).onTabSelected(0);
        assertEquals(0, pager.getCurrentItem());
        assertFalse(menu.findItem(R.id.actionbar_map).isVisible());

        // clickMenuItem dispatches by id without looking at visibility, so the map action is tried
        // while its item is hidden on tab 0.
        shadowOf(activity).clickMenuItem(R.id.actionbar_map);
        assertStarted(activity, StoresMapActivity.class);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // No frames are drawn here, so the drawer's slide is stepped by hand.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void drawerButtonsOpenTheirScreens() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.ralvefen_identity_menu_sign_in_button).performClick();
        // The default 0 makes a missing extra fail; sign-in opens the welcome screen at position
        // 2, while missing profile data later opens it at 3.
        assertEquals(2, assertStarted(activity, WelcomeActivity.class).getIntExtra("position", 0));
        activity.findViewById(R.id.ralvefen_identity_menu_help_button).performClick();
        assertStarted(activity, HelpActivity.class);
        activity.findViewById(R.id.ralvefen_identity_menu_suggestions_button).performClick();
        assertStarted(activity, SuggestionsActivity.class);
        activity.findViewById(R.id.ralvefen_identity_menu_event_log_button).performClick();
        assertStarted(activity, EventLogActivity.class);
    }

    @Test
    public void storedTokenLoadsProfileOnceAndSignOutClearsIt() throws Exception {
        // Passing a document number that cpfCheck accepts gives the user all five fields in
        // REQUIRED, and the check after the resume below expects no screen to be started.
        signIn("52998224725");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        // The title changes to the full name only after the profile request answers, and the
        // welcome toast is checked right after it.
        waitFor(() -> "Ana Souza".equals(title(activity).getText().toString()));
        assertEquals("Bem-vindo(a), Ana Souza", ShadowToast.getTextOfLatestToast());
        waitFor(() -> loyaltyText(activity).equals("Titular: Ana Souza"));

        // Pausing and resuming must not load the profile again: once userName is stored, the toast
        // count is still one and no screen was started.
        controller.pause().resume();
        waitFor(() -> prefs.containsKey("userName"));
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(null, shadowOf(activity).peekNextStartedActivity());

        // The title and the stored keys are checked right after the click, while the loyalty text
        // is awaited.
        activity.findViewById(R.id.ralvefen_identity_menu_sign_out_button).performClick();
        assertEquals("Quem é você?", title(activity).getText().toString());
        assertFalse(prefs.containsKey("tokenType"));
        assertFalse(prefs.containsKey("userName"));
        waitFor(() -> loyaltyText(activity).equals("Entre para ver seu cartão fidelidade."));
    }

    @Test
    public void avatarDownloadsWithoutHoldingTheScreen() throws Exception {
        // Signs in without a document number, then uploads a 4x4 picture for that user before the
        // activity starts, so the profile it loads has a photo to download.
        signIn(null);
        final AtomicBoolean uploaded = new AtomicBoolean();
        AppUserWebService.getInstance().getMyInformation(new WebServiceResourceCallback<AppUser>() {
            @Override
            public void onComplete(AppUser me, Exception error) {
                AppUserWebService.getInstance().uploadPicture(me, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), new WebServiceEmptyCallback() {
                    @Override
                    public void onComplete(Exception error) {
                        uploaded.set(true);
                    }
                });
            }
        });
        waitFor(uploaded::get);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The profile's answer arrives meanwhile and is handled, starting the download, on the idle.
        Thread.sleep(1000);
        // The flag from stallBackend must be set by the time idle() returns, and idle() itself
        // must return while the backend is held.
        AtomicBoolean stalled = stallBackend();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(stalled.get());
        ImageView avatar = (ImageView) activity.findViewById(R.id.ralvefen_identity_menu_layout_profile_image);
        // A width of 4 ties the shown drawable to the uploaded 4x4 bitmap rather than to any other
        // image.
        waitFor(() -> avatar.getDrawable() != null && avatar.getDrawable().getIntrinsicWidth() == 4);
    }

    @Test
    public void storedTokenCountsUntilItsLifetimeEndsInAnyLanguage() throws Exception {
        // Date.toString always writes English day and month names, so switching the default to
        // pt-BR checks that the stored creation date is still read back; the old locale is
        // restored in finally for later tests.
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("pt", "BR"));
        try {
            // The Facebook session stays open until the expired token closes it.
            Session.openActiveSessionWithAccessToken(RuntimeEnvironment.getApplication(),
                    AccessToken.createFromExistingAccessToken("fb-token-0001", null, null, null, Arrays.asList("public_profile")), null);
            for (String type : new String[] {"facebook", "ralvefen"}) {
                // With a 3600-second lifetime, 30 minutes is 1800 seconds elapsed and keeps
                // sign-out visible, while 90 minutes is 5400 seconds and hides it; a message such
                // as "facebook 90" names the failing case.
                for (int minutes : new int[] {30, 90}) {
                    prefs.put("tokenType", type);
                    prefs.put("accessToken", "x");
                    prefs.put("tokenExpiresIn", "3600");
                    prefs.put("tokenCreatedDate", new Date(System.currentTimeMillis() - minutes * 60000L).toString());
                    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
                    assertEquals(type + " " + minutes, minutes < 60 ? View.VISIBLE : View.GONE,
                            activity.findViewById(R.id.ralvefen_identity_menu_sign_out_button).getVisibility());
                }
            }
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void userLackingRequiredInformationIsSentToSignUp() throws Exception {
        signIn(null);
        prefs.put("customerRequiredInfo", REQUIRED);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no document number the user misses one REQUIRED field, so the activity must start
        // the welcome screen on its own, at position 3.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(3, assertStarted(activity, WelcomeActivity.class).getIntExtra("position", 0));
    }

    @Test
    public void requiredInformationIsStoredAtStartAndChecked() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainFragment fragment = mainFragment(activity);
        // Nothing is seeded here: the activity fetches the required information at start and
        // stores it under customerRequiredInfo.
        waitFor(() -> prefs.containsKey("customerRequiredInfo"));
        assertEquals(REQUIRED, prefs.getString("customerRequiredInfo"));
        assertFalse(fragment.userHasRequiredInformation());
        // Trace: all five fields set gives true; an empty document gives false; unparsable JSON
        // gives false; with the key removed nothing is required, so it gives true.
        for (String key : new String[] {"userFirstName", "userLastName", "userEmail", "userDocument", "userPhone"}) {
            prefs.put(key, "x");
        }
        assertTrue(fragment.userHasRequiredInformation());
        prefs.put("userDocument", "");
        assertFalse(fragment.userHasRequiredInformation());
        prefs.put("customerRequiredInfo", "{");
        assertFalse(fragment.userHasRequiredInformation());
        prefs.removeValue("customerRequiredInfo");
        assertTrue(fragment.userHasRequiredInformation());
    }

    @Test
    public void stamprKeyIsExchangedForTokens() throws Exception {
        stamprKey("stampr-key-0001");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The key is kept in default SharedPreferences, not SecurePreferences; after the exchange
        // the token type becomes ralvefen and the migrated flag is set there.
        waitFor(() -> "ralvefen".equals(prefs.getString("tokenType")));
        assertNotNull(prefs.getString("accessToken"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("stampr_account_migrated", false));
    }

    @Test
    public void refusedStamprKeyShowsErrorAndHelpLongPressShowsIt() throws Exception {
        stamprKey("stampr-key-unknown");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A key the backend refuses leaves the migrated flag false and only shows an error toast.
        waitFor(() -> "Não foi possível migrar sua conta Stampr.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("stampr_account_migrated", false));
        assertTrue(activity.findViewById(R.id.ralvefen_identity_menu_help_button).performLongClick());
        // The long press must be consumed, and executePendingTransactions runs the queued commit
        // so the dialog fragment can be found by tag.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    private static Button title(MainActivity activity) {
        return (Button) activity.findViewById(R.id.ralvefen_identity_menu_layout_title);
    }

    private static MainFragment mainFragment(MainActivity activity) {
        return (MainFragment) activity.getSupportFragmentManager().findFragmentByTag(MainFragment.TAG);
    }

    /**
     * Returns the text of the first direct pager child that is a TextView, or an empty string when
     * no such page is attached.
     */
    private static String loyaltyText(MainActivity activity) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i) instanceof TextView) {
                return ((TextView) pager.getChildAt(i)).getText().toString();
            }
        }
        return "";
    }

    private static Intent assertStarted(MainActivity activity, Class<?> screen) {
        // getNextStartedActivity removes the intent it returns, so successive calls check
        // successive starts; with nothing started the intent is null and the next line throws.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void stamprKey(String key) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("stampr_api_key", key).putString("stampr_user_email", "antigo@stampr.example").commit();
    }

    /**
     * Creates Ana Souza at the backend and stores her tokens as a sign-in does.
     */
    private void signIn(String nationwideNumber) throws Exception {
        AppUser user = new AppUser();
        user.setEmail("ana@example.com");
        user.setPassword("segredo");
        user.setFirstName("Ana");
        user.setLastName("Souza");
        user.setPhone("(11)98765-4321");
        user.setNationwideNumber(nationwideNumber);
        final AtomicReference<TokenAPI> token = new AtomicReference<>();
        // Sign-in runs inside the creation callback; both error arguments are ignored, so only a
        // TokenAPI ever ends the wait below.
        AppUserWebService.getInstance().createUser(user, new WebServiceResourceCallback<AppUser>() {
            @Override
            public void onComplete(AppUser resource, Exception error) {
                AuthWebService.getInstance().signInUsingEmail("ana@example.com", "segredo", new WebServiceResourceCallback<TokenAPI>() {
                    @Override
                    public void onComplete(TokenAPI resource, Exception error) {
                        token.set(resource);
                    }
                });
            }
        });
        waitFor(() -> token.get() != null);
        // Stored as strings the way a sign-in stores them: the lifetime in decimal seconds and the
        // creation date in Date.toString form.
        prefs.put("tokenType", "ralvefen");
        prefs.put("accessToken", token.get().getAccessToken());
        prefs.put("tokenExpiresIn", Integer.toString(token.get().getExpiresIn()));
        prefs.put("tokenCreatedDate", token.get().getCreationDate().toString());
    }
}
