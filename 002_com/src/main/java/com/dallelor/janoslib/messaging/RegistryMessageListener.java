package com.dallelor.janoslib.messaging;

/**
 * Listeners to registry update messages.
 */
public interface RegistryMessageListener {

	/**
	 * @param registryKey the key that changed
	 */
	void registryMessageReceived(String registryKey);
}
