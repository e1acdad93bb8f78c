/*
 * Drives MainActivity through Robolectric using AppTest's clock and zone. It checks the tab layout
 * and which fragment is shown, the delete-all confirmation in both directions, the text the share
 * chooser sends, and the screen-on menu toggle with its stored preference. Rows are written before
 * start, so the loaders already show them when the activity comes up.
 */
package com.telromex.babyfeeding;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.telromex.babyfeeding.database.FeedingType;
import com.telromex.babyfeeding.feedinghistory.FeedingHistoryFragment;
import com.telromex.babyfeeding.newfeeding.NewFeedingFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    private MainActivity activity;

    /**
     * setupActivity runs create, start and resume; idle then delivers the loaders' results.
     */
    private void start() {
        activity = Robolectric.setupActivity(MainActivity.class);
        idle();
    }

    @Test
    public void startsWithBothSectionsAttachedAndNewFeedingShown() {
        start();

        ActionBar actionBar = activity.getActionBar();
        assertEquals(2, actionBar.getTabCount());
        assertEquals(activity.getString(R.string.title_section_new_feeding), actionBar.getTabAt(0).getText());
        assertEquals(activity.getString(R.string.title_section_feeding_history), actionBar.getTabAt(1).getText());

        // The tab tags are the fragments themselves, as addSection sets them.
        NewFeedingFragment newFeeding = (NewFeedingFragment) actionBar.getTabAt(0).getTag();
        FeedingHistoryFragment history = (FeedingHistoryFragment) actionBar.getTabAt(1).getTag();
        // Both fragments are resumed even though one is hidden, because hiding keeps them
        // attached.
        assertTrue(newFeeding.isResumed() && history.isResumed());
        assertFalse(newFeeding.isHidden());
        assertTrue(history.isHidden());
        for (int id : new int[]{R.id.stopwatch, R.id.left_button, R.id.right_button, R.id.custom_feeding_button}) {
            assertEquals(View.VISIBLE, newFeeding.getView().findViewById(id).getVisibility());
        }
        assertNotNull(history.getListView());

        actionBar.selectTab(actionBar.getTabAt(1));
        // selectTab only commits its transaction; executing it now makes the hidden states
        // checkable.
        activity.getFragmentManager().executePendingTransactions();
        assertTrue(newFeeding.isHidden());
        assertFalse(history.isHidden());
        assertNotNull(newFeeding.getActivity());
    }

    @Test
    public void deleteAllAsksThenEmptiesBothSections() {
        insert(FeedingType.LEFT, now - 30 * MINUTE, now - 20 * MINUTE);
        // Each pause lies 1 ms inside the gap between its two feedings.
        insert(FeedingType.PAUSE, now - 20 * MINUTE + 1, now - 10 * MINUTE - 1);
        insert(FeedingType.RIGHT, now - 10 * MINUTE, now);
        start();

        shadowOf(activity).clickMenuItem(R.id.action_delete_all);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.delete_all_feedings_question), shadowOf(question).getTitle());
        // Cancel comes first, and no row may be removed.
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(3, rows().size());

        shadowOf(activity).clickMenuItem(R.id.action_delete_all);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle delivers the change notification, so both sections reload from the emptied table.
        idle();
        assertTrue(rows().isEmpty());
        assertEquals(activity.getString(R.string.all_feedings_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) activity.findViewById(android.R.id.list)).getAdapter().getCount());
        // The new feeding section is also rebuilt from the empty table, so the left button shows
        // its empty-state text.
        assertEquals("Left x0\n0m", ((Button) activity.findViewById(R.id.left_button)).getText().toString());
    }

    @Test
    public void shareSendsOneLinePerEntryThroughAChooser() {
        insert(FeedingType.LEFT, now - 30 * MINUTE, now - 20 * MINUTE);
        insert(FeedingType.PAUSE, now - 20 * MINUTE + 1, now - 10 * MINUTE - 1);
        start();

        shadowOf(activity).clickMenuItem(R.id.action_share_feedings);

        // The started intent is the chooser; the send intent travels inside it under EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.action_share_feedings), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
        // The PAUSE row starts later yet comes first, so entries are shared newest first, and
        // every line ends with a newline, the last one included.
        assertEquals("PAUSE " + DateUtils.formatDateTime(activity, now - 20 * MINUTE + 1, flags)
                        + " - " + DateUtils.formatDateTime(activity, now - 10 * MINUTE - 1, flags) + "\n"
                        + "LEFT " + DateUtils.formatDateTime(activity, now - 30 * MINUTE, flags)
                        + " - " + DateUtils.formatDateTime(activity, now - 20 * MINUTE, flags) + "\n",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void screenOnToggleIsStoredAndAppliedWhileFeeding() {
        start();
        // A RoboMenu lets the test inflate the real menu and read the item's check state.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem screenOn = menu.findItem(R.id.action_screen_on);
        // With no stored preference the item starts checked, the default both classes use.
        assertTrue(screenOn.isCheckable() && screenOn.isChecked());
        // Starting a feeding with the left button turns keep-screen-on on.
        activity.findViewById(R.id.left_button).performClick();
        assertTrue(screenKeptOn(activity));

        // Toggling off unchecks the item, stores false and clears the flag while the feeding runs.
        activity.onOptionsItemSelected(screenOn);
        assertFalse(screenOn.isChecked());
        assertFalse(activity.getSharedPreferences(NewFeedingFragment.PREFERENCES, Context.MODE_PRIVATE)
                .getBoolean(NewFeedingFragment.PREFERENCE_SCREEN_ON, true));
        assertFalse(screenKeptOn(activity));

        // A fresh menu reads the stored false.
        menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        screenOn = menu.findItem(R.id.action_screen_on);
        assertFalse(screenOn.isChecked());
        activity.onOptionsItemSelected(screenOn);
        // Toggling back on during the same feeding sets the flag again at once.
        assertTrue(screenKeptOn(activity));
        // A second click on the left button clears the flag.
        activity.findViewById(R.id.left_button).performClick();
        assertFalse(screenKeptOn(activity));
    }
}
