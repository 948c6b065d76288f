package app.importer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Subclasses supply transform(); run() parses the arguments, builds the "model" root, writes the
 * result and collects every logged line in messages.
 */
public abstract class XmlTransferTask {
	// initialize logger
	private static Logger logger = Logger.getLogger(XmlTransferTask.class.getName());
	

	/**
	 * Order matters: createElement pairs values[i] with attributeNames[i], so callers must pass
	 * values in this order with at least 25 entries.
	 */
	private static String[] attributeNames = {"id", "name", "producer", "resource", "value", "externalId", "from", "to",
		"description", "label", "starttime", "endtime", "duration", "need", "type", "initialvalue", "begin", "end", "year",
		"month", "week", "day", "available", "background_color", "color"};
	
	private String messages = "";
	private boolean hasError = false;
	private boolean exportMode = false;
	
	public final boolean run(String[] args) {
		String source = null;
		String destination = null;
		
	    // Root node
	    Document document = createRootDocument("model");
	    
	    if(args != null) {
	    	// three arguments given
	    	// first  is input
	    	// second is output to be created
	    	// third  (optional) means that we export (import is assumed by default!)
	    	
	    	switch (args.length) {
				// Cases fall through on purpose: three arguments also read destination and source,
				// two also read source.
				case 3:
					// if optional third argument is given, this means we export!
			    	if(args[2] != null) {
			    		if (args[2].equalsIgnoreCase("export")) {
			    			exportMode = true;
			    		} else {
			    			// Any third argument other than "export" (any case) still runs an
			    			// import.
			    			logMessage("Too many arguments, assuming import...", true);
			    		}
			    	}
				case 2:
					// read given export destination
					if(args[1] != null) {
						// "#+#" in an argument stands for a space, e.g. "my#+#file.xml" becomes
						// "my file.xml".
						destination = args[1].replace("#+#", " ");
					}
				case 1:
					// read given source
					if(args[0] != null) {
						source = args[0].replace("#+#", " ");
						File sourceIn = new File(source);
						// A missing source file is treated like no source and takes the bail-out
						// path.
						if(!sourceIn.exists()) {
							source = null;
							logMessage("Source not found at given location!", true);
						}
					} 
					break;
				default:
					// we got a wrong amount of arguments
					logger.log(Level.INFO, "Wrong number of arguments");
					logMessage("Wrong number of arguments", true);
			        break;
			}
			
			// did we get a valid source?
			if(source != null) {
				if (!exportMode) {
					// this is an import process
					logger.info("	Source: " + source + "\nINFO:	Destination: " + destination + "\nINFO:	Importing...");
					
					// check if we need to complete the destination file
					if(destination == null) {
						// Default destination sits next to the source, e.g. "data.csv" becomes
						// "data.csv.Tarvex.xml".
						destination = source+".Tarvex.xml";
					}
					
					// do some basic logging
					logMessage("Source: " + source + "\nDestination: " + destination + "\nCreating document...", false);
				    logMessage("Will import file and transform data:", false);
	
				    document = transform(source, document);
					
					logMessage("Document complete!", false);
					logMessage("Writing data...", false);
					
					// if errors occured, save them into document
					if(hasError) {
				        // Error elements node
						document.getDocumentElement().appendChild(
							this.createElement(document, "error", messages, null)
						);
					}
					
					// true only if the file was written; a null document gives false.
					boolean finished = writeDocument(document, destination);
					logger.info("Done");
					
					return finished;
				} else if (exportMode && destination != null) {
					// this is an export process
					logger.info("	Source: " + source + "\nINFO:	Destination: " + destination + "\nINFO:	Exporting...");
					
					// do some basic logging
					logMessage("Source: " + source + "\nDestination: " + destination + "\nCreating document...", false);

					// check if we need to complete the destination file
					if(!destination.endsWith("xml") && !destination.endsWith("XML")) {
						destination = destination + ".xml";
					}
					
				    logMessage("Importing file...", false);
				    
				    // import the source xml
				    document = loadDocument(source);
				    
				    logMessage("Transforming data...", false);
					logger.info("Done");
					
				    return false;
				} else {
					logger.info("No source defined - bailing out!");
					logMessage("No source defined - bailing out!", true);
					
					// nothing imported
	
					// Error elements node
					document.getDocumentElement().appendChild(
						this.createElement(document, "error", messages, null)
					);
					
					// The error document is written only when a non-empty destination was given.
					if(destination != null && !(destination.equals(""))) {
						writeDocument(document, destination);
					}
					
					return false;
				}
			} else {
				logger.info("No source defined - bailing out!");
				logMessage("No source defined - bailing out!", true);
				
				// nothing imported
	
				// Error elements node
				document.getDocumentElement().appendChild(
					this.createElement(document, "error", messages, null)
				);
				
				if(destination != null && !(destination.equals(""))) {
					writeDocument(document, destination);
				}
				
				return false;
			}
	    } else {
	    	// no arguments given
			logger.info("No arguments defined - bailing out!");
			logMessage("No arguments defined - bailing out!", true);
			
			// nothing imported
			
			return false;
	    }
	}

	/**
	 * creates a root document (including the first element)
	 * 
	 * @param rootString
	 *            - first root string
	 * @return - returns created document
	 */
	private Document createRootDocument(String rootString) {
		// Returns null if no builder can be configured; the error is logged and flagged.
		DocumentBuilderFactory dbf;
		DocumentBuilder documentBuilder;
		Document document = null;
		
		try {
			// Root node
			dbf = DocumentBuilderFactory.newInstance();
		    documentBuilder = dbf.newDocumentBuilder();
		    document = documentBuilder.newDocument();
		    document.appendChild(
		    	createElement(document, rootString, null, RecordField.ID.getAttributes(rootString))
		    );
		} catch (ParserConfigurationException pce) {
			logMessage("Could not create XML-Document! "+pce.toString(), true);
		}
		
	    return document;
	}
	
	/**
	 * creates a new XMLElement
	 * 
	 * @param xmlDoc
	 *            - document
	 * @param elementName
	 *            - name of the element
	 * @param content
	 *            - element body
	 * @return - returns created element
	 */
	public final Element createElement(Document xmlDoc, String elementName, String content, String[] values) {
		Element result = null;
		
		try {
			// check if we got anything to handle at all
			if(elementName != null) {
				result = xmlDoc.createElement(elementName);
				
				// Empty content leaves the element without text rather than an empty text node.
				if(content != null && !(content.equals(""))) {
					result.setTextContent(content);
				}
				
				if(values != null) {
					// A values array shorter than attributeNames throws here; the catch logs an
					// error and the element keeps only the attributes set so far.
					for(int i = 0; i < attributeNames.length; i++) {
						// Null or empty values are skipped, so no empty attributes are written.
						if(values[i] != null && !(values[i].equals(""))) {
							result.setAttribute(attributeNames[i], values[i]);
						}
					}
				}
			}
		} catch (Exception e) {
			logMessage("Could not create element! "+e.toString(), true);
		}

	    return result;
	}

	/**
	 * loads an existing XML document from a file
	 * 
	 * @param source
	 *            - source document
	 * @return - returns loaded document
	 */
	public final Document loadDocument(String source) {
		Document document = null;
		
		File in = new File(source);
		if(in.exists()) {
			DocumentBuilderFactory dbf;
			DocumentBuilder documentBuilder;
			try {
				dbf = DocumentBuilderFactory.newInstance();
				// do not resolve external entities
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				documentBuilder = dbf.newDocumentBuilder();
				document = documentBuilder.parse(in);
			} catch (Exception e) {
				logMessage("Could not import XML! "+e.toString(), true);
			}
		} else {
			logMessage("No source defined!", true);
		}
		
		// null when the file is missing or parsing failed; both cases flag an error.
		return document;
	}

	/**
	 * transform given XML-file and handle elements
	 * 
	 * @param source
	 * 			  - source document
	 * @param document
	 *            - target document
	 * @return - returns created document
	 */
	public abstract Document transform(String source, Document document);

	/**
	 * writes model xml file
	 * 
	 * @param document
	 *            - destination document
	 * @return - true if writing file succeeded
	 */
	private static boolean writeDocument(Document document, String destination) {
		if(document != null) {
			try {
				TransformerFactory tf = TransformerFactory.newInstance();
				Transformer transformer = tf.newTransformer();
				DOMSource source = new DOMSource(document);

				// open file to start writing
				FileOutputStream fileOut = new FileOutputStream(new File(destination));

				StreamResult result = new StreamResult(fileOut);

				// indent file so it is human readable
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");

				transformer.transform(source, result);

				return true;
			} catch (TransformerConfigurationException tce) {
				// Error generated by the transformer factory
				System.out.println("\n** Transformer Factory error");
				System.out.println("   " + tce.getMessage());

				// Use the contained exception, if any
				Throwable x = tce;
				if (tce.getException() != null) {
					x = tce.getException();
				}
				x.printStackTrace();
				
				logger.log(Level.INFO, ("Could not create file!"+tce.toString()));

				return false;
			} catch (TransformerException te) {
				// Error generated by the transformer
				System.out.println("\n** Transformation error");
				System.out.println("   " + te.getMessage());

				// Use the contained exception, if any
				Throwable x = te;
				if (te.getException() != null)
					x = te.getException();
				
				logger.log(Level.INFO, ("Could not create file!"+te.toString()));
				x.printStackTrace();

				return false;
			} catch (Exception e) {
				e.printStackTrace();
				
				logger.log(Level.INFO, ("Could not create file!"+e.toString()));

				return false;
			}
		}
		
		return false;
	}


	public final String getMessages() {
		return messages;
	}


	public final void logMessage(String message, boolean error) {
		if(error) {
			logger.log(Level.WARNING, message);
		} else {
			logger.log(Level.INFO, message);
		}
		
		// Messages accumulate with a leading newline and are never cleared, so reusing an instance
		// keeps earlier runs' text.
		messages = messages+"\n"+message;
		
		if(error) {
			// hasError is never reset once set.
			hasError = true;
		}
	}

}
