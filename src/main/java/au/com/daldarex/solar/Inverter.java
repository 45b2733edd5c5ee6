/*
 * Holds an address and PIN, and runs each command on a new connection created from the given
 * config, so no connection is kept between commands.
 */
package au.com.daldarex.solar;

public class Inverter {
    private final String address;
    private final String pin;

    Inverter(String address, String pin) {
        this.address = address;
        this.pin = pin;
    }

    public void runCommand(ConnectionConfig connectionConfig, ConnectionCallback callback) {
        connectionConfig.createConnection().runCommand(callback);
    }
}
