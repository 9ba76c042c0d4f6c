package com.garlatra.data.model.category;

import com.garlatra.data.model.DataModel;

import java.util.ArrayList;
import java.util.List;

/**
 * One article category of the installed language, with its questions.
 */
public class CategoryRoot {

	private final int mIndex;
	private final String mKey;
	private final List<Question> mQuestions = new ArrayList<>();

	public CategoryRoot(int index, String key) {
		mIndex = index;
		mKey = key;
	}

	/**
	 * The key of the loaded category at index, or null when no such category is loaded.
	 */
	public static String categoryKeyForIndex(int index) {
		for (CategoryRoot category : DataModel.getInstance().getCategories()) {
			if (category.mIndex == index) {
				return category.mKey;
			}
		}
		return null;
	}

	public String getKey() {
		return mKey;
	}

	public void addQuestion(Question question) {
		mQuestions.add(question);
	}

	public Question getQuestion(int topicId, int questionId) {
		for (Question question : mQuestions) {
			if (question.getTopicId() == topicId && question.getQuestionId() == questionId) {
				return question;
			}
		}
		return null;
	}
}
