/*
 * Bluetooth connection for an inverter: opening connects a socket to the configured device address
 * and hands its streams to the base connection, and closing shuts the streams and socket down.
 * Connection options come from default shared preferences, read through the static context that
 * setContext must supply before any open. An optional SDP scan records the device's service UUIDs
 * once per address in a static map, which later opens pass to the socket connector.
 */
package au.com.daldarex.solar.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;

import au.com.daldarex.solar.AbstractConnection;
import au.com.daldarex.solar.ConnectionConfig;
import au.com.daldarex.solar.SolarException;
import au.com.daldarex.solar.android.util.FlaggedException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class OSConnection extends AbstractConnection {

    /**
     * Null whenever the connection is closed; isOpen also requires the socket to report connected.
     */
    private BluetoothSocketConnector.BluetoothSession session = null;

    private static Context context;
    /**
     * Marks addresses already scanned so fetchUuids runs at most once per address while the
     * process lives; deviceUuids holds the UUIDs each scan returned.
     */
    private static final Map<String, Boolean> uuidScannedDevices =
            Collections.synchronizedMap(new HashMap<String, Boolean>());
    private static final Map<String, List<UUID>> deviceUuids =
            Collections.synchronizedMap(new HashMap<String, List<UUID>>());

    public OSConnection(final ConnectionConfig connectionConfig) {
        super(connectionConfig);
    }

    @Override
    protected void open() throws IOException {
        // With no adapter, or with no configured address, open returns without connecting or
        // setting any streams.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            if(adapter.isEnabled()) {
                final String devAddress = getConfig().getAddress();
                if (devAddress != null) {
                    final BluetoothDevice device = adapter.getRemoteDevice(devAddress);

                    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    final boolean fallbackConnectEnabled = preferences.getBoolean
                            ("os.fallback_connect", true);
                    final boolean uuidScanEnabled = preferences.getBoolean
                            ("os.uuid_scan", false);
                    final boolean channelLoopEnabled = preferences.getBoolean
                            ("os.channel_loop", false);
                    final boolean secureConnectEnabled = preferences.getBoolean
                            ("os.secure_connect", false);
                    final boolean fdLeakFixEnabled = PreferenceMigrator.isFdLeakFixEnabled(context);

                    if (uuidScanEnabled) {
                        fetchUuids(device);
                    }
                    // Fallback connecting is used only when secure connecting is off; the UUID
                    // list is null when no scan ran or no answer came back.
                    final BluetoothSocketConnector socketConnector =
                            new BluetoothSocketConnector(device, secureConnectEnabled, adapter,
                                    deviceUuids.get(device.getAddress()),
                                    (fallbackConnectEnabled && !secureConnectEnabled), channelLoopEnabled,
                                    fdLeakFixEnabled);
                    try {
                        session = socketConnector.connect();
                    } catch (IOException ex) {
                        // Wrapped so the connect failure reaches callers as the flagged exception
                        // type.
                        throw new FlaggedException(ex);
                    }

                    setInputStream(session.getInputStream());
                    setOutputStream(session.getOutputStream());

                }
            } else {
                Log.i("OSConnection", "Bluetooth is disabled.");
                throw new SolarException("bluetooth_disabled");
            }
        }
    }

    @Override
    protected void close2() throws IOException {

        // Holds the latest failure; the output stream, input stream and socket are each closed in
        // that order even if an earlier close threw.
        Throwable ecp = null;
        try {
            if (getOutputStream() != null) {
                Log.i("BT", "Disconnecting Outputstream.");
                getOutputStream().close();
            }
        } catch (Throwable ocp) {
            ecp = ocp;
        } finally {
            try {
                if (getInputStream() != null) {
                    Log.i("BT", "Disconnecting Inputstream.");
                    getInputStream().close();
                }
            } catch (Throwable icp) {
                ecp = icp;
            } finally {
                try {
                    if (session != null) {
                        Log.i("BT", "Disconnecting Bluetooth.");
                        session.close();
                    }
                } catch (Throwable bcp) {
                    ecp = bcp;
                } finally {
                    // Cleared even if closing failed, so isOpen reports false afterwards.
                    session = null;

                    // the last failure wins; IO failures are wrapped, anything else is rethrown as is
                    if (ecp instanceof IOException) {
                        throw new FlaggedException((IOException) ecp);
                    } else if (ecp instanceof RuntimeException) {
                        throw (RuntimeException) ecp;
                    } else if (ecp instanceof Error) {
                        throw (Error) ecp;
                    }
                }
            }
        }
    }

    @Override
    protected boolean isOpen() {
        return session != null && session.isConnected();
    }

    static void setContext(final Context baseContext) {
        context = baseContext;
    }

    @Override
    protected String[] getAddressParts() {
        // Splits the configured address on colons, one string per part.
        return getConfig().getAddress().split(":");
    }

    private boolean fetchUuids(final BluetoothDevice device) {
        // Scanning is skipped below API 15, leaving no UUIDs for the connector.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            return false;
        }
        if (uuidScannedDevices.containsKey(device.getAddress())
                && uuidScannedDevices.get(device.getAddress())) {
            return false;
        }
        // Marked before scanning, so a scan that times out or throws is not repeated for this
        // address.
        uuidScannedDevices.put(device.getAddress(), Boolean.TRUE);

        try {
            final Object lock = new Object();
            final BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    final BluetoothDevice bluetoothDevice = intent.getParcelableExtra
                            (BluetoothDevice.EXTRA_DEVICE);
                    final Parcelable[] parcelable = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
                    // Recording and notifying under the same lock as the waiting thread's check
                    // means an answer cannot slip in between that check and its wait.
                    synchronized (lock) {
                        final List<UUID> uuids = new ArrayList<>();
                        if (parcelable != null) {
                            for (final Parcelable anUuid : parcelable) {
                                final UUID uuid = UUID.fromString(anUuid.toString());
                                uuids.add(uuid);
                            }

                            deviceUuids.put(device.getAddress(), uuids);
                        }
                        // Notifies even when the broadcast carried no UUIDs, so the waiter stops
                        // early without a result.
                        lock.notifyAll();
                    }
                    context.unregisterReceiver(this);
                }
            };
            // The same receiver is registered for two action names; it unregisters itself after
            // the first broadcast it receives.
            context.registerReceiver(receiver, new IntentFilter("android.bleutooth.device.action.UUID"));
            context.registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_UUID));
            device.fetchUuidsWithSdp();
            //wait to get result
            synchronized (lock) {
                // Waits at most 1000 ms and only when no UUIDs are stored yet; true is returned
                // whether or not an answer arrived in time.
                if (deviceUuids.get(device.getAddress()) == null) {
                    try {
                        lock.wait(1000);
                    } catch (InterruptedException ex) {
                        //ignore
                    }
                }
            }

            return true;
        } catch (IllegalArgumentException ex) {
            Log.w("OSConnection", ex.getMessage());
            return false;
        }
    }
}
