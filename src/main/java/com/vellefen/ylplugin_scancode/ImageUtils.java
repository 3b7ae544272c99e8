/*
 * Static helpers that turn image bytes, image files or content URIs into Base64 text, with an
 * option for a data-URI prefix. The file and URI readers print the exception and return null when
 * reading fails.
 */
package com.vellefen.ylplugin_scancode;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {
    // 使用 Base64.DEFAULT，输出中可能带换行
    public static String byteArrayToBase64(byte[] imageByteArray) {
        return Base64.encodeToString(imageByteArray, Base64.DEFAULT);
    }

    public static String byteArrayToBase64WithPrefix(byte[] imageByteArray, String mimeType) {
        // NO_WRAP keeps the result on one line. For example, bytes 1, 2, 3 with mimeType
        // "image/jpeg" give "data:image/jpeg;base64,AQID".
        String base64String = Base64.encodeToString(imageByteArray, Base64.NO_WRAP);
        return "data:" + mimeType + ";base64," + base64String;
    }

    public static String imageFileToBase64(String filePath) {
        File imageFile = new File(filePath);
        FileInputStream fileInputStream = null;
        try {
            // A missing or unreadable file throws FileNotFoundException here, which the
            // IOException handler turns into a null result.
            fileInputStream = new FileInputStream(imageFile);
            byte[] buffer = new byte[(int) imageFile.length()];
            fileInputStream.read(buffer);
            return Base64.encodeToString(buffer, Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static String imageUriToBase64(Context context, Uri imageUri) {
        InputStream inputStream = null;
        try {
            inputStream = context.getContentResolver().openInputStream(imageUri);
            // openInputStream may return null; that case skips encoding and reaches the final
            // return null.
            if (inputStream != null) {
                byte[] data = toByteArray(inputStream);
                return Base64.encodeToString(data, Base64.NO_WRAP);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
    
    /**
     * Reads until end of stream in chunks of up to 1024 bytes. For example, 2500 bytes could
     * arrive as 1024, 1024 and 452. The stream is not closed here; the caller keeps that duty.
     */
    public static byte[] toByteArray(InputStream inputStream) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            baos.write(buffer, 0, len);
        }
        return baos.toByteArray();
    }
}
