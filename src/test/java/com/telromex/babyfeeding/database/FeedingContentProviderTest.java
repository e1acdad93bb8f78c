package com.telromex.babyfeeding.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.telromex.babyfeeding.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static com.telromex.babyfeeding.database.FeedingContentProvider.CONTENT_URI;
import static org.junit.Assert.assertEquals;

public class FeedingContentProviderTest extends AppTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private List<String> rows(String sortOrder) {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = resolver.query(CONTENT_URI, new String[]{"type", "start"}, null, null, sortOrder)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0) + "@" + cursor.getLong(1));
            }
        }
        return rows;
    }

    @Test
    public void storesQueriesUpdatesAndDeletesWithChangeNotification() {
        final List<Uri> changes = new ArrayList<>();
        resolver.registerContentObserver(CONTENT_URI, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changes.add(uri);
            }
        });

        long first = insert(FeedingType.LEFT, 100, 200);
        insert(FeedingType.PAUSE, 201, 299);
        long third = insert(FeedingType.RIGHT, 300, 400);
        assertEquals(3, changes.size());
        assertEquals(CONTENT_URI, changes.get(0));
        assertEquals(List.of("RIGHT@300", "PAUSE@201", "LEFT@100"), rows("start DESC"));

        ContentValues values = new ContentValues();
        values.put("type", FeedingType.CUSTOM.name());
        assertEquals(1, resolver.update(CONTENT_URI, values, "_id=?", new String[]{"" + third}));
        assertEquals(1, resolver.delete(CONTENT_URI, "_id=?", new String[]{"" + first}));
        assertEquals(List.of("PAUSE@201", "CUSTOM@300"), rows("start ASC"));
        assertEquals(5, changes.size());
    }
}
