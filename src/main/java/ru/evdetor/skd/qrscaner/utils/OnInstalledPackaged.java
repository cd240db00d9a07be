/*
 * Callback reporting a package name and return code after an install.
 */
package ru.evdetor.skd.qrscaner.utils;

public interface OnInstalledPackaged {
    void packageInstalled(String packageName, int returnCode);
}
