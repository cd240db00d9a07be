/*
 * Holder for a duration and a count within the statistic package.
 */
package ru.evdetor.skd.qrscaner.utils.statistic;

class Operation {
    protected long time;
    protected int count;
}
