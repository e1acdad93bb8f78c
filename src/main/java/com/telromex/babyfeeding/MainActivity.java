package com.telromex.babyfeeding;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.telromex.babyfeeding.feedinghistory.FeedingHistoryFragment;
import com.telromex.babyfeeding.newfeeding.NewFeedingFragment;

/**
 * Hosts the new feeding and the feeding history sections as action bar tabs. Both fragments stay
 * added; a tab shows its own and hides the other.
 */
public class MainActivity extends Activity implements ActionBar.TabListener {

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
            fragmentManager.executePendingTransactions();
        }

        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        addSection(actionBar, R.string.title_section_new_feeding, TAG_NEW_FEEDING);
        addSection(actionBar, R.string.title_section_feeding_history, TAG_FEEDING_HISTORY);
        actionBar.selectTab(actionBar.getTabAt(0));
    }

    private void addSection(ActionBar actionBar, int titleId, String fragmentTag) {
        actionBar.addTab(actionBar.newTab()
                .setText(titleId)
                .setTag(getFragmentManager().findFragmentByTag(fragmentTag))
                .setTabListener(this), false);
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        ActionBar actionBar = getActionBar();
        for (int i = 0; i < actionBar.getTabCount(); i++) {
            Fragment section = (Fragment) actionBar.getTabAt(i).getTag();
            if (actionBar.getTabAt(i) == tab) {
                fragmentTransaction.show(section);
            } else {
                fragmentTransaction.hide(section);
            }
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }
}
