/*
 * Holds one lazily created client and sends each sign-in as a JSON POST to its own path with its
 * own queue tag, so one kind of sign-in can be cancelled without the others. The parsed TokenAPI
 * or the error goes straight to the caller's callback.
 */
package br.com.ralvefen.common.webservices;

import br.com.ralvefen.common.models.TokenAPI;
import br.com.ralvefen.common.webservices.callbacks.WebServiceResourceCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Exchanges a credential (e-mail and password, an old Stampr API key or a Facebook token) for the
 * backend's tokens.
 */
public class AuthWebService extends WebService {

    private static AuthWebService sharedInstance;

    public static synchronized AuthWebService getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new AuthWebService();
        }
        return sharedInstance;
    }

    public void signInUsingEmail(String email, String password, WebServiceResourceCallback<TokenAPI> callback) {
        // Map keys are not renamed by the naming policy, which applies to fields only, so they are
        // written in snake_case here.
        Map<String, Object> params = new HashMap<>();
        params.put("email", email);
        params.put("password", password);
        super.postResource("auth/token/", params, TokenAPI.class, "AUTH:EMAIL", callback);
    }

    public void signInUsingStamprToken(String stamprToken, WebServiceResourceCallback<TokenAPI> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("stampr_token", stamprToken);
        super.postResource("auth/stampr/", params, TokenAPI.class, "AUTH:STAMPR", callback);
    }

    public void signInUsingFacebook(String facebookToken, WebServiceResourceCallback<TokenAPI> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("facebook_token", facebookToken);
        super.postResource("auth/facebook/", params, TokenAPI.class, "AUTH:FACEBOOK", callback);
    }
}
