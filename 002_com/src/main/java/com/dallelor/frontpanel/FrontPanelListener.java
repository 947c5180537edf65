/*
 * Callbacks that receive switch input, either for several switches together or for one channel
 * with a tick count.
 */
package com.dallelor.frontpanel;

public interface FrontPanelListener
{
    public boolean switchesPressed(Object obj, int switches);
    public boolean switchPressed(Object obj, int channel, int ticks);
}
