/*
 * Builds up to four HTML sections that describe one tour from asset templates and loads each
 * section into its own WebView. On the first call, populateTemplate fills four templates in turn:
 * tourTemplate1 (title, distance, short text, top image), tourTemplate2 (key figures and star
 * ratings), elevationProfileTemplate, and tourTemplate3 (season, travel, texts, meta data). A
 * section is emitted only when at least one of its sub-blocks received data. Emitted sections are
 * joined into the inherited mGeneratedContent with the separator "blabla", then split again and
 * dealt out to the WebViews. The should…beParsed fields remember which sections exist, so later
 * calls can reuse the cached string and map its pieces to the same WebViews without rebuilding it.
 */
package de.ellazo.templates;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import de.ellazo.objects.DetailedTourOrPoi;
import de.ellazo.objects.ElevationProfile;
import de.ellazo.objects.Exposition;
import de.ellazo.objects.Meta;
import de.ellazo.objects.Properties;
import de.ellazo.objects.RiskPotential;
import de.ellazo.objects.Season;
import de.ellazo.objects.Source;
import de.ellazo.outdoor.R;
import de.ellazo.utils.ImageLoaderManager;
import de.ellazo.utils.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;

import net.sourceforge.jtpl.Template;

/**
 * Renders the details of a tour into several {@link WebView}s. ImageLoader is
 * used to load the top image.
 */
public class TourTemplate extends TemplateBase {

	/**
	 * Pixel width from R.dimen.profile_template_dummy_width, used as imageWidth for the
	 * placeholder profile image when no cached profile image exists.
	 */
	private int dummyWidth;
	private int mProfileImageSize;
	/**
	 * Size handed to ImageToLoad for the top image; it decides that image's cache filename and
	 * download URL.
	 */
	private int mThumbnailSize;
	/**
	 * Set to true once a cached profile image file is found; nothing in the shown code resets it.
	 */
	private boolean alreadyCachedProfil;

	/**
	 * Section flags. Each is set while building on the first call, and both branches of
	 * populateTemplate read them to work out which split piece belongs to which WebView. They must
	 * therefore stay in step with mGeneratedContent for as long as that string is reused.
	 */
	private boolean shouldBlock4beParsed = false;
	private boolean shouldBlock3beParsed = false;
	private boolean shouldBlock2beParsed = false;
	private boolean shouldProfilbeParsed = false;

	/**
	 * Asset images for a filled and an empty rating star; each rating row concatenates six of
	 * them.
	 */
	private final static String starDarkPath = "file:///android_asset/star_dark.png";
	private final static String starGrayPath = "file:///android_asset/star_gray.png";

	public TourTemplate(Activity activity) {
		super(activity);
	}

	/**
	 * Either builds the tour HTML (when mGeneratedContent is still null) or reuses the cached
	 * HTML, then loads the pieces into wb (header), wb2 (figures and ratings), wb3 (elevation
	 * profile) and wb4 (details), and makes the parents of wb, wb2 and wb4 visible. The parent of
	 * wb must be a RelativeLayout, and the parents of wb2 and wb4 must be LinearLayouts, or the
	 * casts fail.
	 */
	@Override
	public void populateTemplate(final DetailedTourOrPoi currentObjectData,
			final WebView wb, final WebView wb2, final WebView wb3,
			final WebView wb4) {
		// The build branch runs only while no content is cached. Each early return below leaves
		// mGeneratedContent as it was built up to that point, and no WebView is loaded.
		if (mGeneratedContent == null) {
			dummyWidth = activity.getResources().getDimensionPixelSize(
					R.dimen.profile_template_dummy_width);

			Template tmpTourTemplate;
			try {
				tmpTourTemplate = new Template(new InputStreamReader(
						activity.getAssets().open("tourTemplate1.html")));
			} catch (IOException e1) {
				e1.printStackTrace();
				return;
			}

			// A tour id found in the API's offline set is marked as saved offline on the data
			// object before rendering.
			final HashSet<String> saveOfflineSet = api.getSaveOfflineSet();
			if (saveOfflineSet.contains(currentObjectData.getId())) {
				currentObjectData.setSavedOffline(true);
			}

			final String title = currentObjectData.getTitle();
			// A null title aborts rendering entirely, and mGeneratedContent stays null.
			if (title == null)
				return;
			tmpTourTemplate.assign("title", title);

			final String distance = getDistanceString(currentObjectData);
			tmpTourTemplate.assign("distance", distance);

			final String shortTextCandidate = currentObjectData.getShortText();
			final String shortText;
			if (shortTextCandidate == null) {
				shortText = "";
			} else {
				shortText = shortTextCandidate;
			}

			tmpTourTemplate.assign("shortText", shortText);

			// A null image id becomes "", so ImageToLoad and the cache lookup below always get a
			// non-null id.
			String imageIdCandidate = currentObjectData.getImageid();
			if (imageIdCandidate == null)
				imageIdCandidate = "";

			final ImageLoaderManager.ImageToLoad imgToLoad = new ImageLoaderManager.ImageToLoad(
					imageIdCandidate, mThumbnailSize);
			final String filename = imgToLoad.getFilename();
			final File f = new File(cacheDir, filename);
			boolean alreadyCached = false;
			// If the top image file is already in cacheDir, its bare filename goes into the page.
			// This works because every WebView uses cacheDir as its base URL, so the relative name
			// resolves there. Otherwise the bundled tourdefault.png is shown until the loader
			// callback swaps it.
			if (f.exists()) {
				alreadyCached = true;
			}

			if (alreadyCached) {
				tmpTourTemplate.assign("primaryImage", filename);
			} else {
				tmpTourTemplate.assign("primaryImage",
						"file:///android_asset/tourdefault.png");
			}
			tmpTourTemplate.parse("block1");

			// mGeneratedContent holds the header section first, so after splitting it is always
			// contents[0].
			mGeneratedContent = tmpTourTemplate.out();

			Template tmpTourTemplate2;
			try {
				tmpTourTemplate2 = new Template(
						new InputStreamReader(activity.getAssets().open(
								"tourTemplate2.html")));
			} catch (IOException e1) {
				e1.printStackTrace();
				return;
			}

			// Maps the numeric difficulty to a resource string: -1 means no difficulty sub-block,
			// values above 2 give R.string.schwer, values below 2 give R.string.leicht, and
			// exactly 2 gives R.string.mittel.
			int difficultyInt = currentObjectData.getDifficulty();
			final String difficulty;
			if (difficultyInt == -1) {
				difficulty = null;
			} else {
				if (difficultyInt > 2) {
					difficulty = activity.getString(R.string.schwer);
				} else if (difficultyInt < 2) {
					difficulty = activity.getString(R.string.leicht);
				} else {
					difficulty = activity.getString(R.string.mittel);
				}
			}
			if (difficulty != null) {
				shouldBlock2beParsed = true;
				tmpTourTemplate2.assign("difficulty", difficulty);
				tmpTourTemplate2.parse("block2.difficulty");
			}

			// Lengths of 1000 and above are shown in km with one decimal. For example, 12345
			// becomes round(123.45) = 123, then 12.3, giving "12.3 km"; 1000 gives "1.0 km". Zero,
			// or anything that rounds to 0 m, such as 0.4, produces no length sub-block. Otherwise
			// the value is rounded to whole metres.
			double lengthDouble = currentObjectData.getLength();
			String length;
			if (lengthDouble >= 1000) {
				lengthDouble = Math.round(lengthDouble / 100);
				lengthDouble /= 10;
				length = Double.toString(lengthDouble) + " km";
			} else if (lengthDouble == 0) {
				length = null;
			} else {
				lengthDouble = Math.round(lengthDouble);
				int lengthInt = (int) lengthDouble;
				if (lengthInt == 0) {
					length = null;
				} else {
					length = Integer.toString(lengthInt) + " m";
				}
			}
			if (length != null) {
				shouldBlock2beParsed = true;
				tmpTourTemplate2.assign("length", length);
				tmpTourTemplate2.parse("block2.length");
			}

			// Time is taken as minutes and split into hours and remainder. For example, 135 gives
			// 2 hours and 15 minutes: "2" followed by R.string._Stunden_, then "15" followed by
			// R.string._Minuten. Exactly one hour uses R.string._Stunde_, and zero parts are left
			// out.
			int timeInt = currentObjectData.getTime();
			final int hours = timeInt / 60;
			final int minutes = timeInt % 60;

			final String hoursString;
			final String minutesString;
			if (hours == 0) {
				hoursString = "";
			} else {
				if (hours == 1) {
					hoursString = Integer.toString(hours)
							+ activity.getString(R.string._Stunde_);
				} else {
					hoursString = Integer.toString(hours)
							+ activity.getString(R.string._Stunden_);
				}
			}
			if (minutes == 0) {
				minutesString = "";
			} else {
				minutesString = Integer.toString(minutes)
						+ activity.getString(R.string._Minuten);
			}

			final String time;

			// A time of 0 minutes yields two empty parts, so the time sub-block is skipped.
			if (hoursString.equals("") && minutesString.equals("")) {
				time = null;
			} else {
				time = hoursString + minutesString;
			}
			if (time != null) {
				shouldBlock2beParsed = true;
				tmpTourTemplate2.assign("time", time);
				tmpTourTemplate2.parse("block2.time");
			}

			int ascentInt = currentObjectData.getAscent();
			int descentInt = currentObjectData.getDescent();

			String ascent = Integer.toString(ascentInt);
			String descent = Integer.toString(descentInt);

			// Ascent and descent are shown together, and only when at least one of them is
			// non-zero; a tour with 0 up and 0 down shows neither.
			if (ascentInt == 0 && descentInt == 0) {
				descent = null;
				ascent = null;
			}

			if (ascent != null && descent != null) {
				shouldBlock2beParsed = true;
				tmpTourTemplate2.assign("ascent", ascent);
				tmpTourTemplate2.assign("descent", descent);
				tmpTourTemplate2.parse("block2.ascentAndDescent");
			}

			// The outer block2 is parsed only if one of its sub-blocks was parsed, so an empty
			// figures box is never emitted.
			if (shouldBlock2beParsed) {
				tmpTourTemplate2.parse("block2");
			}

			// Builds a six-star row: positions 1..conditionInt are dark and the rest gray. For
			// example, 4 gives four dark and two gray stars. Values above 6 give six dark stars,
			// and 0 means no condition sub-block at all.
			int conditionInt = currentObjectData.getCondition();
			String briefing_stars_condition;
			briefing_stars_condition = null;
			if (conditionInt != 0) {
				briefing_stars_condition = "";
				for (int i = 1; i <= 6; i++) {
					if (i <= conditionInt) {
						briefing_stars_condition = briefing_stars_condition
								.concat("<img src=\"" + starDarkPath
										+ "\" alt=\"\" />");
					} else {
						briefing_stars_condition = briefing_stars_condition
								.concat("<img src=\"" + starGrayPath
										+ "\" alt=\"\" />");
					}
				}
			}

			if (briefing_stars_condition != null) {
				shouldBlock3beParsed = true;
				tmpTourTemplate2.assign("conditionStars",
						briefing_stars_condition);
				tmpTourTemplate2.parse("block3.condition");
			}

			// Same six-star row as the condition rating, here driven by the technique value.
			int techniqueInt = currentObjectData.getTechnique();
			String briefing_stars_technique;
			briefing_stars_technique = null;
			if (techniqueInt != 0) {
				briefing_stars_technique = "";
				for (int i = 1; i <= 6; i++) {
					if (i <= techniqueInt) {
						briefing_stars_technique = briefing_stars_technique
								.concat("<img src=\"" + starDarkPath
										+ "\" alt=\"\" />");
					} else {
						briefing_stars_technique = briefing_stars_technique
								.concat("<img src=\"" + starGrayPath
										+ "\" alt=\"\" />");
					}
				}
			}

			if (briefing_stars_technique != null) {
				shouldBlock3beParsed = true;
				tmpTourTemplate2.assign("techniqueStars",
						briefing_stars_technique);
				tmpTourTemplate2.parse("block3.technique");
			}

			// Same six-star row, driven by the quality-of-experience value.
			int qualityOfExperienceInt = currentObjectData
					.getQualityOfExperience();
			String briefing_stars_qualityOfExperience;
			briefing_stars_qualityOfExperience = null;
			if (qualityOfExperienceInt != 0) {
				briefing_stars_qualityOfExperience = "";
				for (int i = 1; i <= 6; i++) {
					if (i <= qualityOfExperienceInt) {
						briefing_stars_qualityOfExperience = briefing_stars_qualityOfExperience
								.concat("<img src=\"" + starDarkPath
										+ "\" alt=\"\" />");
					} else {
						briefing_stars_qualityOfExperience = briefing_stars_qualityOfExperience
								.concat("<img src=\"" + starGrayPath
										+ "\" alt=\"\" />");
					}
				}
			}

			if (briefing_stars_qualityOfExperience != null) {
				shouldBlock3beParsed = true;
				tmpTourTemplate2.assign("qualityOfExperienceStars",
						briefing_stars_qualityOfExperience);
				tmpTourTemplate2.parse("block3.qualityOfExperience");
			}

			// Same six-star row, driven by the landscape value.
			int landscapeInt = currentObjectData.getLandscape();
			String briefing_stars_landscape;
			briefing_stars_landscape = null;
			if (landscapeInt != 0) {
				briefing_stars_landscape = "";
				for (int i = 1; i <= 6; i++) {
					if (i <= landscapeInt) {
						briefing_stars_landscape = briefing_stars_landscape
								.concat("<img src=\"" + starDarkPath
										+ "\" alt=\"\" />");
					} else {
						briefing_stars_landscape = briefing_stars_landscape
								.concat("<img src=\"" + starGrayPath
										+ "\" alt=\"\" />");
					}
				}
			}

			if (briefing_stars_landscape != null) {
				shouldBlock3beParsed = true;
				tmpTourTemplate2
						.assign("landscapeStars", briefing_stars_landscape);
				tmpTourTemplate2.parse("block3.landscape");
			}

			// block3 holds the four rating rows and, like block2, is emitted only when at least
			// one row exists.
			if (shouldBlock3beParsed) {
				tmpTourTemplate2.parse("block3");
			}

			// sections are joined with "blabla" and split again below
			if (shouldBlock2beParsed || shouldBlock3beParsed) {
				// block2 and block3 share one template and are output together as one section,
				// which becomes contents[1] whenever either flag is set.
				mGeneratedContent = mGeneratedContent.concat("blabla"
						+ tmpTourTemplate2.out());
			}

			// Profil

			Template tmpTourTemplate5;
			try {
				tmpTourTemplate5 = new Template(new InputStreamReader(
						activity.getAssets().open(
								"elevationProfileTemplate.html")));
			} catch (IOException e1) {
				e1.printStackTrace();
				return;
			}

			final String imageIdProfil;
			final ElevationProfile elevationProfile = currentObjectData
					.getElevationProfile();
			// A missing elevation profile or profile id becomes "", which later suppresses the
			// whole profile section.
			if (elevationProfile == null) {
				imageIdProfil = "";
			} else {
				String tmp = elevationProfile.getId();
				if (tmp == null) {
					imageIdProfil = "";
				} else {
					imageIdProfil = tmp;
				}
			}

			mProfileImageSize = activity.getResources().getDimensionPixelSize(
					R.dimen.profile_template_default_width);
			final ImageLoaderManager.ImageToLoad imgToLoadProfil = new ImageLoaderManager.ImageToLoad(
					imageIdCandidate, mProfileImageSize);
			// The profile image is looked up in cacheDir under "cached-" plus the profile id. When
			// found, it is shown with width 300 and its id passed to the template; otherwise
			// poidefault.png is shown with dummyWidth.
			final String filenameProfil = "cached-" + imageIdProfil;
			final File fProfil = new File(cacheDir, filenameProfil);
			if (fProfil.exists()) {
				alreadyCachedProfil = true;
			}

			if (alreadyCachedProfil) {
				tmpTourTemplate5.assign("profileImage", filenameProfil);
				tmpTourTemplate5.assign("imageWidth",
						Integer.toString(300));
				tmpTourTemplate5.assign("imageId",
						imageIdProfil);
			} else {
				tmpTourTemplate5.assign("profileImage", "poidefault.png");
				tmpTourTemplate5.assign("imageWidth",
						Integer.toString(dummyWidth));
			}

			// The profile section is appended, and shouldProfilbeParsed set, only for a non-empty
			// profile id, whether or not the image is cached.
			if (!imageIdProfil.equals("")) {
				shouldProfilbeParsed = true;
				tmpTourTemplate5.parse("block5");
				mGeneratedContent = mGeneratedContent.concat("blabla"
						+ tmpTourTemplate5.out());
			}

			Template tmpTourTemplate3;
			try {
				tmpTourTemplate3 = new Template(
						new InputStreamReader(activity.getAssets().open(
								"tourTemplate3.html")));
			} catch (IOException e1) {
				e1.printStackTrace();
				return;
			}

			// Each month receives "tip" when the season flag is set and "" otherwise. The template
			// keys are used as they stand, including seasonMai, seasonOkt and seasonDez.
			Season season = currentObjectData.getSeason();
			if (season != null) {
				if (season.isJan()) {
					tmpTourTemplate3.assign("seasonJan", "tip");
				} else {
					tmpTourTemplate3.assign("seasonJan", "");
				}
				if (season.isFeb()) {
					tmpTourTemplate3.assign("seasonFeb", "tip");
				} else {
					tmpTourTemplate3.assign("seasonFeb", "");
				}
				if (season.isMar()) {
					tmpTourTemplate3.assign("seasonMar", "tip");
				} else {
					tmpTourTemplate3.assign("seasonMar", "");
				}
				if (season.isApr()) {
					tmpTourTemplate3.assign("seasonApr", "tip");
				} else {
					tmpTourTemplate3.assign("seasonApr", "");
				}
				if (season.isMay()) {
					tmpTourTemplate3.assign("seasonMai", "tip");
				} else {
					tmpTourTemplate3.assign("seasonMai", "");
				}
				if (season.isJun()) {
					tmpTourTemplate3.assign("seasonJun", "tip");
				} else {
					tmpTourTemplate3.assign("seasonJun", "");
				}
				if (season.isJul()) {
					tmpTourTemplate3.assign("seasonJul", "tip");
				} else {
					tmpTourTemplate3.assign("seasonJul", "");
				}
				if (season.isAug()) {
					tmpTourTemplate3.assign("seasonAug", "tip");
				} else {
					tmpTourTemplate3.assign("seasonAug", "");
				}
				if (season.isSep()) {
					tmpTourTemplate3.assign("seasonSep", "tip");
				} else {
					tmpTourTemplate3.assign("seasonSep", "");
				}
				if (season.isOct()) {
					tmpTourTemplate3.assign("seasonOkt", "tip");
				} else {
					tmpTourTemplate3.assign("seasonOkt", "");
				}
				if (season.isNov()) {
					tmpTourTemplate3.assign("seasonNov", "tip");
				} else {
					tmpTourTemplate3.assign("seasonNov", "");
				}
				if (season.isDez()) {
					tmpTourTemplate3.assign("seasonDez", "tip");
				} else {
					tmpTourTemplate3.assign("seasonDez", "");
				}
				shouldBlock4beParsed = true;
				tmpTourTemplate3.parse("block4.bestSeason");
			}

			String gettingThere = currentObjectData.getGettingThere();
			if (gettingThere != null) {
				shouldBlock4beParsed = true;
				tmpTourTemplate3.assign("gettingThere", gettingThere);
				tmpTourTemplate3.parse("block4.gettingThere");
			}

			String startingPoint = currentObjectData.getStartingPointDescr();
			if (startingPoint != null) {
				shouldBlock4beParsed = true;
				tmpTourTemplate3.assign("startingPoint", startingPoint);
				tmpTourTemplate3.parse("block4.startingPoint");
			}

			String parking = currentObjectData.getParking();
			if (parking != null) {
				shouldBlock4beParsed = true;
				tmpTourTemplate3.assign("parking", parking);
				tmpTourTemplate3.parse("block4.parking");
			}

			String publicTransit = currentObjectData.getPublicTransit();
			if (publicTransit != null) {
				shouldBlock4beParsed = true;
				tmpTourTemplate3.assign("publicTransit", publicTransit);
				tmpTourTemplate3.parse("block4.publicTransit");
			}

			// Each non-null property text becomes a "- text<br/>" line. A non-null but empty list
			// still yields "" and so still emits the properties sub-block.
			String properties = null;
			final Properties props = currentObjectData.getProperties();
			if (props != null) {
				ArrayList<Properties.Property> prop = props.getProperty();
				if (prop != null) {
					properties = "";
					String toConcat;
					for (int i = 0; i < prop.size(); i++) {
						toConcat = prop.get(i).getText();
						if (toConcat != null) {
							properties = properties.concat("- " + toConcat
									+ "<br/>");
						}
					}
				}
			}

			if (properties != null) {
				shouldBlock4beParsed = true;
				tmpTourTemplate3.assign("properties", properties);
				tmpTourTemplate3.parse("block4.properties");
			}

			// Appends one absolutely positioned image per direction, so several directions overlay
			// into one compass graphic. NE and NO share the NO image, EE and OO share the OO
			// image, and SE and SO share the SO image. A non-null Exposition with no direction set
			// yields "" and still emits the sub-block.
			String exposition = null;
			Exposition expo = currentObjectData.getExposition();
			if (expo != null) {
				exposition = "";
				if (expo.isNN()) {
					exposition = exposition
							.concat("<img src=\"file:///android_asset/exposition_star_NN.gif\" style=\"margin-top:5px;position:absolute;left:50;\" alt=\"\" />");
				}
				if (expo.isNE() || expo.isNO()) {
					exposition = exposition
							.concat("<img src=\"file:///android_asset/exposition_star_NO.gif\" style=\"margin-top:5px;position:absolute;left:50;\" alt=\"\" />");
				}
				if (expo.isNW()) {
					exposition = exposition
							.concat("<img src=\"file:///android_asset/exposition_star_NW.gif\" style=\"margin-top:5px;position:absolute;left:50;\" alt=\"\" />");
				}
				if (expo.isEE() || expo.isOO()) {
					exposition = exposition
							.concat("<img src=\"file:///android_asset/exposition_star_OO.gif\" style=\"margin-top:5px;position:absolute;left:50;\" alt=\"\" />");
				}
				if (expo.isSE() || expo.isSO()) {
					exposition = exposition
							.concat("<img src=\"file:///android_asset/exposition_star_SO.gif\" style=\"margin-top:5px;position:absolute;left:50;\" alt=\"\" />");
				}
				if (expo.isSS()) {
					exposition = exposition
							.concat("<img src=\"file:///android_asset/exposition_star_SS.gif\" style=\"margin-top:5px;position:absolute;left:50;\" alt=\"\" />");
				}
				if (expo.isSW()) {
					exposition = exposition
							.concat("<img src=\"file:///android_asset/exposition_star_SW.gif\" style=\"margin-top:5px;position:absolute;left:50;\" alt=\"\" />");
				}
				if (expo.isWW()) {
					exposition = exposition
							.concat("<img src=\"file:///android_asset/exposition_star_WW.gif\" style=\"margin-top:5px;position:absolute;left:50;\" alt=\"\" />");
				}
			}

			if (exposition != null) {
				shouldBlock4beParsed = true;
				tmpTourTemplate3.assign("exposition", exposition);
				tmpTourTemplate3.parse("block4.exposition");
			}

			// The risk potential key string is shown as-is; there is no sub-block when the object
			// or its key is null.
			String riskPotentialNumber = null;
			final RiskPotential riskPotential = currentObjectData
					.getRiskPotential();
			if (riskPotential != null) {
				riskPotentialNumber = riskPotential.getKey();
			}

			if (riskPotentialNumber != null) {
				shouldBlock4beParsed = true;
				tmpTourTemplate3.assign("riskPotentialNumber",
						riskPotentialNumber);
				tmpTourTemplate3.parse("block4.riskPotential");
			}

			String longText = currentObjectData.getLongText();
			if (longText != null) {
				shouldBlock4beParsed = true;
				tmpTourTemplate3.assign("longText", longText);
				tmpTourTemplate3.parse("block4.longText");
			}

			String directions = currentObjectData.getDirections();
			if (directions != null) {
				shouldBlock4beParsed = true;
				tmpTourTemplate3.assign("directions", directions);
				tmpTourTemplate3.parse("block4.directions");
			}

			String tip = currentObjectData.getTip();
			if (tip != null) {
				shouldBlock4beParsed = true;
				tmpTourTemplate3.assign("tip", tip);
				tmpTourTemplate3.parse("block4.tip");
			}

			String equipment = currentObjectData.getEquipment();
			if (equipment != null) {
				shouldBlock4beParsed = true;
				tmpTourTemplate3.assign("equipment", equipment);
				tmpTourTemplate3.parse("block4.equipment");
			}

			String safetyGuidelines = currentObjectData.getSafetyGuidelines();
			if (safetyGuidelines != null) {
				shouldBlock4beParsed = true;
				tmpTourTemplate3.assign("safetyGuidelines", safetyGuidelines);
				tmpTourTemplate3.parse("block4.safetyGuidelines");
			}

			String additionalInformation = currentObjectData
					.getAdditionalInformation();
			if (additionalInformation != null) {
				shouldBlock4beParsed = true;
				tmpTourTemplate3.assign("additionalInformation",
						additionalInformation);
				tmpTourTemplate3.parse("block4.additionalInformation");
			}

			String author;
			Meta meta = currentObjectData.getMeta();
			// The author is assigned inside the condition, so the sub-block is parsed only when
			// both meta and the author are non-null; otherwise an error is logged and rendering
			// continues.
			if (meta != null && (author = meta.getAuthor()) != null) {
				shouldBlock4beParsed = true;
				tmpTourTemplate3.assign("author", author);
				tmpTourTemplate3.parse("block4.author");
			} else {
				Log.e(getClass(), "author was null");
			}

			if (meta != null) {
				Source source = meta.getSource();
				// A source with a null name or url is still shown, with that field empty.
				if (source != null) {
					String name = source.getName();
					if (name == null)
						name = "";

					String url = source.getUrl();
					if (url == null)
						url = "";

					tmpTourTemplate3.assign("name", name);
					tmpTourTemplate3.assign("url", url);
					shouldBlock4beParsed = true;
					tmpTourTemplate3.parse("block4.source");
				}
			}

			if (meta != null) {
				if (meta.getDate() != null) {
					String lastModified = meta.getDate().getLastModified();
					// Reorders the first ten characters from year-month-day order into
					// day.month.year by fixed positions. The string must therefore be at least ten
					// characters long, or substring throws.
					if (lastModified != null) {
						// yyyy-MM-dd... -> dd.MM.yyyy
						lastModified = lastModified.substring(8, 10) + "."
								+ lastModified.substring(5, 7) + "."
								+ lastModified.substring(0, 4);
						tmpTourTemplate3.assign("lastModified", lastModified);
						shouldBlock4beParsed = true;
						tmpTourTemplate3.parse("block4.lastModified");
					}
				}
			}

			// Details are appended last, so block4 is always the final piece of the split string.
			if (shouldBlock4beParsed) {
				tmpTourTemplate3.parse("block4");
				mGeneratedContent = mGeneratedContent.concat("blabla"
						+ tmpTourTemplate3.out());
			}

			// each generated section goes into its own WebView
			final String[] contents = mGeneratedContent.split("blabla");
			Log.d(getClass(), "Template länge: " + contents.length);

			// cacheDir is used as the base URL so relative image filenames in the HTML resolve to
			// cached files.
			wb.loadDataWithBaseURL("file:///" + cacheDir + File.separator,
					contents[0], "text/html", "utf-8", "");

			if (shouldBlock2beParsed || shouldBlock3beParsed) {
				wb2.loadDataWithBaseURL("file:///" + cacheDir + File.separator,
						contents[1], "text/html", "utf-8", "");
			}

			// Without the figures section, the profile is the second piece, contents[1]; otherwise
			// it is the third, contents[2].
			if (shouldProfilbeParsed) {
				if (!shouldBlock2beParsed && !shouldBlock3beParsed) {
					wb3.loadDataWithBaseURL("file:///" + cacheDir + File.separator,
							contents[1], "text/html", "utf-8", "");
				} else {
					wb3.loadDataWithBaseURL("file:///" + cacheDir + File.separator,
							contents[2], "text/html", "utf-8", "");
				}
			}

			if (shouldBlock4beParsed) {
				// Unless both the figures and the profile sections exist, the details follow the
				// header and at most one other section. For example, header plus details gives two
				// pieces, so contents[1]; header, profile and details give three, so contents[2].
				// With both sections present, details are contents[3].
				if (!(shouldBlock2beParsed || shouldBlock3beParsed)
						|| !shouldProfilbeParsed) {
					if (contents.length == 2) {
						wb4.loadDataWithBaseURL("file:///" + cacheDir
								+ File.separator, contents[1], "text/html",
								"utf-8", "");
					} else {
						wb4.loadDataWithBaseURL("file:///" + cacheDir
								+ File.separator, contents[2], "text/html",
								"utf-8", "");
					}
				} else {
					wb4.loadDataWithBaseURL("file:///" + cacheDir
							+ File.separator, contents[3], "text/html", "utf-8",
							"");
				}
			}

			// Only the header parent is always shown. The figures and details parents are shown
			// when their sections exist; this code never changes wb3's parent.
			final RelativeLayout rl = (RelativeLayout) wb.getParent();
			rl.setVisibility(View.VISIBLE);
			if (shouldBlock2beParsed || shouldBlock3beParsed) {
				final LinearLayout ll = (LinearLayout) wb2.getParent();
				ll.setVisibility(View.VISIBLE);
			}

			if (shouldBlock4beParsed) {
				final LinearLayout ll = (LinearLayout) wb4.getParent();
				ll.setVisibility(View.VISIBLE);
			}

			// When the top image was not cached, it is fetched in the background. On completion,
			// the placeholder asset path is replaced with the image filename both in the header
			// piece and in mGeneratedContent, so later calls that reuse the cached HTML also show
			// the real image. wb is then reloaded, and any exception during the reload is only
			// printed.
			if (!alreadyCached) {
				ImageLoaderManager.getImageLoaderInstance(activity).loadImage(
						imgToLoad.getUrl(), new SimpleImageLoadingListener() {
							@Override
							public void onLoadingComplete(String imageUrl,
									View view, Bitmap loadedImage) {
								contents[0] = contents[0].replace(
										"file:///android_asset/tourdefault.png",
										imgToLoad.getFilename());
								mGeneratedContent = mGeneratedContent.replace(
										"file:///android_asset/tourdefault.png",
										imgToLoad.getFilename());
								if (wb != null) {
									try {
										wb.clearCache(false);
										wb.loadDataWithBaseURL(
												"file:///" + cacheDir
														+ File.separator,
												contents[0], "text/html",
												"utf-8", "");
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						});
			}
		} // der if test endet
		else {
			// Reuse branch: splits the cached HTML and hands out the pieces with the same flag
			// rules as the build branch. This relies on the flags still describing the string that
			// was built.
			final String[] contents = mGeneratedContent.split("blabla");

			wb.loadDataWithBaseURL("file:///" + cacheDir + File.separator,
					contents[0], "text/html", "utf-8", "");

			if (shouldBlock2beParsed || shouldBlock3beParsed) {
				wb2.loadDataWithBaseURL("file:///" + cacheDir + File.separator,
						contents[1], "text/html", "utf-8", "");
			}

			if (shouldProfilbeParsed) {
				if (!shouldBlock2beParsed && !shouldBlock3beParsed) {
					wb3.loadDataWithBaseURL("file:///" + cacheDir + File.separator,
							contents[1], "text/html", "utf-8", "");
				} else {
					wb3.loadDataWithBaseURL("file:///" + cacheDir + File.separator,
							contents[2], "text/html", "utf-8", "");
				}
			}

			if (shouldBlock4beParsed) {
				if (!(shouldBlock2beParsed || shouldBlock3beParsed)
						|| !shouldProfilbeParsed) {
					if (contents.length == 2) {
						wb4.loadDataWithBaseURL("file:///" + cacheDir
								+ File.separator, contents[1], "text/html",
								"utf-8", "");
					} else {
						wb4.loadDataWithBaseURL("file:///" + cacheDir
								+ File.separator, contents[2], "text/html",
								"utf-8", "");
					}
				} else {
					wb4.loadDataWithBaseURL("file:///" + cacheDir
							+ File.separator, contents[3], "text/html", "utf-8",
							"");
				}
			}

			// Visibility is set again on each call, so the containers are also shown when the
			// cached HTML is reused.
			final RelativeLayout rl = (RelativeLayout) wb.getParent();
			rl.setVisibility(View.VISIBLE);

			if (shouldBlock2beParsed || shouldBlock3beParsed) {
				final LinearLayout ll = (LinearLayout) wb2.getParent();
				ll.setVisibility(View.VISIBLE);
			}

			if (shouldBlock4beParsed) {
				final LinearLayout ll = (LinearLayout) wb4.getParent();
				ll.setVisibility(View.VISIBLE);
			}// ende der webfillerei
		}// des else

	}
}
