package com.garlatra.activities.parent;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garlatra.R;
import com.garlatra.customViews.FontTextSizeTitleTextView;
import com.garlatra.data.model.notification.VerseNotification;
import com.garlatra.data.model.settings.Settings;
import com.garlatra.handlers.DBHandler;
import com.garlatra.interfaces.Fragments.IFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A screen of two pages in a view pager: page 0 hosts one fragment at a time, page 1 shows a Bible
 * chapter. Both pages are part of the layout (ids main_page and bible_page inside
 * fragment_view_pager), so fragments can be shown on page 0 from onCreate on.
 */
public abstract class ViewPagerMasterActivity extends ActionBarActivity {

	public static final int PAGE_FRAGMENT = 0;
	public static final int PAGE_BIBLE = 1;

	protected ViewPager mViewPager;
	protected Fragment mVisibleFrag;

	/** The chapter page 1 shows, or shows first when nothing was asked for yet. */
	private int mBibleWriterId = 1;
	private int mBibleChapterId = 1;
	private int mBibleVerseId = 1;
	private boolean mBibleLoaded = false;

	private View mBiblePage;
	private FontTextSizeTitleTextView mBibleTitle;
	private ListView mBibleVerseList;

	/**
	 * The pager's own page listener. A page 1 reached by swiping before any chapter was asked for
	 * shows the default chapter.
	 */
	protected ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			if (position == PAGE_BIBLE && !mBibleLoaded) {
				showChapter(mBibleWriterId, mBibleChapterId, mBibleVerseId);
			}
		}
	};

	protected abstract int getLayoutId();

	/**
	 * Reloads what the screen shows after a setting changed.
	 */
	public abstract void refresh();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());

		mBiblePage = findViewById(R.id.bible_page);
		mBibleTitle = (FontTextSizeTitleTextView) findViewById(R.id.bible_book_title);
		mBibleVerseList = (ListView) findViewById(R.id.bible_verse_list);

		final View[] pages = {findViewById(R.id.main_page), mBiblePage};
		mViewPager = (ViewPager) findViewById(R.id.fragment_view_pager);
		mViewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// The pages come with the layout; one taken out by destroyItem is put back.
				View page = pages[position];
				if (page.getParent() == null) {
					container.addView(page);
				}
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		mViewPager.setOnPageChangeListener(mOnPageChangeListener);
	}

	/***** Page 0 *****/

	/**
	 * Shows a fragment of fragClass on page 0, the one made earlier if there is one, and hides the
	 * others. Fragments are kept by class name as their tag.
	 */
	protected void findOrCreateAndShowFragment(Class<? extends Fragment> fragClass) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		String tag = fragClass.getName();
		Fragment fragment = fragmentManager.findFragmentByTag(tag);

		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// Every other screen in the container is hidden, also those restored after a rotation. The
		// list is null before the first fragment is added and may hold null slots.
		if (fragmentManager.getFragments() != null) {
			for (Fragment shown : fragmentManager.getFragments()) {
				if (shown != null && shown != fragment && shown.getId() == R.id.fragment_container) {
					transaction.hide(shown);
				}
			}
		}
		if (fragment == null) {
			fragment = Fragment.instantiate(this, tag);
			transaction.add(R.id.fragment_container, fragment, tag);
		} else {
			transaction.show(fragment);
		}
		transaction.commitNow();
		// A screen shown again, or shown for the first time, reloads its content.
		if (fragment instanceof IFragment) {
			((IFragment) fragment).refresh();
		}

		mVisibleFrag = fragment;
		mViewPager.setCurrentItem(PAGE_FRAGMENT);
		Log.i("ViewPagerMasterActivity", "Showing fragment: " + fragClass.getSimpleName());
	}

	/***** Page 1: Bible *****/

	public void switchToBible(VerseNotification verseNotification) {
		switchToBible(verseNotification.getWriterId(), verseNotification.getChapterId(), verseNotification.getVerseId());
	}

	/**
	 * Shows page 1 with the chapter of the installed database, the asked verse in view.
	 */
	public void switchToBible(int writerId, int chapterId, int verseId) {
		showChapter(writerId, chapterId, verseId);
		mViewPager.setCurrentItem(PAGE_BIBLE);
	}

	/**
	 * Loads the book name and the chapter's verses (1 to its verse count) onto page 1, in the
	 * Settings text size and night-mode colours, and selects the asked verse.
	 */
	private void showChapter(int writerId, int chapterId, int verseId) {
		mBibleWriterId = writerId;
		mBibleChapterId = chapterId;
		mBibleVerseId = verseId;
		mBibleLoaded = true;

		DBHandler dbHandler = DBHandler.getInstance();
		final Settings settings = Settings.getInstance();

		int verseCount = dbHandler.getVerseCount(this, writerId, chapterId);
		List<String> verses = new ArrayList<>();
		int versePosition = 0;
		for (int verse = 1; verse <= verseCount; verse++) {
			String text = dbHandler.getStrippedVerse(this, writerId, chapterId, verse);
			if (text != null) {
				if (verse == verseId) {
					versePosition = verses.size();
				}
				verses.add(String.format(Locale.getDefault(), "%d %s", verse, text));
			}
		}
		Log.i("ViewPagerMasterActivity", String.format(Locale.ENGLISH, "Showing chapter %d:%d (%d verses)", writerId, chapterId, verses.size()));

		mBiblePage.setBackgroundColor(settings.getCurrentModeBackgroundColor(this));
		mBibleTitle.setText(getString(R.string.bible_chapter_title, dbHandler.getBookName(this, writerId), chapterId));
		mBibleTitle.setTextColor(settings.getCurrentModeTextColor(this));
		mBibleTitle.refresh();

		mBibleVerseList.setAdapter(new ArrayAdapter<String>(this, R.layout.bible_verse_row, verses) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView row = (TextView) super.getView(position, convertView, parent);
				row.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.getTextSize(getContext()));
				row.setTextColor(settings.getCurrentModeTextColor(getContext()));
				return row;
			}
		});
		mBibleVerseList.setSelection(versePosition);
	}

	/***** Menu and back *****/

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	/**
	 * menu_bible opens page 1 at the chapter shown last.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_bible) {
			switchToBible(mBibleWriterId, mBibleChapterId, mBibleVerseId);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Back on page 1 returns to page 0.
	 */
	@Override
	public void onBackPressed() {
		if (mViewPager.getCurrentItem() == PAGE_BIBLE) {
			mViewPager.setCurrentItem(PAGE_FRAGMENT);
		} else {
			super.onBackPressed();
		}
	}
}
