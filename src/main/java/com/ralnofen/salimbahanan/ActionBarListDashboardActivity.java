/*
 * Declares an abstract DashboardActivity whose concrete subclasses must handle list item clicks.
 */
package com.ralnofen.salimbahanan;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity
extends DashboardActivity
implements AdapterView.OnItemClickListener {

}
