/*
 * WebService.send calls it from the Volley success or error listener.
 */
package br.com.ralvefen.common.webservices.callbacks;

public interface WebServiceResourceCallback<T> {
    void onComplete(T resource, Exception error);
}
