/*
 * Reads a whole file into a String with the platform default charset, returning null if opening or
 * reading throws. fileName is used directly as a path, and context is not read.
 */
package com.lormevia.mytestplugin;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class ReadJsonExample {
    public static String readJsonFromFile(Context context, String fileName) {
        try {
            // File 객체를 사용하여 저장된 파일 읽기
            File file = new File(fileName);
            FileInputStream fis = new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(fis);
            StringBuilder sb = new StringBuilder();

            char[] buffer = new char[1024];
            int bytesRead;
            // read returns -1 at end of file, and only the characters actually read into the
            // buffer are appended.
            while ((bytesRead = isr.read(buffer)) > 0) {
                sb.append(buffer, 0, bytesRead);
            }

            isr.close();
            fis.close();

            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null; // 파일 읽기 실패 시
        }
    }
}
