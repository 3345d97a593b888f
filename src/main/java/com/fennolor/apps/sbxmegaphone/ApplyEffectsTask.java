/*
 * Runs one app-data preference operation off the UI thread and brackets it with the application's
 * syncInProgress flag. onPreExecute sets the flag on the UI thread, doInBackground picks push,
 * pull or sync, and onPostExecute clears it. The result is always true, so callers cannot tell
 * success from a caught failure.
 */
package com.fennolor.apps.sbxmegaphone;

import android.os.AsyncTask;

class ApplyEffectsTask extends AsyncTask<Integer, Void, Boolean>
{
    final SbxApplication app;

    ApplyEffectsTask(final SbxApplication object)
    {
        this.app = object;
    }

    protected Boolean applyEffect(Integer... ex)
    {
        AppLog.logInfo("SbxMegaphone.SbxApplication", "[doInBackground]");
        try {
            // Code 1 pushes, 2 pulls and anything else syncs, so execute(2) runs pull(). With no
            // argument or a null one, the lookup throws inside the try and nothing runs.
            if (ex[0] == 1) {
                this.app.appDataPreferences.push();
            }
            else if (ex[0] == 2) {
                this.app.appDataPreferences.pull();
            }
            else {
                this.app.appDataPreferences.sync();
            }
        }
        catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return true;
    }

    protected void onFinished(final Boolean b)
    {
        AppLog.logInfo("SbxMegaphone.SbxApplication", "[onPostExecute]");
        super.onPostExecute(b);
        this.app.syncInProgress = false;
    }

    @Override
    protected Boolean doInBackground(Integer... object) {
        return applyEffect(object);
    }

    @Override
    protected void onPostExecute(final Boolean b)
    {
        onFinished(b);
    }

    @Override
    protected void onPreExecute()
    {
        AppLog.logInfo("SbxMegaphone.SbxApplication", "[onPreExecute]");
        super.onPreExecute();
        this.app.syncInProgress = true;
    }
}
