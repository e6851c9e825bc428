/*
 * Empty abstract base with no members of its own.
 */
package vip.ifishnow.app;

public abstract class SealedBase {
}
