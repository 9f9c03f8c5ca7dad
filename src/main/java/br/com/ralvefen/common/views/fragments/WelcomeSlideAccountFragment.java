/*
 * Offers the sign-in choices of a welcome slide and finishes the host activity with a result code
 * that tells the caller which choice was taken. The Facebook path starts in onClickLogin and ends
 * in onActivityResult. There the Facebook access token is exchanged through AuthWebService for a
 * TokenAPI, and the activity finishes with RESULT_FIRST_USER. The e-mail path runs from
 * showPasswordDialog or createRalvefenAccount into signInRalvefen, which finishes with RESULT_OK
 * through finishLoginRalvefen. Both paths write their tokens through storeTokens into
 * SecurePreferences. A failed step shows a toast, and on the e-mail path it reopens the dialog
 * that led there.
 */
package br.com.ralvefen.common.views.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import br.com.ralvefen.appricot.R;
import br.com.ralvefen.common.models.AppUser;
import br.com.ralvefen.common.models.TokenAPI;
import br.com.ralvefen.common.utils.SecurePreferences;
import br.com.ralvefen.common.views.RalvefenProgressDialog;
import br.com.ralvefen.common.views.dialogs.RalvefenVerifyEmailDialog;
import br.com.ralvefen.common.webservices.AppUserWebService;
import br.com.ralvefen.common.webservices.AuthWebService;
import br.com.ralvefen.common.webservices.callbacks.WebServiceResourceCallback;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.LoginButton;

import java.util.Arrays;

public class WelcomeSlideAccountFragment extends Fragment {

    /**
     * Bundle key that newInstance writes and onCreate reads back.
     */
    private static final String ARG_POSITION = "position";

    private Context mContext;
    private Button mLoginButton;
    private Button mCloseButton;
    private LoginButton mFacebookButton;
    private View mView;
    /**
     * Slide index taken from the arguments in onCreate.
     */
    private int position;
    private FragmentActivity mAct;

    /**
     * Passing the position through the arguments bundle rather than a constructor lets it survive
     * when the framework re-creates the fragment with its no-argument constructor.
     */
    public static WelcomeSlideAccountFragment newInstance(int position) {
        WelcomeSlideAccountFragment fragment = new WelcomeSlideAccountFragment();
        Bundle args = new Bundle();

        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Precondition: the fragment was built through newInstance, since otherwise getArguments()
        // returns null and this line throws.
        position = getArguments().getInt(ARG_POSITION);
        mContext = getActivity().getApplicationContext();
        // The activity is captured here so the callbacks can use it for toasts after they have
        // checked getActivity().
        mAct = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.ralvefen_fragment_welcome_slide_account, container, false);

        Drawable drawableRight = getResources().getDrawable(R.drawable.ralvefen_sign_in_with_facebook_button_image);
        drawableRight.setBounds(0, 0, 0, 0);

        // Set up facebook login button
        mFacebookButton = (LoginButton) mView.findViewById(R.id.ralvefen_fragment_welcome_slide_account_sign_in_facebook_button);
        mFacebookButton.setBackgroundResource(R.drawable.ralvefen_sign_in_facebook_button_background);
        // Clears the login button's own compound drawables before the Facebook image is placed on
        // the right below.
        mFacebookButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        // These permissions match the ones onClickLogin requests, and onActivityResult only goes
        // on when public_profile was granted.
        mFacebookButton.setReadPermissions(Arrays.asList("public_profile", "email"));
        mFacebookButton.setCompoundDrawablesWithIntrinsicBounds(null, null, drawableRight, null);
        mFacebookButton.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // Padding values are raw pixels, not density-independent units.
        mFacebookButton.setPadding(38, 0, 10, 0);
        // Makes the login activity's result come back to this fragment's onActivityResult instead
        // of the activity's.
        mFacebookButton.setFragment(this);
        mFacebookButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onClickLogin();
            }
        });


        mLoginButton = (Button) mView.findViewById(R.id.ralvefen_fragment_welcome_slide_account_sign_in_button);
        mLoginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                	// Connectivity is checked before the e-mail dialog opens, and offline use gets
                	// a long toast instead.
                	if (isOnline(getActivity())){
                            RalvefenVerifyEmailDialog verifyEmailDialog = new RalvefenVerifyEmailDialog();
                            verifyEmailDialog.show(getActivity().getSupportFragmentManager(), "dialog");
                    }
                	else
                		Toast.makeText(getActivity(), R.string.ralvefen_dialog_my_account_verify_email_error_connection, Toast.LENGTH_LONG).show();
                }
                catch (Exception e){
                    // Any exception while checking or showing the dialog is only logged, with an
                    // empty tag.
                    Log.e("", e.getMessage());
                }
            }
        });

        mCloseButton = (Button) mView.findViewById(R.id.ralvefen_fragment_welcome_slide_account_not_now_button);
        mCloseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	// RESULT_CANCELED tells the caller that no sign-in took place.
            	getActivity().setResult(Activity.RESULT_CANCELED);
            	getActivity().finish();
            }
        });
        return mView;
    }

    /**
     * Builds a new SecurePreferences on each call, so storeTokens creates one per key it writes,
     * and it needs an attached activity.
     */
    protected SecurePreferences getSecurePreferences() {
        return new SecurePreferences(getActivity().getApplicationContext());
    }
    /**
     * Returns true only when an active network exists and is connected or connecting, and null
     * network info counts as offline.
     */
    public boolean isOnline(Activity act) {
             Log.v("testConnection", "HIT");
            ConnectivityManager cm = (ConnectivityManager)
                    act.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                return true;
            }
            return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every exception in this block, from the session or from starting the request, ends in
        // the generic Facebook error toast.
        try {
            final Session currentSession = Session.getActiveSession();
            // Forwards the result so the active session can finish the login flow before its state
            // is read.
            currentSession.onActivityResult(getActivity(), requestCode, resultCode, data);
            // Any other state, for example a cancelled login or a refused permission, falls
            // through with no message.
            if (currentSession.isOpened() && currentSession.isPermissionGranted("public_profile")) {
                final ProgressDialog progress = new RalvefenProgressDialog(getActivity());
                progress.show();

                // The Facebook token is sent to the server, which answers with the app's own
                // access and refresh tokens.
                String token = currentSession.getAccessToken();

                AuthWebService authWebService = new AuthWebService();

                authWebService.signInUsingFacebook(token, new WebServiceResourceCallback<TokenAPI>() {
                    @Override
                    public void onComplete(TokenAPI resource, Exception error) {
                        progress.dismiss();
                        // The user left the screen while the request ran.
                        if (getActivity() == null)
                            return;
                        if (error == null) {
                            storeTokens("facebook", resource);
                            // RESULT_FIRST_USER marks a Facebook sign-in. finishLoginRalvefen uses
                            // RESULT_OK instead.
                            getActivity().setResult(Activity.RESULT_FIRST_USER);
                            getActivity().finish();
                        } else {
                            // Closing and clearing the cached token makes the next tap start a
                            // fresh Facebook login.
                            currentSession.closeAndClearTokenInformation();
                            Toast.makeText(mAct, R.string.ralvefen_welcome_slide_account_error_login_facebook, Toast.LENGTH_SHORT).show();
                        }

                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(mAct, R.string.ralvefen_welcome_slide_account_error_login_facebook, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A session that is neither opened nor closed is opened for reading with the same permissions.
     * Otherwise openActiveSession runs with the login UI allowed, and its status callback reuses
     * onActivityResult to run the token exchange.
     */
    private void onClickLogin() {
        Session session = Session.getActiveSession();

        if (!session.isOpened() && !session.isClosed()) {
            session.openForRead(new Session.OpenRequest(this).setPermissions(Arrays.asList("public_profile", "email")));
        } else {
            Session.openActiveSession(getActivity(), this, true, new Session.StatusCallback() {

                @Override
                public void call(Session session, SessionState state, Exception exception) {
                    // The codes 0 and 1 and the null intent are the values handed on to the
                    // session's onActivityResult.
                    onActivityResult(0, 1, null);
                }
            });
        }
    }
    /**
     * Asks for the password of a known e-mail and signs in with it.
     */
    public void showPasswordDialog(final String signinEmail){
        // The field is built in code, and each retry after a refused password builds a new empty
        // one.
        final EditText password = new EditText(getActivity());
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setHint("Senha");
        new AlertDialog.Builder(getActivity())
                .setTitle(signinEmail)
                .setView(password)
                .setPositiveButton("Entrar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The password is read when the button is pressed, and the e-mail comes
                        // from the dialog's argument.
                        signInRalvefen(signinEmail, password.getText().toString());
                    }
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    /**
     * Stores a sign-in's tokens under the given token type, as MainFragment reads them.
     */
    private void storeTokens(String tokenType, TokenAPI resource){
        // tokenType tells which path signed in, "facebook" or "ralvefen". The expiry is stored as
        // a decimal string and the creation date through its toString.
        getSecurePreferences().put("tokenType", tokenType);
        getSecurePreferences().put("accessToken", resource.getAccessToken());
        getSecurePreferences().put("refreshToken", resource.getRefreshToken());
        getSecurePreferences().put("tokenExpiresIn", Integer.toString(resource.getExpiresIn()));
        getSecurePreferences().put("tokenCreatedDate", resource.getCreationDate().toString());
    }

    /**
     * Exchanges the e-mail and password for tokens, stored as the Facebook path stores them. A
     * refused pair shows an error and asks for the password again.
     */
    private void signInRalvefen(final String email, String password){
        final ProgressDialog progress = new RalvefenProgressDialog(getActivity());
        progress.show();
        // The e-mail path uses the shared AuthWebService instance, while the Facebook path builds
        // a new one.
        AuthWebService.getInstance().signInUsingEmail(email, password, new WebServiceResourceCallback<TokenAPI>() {
            @Override
            public void onComplete(TokenAPI resource, Exception error) {
                progress.dismiss();
                // The user left the screen while the request ran.
                if (getActivity() == null)
                    return;
                if (error == null) {
                    storeTokens("ralvefen", resource);
                    finishLoginRalvefen();
                } else {
                    Toast.makeText(mAct, "E-mail ou senha incorretos", Toast.LENGTH_LONG).show();
                    // A refused pair loops back to the same dialog with the e-mail kept as its
                    // title.
                    showPasswordDialog(email);
                }
            }
        });
    }

    public final static boolean isValidEmail(CharSequence target) {
        if (target == null)
            return false;
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Asks for the e-mail, name and password of a new account, creates it and signs it in. The
     * name is split at its first space into first and last name.
     */
    public void createRalvefenAccount(){
        LinearLayout form = new LinearLayout(getActivity());
        form.setOrientation(LinearLayout.VERTICAL);
        final EditText email = new EditText(getActivity());
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setHint("E-mail");
        final EditText name = new EditText(getActivity());
        name.setHint("Nome completo");
        final EditText password = new EditText(getActivity());
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setHint("Senha");
        form.addView(email);
        form.addView(name);
        form.addView(password);
        new AlertDialog.Builder(getActivity())
                .setTitle("Criar conta")
                .setView(form)
                .setPositiveButton("Criar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final AppUser user = new AppUser();
                        // The name is trimmed first, so leading spaces don't make an empty first
                        // name.
                        String fullName = name.getText().toString().trim();
                        int space = fullName.indexOf(' ');
                        // For "Ana Maria Silva", space is 3, so the first name is "Ana" and the
                        // last name is "Maria Silva". "Ana" has no space, so its last name is "".
                        user.setFirstName(space < 0 ? fullName : fullName.substring(0, space));
                        user.setLastName(space < 0 ? "" : fullName.substring(space + 1));
                        user.setEmail(email.getText().toString().trim());
                        // The e-mail is trimmed but the password is kept exactly as typed.
                        user.setPassword(password.getText().toString());
                        AppUserWebService.getInstance().createUser(user, new WebServiceResourceCallback<AppUser>() {
                            @Override
                            public void onComplete(AppUser resource, Exception error) {
                                if (getActivity() == null)
                                    return;
                                if (error == null) {
                                    // Signs in with the same credentials just sent, so a
                                    // successful creation ends through signInRalvefen with
                                    // RESULT_OK.
                                    signInRalvefen(user.getEmail(), user.getPassword());
                                } else {
                                    Toast.makeText(mAct, "Não foi possível criar a conta", Toast.LENGTH_LONG).show();
                                    // Failure reopens the form with all fields empty.
                                    createRalvefenAccount();
                                }
                            }
                        });
                    }
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }
    
    /**
     * RESULT_OK marks an e-mail sign-in, as opposed to RESULT_FIRST_USER for Facebook and
     * RESULT_CANCELED for "not now".
     */
    public void finishLoginRalvefen(){
    	
    	getActivity().setResult(Activity.RESULT_OK);
    	getActivity().finish();
    	
    }
}
