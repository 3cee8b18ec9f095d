/*
 * Feeds the main ViewPager its two pages, and the length of TITLES fixes the page count. The pager
 * asks getItem only when a page's fragment must be created. Page 0 gets a WebviewFragment set up
 * through its arguments, and every other position gets the shelf.
 */
package net.ralrenex;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import net.ralrenex.fragment.shelf.play.ShelfPlayFragment;
import net.ralrenex.fragment.webview.WebviewFragment;

/**
 * Page 0 is the shop web view, page 1 the shelf.
 */
public class MainViewPagerAdapter extends FragmentPagerAdapter {
	private static final String[] TITLES = { "ショップ", "本棚" };

	public MainViewPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		if (position == 0) {
			WebviewFragment fragment = new WebviewFragment();
			Bundle bundle = new Bundle();
			// "shop" is also the key under which MainActivity queues a URL for this page.
			bundle.putString("name", "shop");
			bundle.putString("url", "http://shop.example/");
			fragment.setArguments(bundle);
			return fragment;
		}
		return new ShelfPlayFragment();
	}

	@Override
	public int getCount() {
		return TITLES.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return TITLES[position];
	}
}
