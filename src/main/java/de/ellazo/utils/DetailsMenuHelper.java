/*
 * Builds and handles the options menu of a tour or POI details screen. onPrepareOptionsMenu shows
 * or hides each item from the object's data (coordinates, type, contact fields, current location,
 * resource flags) and retitles the Merkzettel entry by its current state. onOptionsItemSelected
 * then runs the chosen item: it launches external apps through intents, changes the Merkzettel
 * through OAApi, saves a contact, pushes fragments onto the parent TourenStackFragment, or writes
 * a statistics file before mailing a GPX track. Some handlers read data without checking it again,
 * such as LocationManagement.CURRENT_LOCATION, so they depend on the visibility rules set in
 * onPrepareOptionsMenu.
 */
package de.ellazo.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.SpannableString;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import de.ellazo.LocationManagement;
import de.ellazo.OAApi;
import de.ellazo.fragments.DetailsTabFragment;
import de.ellazo.fragments.TourenStackFragment;
import de.ellazo.fragments.TrackingTabFragment;
import de.ellazo.objects.Address;
import de.ellazo.objects.DetailedTourOrPoi;
import de.ellazo.objects.DetailedTourOrPoiType;
import de.ellazo.objects.GPXImage;
import de.ellazo.objects.GPXTrack;
import de.ellazo.objects.RoutingContainer;
import de.ellazo.outdoor.R;
import de.ellazo.share.FacebookConnector;
import de.ellazo.share.TwitterConnector;
import de.ellazo.templates.TemplateBase;
import de.ellazo.templates.TrackStatisticTemplate;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Declared abstract and holds only static methods. Callers pass in the activity or fragment and
 * the current object on every call.
 */
public abstract class DetailsMenuHelper {
  /**
   * If findItem returns null for an id missing from the inflated menu, the resulting exception is
   * caught and printed. Items after that point keep their previous visibility.
   */
  public static void onPrepareOptionsMenu(Activity currentActivity, DetailedTourOrPoi currentObjectData, Menu menu){
    try{
      boolean menuVisible = true;

      // An empty, not yet inflated menu or a missing object leaves every item unchanged.
      if ((menu.size() > 0) && (currentObjectData != null)){
        Log.i(currentActivity.getClass(), "Object type = " + currentObjectData.getType());

        // A latitude or longitude of exactly 0 counts as "no position". Route planning also needs
        // a location fix, because the handler builds the start address from CURRENT_LOCATION.
        menu.findItem(R.id.details_menu_anfahrt_planen).setVisible(menuVisible && (LocationManagement.CURRENT_LOCATION != null) && (currentObjectData.getLatitude() != 0) && (currentObjectData.getLongitude() != 0));
        menu.findItem(R.id.details_menu_anfahrt_mit_google_navigation).setVisible(menuVisible && (currentObjectData.getLatitude() != 0) && (currentObjectData.getLongitude() != 0));

        menu.findItem(R.id.details_menu_kalorien_berechnen).setVisible(menuVisible && (currentObjectData.getTime() != 0));

        // setVisible returns the item, so setTitle is chained onto it. The title is set even when
        // the item is hidden, and it flips between adding and removing depending on
        // isInMerkzettel.
        menu.findItem(R.id.details_menu_zu_favoriten_hinzufuegen).setVisible(menuVisible && (currentObjectData.getId() != null) && !currentObjectData.getType().equals(DetailedTourOrPoiType.gpxtrack.name()) && !DetailedTourOrPoiType.isPoi(currentObjectData.getType()) && (currentObjectData.getLatitude() != 0) && (currentObjectData.getLongitude() != 0)).setTitle(OAApi.instance(currentActivity).isInMerkzettel(currentObjectData, true)? currentActivity.getString(R.string.Vom_Merkzettel_entfernen) : currentActivity.getString(R.string.Zum_Merkzettel_hinzufuegen));
        // Needs the include_offline_functionality resource flag, a non-POI type and both
        // coordinates.
        menu.findItem(R.id.details_menu_offline_speichern).setVisible(menuVisible && currentActivity.getResources().getBoolean(R.bool.include_offline_functionality) && !DetailedTourOrPoiType.isPoi(currentObjectData.getType()) && (currentObjectData.getLatitude() != 0) && (currentObjectData.getLongitude() != 0));

        // A phone value of "/" counts as no phone here. The address-book rule below still counts
        // it as present.
        menu.findItem(R.id.details_menu_anrufen).setVisible(menuVisible && (currentObjectData.getPhone() != null) && !currentObjectData.getPhone().equals("/"));
        menu.findItem(R.id.details_menu_email_schreiben).setVisible(menuVisible && (currentObjectData.getEmail() != null));
        // Shown when at least one of phone, email, fax or address is non-null.
        menu.findItem(R.id.details_menu_zum_adressbuch_hinzufuegen).setVisible(menuVisible && ((currentObjectData.getPhone() != null) || (currentObjectData.getEmail() != null) || (currentObjectData.getFax() != null) || (currentObjectData.getAddress() != null)));

        menu.findItem(R.id.details_menu_tour_bearbeiten).setVisible(menuVisible && currentObjectData.getType().equals(DetailedTourOrPoiType.routingTour.name()));
        menu.findItem(R.id.details_menu_per_email_verschicken).setVisible(menuVisible && currentObjectData.getType().equals(DetailedTourOrPoiType.gpxtrack.name()) && (currentObjectData.getLatitude() != 0) && (currentObjectData.getLongitude() != 0));

        menu.findItem(R.id.details_menu_als_vorlage_verwenden).setVisible(!((currentObjectData.getLatitude() == 0) || (currentObjectData.getLongitude() == 0) || !DetailedTourOrPoiType.isTour(currentObjectData.getType()) || !NavigationItemsHelper.containsNavigationItem(currentActivity.getResources().getStringArray(R.array.navigationItems), "menu://trackRecorder")));
        // Only the exact type "tour" is shared, not routing tours or GPX tracks.
        menu.findItem(R.id.details_menu_mit_freunden_teilen).setVisible(menuVisible && (currentObjectData.getType().equals(DetailedTourOrPoiType.tour.name())));
      }
    } catch (Exception e){
      e.printStackTrace();
    }

  }

  /**
   * Dispatches on the item id. Returns false for unknown ids and for the early exits (no phone, no
   * email, external storage not mounted), and true otherwise, even when a branch ends up doing
   * nothing.
   */
  @SuppressLint("NewApi")
  public static boolean onOptionsItemSelected(final Fragment fragment, final DetailedTourOrPoi currentObjectData, MenuItem item){
    boolean eventConsumed = true;
    if (item.getItemId() == R.id.details_menu_anfahrt_planen){
      // Reads CURRENT_LOCATION without a null check; onPrepareOptionsMenu shows this item only
      // when it is set. The chooser lets the user pick which app opens the maps URL.
      final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?&saddr=" +
          LocationManagement.CURRENT_LOCATION.getLatitude() + "," + LocationManagement.CURRENT_LOCATION.getLongitude() + "&daddr=" + currentObjectData.getLatitude() + "," + currentObjectData.getLongitude()));
      fragment.startActivity(Intent.createChooser(intent, fragment.getString(R.string.Anfahrt_planen_mit___)));
    } else if (item.getItemId() == R.id.details_menu_anfahrt_mit_google_navigation){
      try{
        // The google.navigation scheme has a handler only where that navigation app is installed.
        // Without one, startActivity throws ActivityNotFoundException and a toast is shown
        // instead.
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + currentObjectData.getLatitude() + "," + currentObjectData.getLongitude()));
        fragment.startActivity(intent);
      } catch (ActivityNotFoundException e){
        Toast.makeText(fragment.getActivity(), fragment.getString(R.string.Google_Navigation_konnte_nicht_gefunden_werden_auf_ihrem_Geraet_), Toast.LENGTH_LONG).show();
      }
    } else if (item.getItemId() == R.id.details_menu_zu_favoriten_hinzufuegen){
      final OAApi oaApi = OAApi.instance(fragment.getActivity());
      if (oaApi.isInMerkzettel(currentObjectData, true)){
        oaApi.removeFromMerkzettel(currentObjectData, true);
        Toast.makeText(fragment.getActivity(), fragment.getString(R.string.Das_Objekt_wurde_vom_Merkzettel_entfernt_), Toast.LENGTH_SHORT).show();
      } else{
        oaApi.addToMerkzettel(currentObjectData, true);
        Toast.makeText(fragment.getActivity(), fragment.getString(R.string.Das_Objekt_wurde_zum_Merkzettel_hinzugefuegt_), Toast.LENGTH_SHORT).show();
      }
      // Invalidating makes onPrepareOptionsMenu run again, so the item title switches between add
      // and remove.
      fragment.getActivity().supportInvalidateOptionsMenu();
    } else if (item.getItemId() == R.id.details_menu_offline_speichern){
      final Fragment fFragment = fragment;
      String message = fragment.getString(R.string._werden_mit_dem_entsprechenden_Kartenausschnitt_gespeichert_und_zum_Merkzettel_hinzugefuegt__Die_Karte_benoetigt_unter_Umstaenden_sehr_viel_Speicherplatz_);
      // The shared sentence is prefixed with the "Touren" or "POIs" string to form the dialog
      // text.
      if (DetailedTourOrPoiType.isTour(currentObjectData.getType())){
        message = fragment.getString(R.string.Touren).concat(message);
      } else{
        message = fragment.getString(R.string.POIs).concat(message);
      }
      AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
      // The dialog cannot be cancelled by back or outside taps. Saving starts only on OK, and only
      // when the fragment is a DetailsTabFragment or a TrackingTabFragment.
      builder.setTitle(fragment.getString(R.string.Hinweis)).setMessage(message).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          if (fFragment instanceof DetailsTabFragment) {
            (( DetailsTabFragment )fFragment).startOfflineSavingNow();
          } else if (fFragment instanceof TrackingTabFragment) {
            (( TrackingTabFragment )fFragment).startOfflineSavingNow();
          }
        }
      }).setNegativeButton(fragment.getString(R.string.Abbrechen), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          dialog.dismiss();
        }
      });
      AlertDialog alert = builder.create();
      alert.show();
    } else if (item.getItemId() == R.id.details_menu_anrufen){
      // Example: "+49 (0)89/123" becomes "0049089123". The '+' becomes "00", digits are kept, and
      // spaces, brackets and slashes are dropped.
      final StringBuffer phoneLink = new StringBuffer("");
      final String phone = currentObjectData.getPhone();
      if (phone != null){
        // keep only digits, a leading "+" becomes "00"
        for (int i=0; i<phone.length(); i++){
          if (phone.charAt(i) == '+'){ phoneLink.append("00"); }
          if (Character.isDigit(phone.charAt(i))){ phoneLink.append(phone.charAt(i)); }
        }
      } else{
        // No phone means nothing is dialled and the event is reported as not consumed.
        return false;
      }

      // ACTION_DIAL only opens the dialer with the number filled in; it does not place the call.
      final Intent intentPhone = new Intent(Intent.ACTION_DIAL, Uri.parse("tel: " + phoneLink.toString()));
      fragment.startActivity(intentPhone);
    } else if (item.getItemId() == R.id.details_menu_email_schreiben){
      final String email = currentObjectData.getEmail();
      if (email == null){
        return false;
      }

      final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
      intent.setType("plain/text");
      intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});
      fragment.startActivity(Intent.createChooser(intent, fragment.getString(R.string.E_mail_schreiben_mit___)));
    } else if (item.getItemId() == R.id.details_menu_zum_adressbuch_hinzufuegen){
      final String displayName = currentObjectData.getTitle();

      // Empty strings stand in for every missing field, so addContact always receives non-null
      // text.
      String phone = "";
      final StringBuffer phoneLink = new StringBuffer("");
      phone = currentObjectData.getPhone();
      // The raw phone string is kept alongside the digit-only phoneLink because the fax step below
      // needs its slash. A phone of "/" is reset to "".
      if ((phone != null) && !phone.equals("/")){
        for (int i=0; i<phone.length(); i++){
          if (phone.charAt(i) == '+'){ phoneLink.append("00"); }
          if (Character.isDigit(phone.charAt(i))){ phoneLink.append(phone.charAt(i)); }
        }
      } else{
        phone = "";
      }

      final StringBuffer faxLink = new StringBuffer("");
      String fax;
      fax = currentObjectData.getFax();
      // A null fax or a fax of "/" leaves faxLink empty.
      if ((fax != null) && !fax.equals("/")){
        // a fax given as "/extension" takes the area code of the phone number
        if (fax.startsWith("/") && phone.contains("/")){
          fax = phone.substring(0, phone.indexOf('/')).concat(fax);
        }
        for (int i=0; i<fax.length(); i++){
          if (fax.charAt(i) == '+'){ faxLink.append("00"); }
          if (Character.isDigit(fax.charAt(i))){ faxLink.append(fax.charAt(i)); }
        }
      }

      String email = currentObjectData.getEmail();
      if (email == null){
        email = "";
      }

      String street = "";
      String town = "";
      String zipcode = "";
      Address address = currentObjectData.getAddress();
      if (address != null){
        street = address.getStreet();
        town = address.getTown();
        zipcode = address.getZipcode();
        // The house number is appended only to a non-empty street; for example, "Main St" and "5"
        // become "Main St 5".
        if ((street == null) || street.equals("")){
          street = "";
        } else{
          String housenumber = address.getHousenumber();
          if (housenumber != null){
            street = street.concat(" " + housenumber);
          }
        }

        if (town == null){ town = ""; }
        if (zipcode == null){ zipcode = ""; }
      }

      // Any failure while saving is caught and reported with a toast. It is not rethrown, so the
      // event still counts as consumed.
      try{
        ContactUtils.addContact(fragment.getActivity(), displayName, phoneLink.toString(), faxLink.toString(), email, street, town, zipcode);
        Toast.makeText(fragment.getActivity(), fragment.getString(R.string.Kontakt_gespeichert_), Toast.LENGTH_SHORT).show();
      } catch (Exception e){
        Toast.makeText(fragment.getActivity(), fragment.getString(R.string.Fehler_beim_Speichern_des_Kontakts_), Toast.LENGTH_LONG).show();
        e.printStackTrace();
      }
    } else if (item.getItemId() == R.id.details_menu_tour_bearbeiten){
      // The parent fragment must be a TourenStackFragment, otherwise the cast throws. The details
      // fragment is popped at once, tour planning is pushed, and then the shared RoutingContainer
      // is initialised from this object's container.
      TourenStackFragment stackFragment = (TourenStackFragment) fragment.getParentFragment();
      stackFragment.getChildFragmentManager().popBackStackImmediate();
      stackFragment.addFragmentToStack(TourenStackFragment.TOURPLANNING, null, false, 0, 0, null, null, false);
      RoutingContainer.initInstance(currentObjectData.getRoutingContainer());
    } else if (item.getItemId() == R.id.details_menu_per_email_verschicken){
      // The files below live on external storage, so nothing is sent unless it is mounted.
      if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
        return false;
      }
      // The cast holds because onPrepareOptionsMenu shows this item only for the gpxtrack type.
      final GPXTrack track = (GPXTrack) currentObjectData;
      // Sending runs only as the callback handed to updateObjectData on a TrackingTabFragment. For
      // any other fragment, nothing is sent, yet true is still returned.
      final Runnable runOnPostExecute = new Runnable(){
        public void run(){
          final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);

          intent.setType("message/rfc822");

          intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

          final String message = fragment.getString(R.string.GPX_Track_und_Statistiken_fuer_die_Tour) + " „" + track.getTitle() + "“";
          intent.putExtra(Intent.EXTRA_SUBJECT, message);
          intent.putExtra(Intent.EXTRA_TEXT, message);

          // The GPX file is expected in the "<app_name> Tracks" folder under generateFilename().
          // Statistik.html has a fixed name, so it is deleted and rewritten on each send.
          final File tracksDir = new File(Environment.getExternalStorageDirectory(), fragment.getString(R.string.app_name) + " Tracks");
          final File gpxFile = new File(tracksDir, track.generateFilename().concat(".gpx"));
          final File statisticFile = new File(tracksDir, "Statistik.html");
          if (statisticFile.exists()){
            statisticFile.delete();
          }
          // An IOException is only printed. The intent is still sent with the statistics Uri, even
          // if that file is missing or partial.
          try{
            final BufferedWriter bWriter = new BufferedWriter(new FileWriter(statisticFile));

            TemplateBase template = new TrackStatisticTemplate(fragment.getActivity());
            template.populateTemplate(track, null, null, null, null);
            bWriter.write(template.getGeneratedContent());
            bWriter.flush();
            bWriter.close();
          } catch (IOException e){
            e.printStackTrace();
          }

          // Attachments are the GPX file, the statistics file, and each track image whose id is
          // parsed as a Uri.
          final ArrayList<Uri> toSend = new ArrayList<Uri>();
          toSend.add(Uri.fromFile(gpxFile));
          toSend.add(Uri.fromFile(statisticFile));
          if (track.getGpxImages() != null){
            for (final GPXImage image : track.getGpxImages()){
              toSend.add(Uri.parse(image.getId()));
            }
          }
          // ACTION_SEND_MULTIPLE expects EXTRA_STREAM to be an ArrayList of Uris.
          intent.putExtra(Intent.EXTRA_STREAM, toSend);

          fragment.startActivity(intent);
        }
      };
      if (fragment instanceof TrackingTabFragment){
        (( TrackingTabFragment )fragment).updateObjectData(true, runOnPostExecute);
      }
    } else if (item.getItemId() == R.id.details_menu_als_vorlage_verwenden){
      TourenStackFragment stackFragment = (TourenStackFragment) fragment.getParentFragment();
      // Pushes the tracking fragment with this object's geometry on top of the current stack.
      // Unlike tour editing, it does not pop the details fragment first.
      stackFragment.addFragmentToStack(TourenStackFragment.TRACKING, null, false, 0, 0, currentObjectData.getGeometry(), null, false);
    } else if (item.getItemId() == R.id.details_menu_mit_freunden_teilen){
      final CharSequence[] items = {
              "via E-Mail",
              "via Facebook",
              "via Twitter"
      };
      AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
      builder.setTitle("Tour weiterempfehlen ...");
      builder.setItems(items, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int item) {
          // The index matches the order of the items array: 0 is e-mail, 1 is Facebook, 2 is
          // Twitter.
          switch (item) {
            case 0:
              final Intent intent = new Intent(android.content.Intent.ACTION_SEND);

              intent.setType("plain/text");

              String title = currentObjectData.getTitle();
              // The subject keeps at most the first 60 characters of the title.
              if (title.length() > 60) 
                title = title.substring(0, 60);
              intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "EllaZo: " + title);

              // The web link is built from the object's id.
              String link = String.format("http://www.outdooractive.com/de/%s/", currentObjectData.getId());
              String description = currentObjectData.getLongText();
              if (description == null)
                description = currentObjectData.getShortText();
              if (description == null)
                description = "";
              
              // The 200-character cut is taken from the raw HTML before Html.fromHtml strips the
              // markup, so tags count toward the limit. For example, a 500-character text becomes
              // its first 200 characters with tags removed, then "...", a newline and the link.
              int end = description.length() > 200 ? 200 : description.length();
              description = new SpannableString(Html.fromHtml(description.substring(0, end))).toString() + "...\n" + link;
              // The store link is built from the running app's package name.
              String linkToApp = "via EllaZo Outdoor App\n" + String.format("http://play.google.com/store/apps/details?id=%s", fragment.getActivity().getPackageName());

              intent.putExtra(android.content.Intent.EXTRA_TEXT, description + "\n\n" + linkToApp);

              fragment.getActivity().startActivity(intent);
              
              break;
            case 1:
              // The connector is created with the publish_stream permission before posting the
              // object.
              FacebookConnector fbConnector = new FacebookConnector(fragment.getActivity(), fragment.getActivity(), new String[] {"publish_stream"});
              fbConnector.postTourOrPoiOnWall(currentObjectData);
              break;
            case 2:
              TwitterConnector tConnector = new TwitterConnector(fragment.getActivity());
              tConnector.postTourOrPoiOnWall(currentObjectData);
              break;
            default:
              break;
          }
        }
      });
      AlertDialog alert = builder.create();
      alert.show();
    } else{
      // Ids not handled above are left for the caller to process.
      eventConsumed = false;
    }

    return eventConsumed;
  }
}
