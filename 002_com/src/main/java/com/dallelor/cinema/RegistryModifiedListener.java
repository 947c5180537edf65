package com.dallelor.cinema;

/**
 * This interface is used to receive notifications when a registry key has changed
 */
public interface RegistryModifiedListener
{
   /**
    * Called when a registry key has changed
    *
    * @param registryKey the registry key that has changed
    */
   public void registryModified( String registryKey );
}
