package com.telromex.babyfeeding;

import android.app.ActionBar;
import android.view.View;

import com.telromex.babyfeeding.feedinghistory.FeedingHistoryFragment;
import com.telromex.babyfeeding.newfeeding.NewFeedingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithBothSectionsAttachedAndNewFeedingShown() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        ActionBar actionBar = activity.getActionBar();
        assertEquals(2, actionBar.getTabCount());
        assertEquals(activity.getString(R.string.title_section_new_feeding), actionBar.getTabAt(0).getText());
        assertEquals(activity.getString(R.string.title_section_feeding_history), actionBar.getTabAt(1).getText());

        NewFeedingFragment newFeeding = (NewFeedingFragment) actionBar.getTabAt(0).getTag();
        FeedingHistoryFragment history = (FeedingHistoryFragment) actionBar.getTabAt(1).getTag();
        assertTrue(newFeeding.isResumed() && history.isResumed());
        assertFalse(newFeeding.isHidden());
        assertTrue(history.isHidden());
        for (int id : new int[]{R.id.stopwatch, R.id.left_button, R.id.right_button, R.id.custom_feeding_button}) {
            assertEquals(View.VISIBLE, newFeeding.getView().findViewById(id).getVisibility());
        }
        assertNotNull(history.getListView());

        actionBar.selectTab(actionBar.getTabAt(1));
        activity.getFragmentManager().executePendingTransactions();
        assertTrue(newFeeding.isHidden());
        assertFalse(history.isHidden());
        assertNotNull(newFeeding.getActivity());
    }
}
