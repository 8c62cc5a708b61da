package jec.dto;

import java.io.Serializable;

/**
 * Adds body and categories to the shallow task fields.
 */
public class EWSTaskDTO extends EWSTaskShallowDTO implements Serializable {
	
	private String body;
	private String categoriesStr;
	public String getCategoriesStr() {
		return categoriesStr;
	}

	public void setCategoriesStr(String categories) {
		this.categoriesStr = categories;
	}
	
	public EWSTaskDTO(){
		super();
	}
	
	/**
	 * Copies the task fields of the given shallow task, without body, categories and sensitivity.
	 * @param source the task to copy from
	 */
	public EWSTaskDTO(EWSTaskShallowDTO source) {
		// References are copied, not cloned. The Date fields are mutable and shared with source,
		// so changing one in place changes the other.
		this.id = source.id;
		this.subject = source.subject;
		this.changeKey = source.changeKey;
		this.reminderDueBy = source.reminderDueBy;
		this._status = source._status;
		this._startDate = source._startDate;
		this._percentComplete = source._percentComplete;
		this._lastModifiedDate = source._lastModifiedDate;
		this._importance = source._importance;
		this._from = source._from;		
		this._dueDate = source._dueDate;
		this._creationDate = source._creationDate;
	}
	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

}
