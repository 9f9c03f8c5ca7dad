/*
 * The backend's brand; only its numeric id is kept and read.
 */
package br.com.ralvefen.common.models;

public class Brand {

    private long id;

    public long getId() { return id; }
}
