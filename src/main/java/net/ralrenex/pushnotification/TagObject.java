/*
 * Holds one notification entry's title, message and link, as built by JsonParser.push_parse. The
 * values are stored exactly as given and can be changed afterwards.
 */
package net.ralrenex.pushnotification;

/**
 * JSONの各タグを格納するオブジェクト
 */

public class TagObject {
	private String title, message;
	private String link;

	public TagObject(String tl, String ms, String lk) {
		title = tl;
		message = ms;
		link = lk;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	public String getLink() {
		return link;
	}

	public void setTitle(String tl) {
		title = tl;
	}

	public void setMessage(String ms) {
		message = ms;
	}

	public void setLink(String lk) {
		link = lk;
	}
}
