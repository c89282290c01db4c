package com.elvalio.itelmobiledialer.util;

import android.content.Context;

import java.io.FileOutputStream;
import java.util.Random;

public class RandomUtil {
    private static final Random random = new Random();

    /**
     * A non-negative random int; callers take it modulo a size.
     */
    public static int randomInt() {
        return random.nextInt(Integer.MAX_VALUE);
    }

    /**
     * Writes the bytes to the app's private file of that name, replacing it.
     */
    public static void writeFile(Context context, String name, byte[] data, int offset, int length) {
        try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(data, offset, length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
