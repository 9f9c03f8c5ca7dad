/*
 * Runs the app's main screen: a tabbed pager, an action bar whose home button opens a navigation
 * drawer, and a drawer that shows who is signed in, with sign-in, sign-out, help, suggestions and
 * event-log buttons. Sign-in state lives in SecurePreferences under token keys (type, access and
 * refresh token, creation date, lifetime) and cached profile keys. onResume and the Facebook
 * session callback both check the token's creation time plus its lifetime, then call
 * setLoggedInState or setLoggedOutState. setLoggedInState refills the profile keys from the
 * backend or Facebook, and loadUserInfo redraws the avatar and name and reloads any
 * LoyaltyFragment. onCreateView must run before these methods, because they use the views it
 * binds; onCreateMenuOptions, onOptionMenuSelected, onTabSelected and syncState are not Fragment
 * callbacks, so the host has to call them.
 */
package br.com.ralvefen.appricot.views.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import br.com.ralvefen.appricot.R;
import br.com.ralvefen.appricot.views.activities.HelpActivity;
import br.com.ralvefen.appricot.views.activities.StoresMapActivity;
import br.com.ralvefen.appricot.views.activities.SuggestionsActivity;
import br.com.ralvefen.appricot.views.activities.WelcomeActivity;
import br.com.ralvefen.common.models.AppUser;
import br.com.ralvefen.common.models.TokenAPI;
import br.com.ralvefen.common.utils.BitmapLoader;
import br.com.ralvefen.common.utils.SecurePreferences;
import br.com.ralvefen.common.utils.StamprMigrator;
import br.com.ralvefen.common.views.RalvefenDialog;
import br.com.ralvefen.common.views.RalvefenProgressDialog;
import br.com.ralvefen.common.views.activities.EventLogActivity;
import br.com.ralvefen.common.views.adapters.AppSectionsPagerAdapter;
import br.com.ralvefen.common.views.dialogs.RalvefenStamprInformation;
import br.com.ralvefen.common.webservices.AppUserWebService;
import br.com.ralvefen.common.webservices.AuthWebService;
import br.com.ralvefen.common.webservices.callbacks.WebServiceResourceCallback;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;

import im.amomo.widget.tabstrip.PagerSlidingTabStrip;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class MainFragment extends Fragment
{

    public static String TAG = MainFragment.class.getName();

    private ViewPager pager;
    /**
     * Page to open the next time the pager is set up. Only values above zero are applied, and
     * configureMainTab resets it to 0 after use, so setPositionSlider only has an effect if it is
     * called before onCreateView.
     */
    private int positionSlider;
    private AppSectionsPagerAdapter adapter;

    private ActionBarDrawerToggle actionBarDrawerToggle;
    private DrawerLayout drawerLayout;
    private LinearLayout drawerIdentityLayout;
    private Button drawerWhoAreYou;

    /**
     * Root inflated in onCreateView. Every findViewById in this class goes through it except the
     * lookup of drawerWhoAreYou, which goes through drawerLayout.
     */
    private View view;

    private ImageView mAvatarImage;
    private Button mAvatarButton;
    private Button mSignInButton;
    private Button mSignOutButton;
    private Button mEventLogButton;
    private Button mSuggestionsButton;
    private Button mHelpButton;
    private Button mMyAccountButton;

    /**
     * Facebook lifecycle helper built in onCreate with the session callback below; each lifecycle
     * override here forwards to it after calling super.
     */
    private UiLifecycleHelper uiHelper;

    /**
     * Created lazily by getSecurePreferences and stays null until then, so always read it through
     * that getter, never directly.
     */
    private SecurePreferences prefs;

    /**
     * Application context cached in onAttach. Unlike fragmentActivity, it is not cleared on detach
     * or destroy.
     */
    private Context context;
    private Activity fragmentActivity;

    /**
     * These three menu items stay null until onCreateMenuOptions runs; refreshActionBarButtons
     * catches the exception this causes if the page changes first.
     */
    private MenuItem menuItemProductsDisplaySearch;
    private MenuItem menuItemStoreLocatorMap;
    private MenuItem menuItemLoyaltyCardEventLog;

    /**
     * Guard that lets openSignUpIntent start the sign-up screen only once; only onCreateView sets
     * it back to false.
     */
    private boolean formIsOn;

    /**
     * Sends every Facebook session state change to onSessionStateChange, which makes the same
     * expiry decision onResume makes for Facebook tokens.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper needs the activity, which is available here because onCreate runs after
        // onAttach.
        uiHelper = new UiLifecycleHelper(getActivity(), callback);
        uiHelper.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.fragmentActivity = activity;
        // The application context outlives the activity, so getSecurePreferences can use it even
        // after fragmentActivity has been set to null.
        this.context = fragmentActivity.getApplicationContext();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.fragmentActivity = null;
    }

    public void setPositionSlider(int pos)
    {
        this.positionSlider = pos;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance)
    {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.activity_main, container, false);

        // The adapter must exist before configureMainTab, which attaches it to the pager. It is
        // built with the fragment's own manager and the inflater.
        adapter = new AppSectionsPagerAdapter(getFragmentManager(), inflater);

        // Setup Main Tabs Activity
        configureMainTab(inflater);

        // Setup action bar for tabs
        configureActionBar();

        // Setup the navigation drawer
        configureNavigationDrawer();

        // Setup menu screen elements
        bindMenuScreenElements();

        /****
         * Migrate the Stampr Account if necessary.
         */
        migrateStamprAccountIfNeeded();

        // Set the boolean going to the traditional sign up page
        this.formIsOn = false;

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The drawer state is decided from the stored token type. Any failure while reading or
        // parsing the "ralvefen" token values logs the user out.
        if(getSecurePreferences().containsKey("tokenType"))
        {
            if(getSecurePreferences().getString("tokenType").equals("ralvefen"))
            {
                try
                {
                    // Initialize the variables
                    String createdDate = getSecurePreferences().getString("tokenCreatedDate");

                    // stringToDate returns the current time when it cannot parse the text, so a
                    // malformed creation date makes the token look freshly issued and valid for
                    // its full lifetime.
                    Date dateTokenCreated = stringToDate(createdDate);
                    // A non-numeric stored lifetime throws NumberFormatException, which the catch
                    // below turns into a logged-out state.
                    long expiresIn = Long.parseLong(getSecurePreferences().getString("tokenExpiresIn"));
                    Calendar timeout = Calendar.getInstance();
                    // The stored tokenExpiresIn is in seconds. Once the timeout it gives has
                    // passed, the token has expired.
                    timeout.setTimeInMillis(dateTokenCreated.getTime() + expiresIn * 1000);
                    Date d = timeout.getTime();
                    // Example: a token created at 10:00:00 with tokenExpiresIn 3600 times out at
                    // 11:00:00. A check at 11:00:01 compares below zero and logs out; a check at
                    // 10:59:59 logs in.
                    if(d.compareTo(new Date()) < 0)
                        setLoggedOutState();
                    else
                        setLoggedInState();
                }
                catch(Exception pex)
                {
                    setLoggedOutState();
                    // Appending "" logs a null message as the text "null" instead of passing null
                    // to Log.e.
                    Log.e("TokenConversion",pex.getMessage()+"");
                }
            }
            else if(getSecurePreferences().getString("tokenType").equals("facebook"))
            {
                Session session = Session.getActiveSession();
                // Only an opened or closed session is routed here. A session in any other state
                // leaves the drawer unchanged on this resume, and the session callback handles
                // later changes.
                if (session.isOpened() || session.isClosed()) {
                    onSessionStateChange(session, session.getState(), null);
                }
            }
            else
                setLoggedOutState();
        }
        else
            setLoggedOutState();
        // The helper is resumed after the drawer state is set, so the logged-in or logged-out
        // state is already in place when it runs.
        uiHelper.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
        this.fragmentActivity = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }

    protected SecurePreferences getSecurePreferences()
    {
        // The first call creates the instance and later calls reuse it. Both branches pass the
        // application context; the second branch only uses the one cached in onAttach.
        if(this.prefs == null)
        {
            if(this.context == null)
            {
                this.prefs = new SecurePreferences(this.fragmentActivity.getApplicationContext());
            }

            else
            {
                this.prefs = new SecurePreferences(this.context);
            }
        }

        return this.prefs;
    }

    /**
     * Binds the drawer buttons to their actions. It reads drawerLayout, so
     * configureNavigationDrawer must run before it, as it does in onCreateView.
     */
    private void bindMenuScreenElements()
    {
        mAvatarImage = (ImageView) view.findViewById(R.id.ralvefen_identity_menu_layout_profile_image);

        mSignInButton = (Button) view.findViewById(R.id.ralvefen_identity_menu_sign_in_button);
        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSignInIntent();
            }
        });

        mSignOutButton = (Button) view.findViewById(R.id.ralvefen_identity_menu_sign_out_button);
        mSignOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sign-out goes straight to setLoggedOutState. That method closes a Facebook
                // session if one is stored, removes all token and profile keys, and resets the
                // drawer.
                setLoggedOutState();
            }
        });

        mHelpButton = (Button) view.findViewById(R.id.ralvefen_identity_menu_help_button);
        mHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent helpIntent = new Intent(getActivity(), HelpActivity.class);
                startActivity(helpIntent);
            }
        });
        mHelpButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                RalvefenDialog dialog;
                StamprMigrator migrator = new StamprMigrator(getActivity());
                // The Stampr details dialog opens only when the migrator still has a legacy key.
                // Returning false leaves the long press unconsumed when there is nothing to show.
                if(migrator.getAPIKey() != null) {
                    dialog = RalvefenStamprInformation.newInstance(migrator.getAPIKey(), migrator.getUserEmail());
                    dialog.show(getActivity().getSupportFragmentManager(), "dialog");
                    return true;
                }
                return false;
            }
        });

        mSuggestionsButton = (Button) view.findViewById(R.id.ralvefen_identity_menu_suggestions_button);
        mSuggestionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent suggestionsIntent = new Intent(getActivity(), SuggestionsActivity.class);
                startActivity(suggestionsIntent);
            }
        });

        drawerWhoAreYou = (Button) drawerLayout.findViewById(R.id.ralvefen_identity_menu_layout_title);
        // Starts with the default label; loadUserInfo later replaces it with the stored user name,
        // if there is one.
        drawerWhoAreYou.setText(R.string.ralvefen_identity_label_who_are_you);

        mEventLogButton = (Button) view.findViewById(R.id.ralvefen_identity_menu_event_log_button);
        mEventLogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myEventLogIntent = new Intent(getActivity(), EventLogActivity.class);
                startActivity(myEventLogIntent);
            }
        });
    }

    private void configureMainTab(LayoutInflater inflater)
    {
        pager = (ViewPager) view.findViewById(R.id.pager);

        // Converts 4 dp to pixels for the current density. At density 2.0 this gives 8 px, and at
        // 1.5 it gives 6 px; the cast drops any fraction.
        int pageMargin = (int) TypedValue
                .applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        4,
                        getResources().getDisplayMetrics());
        pager.setPageMargin(pageMargin);
        pager.setAdapter(adapter);

        // Page 0 is already the pager's default, so only positive positions need applying. The
        // reset stops a later view re-creation from jumping to the same page again.
        if(this.positionSlider > 0)
        {
            pager.setCurrentItem(this.positionSlider);
            this.positionSlider = 0;
        }

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        tabs.setViewPager(pager);
        // The tab strip receives the page-change events. Only selection is used, to update which
        // action-bar items are visible for the new page.
        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int position) {
                refreshActionBarButtons(position);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    private void configureActionBar()
    {
        // Enable tap on action bar button
        ActionBar ab = getActivity().getActionBar();
        // getActionBar is null when the host activity has no platform action bar; then the
        // home-button setup is skipped.
        if (ab != null)
        {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);

            // Hide title - a custom view is used.
            ab.setDisplayShowTitleEnabled(false);
        }
    }

    private void configureNavigationDrawer()
    {
        drawerIdentityLayout = (LinearLayout)view.findViewById(R.id.ralvefen_identity_menu_layout);
        drawerLayout = (DrawerLayout)view.findViewById(R.id.drawer_layout);

        // The toggle draws the drawer icon in place of the Up caret and handles home-button taps
        // through onOptionMenuSelected.
        actionBarDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),                  // host activity
                drawerLayout,               // DrawerLayout object
                R.drawable.ic_drawer,           // nav drawer image to replace 'Up' caret
                R.string.drawer_open,           // "open drawer" description for accessibility
                R.string.drawer_close           // "close drawer" description for accessibility
        )
        {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        // Registering the toggle as the drawer listener is what makes the indicator follow the
        // drawer as it opens and closes.
        drawerLayout.setDrawerListener(actionBarDrawerToggle);
    }

    private void openSignInIntent(){

        Intent welcomeIntent = new Intent(getActivity(), WelcomeActivity.class);
        // Sign-in opens WelcomeActivity with "position" set to 2; openSignUpIntent opens the same
        // activity with 3.
        welcomeIntent.putExtra("position",2);
        startActivity(welcomeIntent);

    }

    private void openSignUpIntent(){
        // formIsOn keeps repeated profile callbacks with missing required data from stacking
        // several sign-up screens during one view lifetime.
        if(!this.formIsOn) {
            this.formIsOn = true;
            Intent welcomeIntent = new Intent(getActivity(), WelcomeActivity.class);
            welcomeIntent.putExtra("position",3);
            startActivity(welcomeIntent);
        }


    }

    /**
     * The text is read in English, as Date.toString writes it, whatever the device's language.
     * The pattern depends on whether the text has a hyphen: "zzz" when it does, "z" otherwise. Any
     * ParseException yields the current time, so an unparseable date still counts as a fresh
     * token. A null string throws NullPointerException instead, which is not caught here.
     */
    private Date stringToDate(String str){
        Date d;
        try {
            if(str.contains("-")){
                SimpleDateFormat formatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
                d = formatter.parse(str);
            }else {
                SimpleDateFormat formatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US);
                d = formatter.parse(str);
            }
        } catch (ParseException e) {
            d = new Date();
        }
        return d;
    }

    /**
     * Handles only opened and closed states; other states do nothing. An opened session counts
     * only when the stored token type is "facebook".
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        if (state.isOpened()) {
            if(getSecurePreferences().getString("tokenType").equals("facebook"))
            {
                // Initialize the variables
                String createdDate =  getSecurePreferences().getString("tokenCreatedDate");
                Date dateTokenCreated = stringToDate(createdDate);
                // This path has no catch, so a non-numeric stored lifetime throws
                // NumberFormatException out of this callback instead of logging out, as onResume
                // does.
                long expiresIn =  Long.parseLong(getSecurePreferences().getString("tokenExpiresIn"));
                Calendar timeout = Calendar.getInstance();
                // Same rule as in onResume: tokenExpiresIn is in seconds, and a timeout that has
                // passed gives a logged-out state.
                timeout.setTimeInMillis(dateTokenCreated.getTime() + expiresIn * 1000);
                Date d = timeout.getTime();
                if(d.compareTo(new Date()) < 0){
                    setLoggedOutState();
                } else {
                    setLoggedInState();
                }
            }
            else
            {
                // An open Facebook session while another token type is stored is closed and its
                // cached token cleared, so it is not picked up on a later check.
                session.closeAndClearTokenInformation();
                setLoggedOutState();
            }
        } else if (state.isClosed()) {
            setLoggedOutState();
        }
    }

    public void onTabSelected(int position)
    {
        // Relies on pager having been bound in onCreateView.
        pager.setCurrentItem(position);
    }

    public void onCreateMenuOptions(Menu menu)
    {
        getActivity().getMenuInflater().inflate(R.menu.main, menu);

        menuItemProductsDisplaySearch = menu.findItem(R.id.actionbar_search);
        menuItemStoreLocatorMap = menu.findItem(R.id.actionbar_map);
        menuItemLoyaltyCardEventLog = menu.findItem(R.id.actionbar_eventlog);
        // Applies the rules for page 0, which hide all three items, whatever page the pager is
        // showing when the menu is built.
        refreshActionBarButtons(0);
    }

    public boolean onOptionMenuSelected(MenuItem item)
    {
        // The toggle consumes home-button taps to open or close the drawer, so they never reach
        // the item checks below.
        if (actionBarDrawerToggle.onOptionsItemSelected(item))
        {
            return true;
        }

        if(item.getItemId() == R.id.actionbar_map)
        {
            Intent mapIntent = new Intent(getActivity(), StoresMapActivity.class);
            startActivity(mapIntent);
        }

        // The map item also falls through to this line; the base Fragment implementation returns
        // false.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Return to verify if a user has the required information.
     * @return true/false if the user has the required information.
     */
    public boolean userHasRequiredInformation()
    {
        // Starts as true, so a missing customerRequiredInfo key, an empty JSON object or only
        // unrecognised keys all count as complete.
        boolean requiredInfoStatus = true;
        try
        {
            // First verify if the required info is saved
            if (!getSecurePreferences().containsKey("customerRequiredInfo"))
                return requiredInfoStatus;

            // Verify each required key of the JSON object against the stored user data.
            JSONObject jsonUserInfo =
                    new JSONObject(getSecurePreferences().getString("customerRequiredInfo"));

            // Only the JSON object's key names matter; their values are never read. Example: keys
            // "email" and "phone" with userEmail "a@b" and userPhone "" give false.
            Iterator<String> info = jsonUserInfo.keys();
            while (info.hasNext())
            {
                String reqInfo = info.next();

                if(reqInfo.equalsIgnoreCase("first_name"))
                {
                    if(getSecurePreferences().getString("userFirstName").isEmpty())
                        requiredInfoStatus = false;
                }
                else if(reqInfo.equalsIgnoreCase("last_name"))
                {
                    if(getSecurePreferences().getString("userLastName").isEmpty())
                        requiredInfoStatus = false;
                }
                else if(reqInfo.equalsIgnoreCase("email"))
                {
                    if(getSecurePreferences().getString("userEmail").isEmpty())
                        requiredInfoStatus = false;
                }
                else if(reqInfo.equalsIgnoreCase("phone"))
                {
                    if(getSecurePreferences().getString("userPhone").isEmpty())
                        requiredInfoStatus = false;
                }
                else if(reqInfo.equalsIgnoreCase("gender"))
                {
                    if(getSecurePreferences().getString("userGender").isEmpty())
                        requiredInfoStatus = false;
                }
                else if(reqInfo.equalsIgnoreCase("document"))
                {
                    if(getSecurePreferences().getString("userDocument").isEmpty())
                        requiredInfoStatus = false;
                }
                else if(reqInfo.equalsIgnoreCase("birthday"))
                {
                    if(getSecurePreferences().getString("userBirthday").isEmpty())
                        requiredInfoStatus = false;
                }
            }
        }
        catch (Exception ex)
        {
            // Invalid JSON, or a stored value that getString returns as null so isEmpty throws,
            // both give false here.
            requiredInfoStatus = false;
        }

        return requiredInfoStatus;
    }

    /**
     * Cached profile keys are cleared, but token keys are kept. They are then refilled from the
     * backend for "ralvefen", or from Facebook plus the backend for "facebook". Any other type
     * only reloads the drawer. The button visibility changes at the end run right away, before any
     * callback returns.
     */
    public void setLoggedInState()
    {
        // Since a new user is logged in, clear all old data (except access token)
        // This includes user name (old), picture, email, etc
        getSecurePreferences().removeValue("avatarUrl");
        // Together with the removal above, this leaves only token keys, so a failed fetch below
        // leaves no profile data from the previous user.
        getSecurePreferences().removeValue("userName");
        getSecurePreferences().removeValue("userFirstName");
        getSecurePreferences().removeValue("userLastName");
        getSecurePreferences().removeValue("userDocument");
        getSecurePreferences().removeValue("userEmail");
        getSecurePreferences().removeValue("userPhone");
        getSecurePreferences().removeValue("userGender");
        getSecurePreferences().removeValue("userBirthday");

        // This read assumes tokenType is stored; the callers in this class call this method only
        // after finding a "ralvefen" or "facebook" token.
        if(getSecurePreferences().getString("tokenType").equals("ralvefen"))
        {
            AppUserWebService userWebService = new AppUserWebService();
            userWebService.getMyInformation(new WebServiceResourceCallback<AppUser>() {
                @Override
                public void onComplete(AppUser resource, Exception error) {
                    // On error nothing is stored and the sign-up check is skipped, but
                    // loadUserInfo still runs, so the drawer falls back to the default picture and
                    // label.
                    if(error == null){
                        try {

                            // Get and store the user avatar URL (profile picture)
                            if (resource.getPhoto() != null)
                                getSecurePreferences().put("avatarUrl", resource.getPhoto());
                            else
                                getSecurePreferences().put("avatarUrl", "");

                            // Get and store the user's full name
                            if (resource.getFullName() != null)
                                getSecurePreferences().put("userName", resource.getFullName());
                            else
                                getSecurePreferences().put("userName", "");

                            // Get and store the user's first name
                            if (resource.getFirstName() != null)
                                getSecurePreferences().put("userFirstName", resource.getFirstName());
                            else
                                getSecurePreferences().put("userFirstName", "");

                            // Get and store the user's last name
                            if (resource.getLastName() != null)
                                getSecurePreferences().put("userLastName", resource.getLastName());
                            else
                                getSecurePreferences().put("userLastName", "");

                            // Get and store the user's nationwide document number
                            if (resource.getNationwideNumber() != null)
                                getSecurePreferences().put("userDocument", resource.getNationwideNumber());
                            else
                                getSecurePreferences().put("userDocument", "");

                            // Get and store the user's email
                            if (resource.getEmail() != null)
                                getSecurePreferences().put("userEmail", resource.getEmail());
                            else
                                getSecurePreferences().put("userEmail", "");

                            // Get and store the user's phone
                            if (resource.getPhone() != null)
                                getSecurePreferences().put("userPhone", resource.getPhone());
                            else
                                getSecurePreferences().put("userPhone", "");

                            // Get and store the user's gender
                            if (resource.getGender() != null)
                                getSecurePreferences().put("userGender", resource.getGender());
                            else
                                getSecurePreferences().put("userGender", "");

                            // Get and store the user's birthday date
                            if (resource.getBirthday() != null)
                                getSecurePreferences().put("userBirthday",
                                        new SimpleDateFormat("yyyy-MM-dd").format(resource.getBirthday()));
                            else
                                getSecurePreferences().put("userBirthday", "");

                            // Runs after every profile key is written. Null fields are stored as
                            // "" so that this check sees them as empty.
                            if (!userHasRequiredInformation())
                                openSignUpIntent();
                        } catch (Exception e) {
                            System.err.println(e.toString());
                        }
                    }
                    // Runs whether or not the request failed; true lets the one-time welcome toast
                    // show if the user name was stored.
                    loadUserInfo(true);
                }
            });
        }
        else if(getSecurePreferences().getString("tokenType").equals("facebook"))
        {
            // The Graph "me" request uses the active session. Facebook supplies the avatar and the
            // names, and the backend call inside then overwrites the email and names.
            Request request = Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {

                @Override
                public void onCompleted(GraphUser user, Response response) {
                // If the response is successful
                    if (user != null)
                    {
                        // Get and store the user avatar URL (profile picture)
                        getSecurePreferences().put("avatarUrl",
                                "https://graph.facebook.com/"+user.getId()+"/picture?type=large");

                        // Get and store the user's full name
                        getSecurePreferences().put("userName", user.getName());

                        // Get and store the user's first name
                        getSecurePreferences().put("userFirstName", user.getFirstName());

                        // Get and store the user's last name
                        getSecurePreferences().put("userLastName", user.getLastName());

                        // Get and store the user's email
                        if (user.getProperty("email") != null)
                            getSecurePreferences().put("userEmail", user.getProperty("email").toString());


                        AppUserWebService userWebService = new AppUserWebService();
                        // This backend callback never writes avatarUrl or userName, so the drawer
                        // keeps the picture and name that came from Facebook.
                        userWebService.getMyInformation(new WebServiceResourceCallback<AppUser>() {
                            @Override
                            public void onComplete(AppUser resource, Exception error) {
                                try {
                                    if (error == null){
                                        // Get and store the user's email
                                        if (resource.getEmail() != null)
                                            getSecurePreferences().put("userEmail", resource.getEmail());
                                        else
                                            getSecurePreferences().put("userEmail", "");

                                        // Get and store the user's first name
                                        if (resource.getFirstName() != null)
                                            getSecurePreferences().put("userFirstName", resource.getFirstName());
                                        else
                                            getSecurePreferences().put("userFirstName", "");

                                        // Get and store the user's last name
                                        if (resource.getLastName() != null)
                                            getSecurePreferences().put("userLastName", resource.getLastName());
                                        else
                                            getSecurePreferences().put("userLastName", "");

                                        // Get and store the user's nationwide document number
                                        if (resource.getNationwideNumber() != null)
                                            getSecurePreferences().put("userDocument", resource.getNationwideNumber());
                                        else
                                            getSecurePreferences().put("userDocument", "");

                                        // Get and store the user's phone
                                        if (resource.getPhone() != null)
                                            getSecurePreferences().put("userPhone", resource.getPhone());
                                        else
                                            getSecurePreferences().put("userPhone", "");

                                        // Get and store the user's gender
                                        if (resource.getGender() != null)
                                            getSecurePreferences().put("userGender", resource.getGender());
                                        else
                                            getSecurePreferences().put("userGender", "");

                                        // Get and store the user's birthday date
                                        if (resource.getBirthday() != null)
                                            getSecurePreferences().put("userBirthday",
                                                    new SimpleDateFormat("yyyy-MM-dd").format(resource.getBirthday()));
                                        else
                                            getSecurePreferences().put("userBirthday", "");

                                        // The required-information check runs only on a successful
                                        // backend result, after all the backend's keys are
                                        // written.
                                        if (!userHasRequiredInformation())
                                            openSignUpIntent();
                                    }
                                } catch (Exception e) {
                                    System.err.println(e.toString());
                                }
                            }
                        });
                    }
                    // Called from the Graph callback and not from the backend callback, so the
                    // drawer shows what is stored when this line runs. A null user still reaches
                    // it, with the profile keys cleared.
                    loadUserInfo(true);
                }
            });
            // Executes the request async
            request.executeAsync();
        }
        else
            loadUserInfo(false);
        // Button visibility changes right away, while the requests above are still pending.
        // drawerWhoAreYou is made visible again after the Stampr migration hides it.
        mSignInButton.setVisibility(View.GONE);
        mEventLogButton.setVisibility(View.VISIBLE);
        mSignOutButton.setVisibility(View.VISIBLE);
        drawerWhoAreYou.setVisibility(View.VISIBLE);
    }

    public void setLoggedOutState() {

        // The Facebook session is closed before tokenType is removed, since the type is needed to
        // choose this branch.
        if(getSecurePreferences().containsKey("tokenType")) {
            if (getSecurePreferences().getString("tokenType").equals("facebook")) {
                if (Session.getActiveSession() != null)
                    Session.getActiveSession().closeAndClearTokenInformation();
            }
        }

        getSecurePreferences().removeValue("tokenType");
        getSecurePreferences().removeValue("accessToken");
        getSecurePreferences().removeValue("tokenCreatedDate");
        getSecurePreferences().removeValue("tokenExpiresIn");
        getSecurePreferences().removeValue("refreshToken");

        getSecurePreferences().removeValue("avatarUrl");
        getSecurePreferences().removeValue("userName");
        getSecurePreferences().removeValue("userFirstName");
        getSecurePreferences().removeValue("userLastName");
        getSecurePreferences().removeValue("userDocument");
        getSecurePreferences().removeValue("userEmail");
        // Removing toastShow lets the welcome toast appear again on the next sign-in.
        getSecurePreferences().removeValue("toastShow");
        getSecurePreferences().removeValue("userPhone");
        getSecurePreferences().removeValue("userGender");
        getSecurePreferences().removeValue("userBirthday");

        // Load default user information for a logged out user
        loadUserInfo(false);
        // drawerWhoAreYou is not hidden here; loadUserInfo has just set it back to the default
        // label.
        mSignInButton.setVisibility(View.VISIBLE);
        mEventLogButton.setVisibility(View.GONE);
        mSignOutButton.setVisibility(View.GONE);
    }

    private void loadUserInfo(boolean showToast)
    {
        // Check if there's a URL to a user picture
        if(getSecurePreferences().containsKey("avatarUrl"))
        {
            try
            {
                // If we have a valid URL, try to download and show the image
                final String avatarUrl = getSecurePreferences().getString("avatarUrl");
                // The anonymous loader captures avatarUrl so the result can be matched against the
                // stored address when the download ends.
                BitmapLoader loader = new BitmapLoader() {
                    @Override
                    protected void onPostExecute(Bitmap bmp) {
                        // The image is set when the download ends, unless a sign-out or another
                        // sign-in has changed the picture since. A null bitmap here clears the
                        // image rather than falling back to the default picture.
                        if (avatarUrl.equals(getSecurePreferences().getString("avatarUrl")))
                            mAvatarImage.setImageBitmap(bmp);
                    }
                };

                // executeOnExecutor exists only from Honeycomb on; older versions use plain
                // execute.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                {
                    // The download runs in the background. From Honeycomb on, the thread pool
                    // executor keeps this task from queuing behind other AsyncTasks on the
                    // default serial executor.
                    loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, avatarUrl);
                }
                else
                {
                    loader.execute(avatarUrl);
                }
            }
            catch (Exception e)
            {
                // If the download could not be started, show the default user picture
                mAvatarImage.setImageResource(R.drawable.ralvefen_default_profile);
            }
        }
        else
        {
            // No user logged, use default profile picture
            mAvatarImage.setImageResource(R.drawable.ralvefen_default_profile);
        }

        // Check if there's the user's name
        if(getSecurePreferences().containsKey("userName"))
            drawerWhoAreYou.setText(getSecurePreferences().getString("userName"));
        else
            drawerWhoAreYou.setText(R.string.ralvefen_identity_label_who_are_you);
        // The toast needs showToast, a stored user name, and a toastShow value that is missing or
        // not "1". Storing "1" limits it to once per sign-in, until setLoggedOutState removes the
        // flag.
        if(getSecurePreferences().getString("userName") != null)
        {
            if(showToast)
            {
                if(getSecurePreferences().getString("toastShow") == null)
                {
                    Toast.makeText(getActivity(), getString(R.string.ralvefen_dialog_my_account_login_password_done)+" "+getSecurePreferences().getString("userName"), Toast.LENGTH_LONG).show();
                    getSecurePreferences().put("toastShow", "1");
                }
                else if(!getSecurePreferences().getString("toastShow").equals("1"))
                {
                    Toast.makeText(getActivity(), getString(R.string.ralvefen_dialog_my_account_login_password_done)+" "+getSecurePreferences().getString("userName"), Toast.LENGTH_LONG).show();
                    getSecurePreferences().put("toastShow", "1");
                }
            }
        }

        // Refresh the Loyalty Card Fragment
        refreshLoyaltyCardContent();
    }

    /**
     * Runs from onCreateView. It acts only when the account is not yet migrated, a legacy Stampr
     * key exists and the migrator reports no signed-in user; it then exchanges the key for a
     * token.
     */
    private void migrateStamprAccountIfNeeded() {
        /*
            Try to migrate the old Stampr account to the new RalveFen account
         */
        final StamprMigrator migrator = new StamprMigrator(getActivity());
        if(!migrator.isAccountMigrated()) {

            String stamprToken = migrator.getAPIKey();

            if (stamprToken != null) {

                if(!migrator.isUserLogged()) {
                    // Display a message indicating we are going to migrate his Stampr account
                    Toast.makeText(getActivity(), getString(R.string.ralvefen_stampr_migration_message), Toast.LENGTH_LONG).show();
                    // The progress dialog cannot be cancelled, so the screen stays blocked until
                    // the callback dismisses it.
                    final RalvefenProgressDialog progressDialog = new RalvefenProgressDialog(getActivity());
                    progressDialog.setCancelable(false);
                    progressDialog.setIndeterminate(true);
                    progressDialog.show();
                    AuthWebService.getInstance().signInUsingStamprToken(stamprToken, new WebServiceResourceCallback<TokenAPI>() {
                        @Override
                        public void onComplete(TokenAPI tokenAPI, Exception exception) {
                            try {

                                // Writes through a new SecurePreferences instance rather than the
                                // cached prefs field.
                                SecurePreferences sp = new SecurePreferences(getActivity());
                                sp.put("tokenType", "ralvefen");
                                sp.put("accessToken", tokenAPI.getAccessToken());
                                sp.put("refreshToken", tokenAPI.getRefreshToken());
                                // The lifetime is stored in seconds as decimal text; onResume
                                // reads it with Long.parseLong and multiplies by 1000.
                                sp.put("tokenExpiresIn", Integer.toString(tokenAPI.getExpiresIn()));
                                // The creation date is stored as text that stringToDate parses on
                                // the next expiry check.
                                sp.put("tokenCreatedDate", tokenAPI.getCreationDate().toString());

                                // Only button visibility changes here; this callback calls neither
                                // setLoggedInState nor loadUserInfo.
                                mSignInButton.setVisibility(View.GONE);
                                mEventLogButton.setVisibility(View.VISIBLE);
                                mSignOutButton.setVisibility(View.VISIBLE);
                                drawerWhoAreYou.setVisibility(View.GONE);

                                // The account is marked as migrated only after every token key is
                                // stored. A failed exchange, such as a null tokenAPI, shows the
                                // error toast and leaves migration to be tried on the next
                                // onCreateView.
                                migrator.setAccountIsMigrated(true);
                            }
                            catch (Exception ex) {
                                // Display the MessageBox
                                Toast.makeText(getActivity(), getString(R.string.ralvefen_stampr_migration_message_error), Toast.LENGTH_LONG).show();
                            }
                            // Runs on both success and failure, so the blocking dialog always
                            // closes.
                            progressDialog.dismiss();
                        }
                    });
                }
            }
        }
    }

    public void syncState()
    {
        // Matches the drawer indicator to the drawer's current open state; it needs
        // configureNavigationDrawer to have run.
        actionBarDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Passes the new configuration to the toggle so its indicator is updated for it.
        actionBarDrawerToggle.onConfigurationChanged(newConfig);
    }
    /**
     * Detaching and then attaching in one transaction makes each LoyaltyFragment rebuild its view
     * with the new sign-in state. instanceof is false for null entries, and any exception, such as
     * a missing activity, is ignored.
     */
    private void refreshLoyaltyCardContent(){
        try {
            List<Fragment> fragmentList = getActivity().getSupportFragmentManager().getFragments();
            for(Fragment currentFragment : fragmentList) {
                if(currentFragment instanceof LoyaltyFragment){
                    FragmentTransaction fragTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragTransaction.detach(currentFragment);
                    fragTransaction.attach(currentFragment);
                    fragTransaction.commit();
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Page 3 is the only page that shows the map item; pages 0 to 5 otherwise hide all three
     * items. Positions outside 0 to 5 leave the items as they are, and each catch covers menu
     * items that are still null.
     */
    private void refreshActionBarButtons(int position){
        switch (position){
            case 0 :
                try {
                    this.menuItemProductsDisplaySearch.setVisible(false);
                    this.menuItemStoreLocatorMap.setVisible(false);
                    this.menuItemLoyaltyCardEventLog.setVisible(false);
                } catch (Exception e) {}
                break;
            case 1 :
                try {
                    this.menuItemProductsDisplaySearch.setVisible(false);
                    this.menuItemStoreLocatorMap.setVisible(false);
                    this.menuItemLoyaltyCardEventLog.setVisible(false);
                } catch (Exception e) {}
                break;
            case 2 :
                try {
                    this.menuItemProductsDisplaySearch.setVisible(false);
                    this.menuItemStoreLocatorMap.setVisible(false);
                    this.menuItemLoyaltyCardEventLog.setVisible(false);
                } catch (Exception e) {}
                break;
            case 3 :
                try {
                    this.menuItemProductsDisplaySearch.setVisible(false);
                    this.menuItemStoreLocatorMap.setVisible(true);
                    this.menuItemLoyaltyCardEventLog.setVisible(false);
                } catch (Exception e) {}
                break;
            case 4 :
                try {
                    this.menuItemProductsDisplaySearch.setVisible(false);
                    this.menuItemStoreLocatorMap.setVisible(false);
                    this.menuItemLoyaltyCardEventLog.setVisible(false);
                } catch (Exception e) {}
                break;
            case 5 :
                try {
                    this.menuItemProductsDisplaySearch.setVisible(false);
                    this.menuItemStoreLocatorMap.setVisible(false);
                    this.menuItemLoyaltyCardEventLog.setVisible(false);
                } catch (Exception e) {}
                break;
        }
    }
}
