/*
 * Scanning mode chosen on the intro screen; None until the user picks one.
 */
package ru.evdetor.skd.qrscaner;

public enum AppMode {
	None, ONLINE, OFFLINE
}
