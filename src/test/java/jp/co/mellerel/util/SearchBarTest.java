/*
 * Tests SearchBar shown alone in a plain activity. Enter starts a search only for changed text and
 * hides the bar on empty text. Showing the bar focuses its text field, and the prev, next, clear
 * and close buttons each act. Both listeners append to calls, search text as strings and clicks as
 * views, so one list checks both order and kind.
 */
package jp.co.mellerel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.mellerel.bookfair.bbb.Viewer;

@RunWith(RobolectricTestRunner.class)
public class SearchBarTest {
	private final List<Object> calls = new ArrayList<Object>();
	private SearchBar bar;
	private EditText edit;

	@Before
	public void show() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		bar = new SearchBar(activity);
		activity.setContentView(bar);
		bar.setSearchBarListener(new SearchBar.Listener() {
			public void searchBarStart(String txt) {
				calls.add(txt);
			}
		});
		// The bar passes prev and next clicks to this listener, with the clicked button as the
		// view.
		bar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				calls.add(v);
			}
		});
		edit = Viewer.find(bar, EditText.class).get(0);
	}

	/**
	 * Only a key-down Enter is sent, and it is enough to trigger the search.
	 */
	private void enter(String text) {
		edit.setText(text);
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	@Test
	public void enterStartsASearchForNewTextAndHidesOnEmptyText() {
		enter("book");
		// Repeating the same text starts no second search, so calls holds "book" once.
		enter("book");
		assertEquals(List.of("book"), calls);
		assertEquals(View.VISIBLE, bar.getVisibility());
		enter("");
		assertEquals(View.GONE, bar.getVisibility());
	}

	@Test
	public void closeFocusAndButtons() {
		bar.setVisibility(View.VISIBLE);
		assertTrue(edit.isFocused());
		bar.prev.performClick();
		bar.next.performClick();
		assertEquals(List.of(bar.prev, bar.next), calls);
		// find walks the tree depth-first, so the first MyImageButton is the clear button and the
		// last one closes the bar.
		List<MyImageButton> buttons = Viewer.find(bar, MyImageButton.class);
		edit.setText("book");
		buttons.get(0).performClick();
		assertEquals("cleared", "", edit.getText().toString());
		buttons.get(buttons.size() - 1).performClick();
		assertEquals(View.GONE, bar.getVisibility());
	}
}
