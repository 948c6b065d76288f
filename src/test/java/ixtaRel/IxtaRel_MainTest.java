/*
 * Tests that IxtaRel_Main turns an XML export into a model file written beside the source, named
 * as the source path plus ".Tarvex.xml". Each test copies the bundled example export into a
 * temporary folder, optionally rewriting its text by a regular expression to provoke a particular
 * case. It then runs the converter through the static main or an instance's run, parses the output
 * with DOM and checks values by XPath. Faults show up either as text in the model's error element
 * or, when no model is written, in getMessages.
 */
package ixtaRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class IxtaRel_MainTest {

	/**
	 * JUnit creates a fresh folder before each test and deletes it afterwards, so the copied
	 * sources and generated models never leak between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final XPath xpath = XPathFactory.newInstance().newXPath();

	/**
	 * writes the example export, each match of the target expression replaced,
	 * into the temporary folder
	 */
	private File example(String target, String replacement) throws Exception {
		// Loading through the class path URI requires the example resource to be a plain file
		// rather than an entry inside a jar.
		String text = new String(Files.readAllBytes(Paths.get(getClass()
				.getResource("/projektron-export.xml").toURI())),
				StandardCharsets.UTF_8);
		File source = folder.newFile();
		// The target is a regular expression, not literal text, so characters such as '.' match
		// any character.
		Files.write(source.toPath(),
				text.replaceAll(target, replacement).getBytes(StandardCharsets.UTF_8));
		return source;
	}

	private static Document read(File file) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(file);
	}

	/**
	 * XPath string evaluation yields an empty string for a missing node, which is how the tests
	 * assert that no error element text exists.
	 */
	private String value(Document model, String expression) throws Exception {
		return xpath.evaluate(expression, model);
	}

	@Test
	public void convertsExportIntoModel() throws Exception {
		File source = example("", "");
		IxtaRel_Main.main(new String[] { source.getPath() });
		Document model = read(new File(source.getPath() + ".Tarvex.xml"));

		assertEquals("model", value(model, "/model/@id"));
		String project = "/model/projects/subsystem[@name='Neubau_1001']";
		assertEquals("p2", value(model, project + "/milestone[@id='m2']/@externalId"));
		assertEquals("Neubau_1001", value(model, project + "/producer[@id='p2']/@name"));
		assertEquals("2026-01-05", value(model, project + "/producer[@id='p2']/@starttime"));
		assertEquals("2026-12-18", value(model, project + "/producer[@id='p2']/@endtime"));
		assertEquals("Neubau Halle 2", value(model, project + "/producer[@id='p2']/@description"));
		assertEquals("Entwurf_1003", value(model, project + "/producer[@id='p6']/@name"));
		assertEquals("p4", value(model, project + "/subsystem[@name='Planung_1002']/producer/@id"));

		String interactions = "/model/interactions/interaction";
		// A count comes back as a number, and integral numbers convert to strings without a
		// fraction, so 3 compares as "3".
		assertEquals("3", value(model, "count(" + interactions + "[@type='0'][starts-with(@name,'associated_')])"));
		assertEquals("m6", value(model, interactions + "[@name='associated_p6_m6']/@to"));
		assertEquals("p6", value(model, interactions + "[@name='assignment_nlr8_p6'][@type='2'][@from='nlr8']/@to"));
		assertEquals("p6", value(model, interactions + "[@name='assignment_nlr10_p6'][@type='2'][@from='nlr10']/@to"));

		String person = "/model/lresources/levelresource[@name='Muster,Anna']";
		assertEquals("nlr8", value(model, person + "/@id"));
		assertEquals("7", value(model, "count(" + person + "/calendar/day)"));
		assertEquals("07:48:00.000", value(model, person + "/calendar/day[@id='2']/@end"));
		assertEquals("false", value(model, person + "/calendar/day[@id='6']/@available"));
		String room = "/model/nlresources/nonlevelresource[@name='Beamer']";
		assertEquals("nlr10", value(model, room + "/@id"));
		// A non-level resource such as the projector gets no calendar element at all, unlike the
		// person's seven days.
		assertEquals("0", value(model, "count(" + room + "/calendar)"));
		assertEquals("", value(model, "/model/error"));
	}

	/**
	 * converts the changed example and gives the model
	 */
	private Document convert(String target, String replacement)
			throws Exception {
		File source = example(target, replacement);
		// The run must report success even for the bad-row cases, because row errors are written
		// into the model rather than failing the run.
		assertTrue(new IxtaRel_Main().run(new String[] { source.getPath() }));
		return read(new File(source.getPath() + ".Tarvex.xml"));
	}

	@Test
	public void readsCellsWithDataAsFirstChild() throws Exception {
		// Removing whitespace between tags means each cell's data element becomes its first child
		// instead of a text node.
		Document model = convert(">\\s+<", "><");
		assertEquals("Neubau_1001", value(model, "/model/projects/subsystem/producer[@id='p1']/@name"));
		assertEquals("", value(model, "/model/error"));
	}

	@Test
	public void transformPlacesTopLevelWorkPackages() throws Exception {
		// the work package at level 1 after the project
		Document model = convert("Number\">3<", "Number\">1<");
		assertEquals("Entwurf_1003", value(model, "/model/projects/producer[@id='p6']/@name"));
		assertEquals("p6", value(model, "/model/projects/milestone[@id='m6']/@externalId"));
		// a work package as the first row
		model = convert("JProject", "JWorkPackage");
		assertEquals("p2", value(model, "/model/projects/milestone[@id='m2']/@externalId"));
	}

	@Test
	public void runReportsBadArguments() throws Exception {
		File destination = new File(folder.getRoot(), "model.xml");
		IxtaRel_Main missing = new IxtaRel_Main();
		// With a missing source but a given destination, run fails yet still writes a model
		// carrying the error.
		assertFalse(missing.run(new String[] {
				new File(folder.getRoot(), "missing.xml").getPath(),
				destination.getPath() }));
		assertTrue(value(read(destination), "/model/error").contains(
				"Source not found at given location!"));

		IxtaRel_Main none = new IxtaRel_Main();
		// Without arguments no model can be written, so the message is checked through getMessages
		// instead.
		assertFalse(none.run(new String[0]));
		assertTrue(none.getMessages().contains("Wrong number of arguments"));
	}

	/**
	 * converts the changed example and gives the error element's text
	 */
	private String convertError(String target, String replacement)
			throws Exception {
		return value(convert(target, replacement), "/model/error");
	}

	@Test
	public void transformReportsBadRows() throws Exception {
		// A non-numeric level must name the affected row in the error text.
		assertTrue(convertError("Number\">3<", "Number\">drei<").contains(
				"Could not read level for Entwurf_1003"));
		// the task gets the work package's oid
		assertTrue(convertError(">1002<", ">1003<").contains(
				"Producer mehrfach enthalten!"));
		// Cutting the description path out of the task's effort reference leaves the transform
		// unable to finish.
		assertTrue(convertError("Aufgabe:effortTargetOid.description",
				"Aufgabe:").contains("Could not transform Document completely!"));
	}
}
