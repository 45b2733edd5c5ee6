/*
 * Runs a PVOutput team-join request on a background thread and shows the returned text in a short
 * toast on the UI thread. The constructor used decides whether the per-entity or the account-level
 * request is made.
 */
package au.com.daldarex.solar.android;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import au.com.daldarex.solar.android.entities.InverterEntity;
import au.com.daldarex.solar.android.util.PvoOutputApi;

/**
 * Asks PVOutput in the background for the system to join the team, and toasts the reply. Without
 * an entity, the account's system joins.
 */
public class SystemNameTask extends AsyncTask<Void, Void, String> {
    private final Context context;
    private final InverterEntity entity;

    @Override
    protected String doInBackground(Void... params) {
        return joinTeam(params);
    }

    @Override
    protected void onPostExecute(String reply) {
        showMessage(reply);
    }

    public SystemNameTask(Context context) {
        this.context = context;
        entity = null;
    }

    public SystemNameTask(Context context, InverterEntity entity) {
        this.context = context;
        this.entity = entity;
    }

    /**
     * A null entity, as left by the one-argument constructor, selects the account-level call.
     */
    protected String joinTeam(Void... params) {
        return (entity != null) ?
            PvoOutputApi.joinTeam(context, entity) :
            PvoOutputApi.joinTeam(context);
    }

    /**
     * Runs on the UI thread, so the reply from the request can be toasted directly.
     */
    protected void showMessage(String reply) {
        Toast.makeText(context, reply, Toast.LENGTH_SHORT).show();
    }
}
