/*
 * Gson fills the brand field from the backend's answer; nothing here sets it.
 */
package br.com.ralvefen.appricot.models;

import br.com.ralvefen.common.models.Brand;

/**
 * The app's configuration at the backend: the brand that it serves.
 */
public class AppConfig {

    private Brand brand;

    public Brand getBrand() { return brand; }
}
