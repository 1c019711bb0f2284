/*
 * Declares an activity with no behaviour beyond Activity's defaults.
 */
package com.beltania.rednews;

import android.app.Activity;

public class TestActivity extends Activity {
}
