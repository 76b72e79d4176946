/*
 * Drives the Events tab of a freshly started MainActivity. list waits until the tab's expandable
 * list has groups. open clicks one event row and returns the EventDetailFragment that its tab
 * stack then shows. page switches that detail to another page and returns every text on it. The
 * tests check how the events are grouped and ordered, what the detail pages show, and the intents
 * started for mail, call and sharing, which they read back from the activity's shadow.
 */
package de.ellazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import de.ellazo.fragments.EventDetailFragment;
import de.ellazo.outdoor.R;

/** The Events tab of the summer build, from the app's start on the stand-in event feed. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

	/** The Events tab's list once it has groups. */
	static ExpandableListView list(MainActivity a) throws Exception {
		// The list fills only after the events have been read, so the adapter is polled until it
		// exists and has at least one group. Without the wait, getGroupCount could see an empty
		// list.
		ExpandableListView l = TestApp.tab(a, 2).getView().findViewById(R.id.events_expandable_list);
		TestApp.waitFor(() -> l.getExpandableListAdapter() != null && l.getExpandableListAdapter().getGroupCount() > 0);
		return l;
	}

	/** Opens the event in the given row by clicking it in the list. */
	static EventDetailFragment open(MainActivity a, int group, int child) throws Exception {
		ExpandableListView l = list(a);
		// A child has a flat list position only while its group is expanded, so the group is
		// expanded before that position is computed.
		l.expandGroup(group);
		// The child view is built through the adapter, and the click goes to the child's flat
		// position. For example, group 2 child 0 sits at flat position 3 when groups 0 and 1 are
		// collapsed.
		l.performItemClick(l.getExpandableListAdapter().getChildView(group, child, false, null, l),
				l.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
		TestApp.idle();
		// The detail is pushed onto tab 2's stack, so the fragment that stack shows is the opened
		// event.
		return (EventDetailFragment) TestApp.shown(a.getAdapter().getItem(2));
	}

	/**
	 * Clicks one of the detail's page buttons and lets the main looper run. It then returns all
	 * texts of the detail view, which now shows that page.
	 */
	static String page(EventDetailFragment d, int button) {
		d.getView().findViewById(button).performClick();
		TestApp.idle();
		return TestApp.texts(d.getView());
	}

	@Test
	public void eventsTabGroupsTheEventsSortedByNextStartDay() throws Exception {
		ExpandableListAdapter ad = list(TestApp.start()).getExpandableListAdapter();
		// Each group contributes its title and the texts of its first child only.
		String rows = "";
		for (int g = 0; g < ad.getGroupCount(); g++)
			rows += ad.getGroup(g) + ": " + TestApp.texts(ad.getChildView(g, 0, true, null, null));
		// Groups come in order of the start day of their next event, not alphabetically.
		assertEquals("Skitouren: Lawinenkurs für Einsteiger\n16.01.2055\nWinter: Schneeschuhwanderung bei Vollmond\n22.01.2055\n"
				+ "Klettern: Grundkurs Klettern\n15.05.2055\nWandern: Geführte Sonnenaufgangstour\n03.07.2055\n", rows);
	}

	@Test
	public void eventDetailsShowDescriptionAndDatesOnTheirPages() throws Exception {
		EventDetailFragment d = open(TestApp.start(), 2, 0);
		// The event title appears twice at the top of the detail, before the "Infos" button text.
		assertTrue(TestApp.texts(d.getView()).startsWith("Grundkurs Klettern\nGrundkurs Klettern\nInfos"));
		// The description is HTML loaded with loadDataWithBaseURL, so it is read from the
		// WebView's shadow rather than from view texts.
		assertTrue(shadowOf((WebView) d.getView().findViewById(R.id.event_detail_description)).getLastLoadDataWithBaseURL().data
				.contains("Sichern, Knoten und Klettertechnik"));
		// Both dates of the course are listed, each with its free places and price, followed by
		// the phone numbers.
		assertTrue(page(d, R.id.event_detail_button_anmeldung).contains("Samstag, 15.05.2055\n bis \nSonntag, 16.05.2055\n6 freie Plätze\n189,00 €\n"
				+ "Grundkurs Klettern\nSamstag, 12.06.2055\n bis \nSonntag, 13.06.2055\n4 freie Plätze\n199,50 €\n"
				+ "Anmeldung und Informationen telefonisch unter:\n+49 30-1234567\noder\n+49 30-1234568\n"));
		assertFalse(d.getView().findViewById(R.id.event_detail_button_bilder).isEnabled());
	}

	@Test
	public void signUpByMailOrCall() throws Exception {
		MainActivity a = TestApp.start();
		EventDetailFragment d = open(a, 2, 0);
		page(d, R.id.event_detail_button_mehr);
		d.getView().findViewById(R.id.event_detail_mehr_email).performClick();
		// The mail intent arrives wrapped in another intent, as a chooser does, so the real one is
		// taken from EXTRA_INTENT.
		Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("info@booking.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Grundkurs Klettern", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		d.getView().findViewById(R.id.event_detail_mehr_anrufen).performClick();
		// The dialled URI drops the spaces and the hyphen of the first number shown on the page.
		assertEquals("tel:+49301234567", shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void shareByMailFacebookAndTwitter() throws Exception {
		MainActivity a = TestApp.start();
		EventDetailFragment d = open(a, 2, 0);
		page(d, R.id.event_detail_button_mehr);
		// Each round reopens the share dialog and picks item 0, 1 and 2 in turn.
		for (int item = 0; item < 3; item++) {
			d.getView().findViewById(R.id.event_detail_mehr_teilen).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
			TestApp.idle();
		}
		// The tweet text is the title plus the event link, URI-encoded into the intent URL.
		assertEquals("https://twitter.com/intent/tweet?text=" + Uri.encode("Grundkurs Klettern http://booking.example/event/801"),
				shadowOf(a).getNextStartedActivity().getDataString());
		// The mail share comes next, with the app name put before the title in the subject.
		Intent mail = shadowOf(a).getNextStartedActivity();
		assertEquals("EllaZo: Grundkurs Klettern", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).matches("(?s)Sichern, Knoten und Klettertechnik am Übungsfels. Ausrüstung wird gestellt.\\s+"
				+ "http://booking.example/event/801\n\nvia EllaZo Outdoor App\n.*"));
		// The toast may appear only after the share completes, so it is awaited rather than read
		// once.
		TestApp.waitFor(() -> "Event geteilt.".equals(ShadowToast.getTextOfLatestToast()));
	}
}
