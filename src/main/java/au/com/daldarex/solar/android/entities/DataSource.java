/*
 * Names each data source with a distinct power-of-two code, so codes can combine as bit flags.
 */
package au.com.daldarex.solar.android.entities;

public enum DataSource {
    Inverter(1),
    PVOutput(2),
    Local(4),
    Live(8),
    PVOutputExt(0x10);

    private final int code;

    DataSource(int code) {
        this.code = code;
    }

    int getCode() {
        return code;
    }
}
