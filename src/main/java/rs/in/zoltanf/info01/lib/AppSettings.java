/*
 * Process-wide static settings that screens read to pick variant-specific styling and the overview
 * screen class.
 */
package rs.in.zoltanf.info01.lib;

public class AppSettings {
    public static int APP_UNDEFINED = 0;
    public static int APP_INFO01 = 100;
    public static int APP_INFOLITE01 = 200;
    public static int appKind = APP_UNDEFINED;
    
    public static Class<?> overviewActivityClass;
}
