/*
 * Builds a list screen from the controller's vector of page attachments, one row per entry: a
 * thumbnail decoded from the stored bytes and a text naming the page, with extra lines for a
 * bookmark and for a non-empty note. Each getView call builds a fresh row and does not reuse
 * convertView. A tap passes the page number, and whether that page has a note, to the controller's
 * bookmarks/notes callback and then closes the screen, so that callback must be set before this
 * activity starts.
 */
package it.gear.mobilereplica.activities;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.model.PageAttachments;

import java.util.Vector;

/**
 * The bookmarks and notes of the open issue, one row a page with its thumbnail. Choosing a row
 * goes to its page and, when the page has a note, opens the note.
 */
public class BookmarksNotesDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.show_bookmarks_and_notes);

		// The vector is read once here, and the adapter and the click listener both index this
		// same reference, so a tapped position names the page its row shows.
		final Vector<PageAttachments> pages = PDFController.getInstance().getNotesBookmarks();
		ListView list = new ListView(this);
		list.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				// A null vector counts as empty, so the list shows no rows.
				return pages == null ? 0 : pages.size();
			}

			@Override
			public Object getItem(int position) {
				return pages.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				PageAttachments page = pages.get(position);
				LinearLayout row = new LinearLayout(BookmarksNotesDialog.this);
				row.setPadding(8, 8, 8, 8);
				ImageView thumbnail = new ImageView(BookmarksNotesDialog.this);
				// A page without thumbnail bytes still gets the fixed 120x160 image slot below, so
				// the texts of all rows stay aligned.
				if (page.getThumbnail() != null) {
					thumbnail.setImageBitmap(BitmapFactory.decodeByteArray(page.getThumbnail(), 0, page.getThumbnail().length));
				}
				row.addView(thumbnail, new LinearLayout.LayoutParams(120, 160));
				TextView text = new TextView(BookmarksNotesDialog.this);
				text.setPadding(16, 0, 0, 0);
				// Example: page 5, bookmarked, with note "check", gives three lines: the page
				// label and 5, then the bookmark message, then the note title followed by ":
				// check".
				text.setText(getString(R.string.text_page) + " " + page.getPageNum()
						+ (page.isBookmarked() ? "\n" + getString(R.string.bookmarks_blocked_message) : "")
						+ (hasNote(page) ? "\n" + getString(R.string.note_title) + ": " + page.getNote() : ""));
				row.addView(text);
				return row;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PageAttachments page = pages.get(position);
				// The second argument tells the callback whether to open the note as well as go to
				// the page.
				PDFController.getInstance().getBookmarksNotesCallback().onBookmarksNotesItemSelected(page.getPageNum(), hasNote(page));
				finish();
			}
		});
		setContentView(list);
	}

	/**
	 * A note counts only when it is non-null and has at least one character, so an empty string
	 * reads as no note in both the row text and the click.
	 */
	private static boolean hasNote(PageAttachments page) {
		return page.getNote() != null && page.getNote().length() > 0;
	}
}
