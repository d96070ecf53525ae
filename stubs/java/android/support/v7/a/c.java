/*
 * Stand-in for the support library's alert dialog (obfuscated name android.support.v7.a.c), which
 * no registry serves under this name. Its builder c.a hands each call on to
 * android.app.AlertDialog.Builder.
 */
package android.support.v7.a;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class c {

	public static class a {
		private final AlertDialog.Builder builder;

		public a(Context context) {
			builder = new AlertDialog.Builder(context);
		}

		/** cancelable */
		public a a(boolean cancelable) {
			builder.setCancelable(cancelable);
			return this;
		}

		/** title */
		public a a(int titleId) {
			builder.setTitle(titleId);
			return this;
		}

		/** message */
		public a b(int messageId) {
			builder.setMessage(messageId);
			return this;
		}

		/** positive button */
		public a a(int textId, DialogInterface.OnClickListener listener) {
			builder.setPositiveButton(textId, listener);
			return this;
		}

		/** show */
		public a c() {
			builder.show();
			return this;
		}
	}
}
