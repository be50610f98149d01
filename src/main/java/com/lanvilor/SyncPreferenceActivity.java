/*
 * Declares an Android list activity that adds nothing to ListActivity's inherited behavior.
 */
package com.lanvilor;

import android.app.ListActivity;

public class SyncPreferenceActivity extends ListActivity {
}
