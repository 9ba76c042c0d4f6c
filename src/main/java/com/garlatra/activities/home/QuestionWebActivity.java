/*
 * Finds one question by its category key, then by topic id and question id, in the categories
 * DataModel holds. It shows the question's title as the screen title and renders its HTML content
 * in a WebView. A missing category or question is logged and closes the screen before anything is
 * shown.
 */
package com.garlatra.activities.home;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.webkit.WebView;

import com.garlatra.R;
import com.garlatra.data.model.DataModel;
import com.garlatra.data.model.category.CategoryRoot;
import com.garlatra.data.model.category.Question;

/**
 * Shows one article of the loaded categories: extras CATEGORY_KEY, TOPIC_ID and QUESTION_ID. An
 * article that is not loaded closes the screen again.
 */
public class QuestionWebActivity extends ActionBarActivity {

	public static final String EXTRA_CATEGORY_KEY = "CATEGORY_KEY";
	public static final String EXTRA_TOPIC_ID = "TOPIC_ID";
	public static final String EXTRA_QUESTION_ID = "QUESTION_ID";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question_web);

		String categoryKey = getIntent().getStringExtra(EXTRA_CATEGORY_KEY);
		// Missing id extras fall back to 1, so an intent with only a key opens topic 1, question
		// 1.
		int topicId = getIntent().getIntExtra(EXTRA_TOPIC_ID, 1);
		int questionId = getIntent().getIntExtra(EXTRA_QUESTION_ID, 1);

		CategoryRoot category = DataModel.getInstance().getCategory(categoryKey);
		// An unknown category key gives no category, and that leads to the same early exit as a
		// missing question.
		Question question = category != null ? category.getQuestion(topicId, questionId) : null;
		if (question == null) {
			Log.e("QuestionWebActivity", "No article " + categoryKey + " " + topicId + "/" + questionId);
			finish();
			return;
		}

		setTitle(question.getTitle());
		WebView webView = (WebView) findViewById(R.id.question_web_view);
		// With no base URL, the content is treated as HTML text in UTF-8.
		webView.loadDataWithBaseURL(null, question.getContent(), "text/html", "UTF-8", null);
	}
}
