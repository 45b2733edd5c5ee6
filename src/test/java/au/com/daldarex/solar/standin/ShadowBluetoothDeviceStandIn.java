// Test stand-in: Robolectric shadow of BluetoothDevice; RFCOMM sockets to InverterStandIn.ADDRESS reach the inverter stand-in.
package au.com.daldarex.solar.standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.util.UUID;

/**
 * For the stand-in's address, secure and insecure sockets, by service record or by channel, are
 * each a new Robolectric socket bound to this device (ShadowBluetoothSocketStandIn links it to the
 * stand-in on connect). Other addresses keep Robolectric's behaviour.
 */
@Implements(BluetoothDevice.class)
public class ShadowBluetoothDeviceStandIn extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice device;

    /**
     * Chooses by address. InverterStandIn.at gives null for any other address, which falls back to
     * Robolectric's service-record socket with the given uuid, null for the channel methods.
     */
    private BluetoothSocket socket(UUID uuid) throws IOException {
        if (InverterStandIn.at(device.getAddress()) == null) {
            return super.createRfcommSocketToServiceRecord(uuid);
        }
        // ShadowBluetoothSocket.create is called through reflection with this device. The new
        // socket's getRemoteDevice is therefore this device, which its connect uses to find
        // InverterStandIn.
        return ReflectionHelpers.callStaticMethod(ShadowBluetoothSocket.class, "create",
                ClassParameter.from(BluetoothDevice.class, device));
    }

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        return socket(uuid);
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        return socket(uuid);
    }

    /**
     * The channel number is ignored, and the socket is built the same way as for a service record.
     */
    @Implementation
    protected BluetoothSocket createRfcommSocket(int channel) throws IOException {
        return socket(null);
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocket(int channel) throws IOException {
        return socket(null);
    }
}
