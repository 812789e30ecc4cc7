/*
 * A ListView subclass that adds only a constructor taking a context.
 */
package com.bravorix.PasswordManager;

import android.content.Context;
import android.widget.ListView;

public class ListViewEditor extends ListView {
	public ListViewEditor(Context context) {
		super(context);
	}
}
