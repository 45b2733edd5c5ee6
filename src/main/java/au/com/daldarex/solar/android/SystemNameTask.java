package au.com.daldarex.solar.android;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import au.com.daldarex.solar.android.entities.InverterEntity;
import au.com.daldarex.solar.android.util.PvoOutputApi;

/**
 * Looks up a PVOutput system name in the background and toasts it. Without an entity, the
 * account-level lookup is used.
 */
public class SystemNameTask extends AsyncTask<Void, Void, String> {
    private final Context context;
    private final InverterEntity entity;

    @Override
    protected String doInBackground(Void... params) {
        return fetchSystemName(params);
    }

    @Override
    protected void onPostExecute(String name) {
        showMessage(name);
    }

    public SystemNameTask(Context context) {
        this.context = context;
        entity = null;
    }

    public SystemNameTask(Context context, InverterEntity entity) {
        this.context = context;
        this.entity = entity;
    }

    protected String fetchSystemName(Void... params) {
        // A non-null entity selects that entity's system instead of the account's.
        return (entity != null) ?
            PvoOutputApi.getSystemName(context, entity) :
            PvoOutputApi.getSystemName(context);
    }

    protected void showMessage(String name) {
        Toast.makeText(context, name, Toast.LENGTH_SHORT).show();
    }
}
