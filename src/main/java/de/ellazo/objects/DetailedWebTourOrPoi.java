/*
 * Converts a verbose API record into the app's DetailedTourOrPoi. transform lets the parent build
 * the basic TourOrPoi and copies its fields one by one into a new detailed object. It then adds
 * the rating parts, meta and all detail fields held by this object.
 */
package de.ellazo.objects;

/**
 * A tour or POI of the content API's verbose response, read with Gson, with the detail fields
 * on top of those of WebTourOrPoi.
 */
public class DetailedWebTourOrPoi extends WebTourOrPoi {
	private String shortText;
	private String longText;
	private String directions;
	private String gettingThere;
	private String parking;
	private String publicTransit;
	private String tip;
	private String equipment;
	private String safetyGuidelines;
	private String additionalInformation;
	private String startingPointDescr;
	private String businessHours;
	private String fees;
	private String email;
	private String phone;
	private String fax;
	private String homepage;
	private Address address;
	private int ascent;
	private int descent;
	private ElevationProfile elevationProfile;
	private Season season;
	private Properties properties;
	private Exposition exposition;
	private RiskPotential riskPotential;
	private Images images;
	private Pois pois;

	/**
	 * Like WebTourOrPoi.transform, plus the details and the whole geometry. Without a rating the
	 * difficulty is -1.
	 */
	@Override
	public DetailedTourOrPoi transform() {
		// The parent's result serves only as a source of values and is discarded after copying, so
		// any field added to TourOrPoi must also be copied here.
		TourOrPoi top = super.transform();
		DetailedTourOrPoi d = new DetailedTourOrPoi();
		d.setId(top.getId());
		d.setTitle(top.getTitle());
		d.setType(top.getType());
		d.setCategoryid(top.getCategoryid());
		d.setImageid(top.getImageid());
		d.setIconName(top.getIconName());
		d.setFavicon(top.getFavicon());
		d.setLatitude(top.getLatitude());
		d.setLongitude(top.getLongitude());
		d.setLength(top.getLength());
		d.setRanking(top.getRanking());
		d.setTime(top.getTime());
		d.setDifficulty(top.getDifficulty());
		d.setTop(top.isTop());
		d.setRegions(top.getRegions());
		d.setSkiresort(top.getSkiresort());
		// The link flag and geometry come from this web object's own getters, not from the
		// parent's result.
		d.setLinkSuggested(isLinkSuggested());
		d.setGeometry(getGeometry());

		Rating rating = getRating();
		// Without a rating, difficulty is overwritten with -1 after being copied, and the four
		// rating scores stay 0.
		if (rating == null) {
			d.setDifficulty(-1);
		} else {
			d.condition = rating.getCondition();
			d.technique = rating.getTechnique();
			d.qualityOfExperience = rating.getQualityOfExperience();
			d.landscape = rating.getLandscape();
		}
		d.meta = getMeta();
		d.shortText = shortText;
		d.longText = longText;
		d.directions = directions;
		d.gettingThere = gettingThere;
		d.parking = parking;
		d.publicTransit = publicTransit;
		d.tip = tip;
		d.equipment = equipment;
		d.safetyGuidelines = safetyGuidelines;
		d.additionalInformation = additionalInformation;
		d.startingPointDescr = startingPointDescr;
		d.businessHours = businessHours;
		d.fees = fees;
		d.email = email;
		d.phone = phone;
		d.fax = fax;
		d.homepage = homepage;
		// References are handed over, not copied, so the detailed object shares its address and
		// nested objects with this web object.
		d.address = address;
		d.ascent = ascent;
		d.descent = descent;
		d.elevationProfile = elevationProfile;
		d.season = season;
		d.properties = properties;
		d.exposition = exposition;
		d.riskPotential = riskPotential;
		d.images = images;
		d.pois = pois;
		return d;
	}
}
