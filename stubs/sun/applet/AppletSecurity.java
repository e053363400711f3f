// Stand-in for sun.applet.AppletSecurity, the JDK 8 class that JDK 17 no longer ships: a plain SecurityManager.
package sun.applet;

public class AppletSecurity extends SecurityManager
{
}
