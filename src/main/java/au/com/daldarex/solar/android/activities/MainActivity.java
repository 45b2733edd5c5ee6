/*
 * Entry activity that hands off to AppActivity, which getActivityClass names as the redirect
 * target for RedirectActivity.
 */
package au.com.daldarex.solar.android.activities;

import au.com.daldarex.android.RedirectActivity;

public class MainActivity
    extends RedirectActivity<AppActivity>
{
    @Override
    protected Class<AppActivity>
    getActivityClass()
    {
        return AppActivity.class;
    }
}
