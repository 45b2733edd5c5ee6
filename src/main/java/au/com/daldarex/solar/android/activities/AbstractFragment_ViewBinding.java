/*
 * Binds the view with id ViewFlipper from the source view into the AbstractFragment's pager field
 * as a ViewPager, and clears that field again when unbind is called.
 */
package au.com.daldarex.solar.android.activities;

import android.support.v4.view.ViewPager;
import android.view.View;

import au.com.daldarex.solar.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class AbstractFragment_ViewBinding
    implements Unbinder
{
    private AbstractFragment    target;

    public AbstractFragment_ViewBinding(
        AbstractFragment        target,
        View                    source )
    {
        this.target = target;

        target.pager = Utils.findRequiredViewAsType( source, R.id.ViewFlipper,
            "field 'pager'", ViewPager.class );
    }

    @Override
    public void
    unbind()
    {
        AbstractFragment        target = this.target;
        // unbind may run only once: a second call finds target already null and throws instead of
        // silently doing nothing.
        if ( target == null ) throw new IllegalStateException( "Bindings already cleared." );
        this.target = null;

        target.pager = null;
    }
}
