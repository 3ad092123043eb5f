/*
 * Declares an abstract AndromoActivity whose concrete subclasses must handle list item clicks.
 */
package com.ralnofen.salimbahanan;

import android.widget.AdapterView;

public abstract class ActionBarListActivity
extends AndromoActivity
implements AdapterView.OnItemClickListener {

}
