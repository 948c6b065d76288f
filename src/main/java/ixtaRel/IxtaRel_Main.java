/*
 * Converts an XML spreadsheet export into elements added to the given output document. transform
 * reads the first worksheet's table and maps each header column name to its ss:Index in
 * columnIndexes, then walks the later rows. A row with a consumer subtype collects that consumer's
 * attributes into one of two maps and may add an assignment interaction; a row without one creates
 * a producer and milestone under subsystem containers chosen by level and type. After the rows,
 * each collected consumer becomes a resource element, and level resources get a calendar of seven
 * days built by buildTimeRecord.
 */
package ixtaRel;

import app.importer.RecordField;
import app.importer.XmlTransferTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class converts a Projektron export in XML spreadsheet format
 */
public class IxtaRel_Main extends XmlTransferTask {

	/**
	 * Used only by main to report progress and the messages of a failed run.
	 */
	private static Logger logger = Logger.getLogger(IxtaRel_Main.class
			.getName());

	/**
	 * This is the main method for running the conversion with the command
	 * line interface.
	 * 
	 * @param args
	 *            the array of command line arguments
	 */
	public static void main(String[] args) {
		logger.log(Level.INFO, "Converting...");
		IxtaRel_Main main = new IxtaRel_Main();
		// run returns false on failure; the messages gathered during the run are then logged as
		// severe.
		if (!main.run(args))
			logger.log(Level.SEVERE, main.getMessages());

	}

	/**
	 * Maps a header name, which is the text after the last colon, to the Integer ss:Index of its
	 * column. It is null until transform reads the header row. A name missing from the header
	 * makes get return null, and unboxing it throws a NullPointerException that the outer catch in
	 * transform logs.
	 */
	private Map columnIndexes = null;

	/**
	 * This method stores a value under the given field in the attribute map
	 * identified by its key and returns success of the operation. The field
	 * #consideoID# is only stored once.
	 * 
	 * @param entries
	 *            map of attribute maps.
	 * @param key
	 *            key of the map to be updated.
	 * @param field
	 *            field.
	 * @param toAdd
	 *            value to store.
	 * @return false if the value is null or #consideoID# was already set.
	 */
	private static boolean putValue(HashMap entries, String key, String field,
			Object toAdd) {

		// Stays true unless the ID field is offered a second time.
		boolean result = true;

		// A null value is not stored, so an empty cell never replaces a value an earlier row
		// supplied.
		if (toAdd == null)
			return false;
		
		HashMap resourceAttributes;

		// The first value for a key creates that key's attribute map.
		if (!entries.containsKey(key)) {
			resourceAttributes = new HashMap();
		} else {
			resourceAttributes = (HashMap) entries.get(key);
		}

		// The ID field is write-once. If a consumer appears in rows 3 and 7, "nlr3" is kept and
		// the call with "nlr7" returns false, so the caller reads back the stored ID.
		if (field.equals("#consideoID#")) {
			if (!resourceAttributes.containsKey(field))
				resourceAttributes.put(field, toAdd);
			else
				result = false;
		} else {
			// Every other field is overwritten, so the last non-null value seen for a consumer
			// wins.
			resourceAttributes.put(field, toAdd);
		}

		// Needed for a newly created map; for an existing one it puts back the same object.
		entries.put(key, resourceAttributes);

		return result;

	}

	/**
	 * Retrieve cells by their ss:Index!
	 * 
	 * @param cells
	 *            the child nodes of a row.
	 * @param cnum
	 *            the cell number to find.
	 * @return the cell, null if not found.
	 */

	private static Element findCell(NodeList cells, int cnum) {
		// Scans every child and skips non-Cell nodes such as whitespace text, then returns the
		// first Cell whose ss:Index equals cnum.
		Element cell = null;
		try {
			for (int i = 0; i < cells.getLength(); i++) {
				if (cells.item(i).getNodeName().equalsIgnoreCase("Cell")) {
					cell = (Element) cells.item(i);
					// getAttribute looks the attribute up by its literal name "ss:Index". A Cell
					// without it yields an empty string, whose NumberFormatException ends the
					// whole search with null, even if a later cell would match.
					if (cnum == Integer
							.valueOf(cell.getAttribute("ss:Index")).intValue())
						break;
					else
						cell = null;
				}

			}
		} catch (Exception e) {
			cell = null;
		}

		return cell;
	}

	/**
	 * Find child of the cell containing the text.
	 * 
	 * @param cell
	 *            the cell with the visible text
	 * @return the text, null if not found.
	 */
	private static String getCellText(Element cell) {
		// Only the first two children are examined. If the first child is not Data, the text of
		// the second is returned whatever its name. For <Cell> newline <Data>x</Data>, the first
		// child is a whitespace text node, so "x" comes from its sibling.
		String result = null;
		if (cell != null) {
			Node cellData = cell.getFirstChild();
			if (cellData != null
					&& !cellData.getNodeName().equalsIgnoreCase("Data"))
				cellData = cellData.getNextSibling();
			if (cellData != null)
				result = cellData.getTextContent();
		}
		return result;
	}

	/**
	 * This method builds a string array and writes HH:mm:ss timeinformation
	 * into the fields BEGIN and END.
	 * 
	 * @param time
	 *            String containing the hours as decimal number.
	 * @param weekday
	 *            the weekdayiD.
	 * @return the record, null if the time is missing or not a number.
	 */
	private String[] buildTimeRecord(String time, String weekday) {
		String[] record;

		// A null result is passed on as the record of a "day" element.
		if (time == null)
			return null;

		try {
			// Expects a decimal number with a point; other text leads to the NumberFormatException
			// branch and a null record.
			double h = Double.valueOf(time).doubleValue();

			// The record starts from AVAILABLE with "true"; zero hours below overwrite that slot
			// with "false".
			record = RecordField.AVAILABLE.newRecord("true");
			record[RecordField.ID.index()] = weekday;
			if (h == 0) {
				record[RecordField.AVAILABLE.index()] = "false";
			} else {
				// The day always starts at midnight, so END is the hour count written as a time of
				// day.
				record[RecordField.BEGIN.index()] = "00:00:00.000";
				String end = ":00.000";
				// Works in whole rounded minutes. For h = 7.75, 465 minutes gives hours 7 and
				// minutes 45.0. Because minutes is a double, its text is "45.0", hence the
				// substring of one or two characters. The end becomes "07:45:00.000"; h = 8.1
				// gives 486 minutes and "08:06:00.000".
				int hours = (int) (Math.round(h * 60.0) / 60);
				double minutes = Math.round(h * 60.0) % 60;
				String minuteText = String.valueOf(minutes);
				String minutePart;
				if (minutes < 10.0)
					minutePart = ":0" + minuteText.substring(0, 1);
				else
					minutePart = ":" + minuteText.substring(0, 2);
				// hours of 24 and more leave only the seconds part
				if (hours < 10)
					end = "0" + hours + minutePart + end;
				else if (hours < 24)
					end = hours + minutePart + end;
				record[RecordField.END.index()] = end;
			}
		} catch (NumberFormatException ex) {
			// Non-numeric hours produce no day record instead of failing the whole calendar.
			return null;
		}

		return record;

	}

	/**
	 * 
	 * Start the transformation.
	 * 
	 * 
	 * @param fileName
	 *            The file to import
	 * @param document
	 *            The input document to transform
	 * 
	 * @return the transformed document
	 */
	@Override
	public final Document transform(final String fileName,
			final Document document) {

		// Both ids are taken from laufindex, so one spreadsheet row yields matching p, m, s and
		// nlr suffixes.
		int project_id;
		int correlated_resources_id;

		logMessage("Importing file...", false);

		// The spreadsheet comes from fileName; document is the output that is changed in place and
		// returned.
		Document transport = loadDocument(fileName);

		// If either document is null, nothing is added and the input document is returned as it
		// is.
		if (document != null && transport != null) {
			try {
				final Node root = document.getDocumentElement();
				try {

					// The four group elements are built detached and are attached to the root at
					// the end only if they received children.
					Node projects = createElement(document, "projects", null,
							RecordField.ID.newRecord("p"));
					Node nlresources = createElement(document, "nlresources",
							null, RecordField.ID.newRecord("nlr"));
					Node lresources = createElement(document, "lresources",
							null, RecordField.ID.newRecord("lr"));
					Node interactionGroup = createElement(document,
							"interactions", null, RecordField.ID.newRecord("i"));

					// producer is the parent node that new producers are placed under; it moves as
					// subsystems are created.
					Node producer = projects; // Beginn Top-Level also
												// Arbeitspakete!
					NodeList worksheets = transport.getElementsByTagName("Worksheet");

					// Only the first Worksheet is converted.
					Node worksheet = worksheets.item(0);
					if (worksheet != null) {
						// Searches the worksheet's children for ss:Table; if none is found,
						// worksheet becomes null.
						worksheet = worksheet.getFirstChild(); // Table aquirement
						while (!worksheet.getNodeName().equalsIgnoreCase(
								"ss:Table")) {
							if ((worksheet = worksheet.getNextSibling()) == null)
								break;
						}
						if (worksheet != null) {
							// The first Row of the table is read as the header row.
							Node current = worksheet.getFirstChild(); // Firstrow

							while (!current.getNodeName().equalsIgnoreCase(
									"Row")) {
								if ((current = current.getNextSibling()) == null)
									break;
							}
							if (current != null) {
								NodeList row = current.getChildNodes();
								int cidx = 1;

								columnIndexes = new HashMap();

								// Loops i from 1 and reads item i - 1. Header cells without a
								// readable ss:Index are skipped by the empty catch. A header such
								// as "a:b:effortTargetOid" is stored under "effortTargetOid".
								idxloop: for (int i = 1; i < row.getLength() + 1; i++) {
									if (row.item(i - 1).getNodeName()
											.equalsIgnoreCase("Cell")) {

										try {
											Element cell = (Element) row
													.item(i - 1);

											cidx = Integer.valueOf(
													cell.getAttribute("ss:Index"))
													.intValue();

											String columnName = getCellText(cell);

											// the column name is the text after the last colon
											if (columnName == null
													|| (columnName = columnName
															.substring(columnName
																	.lastIndexOf(":") + 1))
															.equals(""))
												continue idxloop;

											columnIndexes.put(columnName,
													cidx);
										} catch (Exception ignore) {

										}

									}
								}

								// resources holds consumers whose subtype is "resource" and
								// lResources holds all other consumers; both are keyed by
								// "name,firstname". projectObjectIDs maps a target oid to its
								// project number.
								HashMap resources = new HashMap();
								HashMap lResources = new HashMap();
								HashMap projectObjectIDs = new HashMap();
								int laufindex = 1;
								// levelVector holds the producer id last seen at each zero-based
								// level, and producerVector holds the parent node used at that
								// level.
								ArrayList levelVector = new ArrayList(5);
								ArrayList producerVector = new ArrayList();
								String[] producerRecord = null;
								String currentEffortPropertyID = null;

								// Visits every sibling after the header, including whitespace text
								// nodes; only Row nodes are processed.
								while ((current = current.getNextSibling()) != null) {

									if (current != null) {
										if (current.getNodeName()
												.equalsIgnoreCase("Row")) {

											row = current.getChildNodes();

											String effortTargetOid, effortName;
											// Finde Arbeitspaket ID

											effortTargetOid = getCellText(findCell(
													row,
													((Integer) columnIndexes
															.get("effortTargetOid"))
															.intValue()));

											// Finde Arbeitspaketname

											if (effortTargetOid != null) {

												// String concatenation turns a missing name cell
												// into the text "null" before the "_" and oid.
												effortName = getCellText(findCell(
														row,
														((Integer) columnIndexes
																.get("effortTargetOid.name"))
																.intValue()))
														+ "_" + effortTargetOid;

												// create
												// correlated_resources_id
												correlated_resources_id = laufindex;
												// The candidate consumer ID; putValue keeps it only
												// the first time a consumer is seen.
												String cid = "nlr"
														+ correlated_resources_id;

												String consumerTyp = null;

												// A non-empty subtype marks a consumer row; any
												// other row defines a producer.
												if ((consumerTyp = getCellText(findCell(
														row,
														((Integer) columnIndexes
																.get("effortUserOid.subtyp"))
																.intValue()))) != null
														&& !consumerTyp
																.equals("")) {
													HashMap addTo;

													String consumerName = getCellText(findCell(
															row,
															((Integer) columnIndexes
																	.get("effortUserOid.name"))
																	.intValue()));
													String consumerVorname = getCellText(findCell(
															row,
															((Integer) columnIndexes
																	.get("effortUserOid.userFirstname"))
																	.intValue()));

													// Without a first name the trailing comma is
													// removed, so "N," becomes "N", while "N" with "F"
													// gives "N,F".
													String consumerID = consumerName
															+ ","
															+ (consumerVorname == null ? ""
																	: consumerVorname);
													if (consumerID
															.endsWith(","))
														consumerID = consumerID
																.substring(
																		0,
																		consumerID
																				.length() - 1);

													// The subtype is compared ignoring case; only
													// "resource" selects the nonlevel map, and every
													// other subtype becomes a level resource with a
													// calendar.
													if (consumerTyp
															.equalsIgnoreCase("resource"))
														addTo = resources;
													else
														addTo = lResources;
													String cidChecked = cid;

													// When the consumer already has an ID, that ID is
													// reused so that all of its assignments point to one
													// resource.
													if (!putValue(addTo,
															consumerID,
															"#consideoID#",
															cid)) {
														cidChecked = (String) ((HashMap) addTo
																.get(consumerID))
																.get("#consideoID#");
													}

													// The subtype text becomes the resource description.
													putValue(
															addTo,
															consumerID,
															"#consideoDescription#",
															consumerTyp);

													// The seven weekday hour values are stored under
													// their column names; buildTimeRecord reads them
													// later for days 1 to 7.
													putValue(
															addTo,
															consumerID,
															"effortUserOid.userDeputatMo",
															getCellText(findCell(
																	row,
																	((Integer) columnIndexes
																			.get("effortUserOid.userDeputatMo"))
																			.intValue())));
													putValue(
															addTo,
															consumerID,
															"effortUserOid.userDeputatTu",
															getCellText(findCell(
																	row,
																	((Integer) columnIndexes
																			.get("effortUserOid.userDeputatTu"))
																			.intValue())));
													putValue(
															addTo,
															consumerID,
															"effortUserOid.userDeputatWe",
															getCellText(findCell(
																	row,
																	((Integer) columnIndexes
																			.get("effortUserOid.userDeputatWe"))
																			.intValue())));
													putValue(
															addTo,
															consumerID,
															"effortUserOid.userDeputatTh",
															getCellText(findCell(
																	row,
																	((Integer) columnIndexes
																			.get("effortUserOid.userDeputatTh"))
																			.intValue())));
													putValue(
															addTo,
															consumerID,
															"effortUserOid.userDeputatFr",
															getCellText(findCell(
																	row,
																	((Integer) columnIndexes
																			.get("effortUserOid.userDeputatFr"))
																			.intValue())));
													putValue(
															addTo,
															consumerID,
															"effortUserOid.userDeputatSa",
															getCellText(findCell(
																	row,
																	((Integer) columnIndexes
																			.get("effortUserOid.userDeputatSa"))
																			.intValue())));
													putValue(
															addTo,
															consumerID,
															"effortUserOid.userDeputatSu",
															getCellText(findCell(
																	row,
																	((Integer) columnIndexes
																			.get("effortUserOid.userDeputatSu"))
																			.intValue())));

													// An assignment is made only if this target's
													// producer row came earlier; consumer rows before it
													// add none.
													if (projectObjectIDs.containsKey(effortTargetOid)) {

														// Reads the same effortTargetOid cell again, so the
														// id is "p" plus the stored project number, such as
														// "p3".
														String producer_id = "p"
																+ projectObjectIDs
																		.get(getCellText(findCell(
																				row,
																				((Integer) columnIndexes
																						.get("effortTargetOid"))
																						.intValue())));

														// The id, name and description share one pattern,
														// for example "i_nlr5_p3", linking consumer to
														// producer with type "2".
														String[] interaction = RecordField.ID
																.newRecord("i_"
																		+ cidChecked
																		+ "_"
																		+ producer_id);

														interaction[RecordField.NAME
																.index()] = "assignment_"
																+ cidChecked
																+ "_"
																+ producer_id;
														interaction[RecordField.DESCRIPTION
																.index()] = "assignment_"
																+ cidChecked
																+ "_"
																+ producer_id;
														interaction[RecordField.FROM
																.index()] = cidChecked;
														interaction[RecordField.TO
																.index()] = producer_id;
														interaction[RecordField.TYPE
																.index()] = "2";

														interactionGroup
																.appendChild(createElement(
																		document,
																		"interaction",
																		null,
																		interaction));

													}
												} else {
													// A NumberFormatException from the level cell lands
													// in the catch below. By then the target oid is
													// already registered, but none of this row's
													// elements have been added.
													try {
														// new producer
														project_id = laufindex;
														String producer_id = "p"
																+ project_id;
														String milestone_id = "m"
																+ project_id;

														producerRecord = RecordField.ID
																.newRecord(producer_id);

														producerRecord[RecordField.NAME
																.index()] = effortName;
														producerRecord[RecordField.STARTTIME
																.index()] = getCellText(findCell(
																row,
																((Integer) columnIndexes
																		.get("effortTargetOid.startDate"))
																		.intValue()));
														producerRecord[RecordField.ENDTIME
																.index()] = getCellText(findCell(
																row,
																((Integer) columnIndexes
																		.get("effortTargetOid.endDate"))
																		.intValue()));
														producerRecord[RecordField.DESCRIPTION
																.index()] = getCellText(findCell(
																row,
																((Integer) columnIndexes
																		.get("effortTargetOid.description"))
																		.intValue()));

														// The milestone copies the producer's name and keeps
														// the producer id as its external id.
														String[] milestone = RecordField.ID
																.newRecord(milestone_id);
														milestone[RecordField.NAME
																.index()] = producerRecord[RecordField.NAME
																.index()];

														milestone[RecordField.EXTERNALID
																.index()] = producerRecord[RecordField.ID
																.index()];

														// A repeated target oid keeps its first project
														// number and is logged, but its elements are still
														// created.
														if (!projectObjectIDs
																.containsKey(effortTargetOid)) {

															projectObjectIDs
																	.put(effortTargetOid,
																			String.valueOf(project_id));
														} else {
															logMessage(
																	"Producer mehrfach enthalten!",
																	true);
														}
														// F.Lev is one-based; a missing or non-numeric cell
														// throws NumberFormatException, since parsing null
														// text also throws it.
														int level = Integer
																.valueOf(
																		getCellText(findCell(
																				row,
																				((Integer) columnIndexes
																						.get("F.Lev"))
																						.intValue()))).intValue() - 1;
														// When this level or a deeper one was seen before,
														// the parent becomes the node recorded one level up,
														// or projects at level 0. Otherwise the current
														// producer stays the parent. For levels 1, 2, 2, the
														// second level-2 row is placed under
														// producerVector.get(0).
														if (producerVector.size() > level)
															producer = level > 0 ? (Node) producerVector
																	.get(level - 1) : projects;
														// A JProject opens a subsystem that becomes the
														// parent for the following rows. The milestone is
														// inserted before the producer, so the container
														// starts with milestone and producer.
														if (getCellText(
																findCell(
																		row,
																		((Integer) columnIndexes
																				.get("effortTargetOid.typ"))
																				.intValue()))
																.equalsIgnoreCase(
																		"JProject")) {

															String[] subsystem = RecordField.ID
																	.newRecord("s"
																			+ project_id);
															subsystem[RecordField.NAME
																	.index()] = producerRecord[RecordField.NAME
																	.index()];
															subsystem[RecordField.STARTTIME
																	.index()] = null;

															Node container = createElement(
																	document,
																	"subsystem",
																	null,
																	subsystem);

															producer.appendChild(container);
															producer = container;
															producer.appendChild(createElement(
																	document,
																	"producer",
																	null,
																	producerRecord));
															producer.insertBefore(
																	createElement(
																			document,
																			"milestone",
																			null,
																			milestone),
																	producer.getFirstChild());
														} else if (getCellText(
																findCell(
																		row,
																		((Integer) columnIndexes
																				.get("effortTargetOid.typ"))
																				.intValue()))
																.equalsIgnoreCase(
																		"JTask")) {
															String[] subsystem = RecordField.ID
																	.newRecord("s"
																			+ project_id);
															subsystem[RecordField.NAME
																	.index()] = producerRecord[RecordField.NAME
																	.index()];
															subsystem[RecordField.STARTTIME
																	.index()] = null;

															Node container = createElement(
																	document,
																	"subsystem",
																	null,
																	subsystem);

															producer.appendChild(container);
															container.appendChild(createElement(
																	document,
																	"producer",
																	null,
																	producerRecord));
															container
																	.insertBefore(
																			createElement(
																					document,
																					"milestone",
																					null,
																					milestone),
																			container
																					.getFirstChild());

														} else {
															// Any other type adds no container. Its producer
															// goes before the first subsystem child of the
															// current parent, or at the end if there is none,
															// since insertBefore with null appends, and its
															// milestone goes first.
															Node sub = producer
																	.getFirstChild(); // erster

															if (sub == null) {
																producer.appendChild(createElement(
																		document,
																		"producer",
																		null,
																		producerRecord));
																producer.insertBefore(
																		createElement(
																				document,
																				"milestone",
																				null,
																				milestone),
																		producer.getFirstChild());
															} else {
																while (sub != null)
																	if (sub.getNodeName()
																			.equals("subsystem"))
																		break;
																	else
																		sub = sub
																				.getNextSibling();
																producer.insertBefore(
																		createElement(
																				document,
																				"producer",
																				null,
																				producerRecord),
																		sub);
																producer.insertBefore(
																		createElement(
																				document,
																				"milestone",
																				null,
																				milestone),
																		producer.getFirstChild());
															}
														}// Kein
														// passender
														// TYP!

														if (levelVector.size() > level) {
															levelVector.set(
																	level,
																	producer_id);
															producerVector
																	.set(level,
																			producer);
														} else {
															levelVector
																	.add(producer_id);
															producerVector
																	.add(producer);
														}

														// Every producer is linked to its milestone by an
														// interaction of type "0", for example "i_p3_m3".
														String[] interaction = RecordField.ID
																.newRecord("i_"
																		+ producer_id
																		+ "_"
																		+ milestone_id);
														interaction[RecordField.NAME
																.index()] = "associated_"
																+ producer_id
																+ "_"
																+ milestone_id;
														interaction[RecordField.DESCRIPTION
																.index()] = "associated_"
																+ producer_id
																+ "_"
																+ milestone_id;
														interaction[RecordField.FROM
																.index()] = producer_id;
														interaction[RecordField.TO
																.index()] = milestone_id;
														interaction[RecordField.TYPE
																.index()] = "0";

														interactionGroup
																.appendChild(createElement(
																		document,
																		"interaction",
																		null,
																		interaction));

													} catch (NumberFormatException e) {

														// producerRecord is the one built for this row,
														// because the level is read after the record is
														// filled.
														logMessage(
																"Could not read level for "
																		+ producerRecord[RecordField.NAME
																				.index()],
																true);
													}

												}

											} else {
												// Rows without a target oid are logged, but the loop
												// goes on with the next sibling.
												logMessage(
														"Created: "
																+ getCellText(findCell(
																		row,
																		((Integer) columnIndexes
																				.get("pos"))
																				.intValue())),
														false);
												logMessage("End of Document",
														false);

											}
										}

									}
									// Counts every sibling node, text nodes included, so the
									// numbers in ids need not be consecutive.
									laufindex++;
								}// end while document
								
								// Each nonlevel resource record gets its name from the map key,
								// and that name is used to fetch its attributes.
								Iterator it = resources.keySet().iterator();
							
								while (it.hasNext()) {
									String id = (String) it.next();
									String[] nonlevelResource = RecordField.NAME
											.newRecord(id);
									HashMap resourceAttributes = (HashMap) resources
											.get(nonlevelResource[RecordField.NAME
													.index()]);

									// The ID is the first "nlr" value stored for this consumer by
									// putValue.
									nonlevelResource[RecordField.ID.index()] = (String) resourceAttributes
											.get("#consideoID#");

									// Empty descriptions and values are left out of the record
									// rather than written as empty text.
									if ((resourceAttributes
											.get("#consideoDescription#")) != null) {
										if (!((String) resourceAttributes
												.get("#consideoDescription#"))
												.equals(""))
											nonlevelResource[RecordField.DESCRIPTION
													.index()] = (String) resourceAttributes
													.get("#consideoDescription#");
									}

									if ((resourceAttributes
											.get("#consideoValue#")) != null) {
										if (!((String) resourceAttributes
												.get("#consideoValue#"))
												.equals(""))
											nonlevelResource[RecordField.VALUE
													.index()] = (String) resourceAttributes
													.get("#consideoValue#");
									}

									nlresources.appendChild(createElement(
											document, "nonlevelresource", null,
											nonlevelResource));
								}
							
								// Level resources are built the same way as nonlevel ones, but
								// each one also gets a calendar.
								it = lResources.keySet().iterator();
								
								while (it.hasNext()) {
									String id = (String) it.next();
									String[] lresource = RecordField.NAME
											.newRecord(id);
									HashMap resourceAttributes = (HashMap) lResources
											.get(lresource[RecordField.NAME.index()]);

									lresource[RecordField.ID.index()] = (String) resourceAttributes
											.get("#consideoID#");

									if ((resourceAttributes
											.get("#consideoDescription#")) != null) {
										if (!((String) resourceAttributes
												.get("#consideoDescription#"))
												.equals(""))
											lresource[RecordField.DESCRIPTION
													.index()] = (String) resourceAttributes
													.get("#consideoDescription#");
									}

									if ((resourceAttributes
											.get("#consideoValue#")) != null) {
										if (!((String) resourceAttributes
												.get("#consideoValue#"))
												.equals(""))
											lresource[RecordField.VALUE
													.index()] = (String) resourceAttributes
													.get("#consideoValue#");
									}
									
									// Without a stored start date, the calendar element is created
									// from a null record.
									String[] availability = null;
									if ((resourceAttributes
											.get("effortTargetOid.startDate")) != null) {
										availability = RecordField.BEGIN
												.newRecord((String) resourceAttributes
														.get("effortTargetOid.startDate"));
										availability[RecordField.END.index()] = (String) resourceAttributes
												.get("effortTargetOid.endDate");
									}
									
									Node resource = createElement(
											document, "levelresource",
											null, lresource);
									
									// appendChild returns the appended node, so calendar is the
									// new element inside the resource.
									Node calendar = resource.appendChild(createElement(
											document, "calendar", null, availability));
									
									
									// Day ids 1 to 7 follow the column suffixes Mo to Su; missing
									// or unreadable hours give a day made from a null record.
									calendar.appendChild(createElement(document,
											"day",
											null,
											buildTimeRecord((String) resourceAttributes
													.get("effortUserOid.userDeputatMo"),
													"1")));
									calendar.appendChild(createElement(document,
											"day",
											null, 
											buildTimeRecord((String) resourceAttributes
													.get("effortUserOid.userDeputatTu"),
													"2")));
									calendar.appendChild(createElement(document,
											"day",
											null, 
											buildTimeRecord((String) resourceAttributes
													.get("effortUserOid.userDeputatWe"),
													"3")));
									calendar.appendChild(createElement(document,
											"day",
											null,
											buildTimeRecord((String) resourceAttributes
													.get("effortUserOid.userDeputatTh"),
													"4")));
									calendar.appendChild(createElement(document,
											"day",
											null, 
											buildTimeRecord((String) resourceAttributes
													.get("effortUserOid.userDeputatFr"),
													"5")));
									calendar.appendChild(createElement(document,
											"day",
											null,
											buildTimeRecord((String) resourceAttributes
													.get("effortUserOid.userDeputatSa"),
													"6")));
									calendar.appendChild(createElement(document,
											"day",
											null,
											buildTimeRecord((String) resourceAttributes
													.get("effortUserOid.userDeputatSu"),
													"7")));
									
								
									lresources.appendChild(resource);
								}

							}
						}

						// Normalizing merges adjacent text nodes in the root before the new groups
						// are attached.
						root.normalize();

						logMessage("Document complete!", false);
						// Groups are attached in a fixed order: projects, nonlevel resources,
						// level resources, interactions.
						if (projects.hasChildNodes())
							root.appendChild(projects);
						if (nlresources.hasChildNodes())
							root.appendChild(nlresources);
						if (lresources.hasChildNodes())
							root.appendChild(lresources);
						if (interactionGroup.hasChildNodes())
							root.appendChild(interactionGroup);
						if (!root.hasChildNodes())
							logMessage("Document is empty!", true);
					} else
						logMessage("Document is empty! Could not find worksheet.",
								true);

				} catch (DOMException ea) {
					// A DOMException thrown while building or inserting elements stops the
					// conversion, but the elements already attached stay in the document.
					logMessage(
							"Could not transform Document completely! "
									+ ea.toString(), true);
					ea.printStackTrace();
				}
			} catch (Exception e) {
				// Catches any other failure, such as unboxing a null column index, so transform
				// still returns the document.
				logMessage("Could not transform Document completely! "
						+ e.toString(), true);
				e.printStackTrace();
			}
		}

		// The same document object is returned, changed in place.
		return document;
	}
}
