/*
 * A final class that declares no fields, constructors or methods.
 */
package com.fennolor.apps.sbxmegaphone;

public final class AppConstants
{
}
