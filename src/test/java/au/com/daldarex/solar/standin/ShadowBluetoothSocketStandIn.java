// Test stand-in: Robolectric shadow of BluetoothSocket; a socket to InverterStandIn.ADDRESS connects to the inverter stand-in.
package au.com.daldarex.solar.standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * On connect, a socket whose remote device is the stand-in's address opens a link to it; its
 * streams are then the link's. Sockets to other addresses keep Robolectric's behaviour.
 */
@Implements(BluetoothSocket.class)
public class ShadowBluetoothSocketStandIn extends ShadowBluetoothSocket {
    @RealObject
    private BluetoothSocket socket;
    /**
     * Null until a connect reaches InverterStandIn. While it is null, the streams and close are
     * Robolectric's.
     */
    private InverterStandIn.Link link;

    @Implementation
    @Override
    protected void connect() throws IOException {
        // Robolectric's connect runs first for every socket, before any link is added.
        super.connect();
        BluetoothDevice device = socket.getRemoteDevice();
        InverterStandIn inverter = device != null ? InverterStandIn.at(device.getAddress()) : null;
        // Checking link for null makes a repeated connect keep the first link rather than open
        // another.
        if (inverter != null && link == null) {
            link = inverter.connect();
        }
    }

    @Implementation
    @Override
    protected InputStream getInputStream() {
        return link != null ? link.getInputStream() : super.getInputStream();
    }

    @Implementation
    @Override
    protected OutputStream getOutputStream() {
        return link != null ? link.getOutputStream() : super.getOutputStream();
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        // The link is closed before Robolectric's own socket close runs.
        if (link != null) {
            link.close();
        }
        super.close();
    }
}
