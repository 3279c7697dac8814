// Stand-in for the EasyNavigationBar library: a tab bar over a fragment container.
package com.next.easynavigation.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

public class EasyNavigationBar extends LinearLayout {
    public interface OnTabClickListener {
        boolean onTabClickEvent(View view, int position);
    }

    private String[] titles = new String[0];
    private int[] normalIcons, selectIcons;
    private List<Fragment> fragments = new ArrayList<>();
    private FragmentManager fragmentManager;
    private OnTabClickListener listener;
    private int mode;
    private final FrameLayout content;
    private final LinearLayout bar;
    private final List<ImageView> images = new ArrayList<>();
    private final List<TextView> texts = new ArrayList<>();
    private int current = -1;

    public EasyNavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        content = new FrameLayout(context);
        content.setId(View.generateViewId());
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public EasyNavigationBar titleItems(String[] t) { titles = t; return this; }
    public EasyNavigationBar normalIconItems(int[] i) { normalIcons = i; return this; }
    public EasyNavigationBar selectIconItems(int[] i) { selectIcons = i; return this; }
    public EasyNavigationBar fragmentList(List<Fragment> f) { fragments = f; return this; }
    // Tabs are always shown as added fragments (no ViewPager mode here).
    public EasyNavigationBar addAsFragment(boolean b) { return this; }
    public EasyNavigationBar fragmentManager(FragmentManager fm) { fragmentManager = fm; return this; }
    /** mode 1: the centre tab is the "add" tab whose image getAddImage() returns. */
    public EasyNavigationBar mode(int m) { mode = m; return this; }
    public EasyNavigationBar onTabClickListener(OnTabClickListener l) { listener = l; return this; }
    // The centre tab sits in the bar like the others.
    public EasyNavigationBar addLayoutRule(int rule) { return this; }

    public EasyNavigationBar build() {
        bar.removeAllViews();
        images.clear();
        texts.clear();
        for (int i = 0; i < titles.length; i++) {
            final int pos = i;
            LinearLayout tab = new LinearLayout(getContext());
            tab.setOrientation(VERTICAL);
            tab.setGravity(Gravity.CENTER);
            ImageView iv = new ImageView(getContext());
            TextView tv = new TextView(getContext());
            tv.setText(titles[i]);
            tv.setGravity(Gravity.CENTER);
            tv.setVisibility(titles[i] == null || titles[i].isEmpty() ? GONE : VISIBLE);
            tab.addView(iv);
            tab.addView(tv);
            tab.setOnClickListener(v -> {
                if (listener == null || !listener.onTabClickEvent(v, pos)) selectTab(pos);
            });
            bar.addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            images.add(iv);
            texts.add(tv);
        }
        FragmentTransaction t = fragmentManager.beginTransaction();
        for (Fragment f : fragments) t.add(content.getId(), f).hide(f);
        t.commitNowAllowingStateLoss();
        // Nothing is selected after build, so every fragment stays hidden until selectTab is
        // called; the library shows the first tab when it builds.
        current = -1;
        refreshTabs();
        return this;
    }

    public void selectTab(int position) {
        FragmentTransaction t = fragmentManager.beginTransaction();
        for (int i = 0; i < fragments.size(); i++) {
            if (i == position) t.show(fragments.get(i)); else t.hide(fragments.get(i));
        }
        t.commitNowAllowingStateLoss();
        current = position;
        refreshTabs();
    }

    public ImageView getAddImage() {
        return images.isEmpty() ? null : images.get(mode == 1 ? images.size() / 2 : 0);
    }

    private void refreshTabs() {
        for (int i = 0; i < images.size(); i++) {
            boolean sel = i == current;
            int[] icons = sel ? selectIcons : normalIcons;
            if (icons != null && i < icons.length) images.get(i).setImageResource(icons[i]);
            // Tab text colours are fixed here, while the library takes them from its
            // normalTextColor and selectTextColor settings.
            texts.get(i).setTextColor(sel ? Color.parseColor("#2E7DF6") : Color.GRAY);
            images.get(i).setSelected(sel);
        }
    }
}
