// Stand-in for the Phoenix channels client: callback for a received envelope.
package org.phoenixframework.channels;

public interface IMessageCallback {

    void onMessage(Envelope envelope);
}
