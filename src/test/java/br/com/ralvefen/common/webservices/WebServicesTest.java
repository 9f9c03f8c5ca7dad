/*
 * Calls the web service singletons directly against the backend, without any activity. Every call
 * is handed an Answer, which records whichever callback shape the service uses, and await() blocks
 * on waitFor until it has completed. create and signIn seed users the same way, and signIn stores
 * the access token so later calls act as that user.
 */
package br.com.ralvefen.common.webservices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import br.com.ralvefen.BackendTestCase;
import br.com.ralvefen.appricot.models.AppConfig;
import br.com.ralvefen.common.models.AppUser;
import br.com.ralvefen.common.models.Brand;
import br.com.ralvefen.common.models.TokenAPI;
import br.com.ralvefen.common.utils.SecurePreferences;
import br.com.ralvefen.common.webservices.callbacks.WebServiceBooleanCallback;
import br.com.ralvefen.common.webservices.callbacks.WebServiceEmptyCallback;
import br.com.ralvefen.common.webservices.callbacks.WebServiceResourceCallback;

import com.android.volley.VolleyError;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebServicesTest extends BackendTestCase {

    private AppUserWebService users;

    @Before
    public void takeClient() {
        // The client is a singleton, so the field just saves repeating getInstance in each test.
        users = AppUserWebService.getInstance();
    }

    /** Takes any callback's answer; await() idles until it came. */
    @SuppressWarnings("rawtypes")
    private static class Answer implements WebServiceResourceCallback, WebServiceEmptyCallback, WebServiceBooleanCallback {
        /**
         * value holds the resource, a boxed Boolean, or null for empty callbacks; done is set
         * after value and error.
         */
        Object value;
        Exception error;
        boolean done;

        public void onComplete(Object value, Exception error) { this.value = value; this.error = error; done = true; }
        /**
         * The boolean and empty forms forward to the object form, so checkEmail answers compare
         * equal to Boolean true or false.
         */
        public void onComplete(boolean value, Exception error) { onComplete((Object) value, error); }
        public void onComplete(Exception error) { onComplete((Object) null, error); }

        Answer await() throws Exception {
            waitFor(new Callable<Boolean>() {
                public Boolean call() { return done; }
            });
            return this;
        }
    }

    private AppUser create(String email, String nationwideNumber) throws Exception {
        AppUser u = new AppUser();
        u.setEmail(email);
        u.setPassword("segredo");
        u.setFirstName("Ana");
        u.setLastName("Silva");
        u.setPhone("11999990000");
        u.setNationwideNumber(nationwideNumber);
        Answer a = new Answer();
        users.createUser(u, a);
        // A failed creation returns null here; the error is left in the Answer and not checked.
        return (AppUser) a.await().value;
    }

    /** Creates a user and keeps its access token as the logged-in one. */
    private AppUser signIn() throws Exception {
        AppUser u = create("ana@example.com", null);
        Answer a = new Answer();
        AuthWebService.getInstance().signInUsingEmail("ana@example.com", "segredo", a);
        // Only accessToken is stored, which is enough for getMyInformation, updateUser and
        // uploadPicture to act as this user.
        new SecurePreferences(RuntimeEnvironment.getApplication()).put("accessToken", ((TokenAPI) a.await().value).getAccessToken());
        return u;
    }

    @Test
    public void addDeviceTokenAnswersNull() throws Exception {
        Answer a = new Answer();
        users.addDeviceToken("device-1", a);
        // No user is created or signed in first; the call must still complete without error.
        assertNull(a.await().error);
    }

    @Test
    public void checkEmailKnownUnknownAndBackendDown() throws Exception {
        create("ana+1@example.com", null);
        Answer known = new Answer();
        users.checkEmail("ana+1@example.com", known);
        assertEquals(true, known.await().value);
        assertNull(known.error);

        Answer unknown = new Answer();
        users.checkEmail("ninguem@example.com", unknown);
        assertEquals(false, unknown.await().value);
        assertNull(unknown.error);

        // With the backend stopped, checkEmail still answers false, so false alone does not mean
        // unknown; only the VolleyError tells a failure apart.
        backend.stop();
        Answer down = new Answer();
        users.checkEmail("ana+1@example.com", down);
        assertEquals(false, down.await().value);
        assertTrue(down.error instanceof VolleyError);
    }

    @Test
    public void createUserAnswersCreatedUser() throws Exception {
        AppUser u = create("ana@example.com", "12345678909");
        assertTrue(u.getId() > 0);
        assertEquals("ana@example.com", u.getEmail());
        // getFullName joins the first and last name with a space.
        assertEquals("Ana Silva", u.getFullName());
    }

    @Test
    public void getMyInformationReturnsSignedInUser() throws Exception {
        signIn();
        Answer a = new Answer();
        users.getMyInformation(a);
        AppUser me = (AppUser) a.await().value;
        assertEquals("Ana", me.getFirstName());
        assertEquals("Silva", me.getLastName());
        assertEquals("Ana Silva", me.getFullName());
    }

    @Test
    public void createUserLimitedSplitsNameAtFirstSpace() throws Exception {
        Answer a = new Answer();
        // Trace: "Ana Maria Silva" splits at the first space into Ana and Maria Silva; "Bia" has
        // no space, giving an empty last name.
        users.createUserLimited("ana@example.com", "Ana Maria Silva", a);
        AppUser u = (AppUser) a.await().value;
        assertEquals("Ana", u.getFirstName());
        assertEquals("Maria Silva", u.getLastName());

        Answer b = new Answer();
        users.createUserLimited("bia@example.com", "Bia", b);
        u = (AppUser) b.await().value;
        assertEquals("Bia", u.getFirstName());
        assertEquals("", u.getLastName());
    }

    @Test
    public void updateUserChangesOnlySetFieldsAndAnswers409ForTakenDocument() throws Exception {
        signIn();
        AppUser change = new AppUser();
        change.setFirstName("Bia");
        Answer a = new Answer();
        users.updateUser(change, a);
        // Only the first name is set on change, so the last name and phone keep the values create
        // gave.
        AppUser u = (AppUser) a.await().value;
        assertEquals("Bia", u.getFirstName());
        assertEquals("Silva", u.getLastName());
        assertEquals("11999990000", u.getPhone());

        create("outro@example.com", "12345678909");
        change.setNationwideNumber("12345678909");
        Answer taken = new Answer();
        users.updateUser(change, taken);
        // The document now belongs to another user, so the update answers no value and a
        // VolleyError carrying status 409.
        assertNull(taken.await().value);
        assertEquals(409, ((VolleyError) taken.error).networkResponse.statusCode);
    }

    @Test
    public void uploadPictureStoresPhotoServedAtUserUrl() throws Exception {
        AppUser me = signIn();
        Bitmap picture = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        Answer a = new Answer();
        users.uploadPicture(me, picture, a);
        assertNull(a.await().error);

        Answer info = new Answer();
        users.getMyInformation(info);
        String photo = ((AppUser) info.await().value).getPhoto();
        // The photo URL from the profile must serve exactly the PNG bytes that compress gives for
        // the same bitmap.
        HttpURLConnection c = (HttpURLConnection) new URL(photo).openConnection();
        assertEquals(200, c.getResponseCode());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        assertArrayEquals(png.toByteArray(), c.getInputStream().readAllBytes());
    }

    @Test
    public void brandInformationsGivesSeededBrandAndItsDetails() throws Exception {
        Answer a = new Answer();
        BrandWebService.getInstance().getInformations(a);
        Brand brand = ((AppConfig) a.await().value).getBrand();
        // The brand with id 1 comes inside AppConfig, and asking for its details by that brand
        // answers the same id.
        assertEquals(1, brand.getId());

        Answer b = new Answer();
        BrandWebService.getInstance().getInformations(brand, b);
        assertEquals(1, ((Brand) b.await().value).getId());
    }

    @Test
    public void requiredInfoWritesBackSeedKeysInOrder() throws Exception {
        Answer a = new Answer();
        BrandWebService.getInstance().getRequiredInfo(a);
        // Comparing the Gson JSON as a string makes key order part of the check.
        assertEquals("{\"first_name\":true,\"last_name\":true,\"email\":true,\"document\":true,\"phone\":true}",
                WebService.GSON.toJson(a.await().value));
    }
}
