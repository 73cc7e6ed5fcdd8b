package com.tm.mms.TeleMessageClientApp.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ReplacementSpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds text smileys such as ":-)" in a message and shows each as its emoji. The text itself is
 * kept, so copying the message gives the smiley as it was typed.
 */
public class SmileyParser {

	private static SmileyParser sInstance;

	/**
	 * Each smiley and the emoji shown for it.
	 */
	private final LinkedHashMap<String, String> mSmileyToEmoji = new LinkedHashMap<String, String>();

	private final Pattern mPattern;

	private SmileyParser() {
		addSmiley("\uD83D\uDE0A", ":-)", ":)");
		addSmiley("\uD83D\uDE1E", ":-(", ":(");
		addSmiley("\uD83D\uDE09", ";-)", ";)");
		addSmiley("\uD83D\uDE1B", ":-P", ":P", ":-p", ":p");
		addSmiley("\uD83D\uDE2E", "=-O", ":-O", ":O", ":-o", ":o");
		addSmiley("\uD83D\uDE18", ":-*", ":*");
		addSmiley("\uD83D\uDE0E", "B-)");
		addSmiley("\uD83D\uDE33", ":-$", ":-[", "o_O");
		addSmiley("\uD83D\uDE16", ":-!");
		addSmiley("\uD83D\uDE07", "O:-)");
		addSmiley("\uD83D\uDE15", ":-\\", ":-/");
		addSmiley("\uD83D\uDE22", ":'(");
		addSmiley("\uD83E\uDD10", ":-X", ":-x");
		addSmiley("\uD83D\uDE00", ":-D", ":D");
		addSmiley("\u2764\uFE0F", "<3");
		mPattern = buildPattern();
	}

	public static void init(Context context) {
		sInstance = new SmileyParser();
	}

	public static SmileyParser getInstance() {
		return sInstance;
	}

	private void addSmiley(String emoji, String... smileys) {
		for (String smiley : smileys) {
			mSmileyToEmoji.put(smiley, emoji);
		}
	}

	/**
	 * One alternation of all smileys, the longer ones first, so "O:-)" is found as a whole and not
	 * as ":-)".
	 */
	private Pattern buildPattern() {
		ArrayList<String> smileys = new ArrayList<String>(mSmileyToEmoji.keySet());
		Collections.sort(smileys, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				return rhs.length() - lhs.length();
			}
		});
		StringBuilder patternString = new StringBuilder();
		for (String smiley : smileys) {
			if (patternString.length() > 0) {
				patternString.append('|');
			}
			patternString.append(Pattern.quote(smiley));
		}
		return Pattern.compile(patternString.toString());
	}

	/**
	 * Returns a copy of the text in which every smiley carries a span that shows its emoji.
	 */
	public CharSequence addSmileySpans(CharSequence text) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		Matcher matcher = mPattern.matcher(text);
		while (matcher.find()) {
			String emoji = mSmileyToEmoji.get(matcher.group());
			builder.setSpan(new EmojiSpan(emoji), matcher.start(), matcher.end(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return builder;
	}

	/**
	 * Draws an emoji in place of the text it covers, in the text's own paint.
	 */
	private static class EmojiSpan extends ReplacementSpan {
		private final String mEmoji;

		EmojiSpan(String emoji) {
			mEmoji = emoji;
		}

		@Override
		public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
			if (fm != null) {
				paint.getFontMetricsInt(fm);
			}
			return Math.round(paint.measureText(mEmoji));
		}

		@Override
		public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
				int bottom, Paint paint) {
			canvas.drawText(mEmoji, x, y, paint);
		}
	}
}
