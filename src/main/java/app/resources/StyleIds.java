/*
 * Holds one theme style resource ID as an int constant.
 */
package app.resources;

public final class StyleIds {

    public static final int THEME_STYLE = 2131887179;
}
