/*
 * Runs each file-format reader through Reader.getInstance, execute and get, on resource files and
 * on small files written to temporary folders. It checks the nodes, keywords, attributes,
 * positions, spans, edges, hierarchy and dfs parent map that come out. The static helpers resource
 * and read are also used by the other reader tests in the package. Files with an unknown suffix or
 * a detected mistake give null, while a bad label line only cuts the label file short.
 */
package cgv.io;

import cgv.datastructures.ClusteredGraph;
import cgv.datastructures.Edge;
import cgv.datastructures.Node;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Each format reader run as a caller runs it: Reader.getInstance(url), execute(), get(). */
public class ReadersTest
{
	/**
	 * Looks the name up under /io/ on the test classpath; Class.getResource yields null rather
	 * than throwing when the file is missing.
	 */
	static URL resource(String name)
	{
		return ReadersTest.class.getResource("/io/" + name);
	}

	/**
	 * get hands back the built graph, or null when the suffix is unknown or the reader rejects the
	 * file, as the tests below show.
	 */
	static ClusteredGraph read(URL url) throws Exception
	{
		Reader reader = Reader.getInstance(url);
		reader.execute();
		return reader.get();
	}

	/**
	 * Collects keywords by index so they can be compared with List.of, which checks order as well
	 * as content.
	 */
	static List<String> keywords(Node n)
	{
		List<String> words = new ArrayList<String>();
		for (int i = 0; i < n.getKeywordCount(); i++) words.add(n.getKeyword(i));
		return words;
	}

	/**
	 * Writes net.org beside copies of its five companions: their names are relative to the folder
	 * of the .org file, while the antichain file is a URL.
	 */
	static URL orgFile() throws Exception
	{
		// A new temporary folder on each call keeps the copies from clashing, since Files.copy
		// fails when the target already exists.
		File dir = Files.createTempDirectory("org").toFile();
		for (String part : new String[] {"data", "contains", "edges", "vars", "keywords"})
			Files.copy(new File(resource("net." + part + ".txt").toURI()).toPath(), new File(dir, "net." + part + ".txt").toPath());
		File org = new File(dir, "net.org");
		Files.writeString(org.toPath(), "DATA\nnet.data.txt\nCONTAINS\nnet.contains.txt\nWEIGHTEDEDGES\nnet.edges.txt\n"
				+ "VARS\nnet.vars.txt\nKEYWORDS\nnet.keywords.txt\nANTICHAINFILE\n" + resource("span.top.dfs.wadj") + "\n");
		return org.toURI().toURL();
	}

	@Test
	public void wadjWithLabelsSingletonsAndDfsMap() throws Exception
	{
		ClusteredGraph cg = read(resource("span.top.dfs.wadj"));
		Node left = cg.findNode("100"), right = cg.findNode("200"), alone = cg.findNode("300");
		assertEquals(List.of("left", "half"), keywords(left));
		assertEquals(List.of("right", "half"), keywords(right));
		assertEquals(List.of("alone"), keywords(alone));
		assertEquals(2.0f, left.getFloatAttributeValue("WEIGHT"), 0);
		assertEquals(0.5f, left.getFloatAttributeValue("SCORE"), 0);
		assertEquals(3f, right.getFloatAttributeValue("MRV"), 0);
		assertEquals(1, left.getNodeSpanLow());
		assertEquals(6, right.getNodeSpanHigh());
		assertEquals(0, left.ACLevel);
		assertTrue(left.isConnectedTo(right));
		assertEquals(1.5f, left.getEdgeTo(right).getWeight(), 0);
		// dfsParentMap has Long keys, so the lookup needs 5L; a plain 5 would box to Integer and
		// miss.
		assertEquals(Long.valueOf(200), cg.dfsParentMap.get(5L));
		// clustered: one component for the pair, one for the singleton
		assertEquals(left.getParent(), right.getParent());
		assertFalse(left.getParent() == alone.getParent());
	}

	@Test
	public void orgWithItsFiveCompanionFilesAndTheMapBesideItsAntichainFile() throws Exception
	{
		ClusteredGraph cg = read(orgFile());

		// c1 sits under the root and holds node 100, so the contains file gives a two-level tree.
		Node c1 = cg.findNode("c1"), left = cg.findNode("100"), right = cg.findNode("200");
		assertEquals(cg.getRoot(), c1.getParent());
		assertEquals(c1, left.getParent());
		assertEquals(List.of("left", "part"), keywords(left));
		assertEquals(1.5f, left.getEdgeTo(right).getWeight(), 0);
		assertEquals(0.75f, right.getFloatAttributeValue("SCORE"), 0);
		assertEquals(1f, left.getFloatAttributeValue("RANK"), 0);
		// RANK is given for node 100 and not for 200, so 200 must lack the attribute rather than
		// hold a default.
		assertFalse(right.hasAttribute("RANK"));
		assertEquals(10f, left.getRelativeLocation().x, 0);
		assertEquals(4, right.getNodeSpanLow());
		assertEquals(resource("span.top.dfs.wadj"), cg.dataFiles.get(0));
		// the .dfs.map beside the antichain file is read
		assertEquals(Long.valueOf(100), cg.dfsParentMap.get(2L));
	}

	@Test
	public void dotWithPositionsAndEdgeAttributes() throws Exception
	{
		ClusteredGraph cg = read(resource("map.dot"));
		assertEquals(20, cg.getGraphNodes().size());
		Node a = cg.findNode("p1_2"), b = cg.findNode("p1_3");
		assertEquals(102f, a.getAbsoluteLocation().x, 1e-3);
		assertEquals(1f, a.getAbsoluteLocation().y, 1e-3);
		Edge e = a.getEdgeTo(b);
		assertTrue(e.isDirected());
		assertEquals(0.5f, e.getWeight(), 0);
	}

	@Test
	public void graphmlGmlAndXmlNestTheHierarchy() throws Exception
	{
		File dir = Files.createTempDirectory("gml").toFile();
		// The same GraphML content is copied under three suffixes, so each suffix must lead to a
		// reader that builds the same nested graph.
		for (String suffix : new String[] {".graphml", ".gml", ".xml"})
		{
			File copy = new File(dir, "graph" + suffix);
			Files.copy(new File(resource("graph.graphml").toURI()).toPath(), copy.toPath());
			ClusteredGraph cg = read(copy.toURI().toURL());
			Node c1 = cg.findNode("c1"), one = cg.findNode("1"), two = cg.findNode("2"), three = cg.findNode("3");
			assertEquals(List.of("cluster", "one"), keywords(c1));
			assertEquals(c1, one.getParent());
			assertEquals(cg.getRoot(), three.getParent());
			assertEquals(3f, two.getRelativeLocation().x, 0);
			assertEquals(-4f, two.getRelativeLocation().y, 0);
			assertEquals(0.5f, one.getFloatAttributeValue("SCORE"), 0);
			assertEquals(1, one.getNodeSpanLow());
			assertEquals(2f, two.getEdgeTo(three).getWeight(), 0);
			assertFalse(two.getEdgeTo(three).isDirected());
		}
	}

	@Test
	public void graphmlKeysWithoutForServeNodesAndEdges() throws Exception
	{
		ClusteredGraph cg = read(resource("no-for.graphml"));
		assertEquals(2f, cg.findNode("2").getEdgeTo(cg.findNode("3")).getWeight(), 0);
	}

	@Test
	public void blankLinesAndRepeatedSpacesAreSkipped() throws Exception
	{
		File dir = Files.createTempDirectory("blank").toFile();
		File wadj = new File(dir, "g.wadj");
		Files.writeString(wadj.toPath(), "1: 2(1.0);\n\n2: 1(1.0);\n\n");
		Files.writeString(new File(dir, "g.wadj.labels").toPath(), "1 [LABEL=\"one\"]\n\n2 [LABEL=\"two\"]\n");
		ClusteredGraph cg = read(wadj.toURI().toURL());
		assertEquals(List.of("two"), keywords(cg.findNode("2")));
		assertTrue(cg.findNode("1").isConnectedTo(cg.findNode("2")));

		File wlis = new File(dir, "g.wlis");
		// Two or three spaces act as one separator: three distinct ids give 3 nodes, and 1.5 stays
		// on the edge from 2 to 3.
		Files.writeString(wlis.toPath(), "1  2 0.5\n\n2 3   1.5\n");
		cg = read(wlis.toURI().toURL());
		assertEquals(3, cg.getGraphNodes().size());
		assertEquals(1.5f, cg.findNode("2").getEdgeTo(cg.findNode("3")).getWeight(), 0);
	}

	@Test
	public void xgmmlWithColourAndWeightedEdges() throws Exception
	{
		ClusteredGraph cg = read(resource("graph.xgmml"));
		Node one = cg.findNode("1"), two = cg.findNode("2"), three = cg.findNode("3");
		assertEquals(one, two.getParent());
		assertEquals(List.of("one"), keywords(one));
		assertEquals(3, one.getIntAttributeValue("COLOR"));
		Edge e = two.getEdgeTo(three);
		assertEquals(0.5f, e.getWeight(), 0);
		assertTrue(e.isDirected());
	}

	@Test
	public void wadjTGivesTimeAndClusterAttributes() throws Exception
	{
		ClusteredGraph cg = read(resource("steps.wadj_t"));
		Node ten = cg.findNode("10"), twelve = cg.findNode("12");
		assertEquals(2, ten.getIntAttributeValue("TIME"));
		assertEquals(2, ten.getIntAttributeValue("CLUSTER"));
		assertEquals(List.of("twelve"), keywords(twelve));
		assertEquals(0, cg.getNumberOfEdges());
		// only time step 1 passes the node filter
		assertTrue(cg.isNodeFiltered(ten));
		assertFalse(cg.isNodeFiltered(cg.findNode("11")));
	}

	@Test
	public void anUnknownSuffixGivesNull() throws Exception
	{
		// read calls execute on whatever getInstance returns, so a Reader exists here and the null
		// comes from get.
		assertNull(read(resource("net.data.txt")));
	}

	@Test
	public void mistakesTheReadersCheckForGiveNullOrAPartialGraph() throws Exception
	{
		// Each of these files holds a mistake the readers detect, and each read returns null
		// instead of a partial graph.
		assertNull(read(resource("unknown-endpoint.dot")));
		assertNull(read(resource("no-weight.xgmml")));
		// the unknown id ends the label file: labels before it are kept, those after it are not
		ClusteredGraph cg = read(resource("bad-labels.wadj"));
		assertEquals(List.of("first"), keywords(cg.findNode("1")));
		assertEquals(0, cg.findNode("2").getKeywordCount());
	}

	@Test
	public void largeWadjFilesGoThroughTheOutsideTools() throws Exception
	{
		File dir = Files.createTempDirectory("big").toFile();
		StringBuilder sb = new StringBuilder();
		// Lines form a ring from i to i % 2600 + 1, so 2600 links back to 1; every seventh node
		// adds a 0.5 chord to (i + 3) % 2600 + 1, so for i = 7 the chord ends at 11.
		for (int i = 1; i <= 2600; i++)
			sb.append(i).append(": ").append(i % 2600 + 1).append("(1.0)").append(i % 7 == 0 ? ", " + ((i + 3) % 2600 + 1) + "(0.5)" : "").append(";\n");
		File big = new File(dir, "big.wadj");
		Files.writeString(big.toPath(), sb.toString());
		ClusteredGraph cg = read(big.toURI().toURL());
		assertNotNull(cg);
		assertEquals(2600, cg.getGraphNodes().size());
		assertEquals(0, cg.findNode("17").ACLevel);
	}
}
