/*
 * Reads each jar entry whose name ends in .class into a map from binary class name to bytes, in
 * the jar's entry order; ShadowDexFile and ShadowBaseDexClassLoader both work only from that map.
 */
package com.ellatro.virtualcard.shadows;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

/** The classes of a jar, read into memory by name, in the jar's order. */
final class JarClasses {

    static Map<String, byte[]> read(String path) throws IOException {
        Map<String, byte[]> classes = new LinkedHashMap<>();
        try (InputStream file = new FileInputStream(path); JarInputStream jar = new JarInputStream(file)) {
            for (JarEntry entry; (entry = jar.getNextJarEntry()) != null; ) {
                String name = entry.getName();
                if (!name.endsWith(".class")) {
                    continue;
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = jar.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                // Drops the six characters of ".class" and turns slashes into dots, so
                // "a/b/C.class" becomes "a.b.C".
                classes.put(name.substring(0, name.length() - 6).replace('/', '.'), bytes.toByteArray());
            }
        }
        // No class entries is an error; ShadowBaseDexClassLoader catches it and uses an empty map
        // instead.
        if (classes.isEmpty()) {
            throw new IOException("no classes in " + path);
        }
        return classes;
    }
}
