/*
 * Callbacks for a response body, an error body, or no network.
 */
package ir.telritec.badpa.rest;

public interface RestInterface {

	void onResponse(String response);

    void onError(String response);

    void onInternet();

}
