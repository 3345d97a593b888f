/*
 * Stand-in for the console service's client callback class, from another app (not on this
 * machine): the service calls these with its events.
 */
package com.fennolor.consolelink;

import android.os.Bundle;

public abstract class ConsoleServiceCallbackStub {
    public abstract void onEvent(int errorType, Bundle data);

    public abstract void onStatus(Bundle data);

    public abstract void onPresetUpdated(int presetId, Bundle data);

    public abstract void onEffectUpdated(int controlType, Bundle data);
}
