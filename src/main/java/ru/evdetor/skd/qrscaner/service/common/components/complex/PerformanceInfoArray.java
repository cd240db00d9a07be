/*
 * Declares no members, so instances carry no data or behavior.
 */
package ru.evdetor.skd.qrscaner.service.common.components.complex;

public class PerformanceInfoArray {}
