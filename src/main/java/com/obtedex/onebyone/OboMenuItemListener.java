/*
 * Forwards popup menu clicks to the activity's onOptionsItemSelected, so the popup uses the same
 * item ids and handlers as the options menu.
 */
package com.obtedex.onebyone;

import android.view.MenuItem;
import android.widget.PopupMenu;

/*
 * Popup menu listener forwarding to the options menu handler
 *******************************************************************************/
class OboMenuItemListener implements PopupMenu.OnMenuItemClickListener
{
    final OboActivity activity;

    OboMenuItemListener(OboActivity a)
    {
        activity = a;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        return activity.onOptionsItemSelected(item);
    }
}
