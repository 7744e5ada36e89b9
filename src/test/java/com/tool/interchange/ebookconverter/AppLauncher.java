package com.tool.interchange.ebookconverter;

import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import host.media.MediaStoreProvider;

/**
 * The start: Robolectric hosts the app as the phone does. Like the launcher it starts MainActivity
 * with ACTION_MAIN, CATEGORY_LAUNCHER and FLAG_ACTIVITY_NEW_TASK; given -Dbook=PATH it opens that
 * book as another app's "open with" does. It prints what the main screen shows. Left out of the
 * test run: README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        String book = System.getProperty("book", "");
        Intent intent = Screens.launcherIntent();
        if (!book.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(book).getAbsoluteFile()))
                    .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        }
        MainActivity main = Screens.startMain(intent).get();

        StringBuilder screen = new StringBuilder("\n=== ").append(main.getString(R.string.local)).append(" ===\n");
        ListView converted = main.findViewById(R.id.MConverted);
        screen.append("[").append(String.join(" | ", Screens.row(converted, 0))).append("]\n");
        ListView files = main.findViewById(R.id.MFileList);
        for (int i = 0; i < files.getAdapter().getCount(); ++i) {
            String name = (String) files.getAdapter().getItem(i);
            String info = Screens.row(files, i).get(1).replace('\n', ' ');
            boolean cover = MainActivity.inputMetaMap.containsKey(name) && "1".equals(MainActivity.inputMetaMap.get(name).get("cover_flag"));
            String title = MainActivity.inputMetaMap.containsKey(name) ? "  \"" + MainActivity.inputMetaMap.get(name).get("title") + "\"" : "";
            screen.append(String.format("%-24s %-26s %s%s%n", name, info, cover ? "[cover]" : "", title));
        }
        screen.append("[").append(((Button) main.findViewById(R.id.Import)).getText()).append("] [")
                .append(((Button) main.findViewById(R.id.Convert)).getText()).append("]\n");
        System.out.println(screen);
    }
}
