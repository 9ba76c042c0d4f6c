package com.garlatra.data.model.notification;

import java.io.Serializable;

/**
 * A verse the app reminds the reader of every day. Saved as JSON by Settings and carried in
 * intents under "SPK_EXTRA_NOTIFICATION".
 */
public class VerseNotification implements Serializable {

	private static final long serialVersionUID = 1L;

	private int mWriterId;
	private int mChapterId;
	private int mVerseId;
	/** First time it fires, in milliseconds since the epoch; it then repeats at that time of day. */
	private long mTime;

	public VerseNotification(int writerId, int chapterId, int verseId, long time) {
		mWriterId = writerId;
		mChapterId = chapterId;
		mVerseId = verseId;
		mTime = time;
	}

	public int getWriterId() {
		return mWriterId;
	}

	public int getChapterId() {
		return mChapterId;
	}

	public int getVerseId() {
		return mVerseId;
	}

	public long getTime() {
		return mTime;
	}
}
