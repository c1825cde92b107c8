package jeus.util.message;

import java.util.Arrays;

/**
 * Message ids are resolved by a catalog that is not part of this code; a message here holds
 * only the id and its arguments.
 */
public class JeusMessageBundles {
    private JeusMessageBundles() {
    }

    public static String getMessage(int id, Object[] args) {
        if (args == null || args.length == 0)
            return String.valueOf(id);
        return id + " " + Arrays.toString(args);
    }
}
