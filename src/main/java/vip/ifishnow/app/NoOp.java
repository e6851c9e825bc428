/*
 * Provides a static method that takes no arguments and does nothing.
 */
package vip.ifishnow.app;

public abstract class NoOp {
    public static void noop() {
    }
}
