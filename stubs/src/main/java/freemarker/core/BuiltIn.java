// Stand-in for the template engine's built-in registry: keeps the set of built-in names that
// templates may call (initializeAllowedBuiltIns), nothing more. The published template engine has
// no such method.
package freemarker.core;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

public class BuiltIn {
    private static final Logger LOGGER = Logger.getLogger(BuiltIn.class.getName());
    private static volatile Set<String> allowedBuiltIns = Collections.emptySet();

    public static void initializeAllowedBuiltIns(Set<String> names) {
        allowedBuiltIns = Collections.unmodifiableSet(new HashSet<>(names));
        LOGGER.info("Allowed built-ins: " + allowedBuiltIns.size());
    }
}
