package com.tool.interchange.ebookconverter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * Hands a book to another app: ACTION_VIEW to open it, ACTION_SEND to share it, each through a
 * chooser, with the file URI and the MIME type of its extension.
 */
public class FileIntentHelper {

    public static void openFile(Context context, String path, String name) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), mimeType(name));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, name));
    }

    public static void shareFile(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType(path));
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, new File(path).getName()));
    }

    /**
     * An extension with no known type is sent as any type.
     */
    private static String mimeType(String name) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MainActivity.lowerExt(name));
        return type == null ? "*/*" : type;
    }
}
