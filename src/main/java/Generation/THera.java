/*
 * Generates a synthetic hypergraph whose hyperedge sizes and edge count follow an input file. main
 * reads comma-separated hyperedges and counts distinct nodes. It then lays node ids out level by
 * level, with a single root followed by levels of b*h^times ids. Each non-root node, in id order,
 * receives one hyperedge plus a random share of the extra edges needed to match the input count.
 * With probability p an edge starts from the node's siblings in a b-ary parent/children map;
 * otherwise members are drawn from levels weighted by c^-h times level size. Both paths share a
 * duplicate check before the edges are written.
 */
package Generation;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;

import org.apache.commons.math3.distribution.EnumeratedDistribution;
import org.apache.commons.math3.util.Pair;

public class THera {
	
	/**
	 * Counts a root, then adds levels of k^times*b nodes for k=1,2,...; it returns k+1 at the
	 * first k where the nodes so far plus one reach n_node. With n_node=20, b=2, times=2: k=1
	 * gives 1+1+2=4 and vidx becomes 3; k=2 gives 3+1+8=12 and vidx becomes 11; k=3 gives
	 * 11+1+18=30>=20, so 4 is returned.
	 */
	public static int get_max_height(int n_node, int b, int times) {
		/*
		 *  
		 * Find how many levels we need according to n_node.
		 */
		int cur_height = 0;
		int vidx = 0;
		while(true){
			if(cur_height == 0){
				cur_height += 1;
				vidx += 1;
				continue;
			}
			int cur_n_node = (int) Math.pow(cur_height, times) * b;
			cur_height += 1;
			if(vidx+1+cur_n_node >= n_node){
				return cur_height;
			} else {
				vidx += cur_n_node;
				continue;
			}
		}
	}

	public static Hashtable<Integer, Integer> node2ancestor(int n_node, int b) {
		/*
		 * Given N to construct iTree, return node2ancestor relationship
		 * This list is only used for EDGE GENERATION NOT FOR ACTUAL GENERATION
		 * We use 0-based index
		 */
		Hashtable<Integer, Integer> v2ances = new Hashtable<Integer, Integer>();
		double dV = n_node;
		double dB = b;
		// Height of a complete b-ary tree holding n_node nodes is ceil(log_b((b-1)n+1)). For
		// n_node=7 and b=2 this is ceil(log2 7)=3, giving levels of 1, 2 and 4 nodes.
		double MAX_HEIGHT = Math.log((dB - 1) * dV + 1) / Math.log(dB);
		int height_of_tree = (int)Math.ceil(MAX_HEIGHT);
		int curVidx = 0;
		for(int h = 0; h < height_of_tree; h += 1){
			if(h == 0){
				// The root maps to itself, so id 0 also has an ancestor entry.
				v2ances.put(curVidx,0);
				continue;
			}else{
				int cur_h_iter = (int) Math.pow(b, h);
				for(int h2 = 0; h2 < cur_h_iter; h2 += 1){
					curVidx += 1;
					// Parent in a breadth-first b-ary layout: with b=2, nodes 3 and 4 both map to
					// 1.
					int curVances = (curVidx - 1)/b;
					v2ances.put(curVidx, curVances);
					if(curVidx+1 == n_node){
						break;
					}
				}
			}
		}
		return v2ances;
	}

	public static Hashtable<Integer, HashSet<Integer>> node2children(int n_node, int b) {
		
		/*
		 * Given max node to construct this iTree, return node2children relationship
		 * This list is only used for EDGE GENERATION NOT FOR ACTUAL GENERATION
		 * We use 0-based index
		 */
		
		Hashtable<Integer, HashSet<Integer>> v2children = new Hashtable<Integer, HashSet<Integer>>();
		double dV = n_node;
		double dB = b;
		double MAX_HEIGHT = Math.log((dB - 1) * dV + 1) / Math.log(dB);
		int height_of_tree = (int)Math.ceil(MAX_HEIGHT);
		int curVidx = 0;
		boolean terminate = false;
		
		int L1 = (int) Math.pow(b, (height_of_tree-1));
		// Number of nodes in all levels above the last, (b^(H-1)-1)/(b-1). Each gets an empty
		// bucket so the get(curVidx) calls below find a set. For n_node=7 and b=2: H=3, L1=4, and
		// buckets are made for 0, 1 and 2.
		int loop_until = ((L1-1)/(b-1));
		for(int i = 0; i < loop_until; i++){
			HashSet<Integer> children_bucket = new HashSet<Integer>();
			v2children.put(i, children_bucket);
		}
		
		
		for(int h = 0; h < height_of_tree-1; h += 1){
				
				int cur_h_iter = (int) Math.pow(b, h);
				for(int h2 = 0; h2 < cur_h_iter; h2 += 1){
					for(int v = 1; v < b+1; v++){
						// Children of node i are i*b+1 through i*b+b, which is the inverse of the
						// parent rule in node2ancestor.
						int curV = curVidx * b + v;
						v2children.get(curVidx).add(curV);
						// The flag ends both inner loops once id n_node-1 is assigned, so a partly
						// filled bottom level gets only existing ids.
						if(curV == n_node-1) {
							terminate = true;
							break;	
						}
					}
					if(terminate) break;
					curVidx += 1;
				}
		}
		return v2children;
	}

	public static Hashtable<Integer, ArrayList<Integer>> give_node_height(
		int n_node, int b, int times, int max_height) {
		/*
		 * Given n_node, return each level
		 * key = height; value = node ids in this height
		 */
		Hashtable<Integer, ArrayList<Integer>> node_height_result = new Hashtable<Integer, ArrayList<Integer>>();
		int vidx = 0;
		for(int i = 1; i <= max_height; i++){
			ArrayList<Integer> this_height_nodes = new ArrayList<Integer>();
			if(i != 1){
				// Level 1 holds only id 0; level i>1 takes the next i^times*b ids. With b=2 and
				// times=2, level 2 is ids 1..8 and level 3 starts at 9.
				int this_height_iter = (int) Math.pow(i, times) * b;
				for(int i1 = 0; i1 < this_height_iter; i1++){
					this_height_nodes.add(vidx);
					vidx += 1;
					if(vidx == n_node){
						break;
					}
				}
				node_height_result.put(i, this_height_nodes);
			}else{
				this_height_nodes.add(vidx);
				node_height_result.put(i, this_height_nodes);
				vidx += 1;
			}
		}
		return node_height_result;
	}

	public static EnumeratedDistribution height_weight(int max_height, double c,
			Hashtable<Integer, ArrayList<Integer>> height_table) {
		/*
		 * Create a sampler for generation 
		 */
		ArrayList<Pair<Integer, Double>> weights = new ArrayList<Pair<Integer, Double>>();
		for(int i = 1; i <= max_height; i++){
			// Level i is weighted by c^-i times its size, and EnumeratedDistribution normalizes
			// the weights. With c=2, level 1 gets 0.5 and a level 2 of 8 nodes gets 2.
			double h_weight = Math.pow(c,-(i));
			double h_size = (height_table.get(i)).size();
			weights.add(new Pair(i, h_weight*h_size));
		}
		return new EnumeratedDistribution(weights);
	}
	
	public static HashSet<Integer> create_hierarchical_edge(int max_node, int s,
			EnumeratedDistribution<Integer> weight_sampler, Random random_module,
			Hashtable<Integer, ArrayList<Integer>> height_table, HashSet<Integer> gen_e) {
		/*
		 * CALL THIS FUNCTION ONLY WHEN INTER-CLUSTER EDGE IS NOT FORMED
		 */
		if(s >= max_node){
			// When s is at least max_node, all ids below max_node are added first, and the loop
			// below runs only if the set is still short.
			for(int v = 0; v < max_node; v++){
				gen_e.add(v);
			}
		}
		while(gen_e.size() < s){
			// Picks a level by the weighted sampler, then a uniform node from that level. Set
			// semantics discard repeats, so the loop keeps going until s distinct nodes are
			// present.
			int selected_idx = weight_sampler.sample();
			int cur_v = height_table.get(selected_idx).get(random_module.nextInt(height_table.get(selected_idx).size()));
			gen_e.add(cur_v);	
		}
		return gen_e;
	}

	public static HashSet<Integer> create_intercluster_edge(int src_node, int s, Hashtable<Integer, Integer> v2ances, Hashtable<Integer, HashSet<Integer>> v2cluster) {
		
		HashSet<Integer> gen_e = new HashSet<Integer>();
		gen_e.add(src_node);
		int src_nodes_ancestor = v2ances.get(src_node);
		// Siblings of src_node are the children of its parent in the b-ary map passed as
		// v2cluster.
		ArrayList<Integer> candidates = new ArrayList<Integer> (v2cluster.get(src_nodes_ancestor));
		candidates.remove(Integer.valueOf(src_node));
		Collections.shuffle(candidates);
		// Adds min(s-1, k) siblings for k siblings; with s=4 and 2 siblings the edge has 3 nodes
		// and the caller tops it up.
		int iter = Math.min(s-1,candidates.size());
		for(int i = 0; i < iter; i++){
			gen_e.add(candidates.get(i));
		}

		return gen_e;
	}
	
	public static void main(String[] args)
	{
		try 
		{
			long startTime = System.nanoTime();
			
			String data_name = args[0];
			int b = Integer.parseInt(args[1]);
			double p = Double.parseDouble(args[2]);
			double c = Double.parseDouble(args[3]);
			
			String b_string = ""+b;
			String p_string = ""+p;
			String c_string = ""+c;
			
			// Init general data structures			
			HashSet<Integer> node_list = new HashSet<Integer>();
					
			// Each input line is one hyperedge of comma-separated integer ids. Only lines with two
			// or more ids record a size, but every id counts toward the node total.
			String input_file_name = data_name + ".txt";
			String output_file_name = data_name + "_" + b_string + "_" + p_string + "_" + c_string + "_THera.txt";
			BufferedReader reader = new BufferedReader(new FileReader(input_file_name)); 
			String line = reader.readLine();
			ArrayList<Integer> HE_size = new ArrayList<Integer>();
				
			while (line != null) { 
				List<String> cur_edge = Arrays.asList(line.split(","));
				for(String v:cur_edge){
					int V = Integer.parseInt(v);
					node_list.add(V);
				}if(cur_edge.size() >= 2){
					HE_size.add(cur_edge.size());
				}
				line = reader.readLine();
			}
			
			reader.close();
			int n_node = node_list.size();
			
			// Initialize
			int times = 1;
			// times sets how fast level size b*h^times grows with h; bigger inputs get a larger
			// exponent.
			if(n_node < 10000){
				times = 2;
			}else if(n_node < 100000){
				times = 3;
			}else{
				times = 4;
			}
			
			// initialize total height of iTree
			int max_height = get_max_height(n_node, b, times);
			
			ArrayList<Integer> n_each_nodes_new_hyperedge = new ArrayList<Integer>();
			// Node 0 is the root and starts no hyperedge, while every other node starts one, so
			// n_node-1 edges are planned before extras.
			for(int i = 0; i < n_node; i ++){
				if(i == 0){
					n_each_nodes_new_hyperedge.add(0);
				}else{
					n_each_nodes_new_hyperedge.add(1);
				}
			}
					
			/*
			 * Give a new height table from total node
			 * This table is going to be used to sample all the nodes
			 * key -> height
			 * value -> nodes that live in this height
			 */
			Hashtable<Integer, ArrayList<Integer>> entire_node_height = give_node_height(n_node, b, times, max_height);
			System.out.println(entire_node_height.keySet());

			Random ran = new Random();
			// Extra edges bring the plan up to the input edge count. For example, 100 nodes and
			// 150 input edges give 51 extras, each added to a random non-root node.
			int additional_edges = HE_size.size()-n_node+1;
			if(additional_edges > 0){
				for(int k = 0; k<additional_edges; k++){					
					int idx = 0;
					while(true){
						idx = ran.nextInt(n_node);
						if(idx != 0){
							break;
						}
					}
					int val = n_each_nodes_new_hyperedge.get(idx)+1;
					n_each_nodes_new_hyperedge.set(idx, val);
				}
			}
			
			Hashtable<Integer, Integer> v2ances = THera.node2ancestor(n_node,b);
			Hashtable<Integer, HashSet<Integer>> v2children = THera.node2children(n_node,b);
			
			HashSet<HashSet<Integer>> gen_HE = new HashSet<HashSet<Integer>>();
						
			int vidx = 0;
		
			
			System.out.println("Begin Generation");
			//BEGIN GENERATE*************************************************************
			for(int t = 1; t <= max_height; t++){
				if(t == 1){
					continue;
				}
				// Uses the same level size as give_node_height, so vidx walks through ids in the
				// order the height table lists them.
				int n_this_level_node = b * (int) Math.pow(t, times);
				// v_max limits the fill-all case in create_hierarchical_edge to ids reached by the
				// end of this level.
				int v_max = Math.min(n_this_level_node + vidx, n_node-1);
				// Only levels 1..t can be sampled, so a node's hyperedge draws from its own level
				// and those above it.
				EnumeratedDistribution height_sampler = height_weight(t, c, entire_node_height);
				for(int v = 0; v < n_this_level_node; v++){
					if(vidx % 10000 == 0){
						System.out.println(vidx);
					}
					vidx += 1;
					// vidx is incremented before use, so the root is skipped and the loop stops
					// once the last id is passed.
					if(vidx >= n_node){
						break;
					}
					int this_v_n_edge = n_each_nodes_new_hyperedge.get(vidx);
					for(int e = 0; e < this_v_n_edge; e++){
						HashSet<Integer> new_e; 
						while(true){
							int s = HE_size.get(ran.nextInt(HE_size.size()));
							// The edge size is drawn from the input size list and capped at the
							// level size.
							if(s>n_this_level_node){
								s = n_this_level_node;
							}
							double newp = ran.nextDouble();
							// With probability p the edge starts from siblings sharing vidx's
							// parent and is topped up by level sampling when too few exist.
							// Otherwise it starts from vidx alone.
							if(newp < p){
								new_e = create_intercluster_edge(vidx, s, v2ances, v2children);
								if(new_e.size() < s){
									new_e = create_hierarchical_edge(v_max, s, height_sampler, ran, entire_node_height, new_e);
								}
							}else{
								new_e = new HashSet<Integer>();
								new_e.add(vidx);
								new_e = create_hierarchical_edge(v_max, s, height_sampler, ran, entire_node_height, new_e);
							}
							// A set equal to an earlier edge is rejected, and the size and members
							// are drawn again, so gen_HE holds distinct edges.
							if(gen_HE.contains(new_e)){
								continue;
							}else{
								break;
							}
						}
						gen_HE.add(new_e);
					}
				}
			}
			
			// Elapsed time is printed in seconds.
			float duration = System.nanoTime() - startTime;
			System.out.println(duration/(1e9f));
			
			String n_node_string = "" + n_node;
			String n_edge_string = "" + gen_HE.size();
			
			String num_node_message = "Number of Generated Nodes: " + n_node_string;
			String num_edge_message = "Number of Generated Edges: " + n_edge_string;
			System.out.println(num_node_message);
			System.out.println(num_edge_message);
			
			File output_T = new File(output_file_name);
			BufferedWriter writer = new BufferedWriter(new FileWriter(output_T));	
			String joined;
			for(HashSet<Integer> cur_e: gen_HE){
				HashSet<String> strs = new HashSet<String>();
				for(Integer integer: cur_e){
					strs.add(integer.toString());
				}
				// Each edge is written as one comma-separated line, with ids in HashSet iteration
				// order rather than sorted.
				joined = String.join(",", strs) + "\n";
				writer.write(joined);
			}
			writer.close();	
		} 
	    catch (IOException e)
	    {
	      e.printStackTrace();
	    }
	}
}
