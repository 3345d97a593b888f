/*
 * Error raised when a device manager is requested before AppServices has a context; it keeps a
 * reference to the AppServices instance that raised it.
 */
package com.fennolor.apps.sbxmegaphone;

@SuppressWarnings("serial")
public class MissingContextError extends Error
    {
    final AppServices owner;
    
    public MissingContextError(AppServices owner, String detailMessage)
        {
        super(detailMessage);
        this.owner = owner;
        }
    }
