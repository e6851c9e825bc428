/*
 * Keeps one mutable static int resource id, set when the class loads.
 */
package vip.ifishnow.app;

public abstract class IconRes {
    public static int iconId = 2131230837;
}
