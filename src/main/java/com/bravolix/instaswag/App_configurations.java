/*
 * Holds a single build-wide switch that other code reads as a constant.
 */
package com.bravolix.instaswag;

/**
 * Build settings. isVerizonApp is false: this build sells its upgrades through the store.
 */
public class App_configurations {
	public static final boolean isVerizonApp = false;
}
