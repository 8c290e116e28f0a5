/*
 * Snapshots a view at its current size into a bitmap, writes it as a quality-100 JPEG under a
 * time-based name, and has the media scanner index the file.
 */
package com.tordania.square.photo.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Helper {

    /**
     * writes what the view shows as a new JPEG file in the folder, and makes it known to the gallery
     */
    public static void SavePic(String folder, View view, Context context) {
        File dir = new File(folder);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // A view with zero width or height makes createBitmap throw, so the view has to be laid
        // out first.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));

        String name = String.valueOf(System.currentTimeMillis());
        File file = new File(dir, name + ".jpg");
        // Saves made in the same millisecond get name_1.jpg, name_2.jpg and so on.
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, name + "_" + i + ".jpg");
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            // A failed write returns before the scan.
            return;
        }
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }
}
