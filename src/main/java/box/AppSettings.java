/*
 * Reads the MIDlet's application properties once into static fields that other code reads
 * directly, and collects numbered release name and code pairs into two parallel vectors.
 * loadProperties must run before any release getter, since the vectors stay null until
 * loadReleases creates them. Payment is enabled only when a short number, a decoded payment text
 * and at least one release are all present.
 */
package box;

import java.util.Vector;

import javax.microedition.midlet.MIDlet;

final class AppSettings {
	public static String shortNumber;
	public static String paymentText;
	public static String friendSms;

	public static String wapLink;

	public static String code;
	public static String trUrl;
	public static String voteKey;

	public static String appName;

	public static String shopUrl;
	public static String shopReleaseId;
	public static String shopPartnerId;
	public static String shopUrlPrefix;
	public static boolean paymentEnabled;

	private static Vector releaseNames;
	private static Vector releaseCodes;

	public static final void loadProperties(MIDlet midlet) {
		try {
			shopUrl = midlet.getAppProperty("Shop-URL");
			shopReleaseId = midlet.getAppProperty("Shop-ReleaseId");
			shopPartnerId = midlet.getAppProperty("Shop-URLPartnerId");
			shopUrlPrefix = midlet.getAppProperty("Shop-URLPrefix");
			midlet.getAppProperty("ProviderID");
		} catch (Exception ex) {
			shopUrl = null;
			shopReleaseId = null;
			shopPartnerId = null;
			shopUrlPrefix = null;
		}

		appName = midlet.getAppProperty("MIDlet-Name");

		try {
			friendSms = engine.TextUtil.decode(midlet.getAppProperty("FriendSMS"));
		} catch (Exception ex) {
			friendSms = null;
		}

		// WapLinkName holds the name of another property whose value becomes wapLink; when
		// WapLinkName is absent, wapLink keeps its previous value.
		String wapLinkName;
		if ((wapLinkName = midlet.getAppProperty("WapLinkName")) != null)
			wapLink = midlet.getAppProperty(wapLinkName);

		try {
			paymentText = engine.TextUtil.decode(midlet.getAppProperty("Payment-Text"));
		} catch (Exception ex) {
			paymentText = null;
		}

		try {
			engine.TextUtil.decode(midlet.getAppProperty("WapLinkCard"));
		} catch (Exception ex) {
		}

		code = midlet.getAppProperty("Code");
		shortNumber = midlet.getAppProperty("Short-Number");
		midlet.getAppProperty("Short-Number-Sound");
		midlet.getAppProperty("Service-Code");
		midlet.getAppProperty("Partner-Prefix");

		// Releases must be loaded before paymentEnabled is computed, because it checks
		// getReleaseCount.
		loadReleases(midlet);

		paymentEnabled = (shortNumber != null) && (paymentText != null) && (getReleaseCount() > 0);

		try {
			engine.TextUtil.decode(midlet.getAppProperty("Payment-Text-Sound"));
		} catch (Exception ex) {
		}

		trUrl = midlet.getAppProperty("Trurl");

		// A missing or empty Trurl falls back to the built-in default address.
		if ((trUrl == null) || (trUrl.compareTo("") == 0))
			trUrl = "http://cards.greetings.example/1-6/1/";

		midlet.getAppProperty("Trurl2");

		voteKey = midlet.getAppProperty("Votk");
	}

	private static final void loadReleases(MIDlet midlet) {
		releaseNames = new Vector(10);
		releaseCodes = new Vector(10);

		String name;
		String code;
		int idx = 1;

		try {
			// Property suffixes start at 1 while getter indices start at 0, so Release-Name-1
			// becomes index 0. The loop stops at the first suffix where name or code decodes to
			// null, and a throw from decode also stops it; pairs already added are kept.
			while (true) {
				name = engine.TextUtil.decode(midlet.getAppProperty(new StringBuffer().append("Release-Name-").append(String.valueOf(idx)).toString()));

				code = engine.TextUtil.decode(midlet.getAppProperty(new StringBuffer().append("Release-Code-").append(String.valueOf(idx)).toString()));

				if ((name == null) || (code == null))
					break;

				releaseNames.addElement(name);
				releaseCodes.addElement(code);
				idx++;
			}
		} catch (Throwable ex) {
		}
	}

	public static final String getReleaseName(int index) {
		return (String) releaseNames.elementAt(index);
	}

	public static final String getReleaseCode(int index) {
		return (String) releaseCodes.elementAt(index);
	}

	public static final int getReleaseCount() {
		return releaseNames.size();
	}
}
