/*
 * Declares an empty abstract class with no state or behaviour.
 */
package vip.ifishnow.app;

public abstract class EmptyShell {
}
