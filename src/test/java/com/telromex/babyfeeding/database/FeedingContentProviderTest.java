/*
 * Checks the provider's round trip through the content resolver and counts the change
 * notifications an observer receives. The steps are three inserts, a query in each sort order, an
 * update of one column and a delete by id.
 */
package com.telromex.babyfeeding.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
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

    @Test
    public void storesQueriesUpdatesAndDeletesWithChangeNotification() {
        final List<Uri> changes = new ArrayList<>();
        // Descendant URIs are not observed; the asserts right after the inserts show that each
        // notification arrives before insert returns.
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
        // Notifications carry CONTENT_URI itself, not the new row's URI.
        assertEquals(CONTENT_URI, changes.get(0));
        assertRows("start DESC", new long[]{RIGHT, 300, 400}, new long[]{PAUSE, 201, 299}, new long[]{LEFT, 100, 200});

        ContentValues values = new ContentValues();
        values.put("type", FeedingType.CUSTOM.name());
        // Only the type changes, so the former RIGHT row keeps its times 300 and 400.
        assertEquals(1, resolver.update(CONTENT_URI, values, "_id=?", new String[]{"" + third}));
        assertEquals(1, resolver.delete(CONTENT_URI, "_id=?", new String[]{"" + first}));
        assertRows("start ASC", new long[]{PAUSE, 201, 299}, new long[]{CUSTOM, 300, 400});
        // Five notifications: three inserts, one update and one delete.
        assertEquals(5, changes.size());
    }
}
