/*
 * Callers here treat a non-null error as failure and then ignore the result.
 */
package br.com.ralvefen.common.webservices.callbacks;

public interface WebServiceBooleanCallback {
    void onComplete(boolean result, Exception error);
}
