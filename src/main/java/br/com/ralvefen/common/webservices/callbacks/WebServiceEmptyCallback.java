/*
 * Completion signal for calls that return no resource, only an optional error.
 */
package br.com.ralvefen.common.webservices.callbacks;

public interface WebServiceEmptyCallback {
    void onComplete(Exception error);
}
