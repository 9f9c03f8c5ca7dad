/*
 * Holds one sign-in answer's tokens and lifetime.
 */
package br.com.ralvefen.common.models;

import java.util.Date;

/**
 * The tokens that a sign-in answers. The creation date is when the answer was received, since
 * Gson runs the field initializers through the no-argument constructor.
 */
public class TokenAPI {

    private String accessToken;
    private String refreshToken;
    private int expiresIn;
    /**
     * Being transient, Gson neither reads nor writes it, so it stays the local receipt time and
     * never reaches stored JSON.
     */
    private transient Date creationDate = new Date();

    public String getAccessToken() { return accessToken; }

    public String getRefreshToken() { return refreshToken; }

    public int getExpiresIn() { return expiresIn; }

    public Date getCreationDate() { return creationDate; }
}
