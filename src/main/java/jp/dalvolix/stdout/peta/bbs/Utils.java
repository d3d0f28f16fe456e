package jp.dalvolix.stdout.peta.bbs;

import org.apache.commons.text.StringEscapeUtils;

public class Utils {

	/**
	 * Turns the HTML entities of a board post (&amp;gt;, &amp;#12354;, ...) into text.
	 */
	public static String unescape(String html) {
		return StringEscapeUtils.unescapeHtml4(html);
	}
}
