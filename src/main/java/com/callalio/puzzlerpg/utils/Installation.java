package com.callalio.puzzlerpg.utils;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

/**
 * The install id: a random UUID kept in the file "INSTALLATION" in the app's files dir.
 */
public class Installation {

    /**
     * True when the id file did not exist yet, i.e. on the first launch. It makes the file, so
     * later calls and launches get false.
     */
    public synchronized static boolean isNewInstall(Context context) {
        if (file(context).exists()) {
            return false;
        }
        generateNewId(context);
        return true;
    }

    /**
     * The id, made first if there is none.
     */
    public synchronized static String id(Context context) {
        try {
            if (!file(context).exists()) {
                generateNewId(context);
            }
            return new String(Files.readAllBytes(file(context).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Replaces the id with a fresh one.
     */
    public synchronized static void generateNewId(Context context) {
        try {
            Files.write(file(context).toPath(), UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static File file(Context context) {
        return new File(context.getFilesDir(), "INSTALLATION");
    }
}
