package com.ellatro.virtualcard.shadows;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Lets DexClassLoader load classes from a jar of class files. The jar is read into memory at once,
 * since its file may be deleted right after the loader is made.
 */
@Implements(BaseDexClassLoader.class)
public class ShadowBaseDexClassLoader {

    @RealObject
    private BaseDexClassLoader realLoader;
    private JarLoader jarLoader;

    /**
     * Defines classes from the in-memory bytes. It is reached only after the parent fails, since
     * loadClass asks the parent first.
     */
    private static final class JarLoader extends ClassLoader {
        private final Map<String, byte[]> classes;

        JarLoader(Map<String, byte[]> classes, ClassLoader parent) {
            super(parent);
            this.classes = classes;
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            byte[] bytes = classes.get(name);
            if (bytes == null) {
                throw new ClassNotFoundException(name);
            }
            return defineClass(name, bytes, 0, bytes.length);
        }
    }

    /**
     * dexPath is read as one jar path; optimizedDirectory, librarySearchPath and isTrusted are
     * ignored.
     */
    @Implementation
    protected void __constructor__(String dexPath, File optimizedDirectory, String librarySearchPath,
            ClassLoader parent, boolean isTrusted) {
        Map<String, byte[]> classes;
        try {
            classes = JarClasses.read(dexPath);
        } catch (IOException e) {
            // as on the device, a bad path shows only when a class is looked for
            classes = java.util.Collections.emptyMap();
        }
        // The real loader's parent, so the parent is asked before the jar.
        jarLoader = new JarLoader(classes, realLoader.getParent());
    }

    @Implementation
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        // loadClass rather than findClass, so a class this loader already defined is returned
        // again; defining it twice would throw LinkageError.
        return jarLoader.loadClass(name);
    }
}
