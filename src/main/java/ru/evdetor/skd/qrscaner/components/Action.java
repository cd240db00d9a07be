/*
 * A callback with one method that takes any number of untyped arguments and returns an untyped
 * result.
 */
package ru.evdetor.skd.qrscaner.components;

public interface Action {
  Object exec(Object... args);
}
