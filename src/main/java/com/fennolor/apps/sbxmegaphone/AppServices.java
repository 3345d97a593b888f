/*
 * Lazily created, process-wide holder for the application Context, the capability listener and one
 * SbxDeviceManager. initialize must run before the first getDeviceManager call, because the
 * manager is built on demand from the stored context and listener. A second initialize is ignored
 * with a warning. release only drops the manager reference, so the next getDeviceManager builds
 * and initialises a new one from the same context.
 */
package com.fennolor.apps.sbxmegaphone;

import android.content.Context;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;
import com.fennolor.logic.sbxapplogic.capability.CapabilityCheck;

public class AppServices
    {
    private static AppServices instance = null;
    
    private Context appContext = null;
    private CapabilityCheck deviceListener = null;
    private SbxDeviceManager deviceManager = null;
    
    
    private AppServices()
        {
        
        }
    
	public static AppServices getInstance()
	    {
	    if (instance == null)
	        {
	        instance = new AppServices();
	        }
        return instance;
	    }
	
	public void initialize(Context context, CapabilityCheck listener)
	    {
        if (appContext != null)
            {
            AppLog.logWarning("SbxMegaphone.AppServices","AppServices already init. Doing nothing!");
            return;
            }
        
        
        appContext = context;
        deviceListener = listener;
	    }
	
    public SbxDeviceManager getDeviceManager()
        {
        if (deviceManager == null)
            {
            if (appContext == null)
                {
                // An Error rather than an exception is thrown here, so ordinary catch (Exception)
                // blocks do not swallow it.
                throw new MissingContextError(this, "creating SbxDeviceManager without app context");
                }
            
            deviceManager = SbxDeviceManager.create();
            deviceManager.init(appContext, deviceListener);
            }
        return deviceManager;
        }
	
    public void release()
        {
        AppLog.logInfo("SbxMegaphone.AppServices", "[release]");
        deviceManager = null;
        }
	}
