package fitnesse.wikitext.widgets;

import java.util.regex.Pattern;

/**
 * An IncludeWidget whose pattern and included page content can be read from outside this package,
 * so that RemoteTestResponder can pull the tables of !include'd pages into the plist.
 */
public class MobileIncludeWidget extends IncludeWidget {
	public MobileIncludeWidget(ParentWidget parent, String text) throws Exception {
		super(parent, text);
	}

	/** Group 2 is the included page's name. */
	public static Pattern getPattern() {
		return pattern;
	}

	@Override
	public String getIncludedPageContent() throws Exception {
		return super.getIncludedPageContent();
	}
}
