/*
 * Stand-in for the Duoku SDK's pay center screen: an empty screen, nothing drawn.
 */
package com.duoku.platform.ui;

import android.app.Activity;

public class DKPaycenterActivity extends Activity {
}
