/*
 * Holds, for each customer field, whether the brand requires it; MainActivity saves it as JSON
 * when the backend answers.
 */
package br.com.ralvefen.appricot.models;

/**
 * The brand's required fields. A field the backend does not name stays null, so Gson writes back
 * exactly the keys that it named, in this order.
 */
public class UserInfo {

    private Boolean firstName;
    private Boolean lastName;
    private Boolean email;
    private Boolean birthday;
    private Boolean document;
    private Boolean phone;
    private Boolean gender;
}
