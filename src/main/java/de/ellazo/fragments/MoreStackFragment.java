/*
 * Hosts the more tab as a navigation stack of child fragments. onCreate puts the menu fragment
 * into the container once. addFragmentToStack replaces the container content and pushes onto the
 * child back stack, so Back returns one step at a time. The nested menu builds its rows from the
 * navigationItems resource array plus two fixed entries. A click either pushes a fragment onto the
 * parent's stack, opens an activity or shows a share dialog.
 */
package de.ellazo.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import de.ellazo.WebViewActivity;
import de.ellazo.adapters.MyTourenListAdapter;
import de.ellazo.outdoor.R;
import de.ellazo.share.FacebookConnector;
import de.ellazo.share.ShareUtils;
import de.ellazo.share.TwitterConnector;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Vector;

/**
 * The "Mehr" tab: a stack of child fragments in R.id.fragment_id whose root lists the info pages,
 * the partner apps and sharing the app.
 */
public class MoreStackFragment extends SherlockFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only on a fresh start; after a restore, the child fragment manager already holds the
		// menu and any pushed pages.
		if (savedInstanceState == null) {
			getChildFragmentManager().beginTransaction()
					.add(R.id.fragment_id, new MoreMenuFragment(), "MoreMenuFragment").commit();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_stack_layout, container, false);
	}

	public void addFragmentToStack(Fragment newFragment) {
		FragmentManager fManager = getChildFragmentManager();
		String backStackTag = null;
		// Only the first pushed entry is named "root_tag", so popping to it returns to the menu.
		if (fManager.getBackStackEntryCount() == 0) {
			backStackTag = "root_tag";
		}
		FragmentTransaction ft = fManager.beginTransaction();
		// replace together with addToBackStack lets Back undo the transaction and bring the
		// previous child back.
		ft.replace(R.id.fragment_id, newFragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.addToBackStack(backStackTag);
		ft.commit();
	}

	/**
	 * Rows: every navigationItems entry that is no menu:// link (asset pages open by their label in
	 * WebViewFragment, feeds and web pages in WebViewActivity), then the partner apps and sharing the app.
	 */
	public static class MoreMenuFragment extends Fragment implements AdapterView.OnItemClickListener {

		private static final String APPS = "Weitere Apps";
		private static final String SHARE = "App weiterempfehlen";

		/**
		 * Parallel vectors: elements[i] is the row text, and for the first infoPages rows uris[i]
		 * is its decoded target.
		 */
		private Vector<String> elements = new Vector<String>(), uris = new Vector<String>();
		private int infoPages;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.touren_liste_layout, null);
			((TextView) ll.findViewById(R.id.tab_title)).setText("Mehr");

			// Cleared first because the view is created again when the menu comes back from the
			// back stack; otherwise the rows would be appended twice.
			elements.clear();
			uris.clear();
			String[] items = getResources().getStringArray(R.array.navigationItems);
			// The array holds pairs: the label at the even index and the URL-encoded uri at the
			// odd index. A trailing unpaired label is ignored.
			for (int i = 0; i + 1 < items.length; i += 2) {
				try {
					String uri = URLDecoder.decode(items[i + 1], "utf-8");
					if (!uri.startsWith("menu://")) {
						elements.add(items[i]);
						uris.add(uri);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			// Rows before this index are info pages with a uri; the two fixed rows after it have
			// none.
			infoPages = elements.size();
			elements.add(APPS);
			elements.add(SHARE);

			ListView listView = (ListView) ll.findViewById(R.id.tourenempfehlungen_listview);
			// The header and footer are spacers that can't be selected, but the header still
			// shifts click positions by one.
			listView.addHeaderView(inflater.inflate(R.layout.child_top_space, null), null, false);
			listView.addFooterView(inflater.inflate(R.layout.child_bottom_space, null), null, false);
			listView.setAdapter(new MyTourenListAdapter(getActivity(), elements));
			listView.setOnItemClickListener(this);
			return ll;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Position 0 is the header row.
			int index = position - 1;
			MoreStackFragment stack = (MoreStackFragment) getParentFragment();
			// infoPages is checked first, so uris.get is never reached for the two fixed rows.
			if (index < infoPages && uris.get(index).startsWith("file:///android_asset/")) {
				stack.addFragmentToStack(WebViewFragment.newInstance(elements.get(index)));
			} else if (index < infoPages) {
				startActivity(new Intent(getActivity(), WebViewActivity.class).putExtra("url", uris.get(index)));
			} else if (elements.get(index).equals(APPS)) {
				stack.addFragmentToStack(new EllaZoAppFragment());
			} else {
				// As the tour's share: 0 e-mail, 1 Facebook, 2 Twitter.
				new AlertDialog.Builder(getActivity()).setTitle(SHARE + " ...").setItems(new CharSequence[] { "via E-Mail", "via Facebook", "via Twitter" },
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								if (item == 0) {
									// String.format puts the package name into LINK_TO_APP, then
									// the app name and that link into the message. The winter
									// boolean resource decides which message is used.
									String link = String.format(ShareUtils.LINK_TO_APP, getActivity().getPackageName());
									String msg = getResources().getBoolean(R.bool.winter) ? ShareUtils.SHARE_APP_MSG_WINTER : ShareUtils.SHARE_APP_MSG_OUTDOOR;
									Intent intent = new Intent(Intent.ACTION_SEND);
									intent.setType("plain/text");
									intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
									intent.putExtra(Intent.EXTRA_TEXT, String.format(msg, getString(R.string.app_name), link));
									startActivity(intent);
								} else if (item == 1) {
									new FacebookConnector(getActivity(), getActivity(), new String[] { ShareUtils.FACEBOOK_PERMISSION }).postAppOnWall();
								} else {
									new TwitterConnector(getActivity()).postAppOnWall();
								}
							}
						}).show();
			}
		}
	}
}
