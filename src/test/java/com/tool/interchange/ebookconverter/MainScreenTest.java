package com.tool.interchange.ebookconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void launchListsTheExampleBooksWithTheirMetadata() {
        MainActivity main = Screens.startMain().get();

        ListView files = main.findViewById(R.id.MFileList);
        assertEquals(4, files.getAdapter().getCount());
        Set<String> names = new HashSet<>();
        for (int i = 0; i < 4; ++i) {
            List<String> row = Screens.row(files, i);
            names.add(row.get(0));
            assertTrue(row.get(1), row.get(1).matches("\\d+(\\.\\d)? (B|KB)\\n\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        }
        assertEquals(Set.of("1.txt", "2.azw", "3.epub", "4.mobi"), names);
        for (String book : new String[] {"2.azw", "3.epub", "4.mobi"}) {
            assertEquals("Example book " + book.charAt(0), MainActivity.inputMetaMap.get(book).get("title"));
            assertEquals("1", MainActivity.inputMetaMap.get(book).get("cover_flag"));
        }
        assertEquals(List.of("Converted folder", "0 items"), Screens.row(main.findViewById(R.id.MConverted), 0));
        assertEquals("Convert to MOBI", ((Button) main.findViewById(R.id.Convert)).getText().toString());
    }
}
