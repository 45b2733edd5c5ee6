package au.com.daldarex.solar;

import com.workplacesystems.utilsj.Callback;
import com.workplacesystems.utilsj.collections.IterativeCallback;

/**
 * The connection is set by runCommand just before evaluate, so requestValue and collect only work
 * during evaluation.
 */
public abstract class ConnectionCallback extends Callback<Void> {
    private AbstractConnection connection;

    void setConnection(AbstractConnection connection) {
        this.connection = connection;
    }

    /**
     * The commands to run on the open connection; runCommand calls it once the session is logged on.
     */
    @Override
    protected abstract void evaluate();

    /**
     * The recognised flag returned by readValue is dropped here.
     */
    protected void requestValue(InverterData.DataFlag dataFlag, Object... parameters) {
        this.connection.readValue(dataFlag, parameters);
    }

    public <R> R collect(IterativeCallback<InverterData, R> collection) {
        return connection.collect(collection);
    }
}
