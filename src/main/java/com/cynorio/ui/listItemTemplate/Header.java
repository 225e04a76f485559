/*
 * List item holding one header string, set in the constructor and only read through getHeader.
 */
package com.cynorio.ui.listItemTemplate;

public class Header extends ListItem implements Connectable {

	private String header;
	

	public Header(String header) {
		this.header = header;
	}

	public String getHeader() {
		return header;
	}

}
