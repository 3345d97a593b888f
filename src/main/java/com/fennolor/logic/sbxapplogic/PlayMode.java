/*
 * Three play modes, with UNKNOWN as the value outside shuffle and loop.
 */
package com.fennolor.logic.sbxapplogic;

public enum PlayMode {
	UNKNOWN,
	SHUFFLE,
	LOOP;
}
