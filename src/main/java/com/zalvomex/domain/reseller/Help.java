/*
 * Holds one help entry as a question with its answer, along with a priority, a type, a category
 * name and a language code. The constructor stores each argument unchanged, and toString prints
 * every field.
 */
package com.zalvomex.domain.reseller;

public class Help {

	public long helpId; 
	public int priority; 
	public String question; 
	public String answer; 
	public String type; 
	public String categoryName;
	public String languageCode;
	
	public Help(long helpId, int priority, String question, String answer,
			String type, String categoryName, String languageCode) {
		super();
		this.helpId = helpId;
		this.priority = priority;
		this.question = question;
		this.answer = answer;
		this.type = type;
		this.categoryName = categoryName;
		this.languageCode = languageCode;
	}

	@Override
	public String toString() {
		return "Help [helpId=" + helpId + ", priority=" + priority
				+ ", question=" + question + ", answer=" + answer + ", type="
				+ type + ", categoryName=" + categoryName + ", languageCode="
				+ languageCode + "]";
	}
	
}
