// Test stand-in: serves the inverter stand-in at its Bluetooth address through bluecove's in-process emulator, the JSR-82 stack BluetoothConnection opens.
package au.com.daldarex.solar.standin;

import com.intel.bluetooth.EmulatorTestsHelper;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * The first call starts the emulator and a daemon thread that is the device at
 * InverterStandIn.ADDRESS, listening on RFCOMM channel 1 and serving one connection at a time.
 * Each calling thread gets its own emulated local adapter, so it can open
 * "btspp://008025000001:1;...".
 */
public final class BluetoothEmulatorStandIn {
    /**
     * Set only after the device thread is listening or has failed. It is read and written under
     * reach's class lock.
     */
    private static boolean started;
    /**
     * Marks the threads that have already switched to their own emulated adapter.
     */
    private static final ThreadLocal<Boolean> local = new ThreadLocal<>();

    private BluetoothEmulatorStandIn() {
    }

    /**
     * synchronized, so two threads can't both start the emulator. The first call blocks until the
     * device thread is ready.
     */
    public static synchronized void reach() throws Exception {
        if (!started) {
            EmulatorTestsHelper.startInProcessServer();
            final CountDownLatch listening = new CountDownLatch(1);
            Thread device = new Thread(() -> {
                try {
                    // The device thread takes InverterStandIn.ADDRESS with the colons removed as
                    // its own adapter address.
                    EmulatorTestsHelper.useThreadLocalEmulator(null, InverterStandIn.ADDRESS.replace(":", ""));
                    StreamConnectionNotifier service = (StreamConnectionNotifier) Connector.open(
                            "btspp://localhost:" + new UUID(0x1101) + ";name=inverter");
                    listening.countDown();
                    // Serves connections one after another. A second client waits in acceptAndOpen
                    // until the current serve call returns.
                    while (true) {
                        StreamConnection connection = service.acceptAndOpen();
                        try {
                            InverterStandIn.at(InverterStandIn.ADDRESS).serve(connection.openInputStream(), connection.openOutputStream());
                        } catch (IOException ex) {
                            // the app closed the connection
                        } finally {
                            connection.close();
                        }
                    }
                } catch (IOException ex) {
                    listening.countDown(); // not listening (or the emulator stopped): connects fail with "No such device"
                }
            }, "inverter-stand-in-emulator");
            // A daemon thread, so the endless accept loop does not keep the JVM alive after the
            // tests.
            device.setDaemon(true);
            device.start();
            // Either path in the thread counts down, so reach returns only once the service is
            // open or has failed.
            listening.await();
            started = true;
        }
        // Runs for every new calling thread, including those that arrive after the emulator has
        // started.
        if (local.get() == null) {
            EmulatorTestsHelper.useThreadLocalEmulator();
            local.set(Boolean.TRUE);
        }
    }
}
