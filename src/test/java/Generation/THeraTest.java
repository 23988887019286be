/*
 * JUnit tests for the THera hypergraph generator. They run main on a temporary input file and
 * check the written edge file, or check that nothing is written when the input is absent. They
 * also check the tree helpers (ancestor, children and level maps) and the two edge builders on
 * small worked cases.
 */
package Generation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class THeraTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void main_writes_hypergraph_of_input_size() throws Exception {
		// 13 distinct ids, one single-id line and 14 edges of 2 to 5 ids.
		List<String> input = Arrays.asList("3,7", "7,8,12", "1,2,3,4", "5,6", "9", "2,10,11,12,13",
			"4,5,6", "8,13", "1,10", "2,6,9,11", "3,12", "5,7,10", "1,4,8,11,13", "6,12", "2,9,10");
		File in = folder.newFile("in.txt");
		Files.write(in.toPath(), input);
		// The first argument omits ".txt" and names in.txt. The expected output name shows the
		// last argument as 2.0.
		THera.main(new String[] {folder.getRoot() + "/in", "2", "0.5", "2"});

		List<String> lines = Files.readAllLines(new File(folder.getRoot(), "in_2_0.5_2.0_THera.txt").toPath());
		assertEquals(14, lines.size());
		HashSet<HashSet<Integer>> edges = new HashSet<HashSet<Integer>>();
		HashSet<Integer> nodes = new HashSet<Integer>();
		for(String line: lines){
			HashSet<Integer> e = new HashSet<Integer>();
			for(String v: line.split(",")){
				int V = Integer.parseInt(v);
				// Output ids must fall in 0..12, so 13 nodes, matching the 13 distinct input ids.
				assertTrue(V >= 0 && V < 13);
				e.add(V);
			}
			assertTrue(line, e.size() >= 2 && e.size() <= 5);
			// A false result from add means a repeated edge, so all 14 edges must differ as sets.
			assertTrue(line, edges.add(e));
			nodes.addAll(e);
		}
		// Only ids 1 to 12 must appear; node 0 is not required.
		for(int v = 1; v < 13; v++){
			assertTrue("node " + v, nodes.contains(v));
		}
	}

	@Test
	public void main_reports_missing_input_and_writes_nothing() throws Exception {
		THera.main(new String[] {folder.getRoot() + "/absent", "2", "0.5", "2"});
		// An empty folder means main created no output file for the missing input.
		assertEquals(0, folder.getRoot().list().length);
	}

	@Test
	public void tree_and_level_rules() {
		assertEquals(3, THera.get_max_height(10, 2, 2));

		Hashtable<Integer, Integer> v2ances = THera.node2ancestor(10, 3);
		assertEquals(10, v2ances.size());
		assertEquals(0, (int) v2ances.get(0));
		for(int v = 1; v < 10; v++){
			// For example, node 7 maps to (7-1)/3 = 2, and root 0 maps to itself.
			assertEquals((v - 1) / 3, (int) v2ances.get(v));
		}

		Hashtable<Integer, HashSet<Integer>> v2children = THera.node2children(10, 2);
		assertEquals(new HashSet<Integer>(Arrays.asList(1, 2)), v2children.get(0));
		assertEquals(new HashSet<Integer>(Arrays.asList(7, 8)), v2children.get(3));
		// With branching 2, node 4's children would be 9 and 10, but 10 is not below 10.
		assertEquals(new HashSet<Integer>(Arrays.asList(9)), v2children.get(4));
		assertTrue(v2children.get(5).isEmpty());

		Hashtable<Integer, ArrayList<Integer>> levels = THera.give_node_height(10, 2, 2, 3);
		assertEquals(Arrays.asList(0), levels.get(1));
		assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8), levels.get(2));
		assertEquals(Arrays.asList(9), levels.get(3));
	}

	@Test
	public void intercluster_edge_holds_all_siblings_that_fit() {
		HashSet<Integer> e = THera.create_intercluster_edge(3, 2, THera.node2ancestor(10, 2), THera.node2children(10, 2));
		// Node 3's parent is 1, whose children are 3 and 4, which fill size 2.
		assertEquals(new HashSet<Integer>(Arrays.asList(3, 4)), e);

		e = THera.create_intercluster_edge(5, 4, THera.node2ancestor(10, 3), THera.node2children(10, 3));
		// With branching 3, node 5's parent is 1, whose children are only 4, 5 and 6, so the edge
		// stays below size 4.
		assertEquals(new HashSet<Integer>(Arrays.asList(4, 5, 6)), e);
	}

	@Test
	public void hierarchical_edge_fills_from_sampled_levels_only() {
		Hashtable<Integer, ArrayList<Integer>> levels = THera.give_node_height(30, 2, 2, 3);
		// A fixed seed makes the weighted draws repeatable.
		Random ran = new Random(1);

		HashSet<Integer> e = new HashSet<Integer>(Arrays.asList(20));
		THera.create_hierarchical_edge(30, 5, THera.height_weight(2, 2, levels), ran, levels, e);
		assertEquals(5, e.size());
		assertTrue(e.contains(20));
		e.remove(20);
		for(int v: e){
			// The four added members must all be 8 or less.
			assertTrue("" + v, v <= 8);
		}

		// With s at least max_node every node below max_node joins before sampling.
		e = THera.create_hierarchical_edge(3, 5, THera.height_weight(2, 2, levels), ran, levels, new HashSet<Integer>());
		assertEquals(5, e.size());
		assertTrue(e.containsAll(Arrays.asList(0, 1, 2)));
	}
}
