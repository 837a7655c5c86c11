/*
 * Stand-in for the host API class javax.microedition.util.ContextHolder, which the phone's runtime
 * provides and MIDP does not: it hands back the game's own resource from the class path.
 */
package javax.microedition.util;

import java.io.InputStream;

public final class ContextHolder {
    private ContextHolder() {
    }

    public static InputStream getResourceAsStream(Class cls, String name) {
        Class from = cls == null || cls.getClassLoader() == null ? ContextHolder.class : cls;
        return from.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
    }
}
