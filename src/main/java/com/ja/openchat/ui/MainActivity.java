/*
 * Runs the tab bar of the main screen: the Me and Lottery tabs swap fragments in R.id.tab_content,
 * while the middle tab opens a URL and is shown only when the app config resolves one. onCreate
 * wires the tabs, shows Me and registers on EventBus; a tab-menu change event refreshes the middle
 * tab until onDestroy unregisters.
 */
package com.ja.openchat.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ja.openchat.R;
import com.ja.openchat.ui.lottery.LotteryFragment;
import com.ja.openchat.ui.me.MeFragment;
import com.zy.openchat.core.manager.TelegramManager;
import com.zy.openchat.core.manager.TgEvent;
import com.zy.openchat.core.model.config.AppConfigInfo;
import com.zy.openchat.core.model.config.TabExMenuInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/** The launcher: the Me and Lottery tabs, and the middle tab that the config may give. */
public class MainActivity extends FragmentActivity {
    /**
     * Each fragment instance is made once per activity and replaced back in on each switch.
     */
    private final Fragment meFragment = new MeFragment();
    private final Fragment lotteryFragment = new LotteryFragment();
    private TextView tabMe;
    private TextView tabMiddle;
    private TextView tabLottery;
    private TabExMenuInfo middleTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tabMe = findViewById(R.id.tab_me);
        tabMiddle = findViewById(R.id.tab_middle);
        tabLottery = findViewById(R.id.tab_lottery);
        tabMe.setOnClickListener(v -> showTab(meFragment, tabMe));
        tabLottery.setOnClickListener(v -> showTab(lotteryFragment, tabLottery));
        // The tab is shown only while middleTab is non-null, so a tap always has a URL to open.
        tabMiddle.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(middleTab.url))));
        showTab(meFragment, tabMe);
        refreshMiddleTab();
        // Registered after the views are found, since onTgEvent writes to tabMiddle.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so no event reaches a destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTgEvent(TgEvent tgEvent) {
        if (tgEvent.event == TelegramManager.EUser_TgEvent.EUser_Tab_Ex_Menu_Changed) {
            refreshMiddleTab();
        }
    }

    private void refreshMiddleTab() {
        middleTab = AppConfigInfo.resolveMiddleTab();
        tabMiddle.setVisibility(middleTab == null ? View.GONE : View.VISIBLE);
        tabMiddle.setText(middleTab == null ? "" : middleTab.title);
    }

    private void showTab(Fragment fragment, TextView tab) {
        // commitNow runs the replace at once, so the fragment is attached when showTab returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.tab_content, fragment).commitNow();
        // Only the Me and Lottery tabs are recoloured; the middle tab never hosts a fragment.
        for (TextView t : new TextView[]{tabMe, tabLottery}) {
            t.setTextColor(ContextCompat.getColor(this, t == tab ? R.color.tab_selected : R.color.tab_normal));
        }
    }
}
