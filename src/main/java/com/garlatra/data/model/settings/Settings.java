/*
 * Holds the app's settings as one lazily created shared instance: display preferences,
 * per-language feature flags, fonts, search patterns, the current language locale and the database
 * version numbers for each language. Simple preferences go straight to and from the private
 * SharedPreferences file on every call, while the last version code and local database versions
 * are kept in fields and only written out by save(). The current locale starts as the system
 * locale and can be normalised by fixCurrentLocale(); every per-language lookup reads its language
 * code. Version maps are keyed by English language names from languageToEnglish(), so load, save
 * and update must all pass through it.
 */
package com.garlatra.data.model.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import com.garlatra.R;
import com.garlatra.asyncTask.AsyncChangeDatabase;
import com.garlatra.asyncTask.AsyncDownloadDatabase;
import com.garlatra.data.model.notification.VerseNotification;
import com.garlatra.handlers.AsyncDatabaseResponseHandler;
import com.garlatra.helpers.Validation;
import com.garlatra.helpers.api.DatabaseClient;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class Settings {

	public static final String SHARED_PREFERENCES = "com.garlatra.preferences";
	private static final String PREF_NIGHT_MODE = "NightMode";
	private static final String PREF_TEXT_SIZE = "TextSize";
	private static final String PREF_LAST_VERSION_CODE = "LastVersionCode";
	private static final String PREFS_THEME_ID = "PREFS_THEME_ID";
	private static final String PREFS_DAILY_INSPIRATIONS = "PREFS_DAILY_INSPIRATIONS";
	private static final String PREFS_VERSE_NOTIFICATIONS = "PREFS_VERSE_NOTIFICATIONS";
	public static final String PREFS_HIDE_NEW_FEATURES_ALERT = "PREFS_HIDE_NEW_FEATURES_ALERT";
	public static final String PREFS_PREVIOUS_LOAD_LANGUAGE = "PREFS_PREVIOUS_LOAD_LANGUAGE";
    public static final String PREFS_USER_LANG_AVAILABLE = "UserLangAvailable";

	public static final Locale ENGLISH_LOCALE = new Locale("en");
	public static final Locale CHINESE_LOCALE = new Locale("zh");
	private static final String KEY_FONT_REGULAR = "%s_regular";
	private static final String KEY_FONT_BOLD = "%s_bold";

	/**
	 * Builds a label of the language's own name followed by its English name. For example, "fr"
	 * gives "Français/French", while "en" gives only "English" because both halves match. Tagalog
	 * or Filipino codes use fixed text, giving "Tagalog (Filipino)/Tagalog". For Persian, only the
	 * English half is replaced with fixed text.
	 */
	public static String getListFormatFor(Locale langLocale) {
		String langName;
		String langNameEnglish;

		if (langLocale.getLanguage().startsWith("tl") || langLocale.getLanguage().startsWith("fil")) {
			langName = "Tagalog (Filipino)";
			langNameEnglish = "Tagalog";
        } else if (langLocale.getLanguage().startsWith("fa")) {
			langName = langLocale.getDisplayLanguage(langLocale);
			// Capitalises only the first character and lowercases the rest, using the language's
			// own casing rules.
			langName = langName.substring(0, 1).toUpperCase(langLocale) + langName.substring(1).toLowerCase(langLocale);
			langNameEnglish = "Persian (Farsi)";
		} else {
			langName = langLocale.getDisplayLanguage(langLocale);
			langName = langName.substring(0, 1).toUpperCase(langLocale) + langName.substring(1).toLowerCase(langLocale);
			langNameEnglish = langLocale.getDisplayLanguage(ENGLISH_LOCALE);
		}
		return langName.equals(langNameEnglish) ?
				langName :
				String.format("%s/%s", langName, langNameEnglish);
	}

	//Singleton
	private static Settings mInstance;
	/**
	 * Creates the instance on first use; after reset() the next call builds a fresh one with the
	 * system locale again.
	 */
	public static Settings getInstance() {
		if (mInstance == null) {
			mInstance = new Settings();
		}
		return mInstance;
	}

	/**
	 * Runs after all field initialisers and instance blocks, so mRegexForLangCode already exists
	 * here.
	 */
	private Settings() {
		// Regular expressions by language code
		mRegexForLangCode.put("en", "([^\\p{Latin}\\p{Nd}])((?i)%s[\\.,\\?!]?)([^\\p{Latin}\\p{Nd}])");
		mRegexForLangCode.put("es", "([^\\p{Latin}\\p{Nd}])((?i)%s[\\.,\\?!]?)([^\\p{Latin}\\p{Nd}])");
		mRegexForLangCode.put("fr", "([^\\p{Latin}\\p{Nd}])((?i)%s[\\.,\\?!]?)([^\\p{Latin}\\p{Nd}])");
		mRegexForLangCode.put("it", "([^\\p{Latin}\\p{Nd}])((?i)%s[\\.,\\?!]?)([^\\p{Latin}\\p{Nd}])");
		mRegexForLangCode.put("ru", "([^\\p{Cyrillic}\\p{Nd}])((?i)%s[\\.,\\?!]?)([^\\p{Cyrillic}\\p{Nd}])");
		mRegexForLangCode.put("th", "([^\\p{Thai}\\p{Nd}])((?i)%s[\\.,\\?!]?)([^\\p{Thai}\\p{Nd}])");
		// Languages without their own entry fall back to this pattern, which treats any Unicode
		// letter as part of a word.
		mRegexForLangCode.put("default", "([^\\p{L}\\p{Nd}])((?i)%s[\\.,\\?!]?)([^\\p{L}\\p{Nd}])");
	}

	/**
	 * Only drops the static reference; callers that still hold the old instance keep using it.
	 */
	public void reset() {
		mInstance = null;
	}

	/**
	 * Maps regional or variant codes onto the bare language locale used by the lookup tables. For
	 * example, a "zh_TW" locale becomes plain "zh" and "fil" becomes "tl".
	 */
	public void fixCurrentLocale(Context context) {
		// Detect chinese based language
		if (getCurrentLangCode() != null) {
			if (getCurrentLangCode().startsWith("zh")) {
				mCurrentLang = new Locale("zh");
			} else if (getCurrentLangCode().startsWith("fil")) {
				// Quick-check for Tagalog
				mCurrentLang = new Locale("tl");
			} else if (getCurrentLangCode().startsWith("hi")) {
				mCurrentLang = new Locale("hi");
			} else if (getCurrentLangCode().startsWith("ta")) {
				mCurrentLang = new Locale("ta");
			}
		}

		// If lang is still not supported by the app, set to default
		if (!isCurrentLangSupported()) {
			mCurrentLang = ENGLISH_LOCALE;
			if (AppSettings.isChineseApp(context)) {
				mCurrentLang = CHINESE_LOCALE;
			}
		}
	}

	public void setNightMode(Context context, boolean nightMode) {
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		// commit() writes synchronously, so the value is on disk before this method returns.
		prefs.edit().putBoolean(PREF_NIGHT_MODE, nightMode).commit();
	}

	public boolean isNightMode(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return prefs.getBoolean(PREF_NIGHT_MODE, false);
	}

	/**
	 * Picks the text colour resource that matches the stored night mode flag.
	 */
	public int getCurrentModeTextColor(Context context) {
		return isNightMode(context) ?
				context.getResources().getColor(R.color.night_mode_on_text) :
					context.getResources().getColor(R.color.night_mode_off_text);
	}

	public int getCurrentModeBackgroundColor(Context context) {
		return isNightMode(context) ?
				context.getResources().getColor(R.color.night_mode_on_background) :
					context.getResources().getColor(R.color.night_mode_off_background);
	}

	public void setTextSize(Context context, int textSize) {
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		prefs.edit().putInt(PREF_TEXT_SIZE, textSize).commit();
	}

	public int getTextSize(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		// Falls back to 14 when no size has been stored yet.
		return prefs.getInt(PREF_TEXT_SIZE, 14);
	}

	/**
	 * Produces the labels 10, 12, 14 … 30, which is (30 - 10) / 2 + 1 = 11 entries. Each label is
	 * formatted with the default locale's number format.
	 */
	public String[] availableTextSizes() {
		int textSizeMin = 10;
		int textSizeMax = 30;
		int spaceBetweenItems = 2;
		String[] textSizes = new String[(textSizeMax - textSizeMin) / spaceBetweenItems + 1];

		// start with 10 and go to the max available size
		// incrementing by "spaceBetweenItems"
		for (int textSize = textSizeMin; textSize <= textSizeMax; textSize += spaceBetweenItems) {
			// Maps each size to its slot, so 10 goes to index 0, 12 to index 1 and 30 to index 10.
			textSizes[(textSize - textSizeMin) / spaceBetweenItems] =
					NumberFormat.getInstance().format(textSize);
		}
		return textSizes;
	}

	public boolean setInspirations(Context context,  JsonArray inspirations) {
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		// Stores the array as its JSON text and returns whether the commit succeeded.
		return prefs.edit().putString(PREFS_DAILY_INSPIRATIONS, inspirations.toString()).commit();
	}

	/**
	 * Returns null when nothing has been stored; otherwise parses the stored JSON text back into
	 * an array.
	 */
	public JsonArray getInspirations(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		String json = prefs.getString(PREFS_DAILY_INSPIRATIONS, null);
		JsonArray inspirations;

		if (json != null) { // there was something saved, so we return that
			Gson gson = new Gson();
			inspirations = gson.fromJson(json, JsonArray.class);
		} else {
			inspirations = null;
		}
		return inspirations;
	}

	public void setThemeId(Context context, int resourceId) {
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt(PREFS_THEME_ID, resourceId);
		if (edit.commit()) {
			Log.i("Settings Save", "Successful");
		} else {
			Log.e("Settings Save", "Fail");
		}
	}

	public int getThemeId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		// A theme id of 4 is used until one has been saved.
		return prefs.getInt(PREFS_THEME_ID, 4);
	}

	/**
	 * Returns a fixed start date at 00:01, built from the current time. Seconds and milliseconds
	 * are left as they are in the current time.
	 */
	public Calendar getDailyInspirationStartDate() {
		Calendar dailyInspirationsStartDate = GregorianCalendar.getInstance();
		dailyInspirationsStartDate.set(Calendar.YEAR, 2015);
		dailyInspirationsStartDate.set(Calendar.MONTH, Calendar.SEPTEMBER);
		dailyInspirationsStartDate.set(Calendar.DAY_OF_MONTH, 11);
		dailyInspirationsStartDate.set(Calendar.HOUR_OF_DAY, 0);
		dailyInspirationsStartDate.set(Calendar.MINUTE, 1);
		return dailyInspirationsStartDate;
	}

	public void setNotifications(Context context, List<VerseNotification> notifications) {
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		Gson gson = new Gson();
		// Serialises the whole list as one JSON string, replacing whatever list was stored before.
		String json = gson.toJson(notifications);
		edit.putString(PREFS_VERSE_NOTIFICATIONS, json);
		if (edit.commit()) {
			Log.i("Notifications Save", "Successful");
		} else {
			Log.e("Notifications Save", "Fail");
		}
	}

	public List<VerseNotification> getNotifications(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		Gson gson = new Gson();
		String json = prefs.getString(PREFS_VERSE_NOTIFICATIONS, null);
		Type type = new TypeToken<List<VerseNotification>>() {}.getType();
		// When nothing is stored, json is null and Gson returns null, so callers get null rather
		// than an empty list.
		List<VerseNotification> notifications = gson.fromJson(json, type);
		return notifications;
	}

	/**
	 * Holds only what load() read or setLastVersionCode() set; it is 0 before load() runs.
	 */
	public int getLastVersionCode() {
		return mLastVersionCode;
	}

	public void setLastVersionCode(int version) {
		mLastVersionCode = version;
	}

	//region Languages

	private String[] mLangCodesSupported = {
			"en", "es", "fr", "hi", "it", "ru", "th", "zh", "pt", "ar", "tl", "fil", "bn", "ur",
			"de", "ja", "ro", "vi", "fa"
	};
	/**
	 * Each value has one %s placeholder for the search term. Group 1 is the character before it,
	 * group 2 is the term with optional trailing punctuation, matched case-insensitively, and
	 * group 3 is the character after it.
	 */
	private Map<String, String> mRegexForLangCode = new HashMap<>();

	/**
	 * Each of the following sets lists the language codes for which one feature is offered. The
	 * matching currentLang... method tests membership of the current language code.
	 */
	private final Set<String> mLangCodesShowDonate = new HashSet<>(
			Arrays.asList("en", "fr"));
	private final Set<String> mLangCodesShowAboutTranslation = new HashSet<>(
			Arrays.asList("en", "fr", "es", "it", "ru", "pt"));
	private final Set<String> mLangCodesShowMore = new HashSet<>(
			Arrays.asList("en"));
	private final Set<String> mLangCodesShowBookmark = new HashSet<>(
			Arrays.asList("en"));
	private final Set<String> mLangCodesShowAboutTheApp = new HashSet<>(
			Arrays.asList("en"));
	private final Set<String> mLangCodesShowTools = new HashSet<>(
			Arrays.asList("en"));
	private final Set<String> mLangCodesShowRegisterChurch = new HashSet<>(
			Arrays.asList("en"));
	private final Set<String> mLangCodesShowLanguagesDemo = new HashSet<>(
			Arrays.asList("en"));
	private final Set<String> mLangCodesUseLikeSearch = new HashSet<>(
			Arrays.asList("zh", "ja"));
	private final Set<String> mLangCodesShowNotes = new HashSet<>(
			Arrays.asList("en", "es", "fr", "pt", "ru", "vi"));
	private final Set<String> mLangCodesShowHighlights = new HashSet<>(
			Arrays.asList("en", "es", "fr", "pt", "ru", "vi"));
	private final Set<String> mLangCodesAllowVerseSelection = new HashSet<>(
			Arrays.asList("en", "es", "fr", "pt", "ru", "vi"));
	private final Set<String> mLangCodesShowShareApp = new HashSet<>(
			Arrays.asList("en", "ar", "ur", "de", "ja", "ro", "bn", "zh", "fr", "it", "pt", "ru", "es", "tl", "th", "vi"));
    private final Set<String> mLangCodesShowAboutUs = new HashSet<>(
            Arrays.asList("en", "ar", "ur", "de", "ja", "ro", "bn", "zh", "fr", "it", "pt", "ru", "es", "tl", "th", "vi"));
	private final Set<String> mLangCodesUseAccounts = new HashSet<>(
			Arrays.asList("en", "fr"));
	/**
	 * Keyed by "<code>_regular" or "<code>_bold", for example "hi_regular", and gives a font file
	 * name.
	 */
	private Map<String, String> mFontForLangCode;
	/**
	 * Uses the same keys as mFontForLangCode but gives the font family name instead of the file
	 * name.
	 */
	private Map<String, String> mFontNameForLangCode;
	/**
	 * Both version maps are keyed by English language names, for example "French", not by language
	 * codes.
	 */
	private Map<String, Long> mDBCurrentVersions;
	private Map<String, Long> mDBWebVersions;
	private int mLastVersionCode;
	private Locale mCurrentLang;


	{
		mFontForLangCode = new HashMap<>();
        mFontForLangCode.put(String.format(Locale.ENGLISH, KEY_FONT_REGULAR, "hi"), "K010.ttf");
        mFontForLangCode.put(String.format(Locale.ENGLISH, KEY_FONT_BOLD, "hi"), "K11.ttf");
        mFontForLangCode.put(String.format(Locale.ENGLISH, KEY_FONT_REGULAR, "ta"), "SINDHU.ttf");
        mFontForLangCode.put(String.format(Locale.ENGLISH, KEY_FONT_BOLD, "ta"), "SINDHUB.ttf");
	}

	{
		mFontNameForLangCode = new HashMap<>();
		mFontNameForLangCode.put(String.format(Locale.ENGLISH, KEY_FONT_REGULAR, "hi"), "KrutiDev010");
		mFontNameForLangCode.put(String.format(Locale.ENGLISH, KEY_FONT_BOLD, "hi"), "KrutiDev11");
		mFontNameForLangCode.put(String.format(Locale.ENGLISH, KEY_FONT_REGULAR, "ta"), "LT-TM-Sindhu");
		mFontNameForLangCode.put(String.format(Locale.ENGLISH, KEY_FONT_BOLD, "ta"), "LT-TM-Sindhu-Bold");
	}

	{
		mDBCurrentVersions = new HashMap<>();
		mDBWebVersions = new HashMap<>();
	}

	{
		// Seeds the current language from the system configuration when the instance is created.
		mCurrentLang = Resources.getSystem().getConfiguration().locale;
	}

	public void setCurrentLangLocale(Locale locale) {
		mCurrentLang = locale;
	}

	public Locale getCurrentLangLocale() {
		return mCurrentLang;
	}

	public String getCurrentLangCode() {
		return getCurrentLangLocale().getLanguage();
	}

	public String getCurrentLangAsEnglish() {
		return languageToEnglish(getCurrentLangCode());
	}

	/**
	 * Returns a fixed-size view backed by the array, so callers cannot add or remove entries.
	 */
	public List<String> getAvailableLangCodes() {
		return Arrays.asList(mLangCodesSupported);
	}

	public static final String DEFAULT_REGULAR_FONT = "Lato-Regular.ttf";
	public static final String DEFAULT_BOLD_FONT = "Lato-Bold.ttf";

	public boolean isCurrentLangSupported() {
		String currentLangCode = getCurrentLangCode();
		return getAvailableLangCodes().contains(currentLangCode);
	}

	/**
	 * Uses the language's own pattern when there is one; otherwise it uses the "default" entry.
	 * For example, "hi" has no entry and so gets the \p{L} pattern.
	 */
	public String getRegexPatternForCurrentLanguage() {
		String langCode = getCurrentLangCode();
		String pattern = mRegexForLangCode.get(langCode);
		if (Validation.isStringNullOrEmpty(pattern)) {
			pattern = mRegexForLangCode.get("default");
		}
		return pattern;
	}

	public boolean currentLangAllowsVerseSelection() {
		return mLangCodesAllowVerseSelection.contains(getCurrentLangCode());
	}

	public boolean currentLangShowsDonate() {
		return mLangCodesShowDonate.contains(getCurrentLangCode());
	}

	public boolean currentLangShowsAboutTranslation() {
		return mLangCodesShowAboutTranslation.contains(getCurrentLangCode());
	}

	public boolean currentLangShowsMore() {
		return mLangCodesShowMore.contains(getCurrentLangCode());
	}

	public boolean currentLangShowsAboutTheApp() {
		return mLangCodesShowAboutTheApp.contains(getCurrentLangCode());
	}

	public boolean currentLangShowsTools() {
		return mLangCodesShowTools.contains(getCurrentLangCode());
	}

	public boolean currentLangShowsBookmark() {
		return mLangCodesShowBookmark.contains(getCurrentLangCode());
	}

	public boolean currentLangShowShareApp() {
		return mLangCodesShowShareApp.contains(getCurrentLangCode());
	}

	public boolean currentLangShowsNotes() {
		return mLangCodesShowNotes.contains(getCurrentLangCode());
	}

	public boolean currentLangShowsHighlights() {
		return mLangCodesShowHighlights.contains(getCurrentLangCode());
	}

	public boolean currentLangShowsRegisterChurch() {
		return mLangCodesShowRegisterChurch.contains(getCurrentLangCode());
	}

	public boolean currentLangShowsLanguagesDemo() {
		return mLangCodesShowLanguagesDemo.contains(getCurrentLangCode());
	}

	public boolean currentLangUsesLikeSearch() {
		return mLangCodesUseLikeSearch.contains(getCurrentLangCode());
	}

    public boolean currentLangShowsAboutUs() {
        return mLangCodesShowAboutUs.contains(getCurrentLangCode());
    }

	public boolean currentLangHasAccounts() {
		return mLangCodesUseAccounts.contains(getCurrentLangCode());
	}

	/**
	 * Looks up "<code>_regular" and falls back to the default file for any language without its
	 * own font.
	 */
	public String currentLangRegularFont() {
		String font = mFontForLangCode.get(String.format(Locale.ENGLISH, KEY_FONT_REGULAR, getCurrentLangCode()));
		if (font == null) {
			font = DEFAULT_REGULAR_FONT;
		}
		return font;
	}

	public String currentLangBoldFont() {
		String font = mFontForLangCode.get(String.format(Locale.ENGLISH, KEY_FONT_BOLD, getCurrentLangCode()));
		if (font == null) {
			font = DEFAULT_BOLD_FONT;
		}
		return font;
	}

	/**
	 * Falls back to the default regular font file name when the language has no entry.
	 */
	public String currentLangRegularFontName() {
		String font = mFontNameForLangCode.get(String.format(Locale.ENGLISH, KEY_FONT_REGULAR, getCurrentLangCode()));
		if (font == null) {
			font = DEFAULT_REGULAR_FONT;
		}
		return font;
	}

	public String currentLangBoldFontName() {
		String font = mFontNameForLangCode.get(String.format(Locale.ENGLISH, KEY_FONT_BOLD, getCurrentLangCode()));
		if (font == null) {
			font = DEFAULT_BOLD_FONT;
		}
		return font;
	}

	/**
	 * Returns null when no local version has been recorded for that language.
	 */
	public Long getCurrentDBVersion(String language) {
		return mDBCurrentVersions.get(languageToEnglish(language));
	}

	/**
	 * Reports an update when either version is unknown. When both are known, it compares them: a
	 * local value of 5 and a web value of 7 gives true, and equal values give false.
	 */
	public boolean hasDBFileUpdate(String language) {
		return mDBCurrentVersions.containsKey(languageToEnglish(language))
				&& mDBWebVersions.containsKey(languageToEnglish(language))
				? mDBCurrentVersions.get(languageToEnglish(language)) <
				mDBWebVersions.get(languageToEnglish(language))
				: true;
	}

	public String getLangFileSize(Context context, Locale lang) {
        return DatabaseClient.getLangFileSize(context, lang);
	}

	/**
	 * Copies the web version into the local map, doing nothing when no web version has been added
	 * for that language.
	 */
	public void updateDbCurrentVersion(String lang) {
		String engLang = languageToEnglish(lang);
		if (mDBWebVersions.containsKey(engLang)) {
			mDBCurrentVersions.put(engLang, mDBWebVersions.get(engLang));
		}
	}

	/**
	 * Sets the local version directly, whatever the web version is.
	 */
	public void updateDbCurrentVersion(String lang, long date) {
		String engLang = languageToEnglish(lang);
		mDBCurrentVersions.put(engLang, date);
	}

	public void save(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();

		// The web versions are not written here.
		edit.putInt(PREF_LAST_VERSION_CODE, mLastVersionCode);

		Iterator<Entry<String, Long>> it = mDBCurrentVersions.entrySet().iterator();
		while (it.hasNext()) {
			Entry<String, Long> pair = it.next();
			// The key is built from the English name, e.g. "garlatra_French", matching what
			// loadLocalVersions reads. Web versions are kept in memory only.
			edit.putLong(String.format(Locale.ENGLISH, "garlatra_%s", pair.getKey()),
					mDBCurrentVersions.get(pair.getKey()));
		}

		if (edit.commit()) {
			Log.i("Settings Save", "Successful");
		} else {
			Log.e("Settings Save", "Fail");
		}
	}

	/**
	 * Reads only the last version code; local database versions are filled separately by
	 * loadLocalVersions().
	 */
	public void load(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		mLastVersionCode = prefs.getInt(PREF_LAST_VERSION_CODE, 0);
	}

	/**
	 * Fills an entry for every supported code, using 0 for languages never saved. "tl" and "fil"
	 * get separate entries, "Tagalog" and "Filipino".
	 */
	public void loadLocalVersions(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		List<String> languages = getAvailableLangCodes();

		for (String language : languages) {
			mDBCurrentVersions.put(languageToEnglish(language),
					prefs.getLong(String.format(Locale.ENGLISH, "garlatra_%s", languageToEnglish(language)), 0));
		}
	}

	/**
	 * Stored under the English name so that hasDBFileUpdate and updateDbCurrentVersion find it.
	 */
	public void addDBWebVersion(String lang, Long version) {
		mDBWebVersions.put(languageToEnglish(lang), version);
	}

	//endregion

	//region Utilities

	public void downloadNewDatabase(Context context, AsyncDatabaseResponseHandler listener) {
		// Starts the download for the current locale at the moment of the call; the listener
		// receives the result.
		AsyncDownloadDatabase asyncUpdate = new AsyncDownloadDatabase(context, getCurrentLangLocale(),
				R.string.download_database_title, true, listener);
		asyncUpdate.execute();
	}

	public void changeDatabase(Context context, AsyncDatabaseResponseHandler listener) {
		// Starts a switch of the database to the current locale's language.
		AsyncChangeDatabase asyncUpdate = new AsyncChangeDatabase(context, getCurrentLangLocale(),
				R.string.changing_database_title, listener);
		asyncUpdate.execute();
	}

	public void updateLocale(Context context) {
		String localeCode = getCurrentLangCode();
		Log.i("Settings.updateLocale()", "Updating locale to: " + localeCode);
		// Rebuilds the locale from the language code alone, so any country or variant part is
		// dropped.
		Locale locale =  new Locale(localeCode);
		// Changes the process-wide default locale as well as the resources of the given context.
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
	}

	public static String languageToEnglish(String language) {
		// "fr" gives "French". These names are the keys of both version maps and of the
		// "garlatra_%s" preference keys, so they must stay stable between save and load.
		return new Locale(language).getDisplayLanguage(ENGLISH_LOCALE);
	}

	public boolean isRTL() {
		return isRTL(getCurrentLangLocale());
	}

	/**
	 * Decides direction from the first character of the locale's display name in the default
	 * locale. For example, a name beginning with an Arabic letter gives true.
	 */
	public static boolean isRTL(Locale locale) {
		final int directionality = Character.getDirectionality(locale.getDisplayName().charAt(0));
		return directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT ||
				directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
	}

    /**
     * Method to know if the installed versionCode is newer than the last saved one
     * @return true or false depending on whether NEW VERSION saved
     */
    public boolean isNewVersion(Context context) {
        // Stays false when the package lookup fails.
        boolean isNewVersionInstalled = false;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int currVersion = pInfo.versionCode;

            // With the in-memory value still 0 because load() was not called, any installed
            // version counts as new.
            if (getLastVersionCode() < currVersion) {
                isNewVersionInstalled = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("isNewVersion", e.toString());
        }

        // Return the isNewVersionInstalled
        return isNewVersionInstalled;
    }

    /**
     * Method to save the installed versionCode as the last version code
     */
    public void updateLastVersionCode(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int currVersion = pInfo.versionCode;

            // Saving here also writes every local database version, because save() writes all of
            // them together.
            setLastVersionCode(currVersion);

            save(context);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("updateVersionCode", e.toString());
        }
    }

	/**
	 * Returns the stored counter and stores it plus one, so the first call returns 0. The mode is
	 * passed straight to getSharedPreferences.
	 */
	public static int getAndIncrementLastIdUsed(Context context, int mode) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(Settings.SHARED_PREFERENCES, mode);
		int lastUsedTestId = sharedPreferences.getInt("TEST_USER_ID", 0);

		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("TEST_USER_ID", (lastUsedTestId + 1));
		// apply() writes asynchronously; the incremented value is visible in memory right away but
		// may reach disk later.
		editor.apply();

		return lastUsedTestId;
	}
	//endregion

}
