/*
 * Calls the static readers of Reader directly, with no execute step, on data that ships with the
 * code and on small inputs. It checks the graph each one returns: node counts, labels, attributes,
 * locations, edge direction, and whether the nodes were grouped and laid out. The open-net reader
 * takes its page from the cgv.opennet.url system property, which the test points at a resource,
 * and the XML reader is fed a zip built on the fly.
 */
package cgv.io;

import cgv.datastructures.ClusteredGraph;
import cgv.datastructures.Edge;
import cgv.datastructures.Node;
import cgv.layout.Layout;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The static readers of Reader, on the data that ships with the code and on small inputs. */
public class StaticReadersTest
{
	@Test
	public void tulipGraphIsReadAndClustered()
	{
		ClusteredGraph cg = Reader.readTulipGraph();
		int people = 0;
		// Only Plain nodes are counted, since the root's children are ConnectedComponent nodes, as
		// the loop below checks.
		for (Node n : cg.getGraphNodes())
			if (n.getNodeType() == Node.NodeType.Plain) people++;
		assertEquals(12, people);
		assertTrue(cg.findNode("4").isConnectedTo(cg.findNode("5")));
		assertEquals(1f, cg.findNode("0").getEdgeTo(cg.findNode("1")).getWeight(), 0);
		for (Node top : cg.getRoot().getChildren())
			assertEquals(Node.NodeType.ConnectedComponent, top.getNodeType());
	}

	@Test
	public void timeClusteredGraphHasThreeSteps()
	{
		ClusteredGraph cg = Reader.readTimeClusteredGraph();
		assertEquals(24, cg.getRoot().getChildCount());
		Node n = cg.findNode("3_node_5");
		assertEquals(3, n.getIntAttributeValue("TIME"));
		assertEquals(2, n.getIntAttributeValue("CLUSTER"));
		assertEquals(0.65f, n.getRelativeLocation().x, 1e-4);
		// The graph arrives already laid out, so the root reports LAYOUT_DONE without any worker
		// being run.
		assertEquals(Layout.LayoutStatus.LAYOUT_DONE, cg.getRoot().getLayoutStatus());
	}

	@Test
	public void climateGraphKeepsTheStationsOnTheMap()
	{
		ClusteredGraph cg = Reader.readClimateGraph();
		assertEquals(12, cg.getGraphNodes().size());
		Node berlin = cg.findNode("s2");
		assertEquals(13.4f, berlin.getAbsoluteLocation().x, 1e-4);
		assertEquals(52.5f, berlin.getAbsoluteLocation().y, 1e-4);
		assertEquals(0.1f, berlin.getFloatAttributeValue("BETWEENNESS"), 1e-6);
		// The weight is checked as a WEIGHT float attribute on the edge, not through getWeight.
		assertEquals(0.9f, berlin.getEdgeTo(cg.findNode("s7")).getFloatAttributeValue("WEIGHT"), 1e-6);
		// the quadtree groups the stations
		assertFalse(berlin.getParent() == cg.getRoot());
		assertEquals(Layout.LayoutStatus.LAYOUT_DONE, berlin.getParent().getLayoutStatus());
	}

	@Test
	public void mathGraphLinksAdvisorsToStudents()
	{
		ClusteredGraph cg = Reader.readMathGraph();
		Node jane = cg.findNode("1"), richard = cg.findNode("2"), henry = cg.findNode("6");
		assertEquals("Jane Doe (2015)", jane.getKeyword(0));
		assertEquals("Richard P. Roe (1988)", richard.getKeyword(0));
		assertEquals("Henry J. Stone (unknown)", henry.getKeyword(0));
		Edge e = richard.getEdgeTo(jane);
		// Richard is the source of the edge, so its direction runs from advisor to student.
		assertSame(richard, e.getSource());
		assertTrue(e.isDirected());
		assertEquals(30f, henry.getAbsoluteLocation().y, 0);
		assertEquals(2015, jane.getIntAttributeValue("YEAR"));
	}

	@Test
	public void openNetGraphReadsThePageTheSettingNames()
	{
		// The property is set before the read, and system properties stay set for the rest of the
		// JVM run.
		System.setProperty("cgv.opennet.url", ReadersTest.resource("opennet.html").toString());
		ClusteredGraph cg = Reader.readOpenNetGraph();
		assertEquals(3, cg.getRoot().getChildCount());
		Node ap = cg.findNode("AP1.12");
		assertEquals(54.176f, ap.getFloatAttributeValue("LAT"), 1e-4);
		assertEquals(12.085f, ap.getFloatAttributeValue("LON"), 1e-4);
		// without a position the node falls back to 54, 12
		assertEquals(54f, cg.findNode("AP1.13").getAbsoluteLocation().x, 0);
	}

	@Test
	public void xmlClusteredGraphFromAZip() throws Exception
	{
		File zip = new File(Files.createTempDirectory("zip").toFile(), "tree.zip");
		// Closing the stream through try-with-resources writes the zip's central directory before
		// the reader opens the file.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
		{
			out.putNextEntry(new ZipEntry("tree.xml"));
			// The name attribute gives each branch and leaf its id; the bare leaf at the end has
			// none, yet it still counts as the root's second child.
			out.write(("<tree><branch><attribute name=\"name\" value=\"top\"/><leaf><attribute name=\"name\" value=\"a\"/></leaf>"
					+ "<leaf><attribute name=\"name\" value=\"b\"/></leaf></branch><leaf/></tree>").getBytes(StandardCharsets.UTF_8));
		}
		// The second argument names the XML attribute whose value becomes the node id.
		ClusteredGraph cg = Reader.readXMLClusteredGraph(zip.toURI().toURL(), "name");
		Node top = cg.findNode("top");
		assertNotNull(top);
		assertEquals(2, top.getChildCount());
		assertSame(top, cg.findNode("b").getParent());
		assertEquals(2, cg.getRoot().getChildCount());
	}

	@Test
	public void acmHierarchyWithRelations()
	{
		ClusteredGraph cg = Reader.readACMHierarchy(ReadersTest.resource("acm.xml"));
		Node hardware = cg.findNode("B Hardware"), arithmetic = cg.findNode("B.2 Arithmetic"), processors = cg.findNode("C.1 Processor architectures");
		assertSame(cg.getRoot(), hardware.getParent());
		// General (B.2) hangs under B.2 Arithmetic, while the link to C.1 appears as an edge, not
		// as nesting.
		assertSame(arithmetic, cg.findNode("General (B.2)").getParent());
		assertTrue(arithmetic.isConnectedTo(processors));
		assertTrue(hardware.isConnectedTo(cg.findNode("C Computer systems organization")));
		assertEquals(1f, cg.findNode("B.1 Control structures").getRelativeLocation().x, 0);
		assertEquals(Layout.LayoutStatus.LAYOUT_DONE, hardware.getLayoutStatus());
	}

	@Test
	public void isgciClassesWithInclusionsAndALayout()
	{
		ClusteredGraph cg = Reader.readISGCI(ReadersTest.resource("isgci.xml"));
		assertEquals(4, cg.getRoot().getChildCount());
		Edge e = cg.findNode("gc_1").getEdgeTo(cg.findNode("gc_4"));
		assertSame(cg.findNode("gc_1"), e.getSource());
		// Distinct locations for two classes show that a layout placed them.
		assertFalse(cg.findNode("gc_1").getAbsoluteLocation().equals(cg.findNode("gc_3").getAbsoluteLocation()));
		assertEquals(Layout.LayoutStatus.LAYOUT_DONE, cg.getRoot().getLayoutStatus());
	}
}
