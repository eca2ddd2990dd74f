/*
 * Selects which set of service base URLs ZME_Base uses, as SetupTest checks.
 */
package com.android.zing;

public enum ZME_Environment {
	DEVELOPMENT, PRODUCTION
}
