/*
 * Builds an archive of a folder tree. createZip checks the source, opens the output and walks the
 * tree through addFolder, which recurses into each sub-folder with a longer path prefix.
 */
package com.garreno.isgpmap.zip.ui;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs every file under the source folder, sub-folders included, into one zip file, with paths
 * relative to the source folder.
 */
public class Zipper {

    private final String sourceFolder;
    private final String zipPath;

    public Zipper(String sourceFolder, String zipPath) {
        this.sourceFolder = sourceFolder;
        this.zipPath = zipPath;
    }

    public void createZip(Context context) throws IOException {
        File source = new File(sourceFolder);
        if (!source.isDirectory()) {
            throw new IOException("No folder " + sourceFolder);
        }
        // The stream is closed in finally, so a failure part-way still releases the file but
        // leaves a partial zip at zipPath.
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath));
        try {
            addFolder(zip, source, "");
        } finally {
            zip.close();
        }
    }

    private void addFolder(ZipOutputStream zip, File folder, String prefix) throws IOException {
        File[] files = folder.listFiles();
        if (files == null) {
            throw new IOException("Cannot read " + folder);
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Folders get no entry of their own; only their files do, so an empty sub-folder
                // leaves nothing. For example, source/sub/b.jpg becomes the entry "sub/b.jpg".
                addFolder(zip, file, prefix + file.getName() + "/");
                continue;
            }
            zip.putNextEntry(new ZipEntry(prefix + file.getName()));
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 at end of file, which ends the loop. Each chunk of up to 8192
                // bytes is written into the current entry.
                while ((n = in.read(buffer)) > 0) {
                    zip.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            zip.closeEntry();
        }
    }
}
