// Stand-in for the Phoenix channels client: callback for a socket failure.
package org.phoenixframework.channels;

public interface IErrorCallback {

    void onError(String reason);
}
