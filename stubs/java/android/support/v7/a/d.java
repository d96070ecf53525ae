/*
 * Stand-in for the support library's activity base class (obfuscated name android.support.v7.a.d),
 * which no registry serves under this name. Every activity of the app extends it; it adds nothing
 * to android.app.Activity.
 */
package android.support.v7.a;

import android.app.Activity;

public class d extends Activity {
}
