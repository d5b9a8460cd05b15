/*
 * Unit tests for WatershedInfo covering its constructors, outlet and dependency accessors, adding
 * and removing dependencies, the toString format, and the static helpers that gather outlets and
 * transitive dependents. A static 15-node full binary tree is the shared fixture, with three
 * single basins beside it: a default-constructed one, one with null dependencies and path, and one
 * with an empty list. Tests that change a basin build their own instances, so the shared fixtures
 * stay unchanged between tests.
 */
package gov.zenleza.velmasimulator;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertThat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class WatershedInfoTest {
    /**
     * test data<br/><br/>
     * 
     * full binary tree of 15 watersheds on four levels<br/>
     * &nbsp; 0: outlet<br/>
     * &nbsp; i (0-6): depends on [2i+1, 2i+2]<br/>
     * &nbsp; 7-14: terminal watersheds without dependencies<br/>
     */
    private static final List<WatershedInfo> fullBinaryL4Basins;
    static {
        fullBinaryL4Basins = new ArrayList<WatershedInfo>();
        for (int i = 0; i < 15; i++) {
            List<Integer> dependencies = new ArrayList<Integer>(2);
            if (i < 7) {
                // i + (i + 1) and i + (i + 2) are 2i+1 and 2i+2; for example, i = 4 gives [9, 10],
                // which testGetDependencies expects, and i = 5 gives [11, 12], which testToString
                // expects.
                dependencies.add(i + (i + 1));
                dependencies.add(i + (i + 2));
            }
            // Each node's outlet equals its list index, which lets later tests fetch a node by
            // outlet through get(i); the empty path shows up as path="" in toString.
            fullBinaryL4Basins.add(new WatershedInfo(i, dependencies, ""));
        }
    }
    private static final WatershedInfo emptyBasin = new WatershedInfo();
    /**
     * The null dependency list must still make hasDependencies return false without throwing.
     */
    private static final WatershedInfo nullBasin = new WatershedInfo(0, null, null);
    private static final WatershedInfo loneBasin = new WatershedInfo(0, new ArrayList<Integer>(), "");


    /**
     * The lifecycle hooks are empty because every fixture is built in the static initializer or
     * inside each test.
     */
    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
    }


    @AfterClass
    public static void tearDownAfterClass() throws Exception {
    }


    @Before
    public void setUp() throws Exception {
    }


    @After
    public void tearDown() throws Exception {
    }


    @Test
    public void testReachInfo() {
        WatershedInfo info = new WatershedInfo();

        assertThat(info.getOutlet(), equalTo(-1));
        // The default constructor must yield a non-null empty list, since isEmpty is called on it
        // directly.
        assertThat(info.getDependencies().isEmpty(), equalTo(true));
    }


    @Test
    public void testReachInfoIntListOfIntegerString() {
        WatershedInfo info = new WatershedInfo(9, new ArrayList<Integer>(Arrays.asList(1, 2, 3)), "");

        assertThat(info.getOutlet(), equalTo(9));
        assertThat(info.getDependencies().size(), equalTo(3));
    }


    @Test
    public void testGetOutlet() {
        assertThat("empty ctor", emptyBasin.getOutlet(), equalTo(-1));
        assertThat("args ctor", nullBasin.getOutlet(), equalTo(0));
        // The copy constructor keeps the source outlet of 0.
        assertThat("copy ctor", new WatershedInfo(nullBasin).getOutlet(), equalTo(0));
        assertThat("last node", fullBinaryL4Basins.get(14).getOutlet(), equalTo(14));
    }


    @Test
    public void testGetDependencies() {
        List<Integer> expect = new ArrayList<Integer>(Arrays.asList(9, 10));
        List<Integer> actual = fullBinaryL4Basins.get(4).getDependencies();
        assertThat(actual, equalTo(expect));
    }


    @Test
    public void testHasDependencies() {
        assertThat("no dependencies", nullBasin.hasDependencies(), equalTo(false));
        assertThat("no dependencies", loneBasin.hasDependencies(), equalTo(false));
        assertThat("has dependencies", fullBinaryL4Basins.get(0).hasDependencies(), equalTo(true));
    }


    @Test
    public void testDependsOnReachInfo() {
        WatershedInfo info1 = fullBinaryL4Basins.get(1);
        WatershedInfo info2 = fullBinaryL4Basins.get(2);
        WatershedInfo info3 = fullBinaryL4Basins.get(3);
        WatershedInfo info8 = fullBinaryL4Basins.get(8);

        assertThat("no dependency", loneBasin.dependsOn(info2), equalTo(false));
        // dependsOn checks direct dependencies only: node 1 depends on [3, 4], so 3 is true, while
        // 8 is a dependency of 3 and not of 1, so it is false.
        assertThat("direct dependency", info1.dependsOn(info3), equalTo(true));
        assertThat("indirect dependency", info1.dependsOn(info8), equalTo(false));
    }


    @Test
    public void testDependsOnInt() {
        WatershedInfo info1 = fullBinaryL4Basins.get(1);
        WatershedInfo info2 = fullBinaryL4Basins.get(2);
        WatershedInfo info3 = fullBinaryL4Basins.get(3);
        WatershedInfo info8 = fullBinaryL4Basins.get(8);

        assertThat("no dependency", loneBasin.dependsOn(info2.getOutlet()), equalTo(false));
        assertThat("direct dependency", info1.dependsOn(info3.getOutlet()), equalTo(true));
        assertThat("indirect dependency", info1.dependsOn(info8.getOutlet()), equalTo(false));
    }


    @Test
    public void testAddDependencyReachInfo() {
        WatershedInfo info0 = new WatershedInfo(0, new ArrayList<Integer>(), "");
        WatershedInfo info1 = new WatershedInfo(1, new ArrayList<Integer>(), "");

        assertThat("before add", info0.dependsOn(info1), equalTo(false));
        // addDependency changes info0, which is why new instances are used here instead of the
        // shared tree.
        info0.addDependency(info1);
        assertThat("after add", info0.dependsOn(info1), equalTo(true));
    }


    @Test
    public void testAddDependencyInt() {
        WatershedInfo info0 = new WatershedInfo(0, new ArrayList<Integer>(), "");
        WatershedInfo info1 = new WatershedInfo(1, new ArrayList<Integer>(), "");

        assertThat("before add", info0.dependsOn(info1.getOutlet()), equalTo(false));
        info0.addDependency(info1.getOutlet());
        assertThat("after add", info0.dependsOn(info1.getOutlet()), equalTo(true));
    }


    @Test
    public void testRemoveDependencyReachInfo() {
        WatershedInfo info0 = new WatershedInfo(0, new ArrayList<Integer>(), "");
        WatershedInfo info1 = new WatershedInfo(1, new ArrayList<Integer>(), "");

        info0.addDependency(info1);
        assertThat("before remove", info0.dependsOn(info1), equalTo(true));
        info0.removeDependency(info1);
        assertThat("after remove", info0.dependsOn(info1), equalTo(false));
    }


    @Test
    public void testRemoveDependencyInt() {
        WatershedInfo info0 = new WatershedInfo(0, new ArrayList<Integer>(), "");
        WatershedInfo info1 = new WatershedInfo(1, new ArrayList<Integer>(), "");

        info0.addDependency(info1.getOutlet());
        assertThat("before remove", info0.dependsOn(info1.getOutlet()), equalTo(true));
        info0.removeDependency(info1.getOutlet());
        assertThat("after remove", info0.dependsOn(info1.getOutlet()), equalTo(false));

    }


    @Test
    public void testToString() {
        // Expected format: the class name, the outlet, the dependency list in its toString form
        // and the path in double quotes, all inside braces.
        String expect = "{WatershedInfo outlet=5 dependencies=[11, 12] path=\"\"}";
        String actual = fullBinaryL4Basins.get(5).toString();
        assertThat(actual, equalTo(expect));
    }


    @Test
    public void testGetAllOutlets() {
        List<Integer> expect = new ArrayList<Integer>(
                Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14));
        List<Integer> actual = WatershedInfo.getAllOutlets(fullBinaryL4Basins);

        assertThat("expect success", actual, equalTo(expect));

        // Swapping positions 12 and 13 (values 12 and 13) must break equality, which shows
        // getAllOutlets keeps the input order.
        Collections.swap(expect, 12, 13);
        assertThat("expect failure", actual, not(equalTo(expect)));
    }


    @Test
    public void testGetAllDependencyOutlets() {
        List<Integer> expect = new ArrayList<Integer>(
                Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14));
        // Dependencies are collected node by node in list order: node 0 adds 1, 2, node 1 adds 3,
        // 4, up to node 6 adding 13, 14. Outlet 0 never appears because no node lists it.
        List<Integer> actual = WatershedInfo.getAllDependencyOutlets(fullBinaryL4Basins);

        assertThat("expect success", actual, equalTo(expect));

        Collections.swap(expect, 6, 7);
        assertThat("expect failure", actual, not(equalTo(expect)));
    }


    @Test
    public void testFindAllDependencies() {
        Map<Integer, Set<Integer>> expectMap = new HashMap<Integer, Set<Integer>>();

        // Each set holds the nodes that depend on i directly or through a chain, which are its
        // ancestors up to outlet 0; for example, 11 is needed by 5, 5 by 2, and 2 by 0, giving {5,
        // 2, 0}.
        expectMap.put( 0, new HashSet<Integer>());
        expectMap.put( 1, new HashSet<Integer>(Arrays.asList(0)));
        expectMap.put( 2, new HashSet<Integer>(Arrays.asList(0)));
        expectMap.put( 3, new HashSet<Integer>(Arrays.asList(1, 0)));
        expectMap.put( 4, new HashSet<Integer>(Arrays.asList(1, 0)));
        expectMap.put( 5, new HashSet<Integer>(Arrays.asList(0, 2)));
        expectMap.put( 6, new HashSet<Integer>(Arrays.asList(0, 2)));
        expectMap.put( 7, new HashSet<Integer>(Arrays.asList(3, 1, 0)));
        expectMap.put( 8, new HashSet<Integer>(Arrays.asList(3, 1, 0)));
        expectMap.put( 9, new HashSet<Integer>(Arrays.asList(4, 1, 0)));
        expectMap.put(10, new HashSet<Integer>(Arrays.asList(4, 1, 0)));
        expectMap.put(11, new HashSet<Integer>(Arrays.asList(0, 2, 5)));
        expectMap.put(12, new HashSet<Integer>(Arrays.asList(0, 2, 5)));
        expectMap.put(13, new HashSet<Integer>(Arrays.asList(6, 0, 2)));
        expectMap.put(14, new HashSet<Integer>(Arrays.asList(6, 0, 2)));

        // The map has keys 0 to 14, so its size bounds the loop and each key matches a list index.
        for (int i = 0; i < expectMap.size(); i++) {
            Set<Integer> expect = expectMap.get(i);
            WatershedInfo info = fullBinaryL4Basins.get(i);
            List<Integer> actual = WatershedInfo.getAllOutlets(
                    WatershedInfo.findAllDependencies(info, fullBinaryL4Basins));

            // The size is checked before the set comparison, so a result with duplicates fails
            // even though converting it to a set would hide them.
            assertThat("info " + i + " check sizes", actual.size(), equalTo(expect.size()));
            assertThat("info " + i + " check elements", new HashSet<Integer>(actual), equalTo(expect));
        }
    }

}
