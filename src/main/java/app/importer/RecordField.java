package app.importer;

/**
 * The fields of a record, one for each attribute name of the XmlTransferTask
 * and in the same order, so that a record is handed to createElement as its
 * attribute values.
 */
public enum RecordField {
	/**
	 * Declaration order fixes each field's record index, so inserting or reordering constants
	 * shifts every later index.
	 */
	ID, NAME, PRODUCER, RESOURCE, VALUE, EXTERNALID, FROM, TO,
	DESCRIPTION, LABEL, STARTTIME, ENDTIME, DURATION, NEED, TYPE, INITIALVALUE, BEGIN, END, YEAR,
	MONTH, WEEK, DAY, AVAILABLE, BACKGROUND_COLOR, COLOR;

	/**
	 * gives the position of this field in a record
	 * 
	 * @return - index of the attribute value
	 */
	public int index() {
		return ordinal();
	}

	/**
	 * creates a new record holding only the value of this field
	 * 
	 * @param value
	 *            - value of this field
	 * @return - returns created record
	 */
	public String[] newRecord(String value) {
		// One slot per constant; every slot but this field's stays null.
		String[] record = new String[values().length];
		record[index()] = value;
		return record;
	}

	/**
	 * gives the attribute values of an element that has only this field
	 * 
	 * @param value
	 *            - value of this field
	 * @return - returns the attribute values
	 */
	public String[] getAttributes(String value) {
		return newRecord(value);
	}
}
