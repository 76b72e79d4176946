/*
 * Shows the details of one event, found by the title passed in its arguments, as four pages in a
 * ViewFlipper: info, sign-up, more (share, e-mail, call) and an image gallery. A boolean resource
 * picks one of two modes. In winter mode, PopulateEventTemplateTask gathers the description,
 * dates, terms, partners and picture ids in the background, renders HTML templates into web views,
 * and only then attaches the tab listeners. In the other mode, onCreateView fills the description
 * and the start-date list at once. onClick switches pages and keeps the button looks in step
 * through changeButton, and the options menu sends its entries back to onClick. The gallery builds
 * its screens on first open, and PopulateGalleryTask loads bitmaps for screen indexes popped from
 * the shared imagesToLoad stack; onScreenSwitched restarts it when it is idle.
 */
package de.ellazo.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import de.marcreichelt.android.RealViewSwitcher;
import de.ellazo.MyApplication;
import de.ellazo.OAApi;
import de.ellazo.SSApi;
import de.ellazo.objects.Event;
import de.ellazo.objects.Partner;
import de.ellazo.objects.StartDay;
import de.ellazo.outdoor.R;
import de.ellazo.share.FacebookConnector;
import de.ellazo.share.TwitterConnector;
import de.ellazo.utils.Log;
import de.ellazo.utils.ProgressTimer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.Locale;
import java.util.Stack;
import java.util.TimerTask;

import net.sourceforge.jtpl.Template;

/**
 * Acts as the click listener for the four tab buttons and the three rows of the more page. It also
 * listens to the image switcher, so that each newly shown gallery screen is queued for loading.
 */
public class EventDetailFragment extends SherlockFragment implements View.OnClickListener, RealViewSwitcher.OnScreenSwitchListener {

	private LinearLayout linearLayout;
	private Event event;

	private SSApi api;
	/**
	 * Picture ids of the event, set by PopulateEventTemplateTask; the gallery builds one screen
	 * per entry. This list is not filled on the outdoor path.
	 */
	private ArrayList<String> eventImages;

	private TextView title;
	private WebView description;
	private LinearLayout descriptionBorder;
	private WebView infoAndDate;
	private LinearLayout infoAndDateBorder;
	private WebView termsAndConditions;
	private LinearLayout termsAndConditionBorder;
	private WebView partner;
	private LinearLayout partnerBorder;
	private WebView signUp;
	private LinearLayout signUpBorder;
	private RealViewSwitcher imageFlipper;
	private LinearLayout datesLayout;

	// outdoor tab
	private TextView datesTitle;
	private RelativeLayout signUpBorderOutdoor;

	// more tab
	private LinearLayout mehrTeilen;
	private LinearLayout mehrEmail;
	private LinearLayout mehrAnrufen;

	private ViewFlipper flipper;
	private Button bInfo;
	private Button bAnmeldung;
	private Button bMehr;
	private Button bBilder;
	private LinearLayout detailsTabHeader;
	private TextView tabTitle;

	/**
	 * onClick ignores the Bilder button while showImageButton is false. changeButton leaves the
	 * sign-up and image buttons alone while their flag is false, so their disabled grey text
	 * stays.
	 */
	private boolean showImageButton;
	private boolean showSignUpButton;

	/**
	 * Contact data parsed from the sign-up text on the first visit to the more page in winter
	 * mode. When it is empty, the e-mail and call rows fall back to fixed values.
	 */
	private String mail;
	private String phone;

	/**
	 * Screen indexes waiting to be loaded, shared by the UI thread (onClick, onScreenSwitched) and
	 * PopulateGalleryTask. Because it is a stack, the most recently shown screen is loaded first.
	 */
	private Stack<Integer> imagesToLoad;

	private PopulateGalleryTask galleryTask;

	private PopulateEventTemplateTask eventTemplateTask;
	private OAApi oaapi;
	/**
	 * Page link and raw description of the event, used to build the e-mail share text.
	 */
	private String url;
	private String eventDescription;

	/**
	 * Mode switch read once in onCreate. True selects the background template path; false selects
	 * the direct outdoor path.
	 */
	private boolean winter;
	/**
	 * Each flag is set after a successful load or parse, so later clicks reuse the result instead
	 * of fetching and parsing again.
	 */
	private boolean allreadyLoadedSignUp = false;
	private boolean allreadyLoadedPhone = false;
	
	/**
	 * Prefixes inserted in the outdoor description: imageUrl before relative src paths, linkUrl
	 * before relative href targets.
	 */
	private final String imageUrl = "http://media.example/images";
	private final String linkUrl = "http://booking.example";

	/**
	 * The title is the key used to look up the event in both modes. The cast means it must be a
	 * String at runtime.
	 */
	static EventDetailFragment newInstance(CharSequence title) {
		EventDetailFragment f = new EventDetailFragment();

		Bundle args = new Bundle();
		args.putString("title", (String) title);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.api = SSApi.instance();
		this.oaapi = OAApi.instance(this.getActivity());
		// Read from a resource, so the mode is fixed per build and stays the same for the
		// fragment's whole life.
		this.winter = MyApplication.getAppContext().getResources().getBoolean(R.bool.winter);
		// Needed so that onCreateOptionsMenu is called and the event-details menu appears.
		this.setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		linearLayout = (LinearLayout) inflater.inflate(R.layout.event_detail_layout, null);
		this.detailsTabHeader = (LinearLayout) linearLayout.findViewById(R.id.event_detail_tabheader);
		this.bInfo = (Button) linearLayout.findViewById(R.id.event_detail_button_info);
		this.bAnmeldung = (Button) linearLayout.findViewById(R.id.event_detail_button_anmeldung);
		this.bMehr = (Button) linearLayout.findViewById(R.id.event_detail_button_mehr);
		this.bBilder = (Button) linearLayout.findViewById(R.id.event_detail_button_bilder);

		this.flipper = (ViewFlipper) linearLayout.findViewById(R.id.event_detail_flipper);
		this.tabTitle = (TextView) linearLayout.findViewById(R.id.tab_title);

		this.title = (TextView) linearLayout.findViewById(R.id.event_detail_title);
		this.description = (WebView) linearLayout.findViewById(R.id.event_detail_description);
		this.descriptionBorder = (LinearLayout) linearLayout.findViewById(R.id.event_detail_border);

		this.infoAndDate = (WebView) linearLayout.findViewById(R.id.event_detail_infos_and_dates);
		// Single-column layout makes the web view fit its HTML to the view width instead of
		// needing horizontal scrolling.
		this.infoAndDate.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		this.infoAndDateBorder = (LinearLayout) linearLayout.findViewById(R.id.event_detail_border_infos_and_dates);

		this.termsAndConditions = (WebView) linearLayout.findViewById(R.id.event_detail_terms_and_condition);
		this.termsAndConditions.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		this.termsAndConditionBorder = (LinearLayout) linearLayout.findViewById(R.id.event_detail_border_terms_and_condition);

		this.partner = (WebView) linearLayout.findViewById(R.id.event_detail_partner);
		this.partnerBorder = (LinearLayout) linearLayout.findViewById(R.id.event_detail_border_partner);

		this.signUp = (WebView) linearLayout.findViewById(R.id.event_detail_signUp);
		this.signUpBorder = (LinearLayout) linearLayout.findViewById(R.id.event_detail_signUp_border);

		this.datesLayout = (LinearLayout) linearLayout.findViewById(R.id.event_detail_dates);

		this.datesTitle = (TextView) linearLayout.findViewById(R.id.event_detail_dates_title);
		this.imageFlipper = (RealViewSwitcher) linearLayout.findViewById(R.id.imageFlipper);

		this.mehrTeilen = (LinearLayout) linearLayout.findViewById(R.id.event_detail_mehr_teilen);
		this.mehrTeilen.setOnClickListener(this);
		this.mehrEmail = (LinearLayout) linearLayout.findViewById(R.id.event_detail_mehr_email);
		this.mehrEmail.setOnClickListener(this);
		this.mehrAnrufen = (LinearLayout) linearLayout.findViewById(R.id.event_detail_mehr_anrufen);
		this.mehrAnrufen.setOnClickListener(this);

		this.signUpBorderOutdoor = (RelativeLayout) linearLayout.findViewById(R.id.event_detail_signup_outdoor);

		String title = this.getArguments().getString("title");
		this.tabTitle.setText(title);

		// In winter mode nothing is filled here. The task loads the content and attaches the tab
		// listeners in its onPostExecute, so the tabs do not react until loading ends.
		if (winter) {
			this.eventTemplateTask = new PopulateEventTemplateTask();
			eventTemplateTask.executeWrapped();
		} else {
			if (title != null) {

				this.tabTitle.setText(title);
				this.title.setText(title);
				// On this path the lookup runs on the calling UI thread, inside onCreateView.
				this.event = api.receiveEventWithTitle(title);

				if (event != null) {
					url = event.getURL();
					eventDescription = event.getDescription();
					// Rewrites relative paths in a copy of the description. The web view is loaded
					// with an empty base URL, so only absolute links can resolve.
					StringBuffer sb = new StringBuffer(event.getDescription());
					for (int i = 0; i < sb.length(); i++) {
						// Each pass finds the next "src" and skips the 5 characters of src="
						// before inserting. For <img src="/a.jpg">, the text becomes src=" +
						// imageUrl + /a.jpg". A match with five or fewer characters after it is
						// left unchanged.
						i = sb.indexOf("src", i);
						if (i == -1)
							break;
						if (i + 5 < sb.length()) {
							i += 5;
							sb.insert(i, imageUrl);
						}
					}
					for (int i = 0; i < sb.length(); i++) {
						// For each href, the first 20 characters from the match are checked. Only
						// when they contain no http are the 6 characters of href=" skipped and
						// linkUrl inserted, so href="/book" becomes href=" + linkUrl + /book". A
						// match with 20 or fewer characters after it is left unchanged.
						i = sb.indexOf("href", i);
						if (i == -1)
							break;
						if (i + 20 < sb.length()) {
							String text = sb.substring(i, i + 20);
							// only relative links get the base url
							if (!text.contains("http"))
								if (i + 6 < sb.length()) {
									i += 6;
									sb.insert(i, linkUrl);
								}
						}
					}
					this.description.loadDataWithBaseURL("", sb.toString(), "text/html", "utf-8", "");

					this.datesTitle.setText(title);
					// One event_date row is inflated per start day. The name and end-date lines
					// stay hidden unless the start day has data for them. With no start days, the
					// title text carries a no-dates notice instead.
					ArrayList<StartDay> startDays = event.getStartDays();

					if (startDays != null && startDays.size() > 0)
						for (StartDay sd : startDays) {
							View v = inflater.inflate(R.layout.event_date, null);

							TextView tv;

							tv = (TextView) v.findViewById(R.id.event_date_title);
							if (sd.getStartday_eventname() != null && !sd.getStartday_eventname().equals("")) {
								tv.setText(sd.getStartday_eventname());
								tv.setVisibility(View.VISIBLE);
							}

							tv = (TextView) v.findViewById(R.id.event_date_start);
							tv.setText(sd.getWeekdayStart() + ", " + api.changeDate(sd.getStartday_startday_iso()));
							tv = (TextView) v.findViewById(R.id.event_date_end);
							if (sd.getWeekdayEnd() != null) {
								tv.setText(sd.getWeekdayEnd() + ", " + api.changeDate(sd.getStartday_endday_iso()));
								tv.setVisibility(View.VISIBLE);
								((TextView) v.findViewById(R.id.event_date_ende)).setVisibility(View.VISIBLE);
							}

							tv = (TextView) v.findViewById(R.id.event_date_free);
							// Fewer than 100 places is shown as a count, so 12 gives "12 freie
							// Plätze". Any value of 100 or more is shown as no participant limit.
							if (sd.getStartday_available() < 100)
								tv.setText(sd.getStartday_available() + " freie Pl\u00E4tze");
							else
								tv.setText("Keine Teilnehmerbeschr\u00E4nkung");

							tv = (TextView) v.findViewById(R.id.event_date_price);
							// Two decimals with a comma, so 49.90 is shown as "49,90 €".
							tv.setText(String.format(Locale.GERMANY, "%.2f", sd.getStartday_price_gross()) + " \u20AC");

							datesLayout.addView(v);
						}
					else
						datesTitle.setText(title + "\n" + "\n" + "Es sind zur Zeit keine Termine vorhanden." + "\n");
				}
				// Once a title is present, this path shows the description and the outdoor sign-up
				// block. The image tab is disabled because no picture ids are loaded here.
				this.descriptionBorder.setVisibility(View.VISIBLE);
				this.signUpBorderOutdoor.setVisibility(View.VISIBLE);

				this.bBilder.setEnabled(false);
				this.bBilder.setTextColor(getResources().getColor(R.color.mittel_grau));
				this.showImageButton = false;
				this.showSignUpButton = true;
			}
			// On this path the listeners are attached at once. The winter path attaches them in
			// PopulateEventTemplateTask.onPostExecute.
			this.bInfo.setOnClickListener(this);
			this.bAnmeldung.setOnClickListener(this);
			this.bMehr.setOnClickListener(this);
			this.bBilder.setOnClickListener(this);
		}

		return linearLayout;
	}

	@Override
	public void onClick(View v) {
		// Flipper children are 0 info, 1 sign-up, 2 more and 3 images. Each branch shows its page,
		// colours its own button orange with white text, and lets changeButton reset the others.
		if (v == this.bInfo) {

			this.flipper.setDisplayedChild(0);
			this.detailsTabHeader.setBackgroundResource(R.color.semi_transparent);
			this.bInfo.setBackgroundResource(R.drawable.button_orange);
			this.bInfo.setTextColor(Color.WHITE);
			this.changeButton(bInfo);
		} else if (v == this.bAnmeldung) {
			if (winter) {
				// The winter sign-up page is built once. The first click renders the asset
				// template with the event's sign-up text; later clicks only switch to it.
				if (allreadyLoadedSignUp) {
					this.flipper.setDisplayedChild(1);
					this.detailsTabHeader.setBackgroundResource(R.color.semi_transparent);
					this.bAnmeldung.setBackgroundResource(R.drawable.button_orange);
					this.bAnmeldung.setTextColor(Color.WHITE);
					this.changeButton(bAnmeldung);
					this.signUpBorder.setVisibility(View.VISIBLE);
				} else if (this.event != null) {
					try {
						Template template = new Template(new InputStreamReader(getActivity().getAssets().open("eventDetailSignUp.html")));
						String current = api.getSignUp(event.getId());
						// With no sign-up text, the click does nothing and the current page stays
						// in view.
						if (current == null || current.equals(""))
							return;
						template.assign("signUp", current);
						this.signUp.loadData(template.out(), "text/html", "utf-8");

						this.flipper.setDisplayedChild(1);
						this.bAnmeldung.setBackgroundResource(R.drawable.button_orange);
						this.bAnmeldung.setTextColor(Color.WHITE);
						this.changeButton(bAnmeldung);
						this.signUpBorder.setVisibility(View.VISIBLE);
						allreadyLoadedSignUp = true;
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			} else {
				this.flipper.setDisplayedChild(1);
				this.bAnmeldung.setBackgroundResource(R.drawable.button_orange);
				this.bAnmeldung.setTextColor(Color.WHITE);
				this.changeButton(bAnmeldung);

				// The outdoor sign-up page shows two fixed numbers as tel: links made from HTML.
				TextView phoneNumber = (TextView) linearLayout.findViewById(R.id.event_detail_anmeldung_5);
				phoneNumber.setText(Html.fromHtml("<a href=tel:0049301234567>+49 30-1234567</a>"));
				phoneNumber = (TextView) linearLayout.findViewById(R.id.event_detail_anmeldung_7);
				phoneNumber.setText(Html.fromHtml("<a href=tel:0049301234568>+49 30-1234568</a>"));
			}
		} else if (v == this.bMehr) {
			// On the first visit in winter mode, the sign-up text is searched for a phone number
			// and an e-mail address for the call and e-mail rows.
			if (winter && !allreadyLoadedPhone && this.event != null) {
				String current = api.getSignUp(event.getId());
				if (current != null && !current.equals("")) {

					StringBuffer sb = new StringBuffer(current);

					// Takes the run of digits, spaces, parentheses, + and - straight after the
					// 8-character label Telefon:. For "Telefon: +49 (30) 123-45<br>", the run
					// stops at < and trims to "+49 (30) 123-45".
					int i = sb.indexOf("Telefon:", 0);

					if (i != -1) {
						i += 8;
						StringBuffer result = new StringBuffer();
						for (int j = i; j < sb.length(); j++) {
							char c = sb.charAt(j);
							if (Character.isDigit(c) || c == ' ' || c == '(' || c == ')' || c == '+' || c == '-')
								result.append(c);
							else
								break;
						}
						phone = result.toString();
						phone = phone.trim();
						Log.d(getClass(), phone);
					}

					i = sb.indexOf("mailto:");

					if (i != -1) {
						i += 7;
						StringBuffer result = new StringBuffer();
						for (int j = i; j < sb.length(); j++) {
							char c = sb.charAt(j);
							if (c == '"' || c == '?')
								break;
							else
								result.append(c);
						}
						mail = result.toString();
						mail = mail.trim();
						Log.d(getClass(), mail);
						allreadyLoadedPhone = true;
					}
				} else {
					// With no sign-up text there is no contact data, so the e-mail and call rows
					// are hidden.
					mehrEmail.setVisibility(View.GONE);
					mehrAnrufen.setVisibility(View.GONE);
				}
			}
			this.flipper.setDisplayedChild(2);
			this.detailsTabHeader.setBackgroundResource(R.color.semi_transparent);
			this.bMehr.setBackgroundResource(R.drawable.button_orange);
			this.bMehr.setTextColor(Color.WHITE);
			this.changeButton(bMehr);
		} else if (v == this.bBilder && this.showImageButton) {
			// The gallery is built on the first open only, while the switcher has no children.
			// Later opens just switch to page 3.
			if (this.imageFlipper.getChildCount() == 0 && this.event != null) {
				this.flipper.setDisplayedChild(3);
				this.detailsTabHeader.setBackgroundResource(R.color.schwarz);
				this.bBilder.setBackgroundResource(R.drawable.button_orange);
				this.bBilder.setTextColor(Color.WHITE);
				this.changeButton(bBilder);

				this.imagesToLoad = new Stack<Integer>();
				// create widgets
				for (int i = 0; i < eventImages.size(); i++) {
					View tmp = LayoutInflater.from(this.getActivity()).inflate(R.layout.image_flipper_item, null);
					tmp.setTag(false);

					TextView title = (TextView) tmp.findViewById(R.id.imageViewDescription);
					ImageView imageView = (ImageView) tmp.findViewById(R.id.imageViewImageFlipper);

					String id = eventImages.get(i);

					imageView.setTag(id);

					String imgTitle = "";
					String author = "";
					// The caption ends with the position, so the second of five images shows
					// (2/5).
					title.setText(imgTitle + author + " (" + (i + 1) + "/" + this.eventImages.size() + ")");
					imageFlipper.addView(tmp);
				}

				imageFlipper.setOnScreenSwitchListener(this);
				// Queues the first screen and starts the loader. Further screens are queued by
				// onScreenSwitched as the user swipes.
				imagesToLoad.push(0);
				this.galleryTask = new PopulateGalleryTask();
				galleryTask.execute();
			} else {
				this.flipper.setDisplayedChild(3);
				this.detailsTabHeader.setBackgroundResource(R.color.schwarz);
				this.bBilder.setBackgroundResource(R.drawable.button_orange);
				this.bBilder.setTextColor(Color.WHITE);
				this.changeButton(bBilder);
			}
		} else if (v == mehrEmail) {
			// Uses the address parsed on the more page when there is one, otherwise a fixed
			// address. The subject is the event title in both cases.
			if (this.winter && mail != null && !mail.equals("")) {
				Intent i = new Intent(Intent.ACTION_SEND);
				String[] empfaenger = { mail };
				i.putExtra(Intent.EXTRA_EMAIL, empfaenger);
				i.putExtra(Intent.EXTRA_SUBJECT, event.getTitle());
				i.setType("message/rfc822");

				startActivity(Intent.createChooser(i, "E-Mail schreiben via"));
			} else {
				Intent i = new Intent(Intent.ACTION_SEND);
				String[] empfaenger = { "info@booking.example" };
				i.putExtra(Intent.EXTRA_EMAIL, empfaenger);
				i.putExtra(Intent.EXTRA_SUBJECT, event.getTitle());
				i.setType("message/rfc822");

				startActivity(Intent.createChooser(i, "E-Mail schreiben via"));
			}

		} else if (v == mehrAnrufen) {
			Intent i = new Intent(Intent.ACTION_DIAL);
			// Opens the dialer with the number filled in, without placing the call. It uses the
			// parsed number in winter mode, otherwise a fixed number.
			if (this.winter && phone != null && !phone.equals(""))
				i.setData(Uri.parse("tel:" + phone));
			else
				i.setData(Uri.parse("tel:+49301234567"));
			startActivity(i);
		} else if (v == mehrTeilen) {

			final CharSequence[] items = { "via E-Mail", "via Facebook", "via Twitter" };
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Event weiterempfehlen ...");
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					switch (item) {
					case 0:
						final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("plain/text");

						String title = event.getTitle();
						// The subject keeps at most the first 60 characters of the title.
						if (title.length() > 60)
							title = title.substring(0, 60);
						intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "EllaZo: " + title);

						String link = url;
						String longText = eventDescription == null ? "" : eventDescription;

						// Html.fromHtml removes the markup, so the mail body is plain text. The
						// event link follows, then a store link built from this app's package
						// name, with wording that depends on the mode.
						Spanned span = Html.fromHtml(longText);
						longText = new SpannableString(span).toString();
						longText += "\n\n" + link;

						Log.d(getClass(), longText);

						if (winter)
							longText += "\n\n" + "via EllaZo Wintersport App" + "\n" + String.format("http://play.google.com/store/apps/details?id=%s", getActivity().getPackageName());
						else
							longText += "\n\n" + "via EllaZo Outdoor App" + "\n" + String.format("http://play.google.com/store/apps/details?id=%s", getActivity().getPackageName());

						intent.putExtra(android.content.Intent.EXTRA_TEXT, longText);

						getActivity().startActivity(intent);
						break;
					case 1:
						// The Facebook and Twitter entries pass the whole event to their
						// connectors, which do the posting.
						FacebookConnector fbConnector = new FacebookConnector(getActivity(), getActivity(), new String[] { "publish_stream" });
						fbConnector.postEventOnWall(event);
						break;
					case 2:
						TwitterConnector tConnector = new TwitterConnector(getActivity());
						tConnector.postEventOnWall(event);
						break;
					}
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Changes model of buttons
	 * 
	 * @param b
	 *            Which button is pressed
	 */
	private void changeButton(Button b) {
		// Resets every tab button except b to white with orange text. The sign-up and image
		// buttons are reset only while their show flags are true.
		if (b != this.bInfo) {
			this.bInfo.setBackgroundResource(R.drawable.button_white);
			this.bInfo.setTextColor(getResources().getColor(R.color.orange));
		}
		if (b != this.bAnmeldung && this.showSignUpButton) {
			this.bAnmeldung.setBackgroundResource(R.drawable.button_white);
			this.bAnmeldung.setTextColor(getResources().getColor(R.color.orange));
		}
		if (b != this.bMehr) {
			this.bMehr.setBackgroundResource(R.drawable.button_white);
			this.bMehr.setTextColor(getResources().getColor(R.color.orange));
		}
		if (b != this.bBilder && this.showImageButton) {
			this.bBilder.setBackgroundResource(R.drawable.button_white);
			this.bBilder.setTextColor(getResources().getColor(R.color.orange));
		}
	}

	public void onScreenSwitched(int screen) {

		// Queues the shown screen only if its tag marks it as not loaded. The loader cancels
		// itself when the stack runs empty, so a cancelled task is replaced by a new one; a
		// running task simply finds the new index on the stack.
		RelativeLayout tmp = (RelativeLayout) this.imageFlipper.getChildAt(screen);
		if (tmp != null && !(Boolean) tmp.getTag()) {
			this.imagesToLoad.push(screen);
			if (this.galleryTask.isCancelled()) {
				this.galleryTask = new PopulateGalleryTask();
				this.galleryTask.execute();
			}
		}
	}

	/**
	 * Manage orientation changes
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (this.imageFlipper != null) {
			// Returns the image switcher to its first screen on each configuration change.
			this.imageFlipper.setCurrentScreen(0);
		}

		// Landscape hides the tab header and removes the flipper's top margin. Portrait shows the
		// header again with a top margin of 70 pixels, since layout params are given in pixels.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

			this.detailsTabHeader.setVisibility(View.GONE);

			LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			lparams.topMargin = 0;
			this.flipper.setLayoutParams(lparams);

		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

			this.detailsTabHeader.setVisibility(View.VISIBLE);

			LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			lparams.topMargin = 70;
			this.flipper.setLayoutParams(lparams);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.eventdetailsfragment_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Hides the overflow entry when none of its sub-items are visible.
		MenuItem overflowItem = menu.findItem(R.id.eventdetails_submenu_mehr);

		if (overflowItem != null && overflowItem.hasSubMenu()) {
			SubMenu subMenu = overflowItem.getSubMenu();
			overflowItem.setVisible(subMenu.hasVisibleItems());
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {

		if (menuItem.getItemId() == R.id.eventdetails_submenu_mehr) {

			// Moves the check mark to the entry for the page in view. All marks are stripped
			// first. Children 0 and 1 then mark sub-items 0 and 1, while child 2 (the more page)
			// marks sub-item 3 and child 3 (the image page) marks sub-item 2.
			int j = flipper.getDisplayedChild();

			for (int i = 0; i < menuItem.getSubMenu().size(); i++) {

				MenuItem item = menuItem.getSubMenu().getItem(i);
				item.setTitle(item.getTitle().toString().replace(" \u2713", ""));
			}

			switch (j) {
			case 0:
				MenuItem item = menuItem.getSubMenu().getItem(j);
				item.setTitle(item.getTitle().toString().concat(" \u2713"));
				break;
			case 1:
				item = menuItem.getSubMenu().getItem(j);
				item.setTitle(item.getTitle().toString().concat(" \u2713"));
				break;
			case 2:
				item = menuItem.getSubMenu().getItem(3);
				item.setTitle(item.getTitle().toString().concat(" \u2713"));
				break;
			case 3:
				item = menuItem.getSubMenu().getItem(2);
				item.setTitle(item.getTitle().toString().concat(" \u2713"));
				break;
			}
		}

		// Menu entries call the same handlers as the tab buttons, so both routes behave the same.
		if (menuItem.getItemId() == R.id.eventdetails_menu_infos) {
			this.onClick(this.bInfo);
		} else if (menuItem.getItemId() == R.id.eventdetails_menu_sign) {
			this.onClick(this.bAnmeldung);
		} else if (menuItem.getItemId() == R.id.eventdetails_menu_images) {
			this.onClick(this.bBilder);
		} else if (menuItem.getItemId() == R.id.eventdetails_menu_more) {
			this.onClick(this.bMehr);
		}

		return super.onOptionsItemSelected(menuItem);
	}

	/**
	 * This task is for the image gallery. It loads the images in the background. If an image is not there for a screen and this screen is shown, it is loaded next. Depending on the current screen, some memory is released, while other images are kept.
	 */
	public class PopulateGalleryTask extends AsyncTask<Object, Object, Drawable> {

		/**
		 * Loops until cancelled, popping screen indexes. An empty stack ends the loop when the
		 * task cancels itself, and onScreenSwitched starts a new task when needed.
		 */
		@Override
		protected Drawable doInBackground(Object... params) {

			// The requested bitmap size is the display size minus the tab title height.
			int width = getResources().getDisplayMetrics().widthPixels;
			int height = getResources().getDisplayMetrics().heightPixels;

			height -= (tabTitle.getHeight());

			while (isCancelled() != true) {
				try {
					int currentScreen = imagesToLoad.pop();

					RelativeLayout currentParent = (RelativeLayout) imageFlipper.getChildAt(currentScreen);

					int flipperScreen = imageFlipper.getCurrentScreen();

					// Skips indexes already loaded or outside the child range. The same screen may
					// be on the stack more than once.
					if (currentParent != null && !(Boolean) currentParent.getTag()) {

						// Relies on the image_flipper_item layout: its first child is a
						// FrameLayout holding the ImageView at index 0 and the ProgressBar at
						// index 1.
						ImageView currentImageView = (ImageView) ((FrameLayout) currentParent.getChildAt(0)).getChildAt(0);
						String id = (String) currentImageView.getTag();

						ProgressBar currentProgressBar = (ProgressBar) ((FrameLayout) currentParent.getChildAt(0)).getChildAt(1);

						Bitmap bmp;
						// Tries the cache first, then the web, and caches any web result. It
						// retries until a bitmap exists, the user has moved to another screen, or
						// the task is cancelled, so a failing screen is dropped once it is out of
						// view.
						do {
							try {
								bmp = oaapi.receiveCachedBitmap(id, true);
								if (bmp == null)
									throw new IOException();
							} catch (IOException e) {
								bmp = oaapi.receiveBitmapWithIdFromWeb_safeSkiresort(id, width, height, false);
								if (bmp != null) {
									oaapi.cacheDrawableOrBitmap(bmp, id, true);
								}
							}
							flipperScreen = imageFlipper.getCurrentScreen();
						} while (!(bmp != null || currentScreen != flipperScreen || isCancelled() == true));

						// Views are changed only in onProgressUpdate, which runs on the UI thread.
						if (bmp != null)
							publishProgress(currentParent, currentImageView, currentProgressBar, bmp);
					}

				} catch (EmptyStackException ex) {
					try {
						// Cancelling makes isCancelled() return true, so the continue leaves the
						// while loop.
						cancel(true);
					} catch (Exception e) {
						Log.d(getClass(), "PopulateGalleryTask: imageLoaderThread canceled");
					}
					continue;
				}
			}
			return null;
		}

		/**
		 * Marks the screen as loaded, shows the bitmap and hides its spinner, then frees screens
		 * far from the one in view.
		 */
		@Override
		protected void onProgressUpdate(Object... update) {
			((View) update[0]).setTag(true);

			ImageView currentImageView = (ImageView) update[1];
			ProgressBar currentProgressBar = (ProgressBar) update[2];
			currentImageView.setImageBitmap((Bitmap) update[3]);

			currentProgressBar.setVisibility(View.GONE);

			releaseDrawables();
		}

		/**
		 * Keeps bitmaps for at most three screens: screens 0 to 2 on the first screen, the final
		 * three on the last screen, and elsewhere the current screen and its two neighbours. With
		 * 10 screens and screen 5 in view, screens 4 to 6 keep their images. Freed screens get
		 * their spinner back and tag false, so they load again when shown.
		 */
		private void releaseDrawables() {
			if (imageFlipper.getChildCount() > 3) {
				int currentScreen = imageFlipper.getCurrentScreen();

				if (currentScreen == 0) {
					for (int i = 3; i < imageFlipper.getChildCount(); i++) {
						RelativeLayout parentTmp = (RelativeLayout) imageFlipper.getChildAt(i);

						if (parentTmp != null && (Boolean) parentTmp.getTag()) {
							ImageView imageView = (ImageView) ((FrameLayout) parentTmp.getChildAt(0)).getChildAt(0);
							ProgressBar progressBar = (ProgressBar) ((FrameLayout) parentTmp.getChildAt(0)).getChildAt(1);

							imageView.getDrawable().setCallback(null); // to avoid memory leak
							imageView.setImageDrawable(null);

							progressBar.setVisibility(View.VISIBLE);
							parentTmp.setTag(false);
						}
					}
					return;
				}

				if (currentScreen == imageFlipper.getChildCount() - 1) {
					// With n screens and the last one shown, indexes n-4 down to 0 are freed,
					// which keeps n-3 to n-1.
					for (int i = imageFlipper.getChildCount() - 4; i >= 0; i--) {
						RelativeLayout parentTmp = (RelativeLayout) imageFlipper.getChildAt(i);

						if (parentTmp != null && (Boolean) parentTmp.getTag()) {
							ImageView imageView = (ImageView) ((FrameLayout) parentTmp.getChildAt(0)).getChildAt(0);
							ProgressBar progressBar = (ProgressBar) ((FrameLayout) parentTmp.getChildAt(0)).getChildAt(1);

							imageView.getDrawable().setCallback(null); // to avoid memory leak
							imageView.setImageDrawable(null);

							progressBar.setVisibility(View.VISIBLE);
							parentTmp.setTag(false);
						}
					}
				} else {
					for (int i = 0; i < imageFlipper.getChildCount(); i++) {
						if (i == currentScreen || i == currentScreen - 1 || i == currentScreen + 1)
							continue;

						RelativeLayout parentTmp = (RelativeLayout) imageFlipper.getChildAt(i);

						if (parentTmp != null && (Boolean) parentTmp.getTag()) {
							ImageView imageView = (ImageView) ((FrameLayout) parentTmp.getChildAt(0)).getChildAt(0);
							ProgressBar progressBar = (ProgressBar) ((FrameLayout) parentTmp.getChildAt(0)).getChildAt(1);

							imageView.getDrawable().setCallback(null); // to avoid memory leak
							imageView.setImageDrawable(null);

							progressBar.setVisibility(View.VISIBLE);
							parentTmp.setTag(false);
						}
					}
				}
			}
		}
	}

	/**
	 * Winter-mode loader. It gathers event content off the UI thread and renders four HTML
	 * templates. On completion it enables the tabs that have data and shows only the sections with
	 * content.
	 */
	public class PopulateEventTemplateTask extends AsyncTask<Object, Object, Object> {

		protected File cacheDir;

		protected ProgressDialog progressDialog;
		protected ProgressTimer progressTimer;
		private boolean showProgressDialog;
		/**
		 * Each flag is set in doInBackground when its section has content, then read on the UI
		 * thread to fill its web view and show its border.
		 */
		private boolean shouldShowDescripton = false;
		private boolean shouldShowInfoAndDate = false;
		private boolean shouldShowTermsAndCondition = false;
		private boolean shouldShowPartner = false;
		/**
		 * Wrap each partner picture URL in an img tag 150px wide, followed by two line breaks.
		 */
		private final String partnerStart = "<img src=\"";
		private final String partnerEnd = "\" width=\"150px\" align=\"middle\"  /><br /><br />";
		

		@SuppressLint("NewApi")
		public void executeWrapped(Object... params) {
			// From API 11, AsyncTask runs tasks one after another by default. The thread-pool
			// executor lets this task run alongside others.
			if (Build.VERSION.SDK_INT >= 11) {
				// honeycomb
				this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
			} else {
				// before honeycomb
				this.execute(params);
			}
		}

		@Override
		protected void onPreExecute() {
			// Base directory for the web views: a folder on external storage when it is mounted,
			// otherwise the app's cache directory. It is created if missing.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				cacheDir = new File(android.os.Environment.getExternalStorageDirectory(), "AlpRegio");
			} else {
				cacheDir = getActivity().getCacheDir();
			}

			if (!cacheDir.exists()) {
				cacheDir.mkdirs();
			}

			// When enabled, the dialog appears only if loading takes longer than 400 ms. The
			// posted runnable shows it only if the timer was not cancelled in the meantime. It
			// checks this under the same lock that onPostExecute and onCancelled hold while
			// cancelling.
			if (showProgressDialog) {
				// initialize a timer to show progress dialog after 400ms
				progressTimer = new ProgressTimer();
				progressTimer.schedule(new TimerTask() {

					public void run() {
						getActivity().runOnUiThread(new Runnable() {

							public void run() {

								synchronized (progressTimer) {
									if (!progressTimer.isCancelled()) {
										progressDialog = ProgressDialog.show(getActivity(), "", " Wird geladen ... ", true, true, new DialogInterface.OnCancelListener() {
											public void onCancel(DialogInterface arg0) {
												arg0.dismiss();
												// Cancelling the progress dialog leaves the screen
												// through the activity's back handling.
												getActivity().onBackPressed();
											}
										});
									}
								}
							}
						});
					}
				}, 400);
			}
		}

		@Override
		protected Object doInBackground(Object... arg0) {
			try {
				String s = getArguments().getString("title");

				Template descriptionTemplate = new Template(new InputStreamReader(getActivity().getAssets().open("eventDetailTemplate.html")));
				Template infoAndDateTemplate = new Template(new InputStreamReader(getActivity().getAssets().open("eventDetailInfoAndDates.html")));
				Template termsTemplate = new Template(new InputStreamReader(getActivity().getAssets().open("eventDetailTermsAndConditions.html")));
				Template partnerTemplate = new Template(new InputStreamReader(getActivity().getAssets().open("eventDetailPartner.html")));
				// Sets the fragment's event field from the worker thread; onClick and
				// onPostExecute read it later.
				event = api.receiveEventWithTitle(s);
				if (event != null) {

					// url and eventDescription feed the share-by-mail text, the event the Facebook and Twitter posts.
					Event e = api.getFirstDescription(event.getId());

					url = e.getURL();
					eventDescription = e.getDescription();
					event.setURL(url);
					event.setDescription(eventDescription);

					String description = e.getDescription();
					if (description != null) {
						descriptionTemplate.assign("description", description);
						Log.i(getClass(), description);
					}

					String image = e.getImage();
					if (image != null) {
						descriptionTemplate.assign("primaryImage", image);
					}

					// An empty description keeps the description section hidden.
					if (description != null && !description.equals(""))
						shouldShowDescripton = true;

					// append all info and dates
					ArrayList<String> infos = api.getInfosAndDates(event.getId());
					// Concatenates all entries without separators. An empty list, or one holding
					// only empty strings, leaves the section hidden.
					String total = "";
					for (int i = 0; i < infos.size(); i++) {
						String info = infos.get(i);
						total = total.concat(info);
					}
					if (total != null && !total.equals("")) {
						Log.d(getClass(), total);
						shouldShowInfoAndDate = true;
						infoAndDateTemplate.assign("infoAndDate", total);
					}

					// append all terms and conditions
					infos = api.getTermsAndConditions(event.getId());
					total = "";
					for (int i = 0; i < infos.size(); i++) {
						String info = infos.get(i);
						total = total.concat(info);
					}
					if (total != null && !total.equals("")) {
						Log.d(getClass(), total);
						shouldShowTermsAndCondition = true;
						termsTemplate.assign("termsAndConditions", total);
					}

					// append all partner
					ArrayList<Partner> partnerList = api.getPartners(event.getId());
					total = "";
					for (Partner p : partnerList) {
						String current = p.getPicture();
						total = total.concat(partnerStart + current + partnerEnd);
					}
					if (total != null && !total.equals("")) {
						shouldShowPartner = true;
						partnerTemplate.assign("partner", total);
					}

					// Read by onPostExecute to enable the image tab, and by onClick to build the
					// gallery.
					eventImages = api.getPictures(event.getId());

					// Hands the four filled templates to onProgressUpdate for loading on the UI
					// thread. Nothing is published when no event matches the title.
					publishProgress(descriptionTemplate, infoAndDateTemplate, termsTemplate, partnerTemplate);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Object... update) {
			// The base URL points into cacheDir, so relative paths in the HTML resolve against
			// that directory.
			if (shouldShowDescripton)
				description.loadDataWithBaseURL("file:///" + cacheDir + File.separator, ((Template) update[0]).out(), "text/html", "utf-8", "");
			if (shouldShowInfoAndDate)
				infoAndDate.loadDataWithBaseURL("file:///" + cacheDir + File.separator, ((Template) update[1]).out(), "text/html", "utf-8", "");
			if (shouldShowTermsAndCondition)
				termsAndConditions.loadDataWithBaseURL("file:///" + cacheDir + File.separator, ((Template) update[2]).out(), "text/html", "utf-8", "");
			if (shouldShowPartner)
				partner.loadDataWithBaseURL("file:///" + cacheDir + File.separator, ((Template) update[3]).out(), "text/html", "utf-8", "");
		}

		/**
		 * Closes any progress dialog, then shows a connection error whose button navigates back.
		 * All of this is skipped while the activity is finishing.
		 */
		protected void onCancelled() {
			// Only if Activity is running
			if (!getActivity().isFinishing()) {
				synchronized (progressTimer) {
					progressTimer.cancel();
					if (this.progressDialog != null && this.progressDialog.isShowing()) {
						this.progressDialog.dismiss();
					}
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("Verbindungsfehler").setMessage("Die Daten konnten nicht geladen werden. Bitte \u00FCberpr\u00FCfen Sie Ihre Internetverbindung.").setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						getActivity().onBackPressed();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			// After a normal run, the timer is stopped first so that a late timer cannot open the
			// dialog, and any visible dialog is closed.
			if (isCancelled()) {
				onCancelled();
			} else {
				if (progressTimer != null)
					synchronized (progressTimer) {
						progressTimer.cancel();

						if (this.progressDialog != null && this.progressDialog.isShowing()) {
							this.progressDialog.dismiss();
						}
					}

				// The sign-up tab is enabled only when the event has a non-empty next winter start
				// day.
				if (event != null) {
					if (event.getNextStartDayWinter() != null && !event.getNextStartDayWinter().equals("")) {
						showSignUpButton = true;
						bAnmeldung.setEnabled(true);
						bAnmeldung.setTextColor(getResources().getColor(R.color.orange));
					} else {
						showSignUpButton = false;
						bAnmeldung.setEnabled(false);
						bAnmeldung.setTextColor(getResources().getColor(R.color.mittel_grau));
					}
				}

				if (eventImages == null || eventImages.size() == 0) {
					showImageButton = false;
					bBilder.setEnabled(false);
					bBilder.setTextColor(getResources().getColor(R.color.mittel_grau));
				} else {
					showImageButton = true;
					bBilder.setEnabled(true);
					bBilder.setTextColor(getResources().getColor(R.color.orange));
				}

				if (shouldShowDescripton) {
					descriptionBorder.setVisibility(View.VISIBLE);
				} else {
					descriptionBorder.setVisibility(View.GONE);
				}

				if (shouldShowInfoAndDate) {
					infoAndDateBorder.setVisibility(View.VISIBLE);
				} else {
					infoAndDateBorder.setVisibility(View.GONE);
				}
				if (shouldShowTermsAndCondition) {
					termsAndConditionBorder.setVisibility(View.VISIBLE);
				} else {
					termsAndConditionBorder.setVisibility(View.GONE);
				}
				if (shouldShowPartner) {
					partnerBorder.setVisibility(View.VISIBLE);
				} else {
					partnerBorder.setVisibility(View.GONE);
				}

				// In winter mode the tab listeners are attached only here, so clicks made before
				// loading ends have no effect.
				bInfo.setOnClickListener(EventDetailFragment.this);
				bAnmeldung.setOnClickListener(EventDetailFragment.this);
				bMehr.setOnClickListener(EventDetailFragment.this);
				bBilder.setOnClickListener(EventDetailFragment.this);
			}
		}
	}

}
