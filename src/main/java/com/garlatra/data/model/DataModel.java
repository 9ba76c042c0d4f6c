/*
 * A lazily created singleton caches categories, each holding its articles, and word definitions
 * from the installed database. Until loadCategories and loadDefinitions run, lookups see empty
 * collections. Each load builds a fresh collection and swaps it in only at the end, so a caller
 * still holding the old list keeps an unchanged copy.
 */
package com.garlatra.data.model;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.garlatra.data.model.category.CategoryRoot;
import com.garlatra.data.model.category.Question;
import com.garlatra.handlers.DBHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Article categories and word definitions read from the installed language database.
 */
public class DataModel {

	//Singleton
	private static DataModel mInstance;

	public static DataModel getInstance() {
		if (mInstance == null) {
			mInstance = new DataModel();
		}
		return mInstance;
	}

	private List<CategoryRoot> mCategories = new ArrayList<>();
	private Map<String, String> mDefinitions = new HashMap<>();

	/**
	 * Replaces the categories, each with its articles, by those of the installed database.
	 */
	public void loadCategories(Context context) {
		List<CategoryRoot> categories = new ArrayList<>();
		DBHandler dbHandler = DBHandler.getInstance();

		// No projection is given, so all columns come back, and they are read by position: the
		// first as the index, the second as the key. The table's column order therefore matters.
		Cursor cursor = dbHandler.query(context, "Categories", null, null, null, null, null, "categoryIndex");
		while (cursor.moveToNext()) {
			categories.add(new CategoryRoot(cursor.getInt(0), cursor.getString(1)));
		}
		cursor.close();

		// One Articles query runs per category, sorted by topic and then question, and each
		// category's questions keep that order.
		for (CategoryRoot category : categories) {
			Cursor articles = dbHandler.query(context, "Articles", new String[]{"topicId", "questionId", "title", "content"},
					"categoryKey = ?", new String[]{category.getKey()}, null, null, "topicId, questionId");
			while (articles.moveToNext()) {
				category.addQuestion(new Question(articles.getInt(0), articles.getInt(1), articles.getString(2), articles.getString(3)));
			}
			articles.close();
		}

		// Swapped in only after every query has finished, so an exception partway through leaves
		// the earlier categories in place.
		mCategories = categories;
		Log.i("DataModel.loadCategories()", "Loaded categories: " + categories.size());
	}

	public void loadDefinitions(Context context) {
		Map<String, String> definitions = new HashMap<>();
		// A word found in two rows keeps the definition of the row read last, because put
		// overwrites the earlier value.
		Cursor cursor = DBHandler.getInstance().query(context, "Definitions", new String[]{"word", "definition"}, null);
		while (cursor.moveToNext()) {
			definitions.put(cursor.getString(0), cursor.getString(1));
		}
		cursor.close();

		mDefinitions = definitions;
		Log.i("DataModel.loadDefinitions()", "Loaded definitions: " + definitions.size());
	}

	public List<CategoryRoot> getCategories() {
		return mCategories;
	}

	/**
	 * A linear scan that returns the first category whose key matches, or null when none does,
	 * including before loadCategories has run.
	 */
	public CategoryRoot getCategory(String key) {
		for (CategoryRoot category : mCategories) {
			if (category.getKey().equals(key)) {
				return category;
			}
		}
		return null;
	}
}
