package com.nokia.components;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Test helper: files in a temporary folder.
 */
public class TestFiles {

    /**
     * @return a new temporary folder
     */
    public static File folder() throws IOException {
        File dir = Files.createTempDirectory("components").toFile();
        // deleteOnExit removes the folder only if it is empty at exit.
        dir.deleteOnExit();
        return dir;
    }

    /**
     * Writes a file of lines into a folder.
     */
    public static File write(File dir, String name, String... lines) throws IOException {
        File file = new File(dir, name);
        // Creates subfolders when the name holds a path, e.g. "a/b.xml".
        file.getParentFile().mkdirs();
        // Every line ends with a newline, including the last one.
        Files.write(file.toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
