/*
 * Stand-in for the Nokia UI API's DeviceControl, which the phone itself supplies and no registry
 * serves. The emulated phone has no lights to drive, so setting them does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl
{
    public static void setLights(int num, int level)
    {
    }
}
