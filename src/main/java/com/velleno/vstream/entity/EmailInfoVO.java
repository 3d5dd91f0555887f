/*
 * Email settings record that extends the imported EmailVO with a subject, content, a config mode
 * and a schedule. The long constructor passes its twelve positional values straight to the parent
 * constructor in the same order and then sets subject, content and configMode. Schedule is set
 * only through its setter.
 */
package com.velleno.vstream.entity;

import com.welteren.gcd10000.core.entity.EmailVO;

public class EmailInfoVO extends EmailVO {
	private static final long serialVersionUID = -6918960498598997720L;
	private String subject;
	private String content;
	private String configMode;
	private String schedule;
	
	/**
	 * Leaves all four of its own fields null and calls the parent's no-argument constructor
	 * implicitly.
	 */
	public EmailInfoVO(){
		
	}
	
	public EmailInfoVO(String value1, String value2, String value3, String value4, String value5, String value6,
			String value7, String value8, String value9, String value10, String value11, String value12, 
			String subject, String content,String configMode) {
		super(value1, value2, value3, value4, value5, value6, value7, value8, value9, value10, value11, value12);
		this.subject = subject;
		this.content = content;
		this.configMode = configMode;
	}



	public String getConfigMode() {
		return configMode;
	}


	public String getContent() {
		return content;
	}
	
	public String getSchedule() {
		return schedule;
	}
	
	public String getSubject() {
		return subject;
	}
	
	public void setConfigMode(String configMode) {
		this.configMode = configMode;
	}
	
	public void setContent(String content) {
		this.content = content;
	}
	
	
	public void setSchedule(String schedule) {
		this.schedule = schedule;
	}
	
	
	
	public void setSubject(String subject) {
		this.subject = subject;
	}

}
