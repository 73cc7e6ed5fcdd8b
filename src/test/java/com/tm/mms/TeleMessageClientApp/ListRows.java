package com.tm.mms.TeleMessageClientApp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/** What a list on screen shows, read from its rows' text views. */
public final class ListRows {

	private ListRows() {
	}

	/** The text of the view with this id in each row of the list, top to bottom. */
	public static List<String> texts(ListView list, int id) {
		shadowOf(list).populateItems();
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View text = list.getChildAt(i).findViewById(id);
			if (text instanceof TextView && text.getVisibility() == View.VISIBLE) {
				texts.add(((TextView) text).getText().toString());
			}
		}
		return texts;
	}

	/** Waits for the list (looked up again each time) to show exactly these texts, in this order. */
	public static void assertShows(Supplier<ListView> list, int id, String... expected) {
		try {
			TestSupport.waitFor(() -> List.of(expected).equals(texts(list.get(), id)));
		} catch (AssertionError e) {
			assertEquals(List.of(expected), texts(list.get(), id));
		}
	}

	/** Taps the row that shows this text in the view with this id (header rows have no such view). */
	public static void click(ListView list, int id, String text) {
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++) {
			View view = list.getChildAt(i).findViewById(id);
			if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
				int position = list.getFirstVisiblePosition() + i;
				list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
				return;
			}
		}
		throw new AssertionError("no row " + text + " in " + texts(list, id));
	}
}
