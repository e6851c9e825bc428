package vip.ifishnow.app;

import A.m_2;

/**
 * Checked exception for pack data that cannot be read correctly.
 */
public final class PackException extends Exception {
    public PackException(String msg) {
        super(msg);
        m_2.e(msg, "msg");
    }
}
