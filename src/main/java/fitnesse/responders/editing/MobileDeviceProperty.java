package fitnesse.responders.editing;

import fitnesse.wiki.PageData;
import fitnesse.wiki.WikiPage;

/**
 * Reads the page property MobileDevice: the hosts of a remote test, separated by ';', kept in the
 * page's properties.xml.
 */
public class MobileDeviceProperty {
	public static final String MOBILE_DEVICE = "MobileDevice";

	/**
	 * The page's own value; with inherit, the nearest ancestor's when the page has none; "" when no
	 * page has one.
	 */
	public static String getMobileDeviceValue(PageData data, boolean inherit) throws Exception {
		String value = data.getAttribute(MOBILE_DEVICE);
		WikiPage page = data.getWikiPage();
		while (inherit && value == null && page != null && page.getParent() != page) {
			page = page.getParent();
			value = page.getData().getAttribute(MOBILE_DEVICE);
		}
		return value == null ? "" : value;
	}
}
