/*
 * Called on the main thread with the exception itself, while the push, pull or sync that met it
 * returns without throwing.
 */
package com.fennolor.apps.sbxmegaphone.appdatapreferences;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

/** Told when the cloud drive refused the account's token and the user can grant access. */
public interface RecoverableAuthListener
{
	void onUserRecoverableAuthException(UserRecoverableAuthIOException exception);
}
