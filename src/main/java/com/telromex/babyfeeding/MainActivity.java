/*
 * Adds the two fragments only on a fresh start, then builds one action bar tab per fragment and
 * stores the fragment itself as the tab's tag. Selecting a tab runs onTabSelected, which shows
 * that tab's fragment and hides the others in the transaction the action bar supplies. The
 * fragments must already be in the manager when the tabs are built, because each tab captures its
 * fragment at creation. Menu actions work on the shared feeding table through
 * FeedingContentProvider. They also read the entries to share from the new feeding fragment and
 * store the screen-on choice in preferences that NewFeedingFragment reads too.
 */
package com.telromex.babyfeeding;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.telromex.babyfeeding.database.FeedingContentProvider;
import com.telromex.babyfeeding.feedinghistory.FeedingHistoryFragment;
import com.telromex.babyfeeding.model.FeedingEntry;
import com.telromex.babyfeeding.newfeeding.NewFeedingFragment;

/**
 * Hosts the new feeding and the feeding history sections as action bar tabs. Both fragments stay
 * added; a tab shows its own and hides the other. The options menu deletes or shares all feedings
 * and keeps the screen on while feeding.
 */
public class MainActivity extends Activity implements ActionBar.TabListener {

    /**
     * Fragment tags that addSection and getNewFeedingFragment use to find the fragments again,
     * including the instances the framework restores.
     */
    private static final String TAG_NEW_FEEDING = "new_feeding";
    private static final String TAG_FEEDING_HISTORY = "feeding_history";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        FragmentManager fragmentManager = getFragmentManager();
        // After a restore the framework re-adds both fragments itself.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.pager, new NewFeedingFragment(), TAG_NEW_FEEDING)
                    .add(R.id.pager, new FeedingHistoryFragment(), TAG_FEEDING_HISTORY)
                    .commit();
            // commit only queues the transaction; running it now lets findFragmentByTag in
            // addSection see both fragments, otherwise the tabs would get null tags and
            // onTabSelected would pass null to show or hide.
            fragmentManager.executePendingTransactions();
        }

        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        addSection(actionBar, R.string.title_section_new_feeding, TAG_NEW_FEEDING);
        addSection(actionBar, R.string.title_section_feeding_history, TAG_FEEDING_HISTORY);
        // Tabs are added unselected, so this selection is what first runs onTabSelected and hides
        // the history fragment.
        actionBar.selectTab(actionBar.getTabAt(0));
    }

    /**
     * The tag is looked up once here and stays valid only while that fragment instance stays in
     * the manager.
     */
    private void addSection(ActionBar actionBar, int titleId, String fragmentTag) {
        actionBar.addTab(actionBar.newTab()
                .setText(titleId)
                .setTag(getFragmentManager().findFragmentByTag(fragmentTag))
                .setTabListener(this), false);
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        ActionBar actionBar = getActionBar();
        // Walks every tab instead of hiding only the previous one, so only the selected fragment
        // ends up visible whatever state came before.
        for (int i = 0; i < actionBar.getTabCount(); i++) {
            Fragment section = (Fragment) actionBar.getTabAt(i).getTag();
            if (actionBar.getTabAt(i) == tab) {
                fragmentTransaction.show(section);
            } else {
                fragmentTransaction.hide(section);
            }
        }
    }

    /**
     * Nothing to do here, because onTabSelected already hides every other section in the same
     * transaction.
     */
    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Same default as NewFeedingFragment.onResume.
        menu.findItem(R.id.action_screen_on)
                .setChecked(getPreferences().getBoolean(NewFeedingFragment.PREFERENCE_SCREEN_ON, true));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_delete_all:
                showDeleteAllConfirmationDialog();
                return true;
            case R.id.action_share_feedings:
                shareFeedings();
                return true;
            case R.id.action_screen_on:
                // The new state is the inverse of the current check mark; commit writes it
                // synchronously before the fragment applies it to a running feeding.
                boolean screenOnWhileFeeding = !item.isChecked();
                item.setChecked(screenOnWhileFeeding);
                getPreferences().edit()
                        .putBoolean(NewFeedingFragment.PREFERENCE_SCREEN_ON, screenOnWhileFeeding).commit();
                getNewFeedingFragment().setScreenOnWhileFeeding(screenOnWhileFeeding);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private SharedPreferences getPreferences() {
        // NewFeedingFragment names this file, so both classes read and write the same screen-on
        // value.
        return getSharedPreferences(NewFeedingFragment.PREFERENCES, MODE_PRIVATE);
    }

    /**
     * Looked up on each call instead of kept in a field, so it returns the instance the manager
     * holds now, also after recreation.
     */
    private NewFeedingFragment getNewFeedingFragment() {
        return (NewFeedingFragment) getFragmentManager().findFragmentByTag(TAG_NEW_FEEDING);
    }

    /**
     * Only the positive button deletes. The negative button just dismisses the dialog.
     */
    private void showDeleteAllConfirmationDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.delete_all_feedings_question))
                .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A null selection matches every row; the provider then notifies
                        // CONTENT_URI so both sections reload and show nothing.
                        getContentResolver().delete(FeedingContentProvider.CONTENT_URI, null, null);
                        Toast.makeText(MainActivity.this,
                                getString(R.string.all_feedings_deleted), Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .create()
                .show();
    }

    /**
     * One line per entry: its type, start and end.
     */
    private void shareFeedings() {
        StringBuilder text = new StringBuilder();
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
        // Lines follow the order getFeedingEntries returns; with no entries the text is empty and
        // the share still starts.
        for (FeedingEntry feedingEntry : getNewFeedingFragment().getFeedingEntries()) {
            text.append(feedingEntry.type.name()).append(' ')
                    .append(DateUtils.formatDateTime(this, feedingEntry.start, flags)).append(" - ")
                    .append(DateUtils.formatDateTime(this, feedingEntry.end, flags)).append('\n');
        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_TEXT, text.toString())
                .setType("text/plain");
        // The chooser asks for the target app each time instead of using a remembered default.
        startActivity(Intent.createChooser(sendIntent, getString(R.string.action_share_feedings)));
    }
}
