/*
 * Plain Activity subclass that MainActivity extends; it adds no behaviour.
 */
package com.beltania.rednews;

import android.app.Activity;

public class BaseActivity extends Activity {
}
