/*
 * Callback that receives only a name when onDetectMasqAgent fires.
 */
package com.evdelix.acd.agent;

public abstract interface MasqAgentsDetectionListener {
	public abstract void onDetectMasqAgent(String name);
}
