/*
 * Builds Volley requests for the user account endpoints and reports each outcome through a
 * callback. Device-token registration, the email check and the picture upload assemble their own
 * requests with custom headers and add them to the application's request queue. Profile reads,
 * creation and updates go through the inherited getResource and postResource helpers. Creation and
 * update share buildParams, which turns an AppUser into a map holding only its non-null fields.
 * Callers reach the class through one lazily created shared instance.
 */
package br.com.ralvefen.common.webservices;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import br.com.ralvefen.appricot.AppricotApplication;
import br.com.ralvefen.appricot.R;
import br.com.ralvefen.common.models.AppUser;
import br.com.ralvefen.common.webservices.callbacks.WebServiceBooleanCallback;
import br.com.ralvefen.common.webservices.callbacks.WebServiceEmptyCallback;
import br.com.ralvefen.common.webservices.callbacks.WebServiceResourceCallback;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUserWebService extends WebService {

  private static AppUserWebService sharedInstance;
  /**
   * Synchronized so that concurrent first calls cannot create two instances; every later call
   * returns the same object.
   */
  public static synchronized AppUserWebService getInstance() {
    if (sharedInstance == null) {
      sharedInstance = new AppUserWebService();
    }
    return sharedInstance;
  }

  /**
   * Registers the device token with a PUT whose JSON body is {"token": deviceToken, "device_type":
   * "gcm"}; the callback gets null when a normal response arrives.
   */
  public void addDeviceToken(String deviceToken, final WebServiceEmptyCallback callback) {
    Map<String, Object> params = new HashMap<>();
    params.put("token", deviceToken);
    params.put("device_type", "gcm");

    JsonObjectRequest putRequest = new JsonObjectRequest(com.android.volley.Request.Method.PUT,
        this.getURL("device_tokens/"), new JSONObject(params),
        new Response.Listener<JSONObject>() {
          @Override
          public void onResponse(JSONObject response) {
            callback.onComplete(null);
          }
        }, new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            // A 202 status counts as completion with no error, and statuses not matched below pass
            // the VolleyError on. Anything thrown while inspecting the error is logged and handed
            // to the callback instead.
            try{
              if(error.networkResponse != null) {
                if(error.networkResponse.statusCode == 202) {
                  callback.onComplete(null);
                } else if(error.networkResponse.statusCode == 500) {
                  callback.onComplete(null);
                } else {
                  callback.onComplete(error);
                }
              } else {
                callback.onComplete(null);
              }
            }catch (Exception e){
              Log.v("StatusCodeError", e.toString());
              callback.onComplete(e);
            }
          }
        }
    ) {
      @Override
      public Map<String, String> getHeaders() throws AuthFailureError {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-BRAND-UUID", context.getString(R.string.ralvefenBrandUUID));
        headers.put("Accept", "application/vnd.ralvefen.v1+json");
        headers.put("Content-Type", "application/json");

        return headers;
      }
    };

    AppricotApplication.getInstance().addToRequestQueue(putRequest, "APP_USER:ADD_DEVICE_TOKEN");
  }

  public void checkEmail(String userEmail, final WebServiceBooleanCallback callback) {
    String path = "users/check_email?email=" + Uri.encode(userEmail);

    StringRequest getRequest = new StringRequest(this.getURL(path),
        new Response.Listener<String>() {
          @Override
          public void onResponse(String response) {
            callback.onComplete(true, null);
          }
        }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        try {
          // An error without a network response throws NullPointerException here, and a body that
          // is not JSON throws JSONException; both land in the catch and report false with the
          // VolleyError.
          String body = new String(error.networkResponse.data, "utf-8");
          // only checks that the body is valid JSON
          new JSONObject(body);

          // Only a JSON error body reaches this point: 410 reports false with no error, 202
          // reports true, and any other status reports false with the VolleyError.
          if (error.networkResponse.statusCode == 410) {
            callback.onComplete(false, null);
          } else if (error.networkResponse.statusCode == 202) {
            callback.onComplete(true, null);
          } else {
            callback.onComplete(false, error);
          }
        } catch (JSONException | UnsupportedEncodingException | NullPointerException e) {
          callback.onComplete(false, error);
        }
      }
    }
    ) {
      @Override
      public HashMap<String, String> getHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-BRAND-UUID", context.getString(R.string.ralvefenBrandUUID));
        headers.put("Accept", "application/vnd.ralvefen.v1+json");
        headers.put("Content-Type", "application/json");

        return headers;
      }
    };

    AppricotApplication.getInstance().addToRequestQueue(getRequest,"APP_USER:CHECK_EMAIL");
  }

  /**
   * Fetches users/me/ as an AppUser and passes the resource and exception unchanged to the
   * caller's callback.
   */
  public void getMyInformation(final WebServiceResourceCallback callback) {
    super.getResource("users/me/", null, AppUser.class, "APP_USER:ME", new WebServiceResourceCallback<AppUser>() {
      @Override
      public void onComplete(AppUser resource, Exception e) {
        callback.onComplete(resource, e);
      }
    });
  }

  /**
   * Posts only the fields that are set on appUser, as built by buildParams, and relays the created
   * AppUser or the error.
   */
  public void createUser(AppUser appUser, final WebServiceResourceCallback callback) {
    // params
    Map<String, Object> params = this.buildParams(appUser);

    super.postResource("users_create/", params, AppUser.class, "APP_USER:CREATE_USER",
        new WebServiceResourceCallback<AppUser>() {
          @Override
          public void onComplete(AppUser resource, Exception error) {
            callback.onComplete(resource, error);
          }
        });
  }

  public void createUserLimited(String email, String name, final WebServiceResourceCallback callback) {
    // params
    Map<String, Object> params = new HashMap<>();
    params.put("email", email);
    // The name is split at its first space: "First Middle Last" gives first_name "First" and
    // last_name "Middle Last"; a name without a space becomes first_name whole with an empty
    // last_name.
    String firstName = name;
    String lastName = "";
    if (name.indexOf(' ')>=0) {
      firstName = name.substring(0, name.indexOf(' '));
      lastName = name.substring(name.indexOf(' ') + 1);
    }
    params.put("first_name", firstName);
    params.put("last_name", lastName);

    super.postResource("users_create/", params, AppUser.class, "APP_USER:CREATE_USER_LIMITED",
        new WebServiceResourceCallback<AppUser>() {
          @Override
          public void onComplete(AppUser resource, Exception error) {
            callback.onComplete(resource,error);
          }
        });
  }

  /**
   * Uses its own endpoint but the same null-skipping params as createUser, so fields left null on
   * appUser are not sent at all.
   */
  public void updateUser(AppUser appUser, final WebServiceResourceCallback callback) {
    // params
    Map<String, Object> params = this.buildParams(appUser);

    super.postResource("users_update/", params, AppUser.class, "APP_USER:UPDATE_USER",
        new WebServiceResourceCallback<AppUser>() {
          @Override
          public void onComplete(AppUser resource, Exception error) {
            callback.onComplete(resource,error);
          }
        });
  }

  /**
   * Sends the picture as a PNG body for that user. The callback gets null when it was stored and
   * the VolleyError otherwise.
   */
  public void uploadPicture(AppUser appUser, Bitmap picture, final WebServiceEmptyCallback callback) {
    // PNG is lossless, so compress ignores the quality argument of 100; the bytes are computed
    // once here and captured for getBody.
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    picture.compress(Bitmap.CompressFormat.PNG, 100, png);
    final byte[] body = png.toByteArray();

    StringRequest postRequest = new StringRequest(com.android.volley.Request.Method.POST,
        this.getURL("users/" + appUser.getId() + "/picture/"),
        new Response.Listener<String>() {
          @Override
          public void onResponse(String response) {
            callback.onComplete(null);
          }
        }, new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            callback.onComplete(error);
          }
        }
    ) {
      @Override
      public Map<String, String> getHeaders() {
        // Starts from the token-bearing headers and drops any Content-Type entry, so the body's
        // type is given only by getBodyContentType.
        HashMap<String, String> headers = getHeadersWithToken();
        headers.remove("Content-Type");
        return headers;
      }

      @Override
      public String getBodyContentType() {
        return "image/png";
      }

      @Override
      public byte[] getBody() {
        return body;
      }
    };

    AppricotApplication.getInstance().addToRequestQueue(postRequest, "APP_USER:UPLOAD_PICTURE");
  }

  /**
   * Each AppUser field is added only when non-null, so an AppUser with no fields set yields an
   * empty map.
   */
  private Map<String, Object> buildParams(AppUser appUser) {
    Map<String, Object> params = new HashMap<>();
    if (appUser.getEmail() != null) {
      params.put("email", appUser.getEmail());
    }
    if (appUser.getPassword() != null) {
      params.put("password", appUser.getPassword());
    }
    if (appUser.getFirstName() != null) {
      params.put("first_name", appUser.getFirstName());
    }
    if (appUser.getLastName() != null) {
      params.put("last_name", appUser.getLastName());
    }
    if (appUser.getPhone() != null) {
      params.put("phone", appUser.getPhone());
    }
    if (appUser.getBirthday() != null) {
      // The birthday is sent as a date without a time, e.g. 7 March 1990 becomes "1990-03-07",
      // formatted in the device's default time zone.
      params.put("birthday", new SimpleDateFormat("yyyy-MM-dd").format(appUser.getBirthday()));
    }
    if (appUser.getNationwideNumber() != null) {
      params.put("nationwide_number", appUser.getNationwideNumber());
    }
    if (appUser.getGender() != null) {
      params.put("gender", appUser.getGender());
    }

    return params;
  }

}
