/*
 * Stores a link's URL, text and title, set only by the constructor.
 */
package web;

public class LinkInfo {

	private String url; 
	
	private String text;
	
	private String title;
	
	public LinkInfo(String url, String text, String title) {
		this.text = text; 
		this.url = url;
		this.title = title;
	}
	
}
