package au.com.daldarex.solar;

import com.toolkit.core.Evaluator;
import com.toolkit.core.collection.ListQuery;

/**
 * The connection is set by runCommand just before evaluate, so requestValue and collect only work
 * during evaluation.
 */
public abstract class ConnectionCallback extends Evaluator<Void> {
    private AbstractConnection connection;

    void setConnection(AbstractConnection connection) {
        this.connection = connection;
    }

    /**
     * The recognised flag returned by readValue is dropped here.
     */
    protected void requestValue(InverterData.DataFlag dataFlag, Object... parameters) {
        this.connection.readValue(dataFlag, parameters);
    }

    public <R> R collect(ListQuery<InverterData, R> collection) {
        return connection.collect(collection);
    }
}
