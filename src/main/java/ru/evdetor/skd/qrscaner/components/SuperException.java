/*
 * A checked exception with no members beyond those of Exception.
 */
package ru.evdetor.skd.qrscaner.components;

public class SuperException extends Exception
{
}
