/*
 * Makes DexFile.loadDex open a jar of class files: it builds the DexFile, then fills that object's
 * shadow map from JarClasses, so entries lists the jar's class names in jar order.
 */
package com.ellatro.virtualcard.shadows;

import dalvik.system.DexFile;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/** Lets DexFile open a jar of class files, as the device opens a dex file. */
@Implements(DexFile.class)
public class ShadowDexFile {

    private Map<String, byte[]> classes;

    @Implementation
    protected static DexFile loadDex(String sourcePathName, String outputPathName, int flags) throws IOException {
        DexFile dexFile = new DexFile(sourcePathName);
        ShadowDexFile shadow = Shadow.extract(dexFile);
        shadow.classes = JarClasses.read(sourcePathName);
        return dexFile;
    }

    @Implementation
    protected Enumeration<String> entries() {
        // Needs a DexFile made by loadDex, the only place classes is set.
        return Collections.enumeration(classes.keySet());
    }
}
