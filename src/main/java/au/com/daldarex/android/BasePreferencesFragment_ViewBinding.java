/*
 * Looks up the required ListView with id android.R.id.list into a fragment's list field and clears
 * it on unbind.
 */
package au.com.daldarex.android;

import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;

public class BasePreferencesFragment_ViewBinding implements Unbinder {
    private BasePreferencesFragment target;

    public BasePreferencesFragment_ViewBinding(BasePreferencesFragment target, View source) {
        this.target = target;

        target.list = butterknife.internal.Utils.findRequiredViewAsType(source, android.R.id.list, "field 'list'",
                ListView.class);
    }

    @Override
    public void unbind() {
        BasePreferencesFragment target = this.target;
        // Unbinding twice throws, since the first call nulls the stored target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.list = null;
    }
}
