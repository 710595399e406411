/*
 * Stores one configuration string in an app-private file and reads it back. Each write replaces
 * the whole file. Reads return "" when the file is missing. Errors are printed, never thrown.
 */
package com.fenrorio.citrusbrowser.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class FlashConfigStore {

    private static String fileName = "FlashConfig";

    /**
     * MODE_PRIVATE truncates any existing file. Failures, including a null value, are printed and
     * ignored.
     */
    public static void writeConfig(Context context, String value){
        try {
            FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            fos.write(value.getBytes(StandardCharsets.UTF_8));
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String readConfig(Context context) {

        int ch;
        String content = "";
        FileInputStream fileInputStream = null;
        try {
            // A missing file leaves the stream null, and an empty string is returned below.
            fileInputStream = context.openFileInput(fileName);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (fileInputStream == null) {
            return content;
        }

        try {
            // Read back as UTF-8, the encoding writeConfig writes.
            InputStreamReader reader = new InputStreamReader(fileInputStream, StandardCharsets.UTF_8);
            // Reads one character at a time and appends each to the string until end of stream.
            while( (ch = reader.read()) != -1) {
                content += Character.toString((char)ch);
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return content;
    }

    /**
     * getFileStreamPath resolves the same directory that openFileOutput writes to, so this reports
     * whether writeConfig has ever succeeded.
     */
    public static boolean hasConfig(Context context) {
        File file = context.getApplicationContext().getFileStreamPath(fileName);
        return file.exists();
    }
}
