/*
 * Writes a jar whose single entry, lib/inner.jar, is itself a jar holding hello.txt, then installs
 * JarURLStreamHandlerFactory and reads hello.txt through a loader whose URL names the inner jar
 * with the jarjar scheme. The outer jar can be reached only through the context class loader that
 * is set around that read.
 */
package com.jalmenia.jarjar;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalmenia.common.io.IoHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JarJarTest {

    private static byte[] jar(String name, byte[] data) throws Exception {
        java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
        JarOutputStream jos = new JarOutputStream(buf);
        jos.putNextEntry(new JarEntry(name));
        jos.write(data);
        // Closing finishes the zip data, so it must come before toByteArray.
        jos.close();
        return buf.toByteArray();
    }

    @Test
    void readsAJarHeldInsideAJar(@TempDir Path dir) throws Exception {
        File outer = dir.resolve("outer.jar").toFile();
        try (FileOutputStream fos = new FileOutputStream(outer)) {
            fos.write(jar("lib/inner.jar", jar("hello.txt", "hello".getBytes(StandardCharsets.UTF_8))));
        }
        // The JVM accepts a URL stream handler factory only once; a second call throws an Error.
        URL.setURLStreamHandlerFactory(new JarURLStreamHandlerFactory());
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        // A null parent keeps the test class path out of the lookup.
        URLClassLoader outerLoader = new URLClassLoader(new URL[] { outer.toURI().toURL() }, null);
        Thread.currentThread().setContextClassLoader(outerLoader);
        try {
            URLClassLoader innerLoader = new URLClassLoader(new URL[] { new URL("jar:jarjar:lib/inner.jar!/") }, null);
            assertEquals("hello", IoHelper.toString(innerLoader.getResourceAsStream("hello.txt")));
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }
}
