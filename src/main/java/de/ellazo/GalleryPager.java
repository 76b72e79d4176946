/*
 * Builds the pager in code. Its adapter turns each item string into a URL and a page fragment, and
 * the activity registers itself as the pager's page-change listener. Scroll-state changes are
 * passed on, with the pager's current item, to every page that called
 * addGalleryOnPageChangeListener. Page selection and scrolling are ignored.
 */
package de.ellazo;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Window;
import android.view.WindowManager;

import de.ellazo.fragments.GalleryFullscreenFragment;
import de.ellazo.outdoor.R;
import de.ellazo.utils.ImageLoaderManager;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Full-screen image pager. Extras: "extra_items" (image ids or file:/// URIs), "extra_index" (start
 * page) and "extra_descs" (descriptions, same order). Each page is a GalleryFullscreenFragment.
 */
public class GalleryPager extends FragmentActivity implements ViewPager.OnPageChangeListener {

	public interface OnGalleryPageChangeListener {
		void onGalleryPageScrollStateChanged(int itemPosition, int state);
	}

	// Weak, because pages register themselves and never unregister.
	private final Set<OnGalleryPageChangeListener> mListeners = Collections
			.newSetFromMap(new WeakHashMap<OnGalleryPageChangeListener, Boolean>());
	private ViewPager mPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The title and fullscreen window features are set before super.onCreate and
		// setContentView, because window features must be requested before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);

		final String[] items = getIntent().getStringArrayExtra("extra_items");
		final String[] descs = getIntent().getStringArrayExtra("extra_descs");

		mPager = new ViewPager(this);
		// The pager has no layout XML, so it gets a fixed id here; fragment pager adapters and
		// view state saving need the container to have one.
		mPager.setId(R.id.view_pager);
		mPager.setBackgroundColor(Color.BLACK);
		mPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
			@Override
			public int getCount() {
				return items.length;
			}

			@Override
			public Fragment getItem(int position) {
				String id = items[position];
				// GPX images are local URIs; everything else is an image id on the image server.
				String url = id != null && id.startsWith("file:///") ? id
						: new ImageLoaderManager.ImageToLoad(id, 1024).getUrl();
				// Descriptions are read at the same index as the items, so both arrays must keep
				// the same order.
				return GalleryFullscreenFragment.newInstance(url, descs != null ? descs[position] : null, position);
			}
		});
		mPager.setOnPageChangeListener(this);
		setContentView(mPager);

		// Only on a fresh start. After a restore, the pager keeps the page it saved instead of
		// jumping back to extra_index.
		if (savedInstanceState == null) {
			mPager.setCurrentItem(getIntent().getIntExtra("extra_index", 0));
		}
	}

	public void addGalleryOnPageChangeListener(OnGalleryPageChangeListener listener) {
		mListeners.add(listener);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Every listener receives the same current item, not the page it belongs to. Listeners
		// already reclaimed by the weak set are not iterated.
		int current = mPager.getCurrentItem();
		for (OnGalleryPageChangeListener l : mListeners) {
			l.onGalleryPageScrollStateChanged(current, state);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
	}
}
