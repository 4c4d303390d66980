/*
 * Reliable asynchronous notifications for data sessions; dataReceived defaults to a no-op, so
 * implementers need only supply dataAvailable.
 */
package zenratia.net;

import com.jme3.network.service.rmi.Asynchronous;

public interface DataSessionListener {
    @Asynchronous(reliable=true)
    public void dataAvailable();

    @Asynchronous(reliable=true)
    public default void dataReceived( long requestId, int partIndex, int partCount, byte[] data ) {
    }

}
