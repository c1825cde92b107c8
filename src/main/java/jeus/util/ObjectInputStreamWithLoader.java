package jeus.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Resolves classes with the given loader; a null loader keeps the default resolution.
 */
public class ObjectInputStreamWithLoader extends ObjectInputStream {
    private final ClassLoader loader;

    public ObjectInputStreamWithLoader(InputStream in, ClassLoader loader) throws IOException {
        super(in);
        this.loader = loader;
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        if (loader == null)
            return super.resolveClass(desc);
        try {
            return Class.forName(desc.getName(), false, loader);
        } catch (ClassNotFoundException e) {
            // primitive types and classes the loader cannot see
            return super.resolveClass(desc);
        }
    }
}
