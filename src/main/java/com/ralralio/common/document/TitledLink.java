package com.ralralio.common.document;

/** Provides a link to something together with the title to display for that link
 */
final public class TitledLink {
	/**
	 * Both values are stored as given; neither is checked for null.
	 */
	public TitledLink(String title, Hyperlink link) {
		this.title = title;
		this.link = link;
	}

	public String title;
	public Hyperlink link;
}
