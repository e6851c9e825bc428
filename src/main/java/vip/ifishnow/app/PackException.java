/*
 * Checked exception with a required message, thrown when pack or patch data cannot be read.
 */
package vip.ifishnow.app;

import kotlin.jvm.internal.Intrinsics;

public final class PackException extends Exception {
    public PackException(String msg) {
        super(msg);
        Intrinsics.checkNotNullParameter(msg, "msg");
    }
}
