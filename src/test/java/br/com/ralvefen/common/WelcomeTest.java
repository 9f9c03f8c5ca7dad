/*
 * Drives WelcomeActivity at its sign-in page (position 2) and its details form (position 3)
 * against the backend, and checks CheckNationwideNumber directly. Tests open dialogs through the
 * slide's buttons, fill them with submit and find each following dialog with nextDialog, so every
 * step depends on the previous dialog having been replaced. Results are read back from the
 * activity's result code, toasts and SecurePreferences, or fetched from the backend through await.
 */
package br.com.ralvefen.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import br.com.ralvefen.BackendTestCase;
import br.com.ralvefen.appricot.R;
import br.com.ralvefen.appricot.views.activities.WelcomeActivity;
import br.com.ralvefen.common.models.AppUser;
import br.com.ralvefen.common.models.TokenAPI;
import br.com.ralvefen.common.utils.CheckNationwideNumber;
import br.com.ralvefen.common.utils.SecurePreferences;
import br.com.ralvefen.common.views.dialogs.RalvefenVerifyEmailDialog;
import br.com.ralvefen.common.webservices.AppUserWebService;
import br.com.ralvefen.common.webservices.AuthWebService;
import br.com.ralvefen.common.webservices.callbacks.WebServiceResourceCallback;

import com.facebook.AccessToken;
import com.facebook.Session;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest extends BackendTestCase {

    /**
     * Shared by the sign-in and form tests; startForm stores it as userEmail, so the form shows it
     * in the email field.
     */
    private static final String EMAIL = "ana@exemplo.com";

    @Test
    public void notNowCancels() {
        WelcomeActivity a = start(2);
        a.findViewById(R.id.ralvefen_fragment_welcome_slide_account_not_now_button).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    @Test
    public void emailSignInChecksAddressThenAsksPasswordAgainUntilRight() throws Exception {
        createUser(EMAIL, "segredo", null);
        WelcomeActivity a = start(2);
        AlertDialog verify = openVerifyDialog(a);
        // An incomplete address sets an error on the dialog's only field and leaves the dialog
        // showing.
        submit(verify, "ana@");
        assertEquals("E-mail inválido", field(verify, 0).getError().toString());
        assertTrue(verify.isShowing());
        // A known address leads to a password dialog titled with that address; a wrong password
        // shows a toast and a fresh password dialog, and the right one then signs in.
        submit(verify, EMAIL);
        AlertDialog password = nextDialog(verify);
        assertEquals(EMAIL, shadowOf(password).getTitle());
        submit(password, "errada");
        AlertDialog again = nextDialog(password);
        assertEquals("E-mail ou senha incorretos", ShadowToast.getTextOfLatestToast());
        submit(again, "segredo");
        assertSignedIn(a, Activity.RESULT_OK, "ralvefen");
    }

    @Test
    public void signUpCreatesAccountAndSignsIn() throws Exception {
        WelcomeActivity a = start(2);
        AlertDialog verify = openVerifyDialog(a);
        submit(verify, "novo@exemplo.com");
        // An unknown address opens the sign-up dialog, whose three fields take email, full name
        // and password; the assertions below show the name split at its first space.
        submit(nextDialog(verify), "novo@exemplo.com", "João da Silva", "segredo");
        assertSignedIn(a, Activity.RESULT_OK, "ralvefen");
        AppUser me = await(cb -> AppUserWebService.getInstance().getMyInformation(cb));
        assertEquals("João", me.getFirstName());
        assertEquals("da Silva", me.getLastName());
    }

    @Test
    public void facebookSessionClosedWhenRefusedAndSignsInWhenAccepted() throws Exception {
        WelcomeActivity a = start(2);
        Fragment slide = a.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The refused token must close the session and keep the activity open; the accepted one,
        // on the same slide, finishes with RESULT_FIRST_USER and a facebook token type.
        for (String token : new String[] {"fb-token-refused", "fb-token-0001"}) {
            Session.openActiveSessionWithAccessToken(a, AccessToken.createFromExistingAccessToken(token, null, null, null,
                    Arrays.asList("public_profile", "email")), null);
            slide.onActivityResult(0, 1, null);
            if (token.endsWith("refused")) {
                waitFor(() -> Session.getActiveSession().isClosed());
                assertFalse(a.isFinishing());
            }
        }
        assertSignedIn(a, Activity.RESULT_FIRST_USER, "facebook");
    }

    @Test
    public void facebookAnswerAfterLeavingIsDropped() throws Exception {
        ActivityController<WelcomeActivity> c = Robolectric.buildActivity(WelcomeActivity.class, new Intent().putExtra("position", 2)).setup();
        Fragment slide = c.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        Session.openActiveSessionWithAccessToken(c.get(), AccessToken.createFromExistingAccessToken("fb-token-0001", null, null, null,
                Arrays.asList("public_profile")), null);
        slide.onActivityResult(0, 1, null);
        // The activity is destroyed before the answer is handled; after a second of real time and
        // an idle, no token type may be stored.
        c.pause().stop().destroy();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs().containsKey("tokenType"));
    }

    @Test
    public void formOpensWhileAvatarDownloads() throws Exception {
        startForm();
        prefs().put("avatarUrl", "http://localhost:8765/api/pictures/1.png");
        // start(3) must return, and the flag from stallBackend be set, while the avatar request is
        // held.
        AtomicBoolean stalled = stallBackend();
        start(3);
        assertTrue(stalled.get());
    }

    @Test
    public void formShowsOnlyRequiredFieldsAndRefusesBadOrTakenCpf() throws Exception {
        // Another user already holds this document, stored with dots, so submitting the same
        // digits later must hit the taken-document answer.
        createUser("outro@exemplo.com", "x", "529.982.247-25");
        WelcomeActivity a = startForm();
        for (int id : new int[] {R.id.ralvefen_user_details_first_name_edit_text, R.id.ralvefen_user_details_last_name_edit_text,
                R.id.ralvefen_user_details_email_edit_text, R.id.ralvefen_user_details_document_edit_text,
                R.id.ralvefen_user_details_phone_edit_text})
            assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.ralvefen_user_details_gender_edit_text).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.ralvefen_user_details_birthday_edit_text).getVisibility());
        assertEquals("Ana", text(a, R.id.ralvefen_user_details_first_name_edit_text));
        assertEquals(EMAIL, text(a, R.id.ralvefen_user_details_email_edit_text));

        // Trace: 12345678900 is shown masked as 123.456.789-00 but fails the check, and 1198 is
        // refused too, so the toast names both fields.
        submitForm(a, "12345678900", "1198");
        assertEquals("123.456.789-00", text(a, R.id.ralvefen_user_details_document_edit_text));
        assertEquals("Corrija os campos: CPF Telefone", ShadowToast.getTextOfLatestToast());

        // Valid digits are formatted before sending, which is why they clash with the dotted
        // number stored above; the activity stays open.
        submitForm(a, "52998224725", "11987654321");
        waitFor(() -> "CPF já existente".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
    }

    @Test
    public void validFormUpdatesUserAndFinishes() throws Exception {
        WelcomeActivity a = startForm();
        submitForm(a, "52998224725", "11987654321");
        waitFor(a::isFinishing);
        // The backend holds the form's values afterward, including the last name that startForm
        // stored only in preferences.
        AppUser me = await(cb -> AppUserWebService.getInstance().getMyInformation(cb));
        assertEquals("529.982.247-25", me.getNationwideNumber());
        assertEquals("(11)98765-4321", me.getPhone());
        assertEquals("Lima", me.getLastName());
    }

    @Test
    public void cpfCheck() {
        // A valid number, the same with its last digit changed, eleven repeated digits and a
        // ten-digit string; only the first passes.
        assertTrue(CheckNationwideNumber.isValidCPF("52998224725"));
        assertFalse(CheckNationwideNumber.isValidCPF("52998224724"));
        assertFalse(CheckNationwideNumber.isValidCPF("11111111111"));
        assertFalse(CheckNationwideNumber.isValidCPF("5299822472"));
    }

    private static WelcomeActivity start(int position) {
        return Robolectric.buildActivity(WelcomeActivity.class, new Intent().putExtra("position", position)).setup().get();
    }

    private static SecurePreferences prefs() {
        return new SecurePreferences(RuntimeEnvironment.getApplication());
    }

    @SuppressWarnings("unchecked")
    private static <T> T await(Consumer<WebServiceResourceCallback<T>> call) throws Exception {
        // out[1] marks completion apart from the resource, since the resource may be null; the
        // error is dropped, so callers see a failure only as null.
        final Object[] out = new Object[2];
        call.accept((resource, error) -> {
            out[0] = resource;
            out[1] = true;
        });
        waitFor(() -> out[1] != null);
        return (T) out[0];
    }

    private static void createUser(String email, String password, String cpf) throws Exception {
        AppUser u = new AppUser();
        u.setEmail(email);
        u.setPassword(password);
        u.setNationwideNumber(cpf);
        // A null answer fails the test here rather than later.
        assertNotNull(await(cb -> AppUserWebService.getInstance().createUser(u, cb)));
    }

    /** Creates and signs in a user stored as the app stores it, then opens the details form. */
    private static WelcomeActivity startForm() throws Exception {
        createUser(EMAIL, "segredo", null);
        TokenAPI t = await(cb -> AuthWebService.getInstance().signInUsingEmail(EMAIL, "segredo", cb));
        // Flattened key/value pairs written two at a time; the empty document and phone leave two
        // required fields missing, so start(3) opens the form with them to fill.
        String[] kv = {"tokenType", "ralvefen", "accessToken", t.getAccessToken(), "refreshToken", t.getRefreshToken(),
                "tokenExpiresIn", "3600", "tokenCreatedDate", t.getCreationDate().toString(), "userFirstName", "Ana",
                "userLastName", "Lima", "userEmail", EMAIL, "userDocument", "", "userPhone", "", "userGender", "",
                "userBirthday", "", "customerRequiredInfo",
                "{\"first_name\":true,\"last_name\":true,\"email\":true,\"document\":true,\"phone\":true}"};
        for (int i = 0; i < kv.length; i += 2)
            prefs().put(kv[i], kv[i + 1]);
        return start(3);
    }

    private static String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    private static void submitForm(Activity a, String cpf, String phone) {
        ((EditText) a.findViewById(R.id.ralvefen_user_details_document_edit_text)).setText(cpf);
        ((EditText) a.findViewById(R.id.ralvefen_user_details_phone_edit_text)).setText(phone);
        a.findViewById(R.id.ralvefen_user_details_submit_button).performClick();
    }

    private static AlertDialog openVerifyDialog(WelcomeActivity a) throws Exception {
        a.findViewById(R.id.ralvefen_fragment_welcome_slide_account_sign_in_button).performClick();
        // null means any showing dialog counts, as none was open before.
        AlertDialog d = nextDialog(null);
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("dialog") instanceof RalvefenVerifyEmailDialog);
        return d;
    }

    /** Waits for a shown AlertDialog other than previous and the progress dialog. */
    private static AlertDialog nextDialog(AlertDialog previous) throws Exception {
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // The progress dialog is excluded because it is also an AlertDialog and shows between
            // steps.
            return d != null && d != previous && d.isShowing() && !(d instanceof ProgressDialog);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static EditText field(AlertDialog d, int i) {
        View v = shadowOf(d).getView();
        // A dialog whose view is a single EditText ignores i; otherwise i picks the i-th child of
        // the view group.
        return (EditText) (v instanceof EditText ? v : ((ViewGroup) v).getChildAt(i));
    }

    /** Types the texts into the dialog's fields and presses its positive button. */
    private static void submit(AlertDialog d, String... texts) {
        for (int i = 0; i < texts.length; i++)
            field(d, i).setText(texts[i]);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the click posted before the caller looks for the next
        // dialog or toast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertSignedIn(Activity a, int resultCode, String tokenType) throws Exception {
        // Finishing is awaited first because sign-in completes asynchronously; the result code
        // then tells email from Facebook sign-in.
        waitFor(a::isFinishing);
        assertEquals(resultCode, shadowOf(a).getResultCode());
        assertEquals(tokenType, prefs().getString("tokenType"));
        assertNotNull(prefs().getString("accessToken"));
    }
}
