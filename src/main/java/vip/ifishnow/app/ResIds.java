/*
 * Holds mutable static resource ids: nine fixed numeric values kept under their own names, and two
 * copied from R.string.biometric_title and R.string.biometric_cancel when the class loads.
 */
package vip.ifishnow.app;

public abstract class ResIds {
    public static int res7f0f001f = 2131689503;
    public static int res7f0f0020 = 2131689504;
    public static int res7f0f0022 = 2131689506;
    public static int res7f0f0049 = 2131689545;
    public static int res7f0f0053 = 2131689555;
    public static int res7f0f0054 = 2131689556;
    public static int res7f0f0057 = 2131689559;
    public static int res7f0f005a = 2131689562;
    public static int res7f0f0060 = 2131689568;
    public static int biometricTitle = R.string.biometric_title;
    public static int biometricCancel = R.string.biometric_cancel;
}
