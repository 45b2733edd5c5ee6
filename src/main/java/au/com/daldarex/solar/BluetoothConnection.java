/*
 * Bluetooth serial link for AbstractConnection: open builds a btspp URL from the configured
 * address, opens it through the Java ME Connector and hands its input and output streams to the
 * base class, and close2 releases them.
 */
package au.com.daldarex.solar;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class BluetoothConnection extends AbstractConnection {
    private StreamConnection connection;

    /**
     * The address with colons removed goes between the btspp scheme and a suffix asking for
     * channel 1 with authentication, encryption and master role off.
     */
    private String buildUrl() {
        String address = "%s";
        String preamble = "btspp://";
        String postamble = ":1;authenticate=false;encrypt=false;master=false";
        address = address.replaceAll("\\%s",
                getSettings().getAddress().replace(":", "")
        );
        return preamble + address + postamble;
    }

    @Override
    protected void open() throws IOException {
        connection = (StreamConnection)Connector.open(buildUrl());
        setInput(connection.openInputStream());
        setOutput(connection.openOutputStream());
    }

    @Override
    protected void close2() throws IOException {
        // Each close runs in its own finally so a failure on one still lets the rest close;
        // connection is nulled last so isOpen turns false even then.
        try {
            if (getOutput() != null) {
                getOutput().close();
            }
        } finally {
            try {
                if (getInput() != null) {
                    getInput().close();
                }
            } finally {
                try {
                    if (connection != null) {
                        connection.close();
                    }
                } finally {
                    connection = null;
                }
            }
        }
    }

    @Override
    protected boolean isOpen() {
        return (connection != null);
    }

    public BluetoothConnection(ConnectionConfig settings) {
        super(settings);
    }
}
