/*
 * Stand-in for the Duoku SDK's login screen: an empty screen, nothing drawn.
 */
package com.duoku.platform.ui;

import android.app.Activity;

public class DKContainerActivity extends Activity {
}
