/*
 * An immutable article record filled from one Articles row. Its topic id and question id together
 * identify it within a category, and the title and content are kept exactly as read.
 */
package com.garlatra.data.model.category;

/**
 * One article: a question of a topic, with its HTML answer.
 */
public class Question {

	private final int mTopicId;
	private final int mQuestionId;
	private final String mTitle;
	private final String mContent;

	public Question(int topicId, int questionId, String title, String content) {
		mTopicId = topicId;
		mQuestionId = questionId;
		mTitle = title;
		mContent = content;
	}

	public int getTopicId() {
		return mTopicId;
	}

	public int getQuestionId() {
		return mQuestionId;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getContent() {
		return mContent;
	}
}
