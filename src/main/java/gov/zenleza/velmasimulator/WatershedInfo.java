package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Holds a watershed's outlet cell and the outlets of the watersheds it depends on. The outlet
 * stays -1 until one is set.
 */
public class WatershedInfo {

  private int outlet = -1;
  private List<Integer> dependencies;
  private String path;

  WatershedInfo() {
    this.dependencies = new ArrayList<Integer>();
  }

  /**
   * The given list is kept as is, not copied, so the caller and this object share it.
   */
  WatershedInfo(int outlet, List<Integer> dependencies, String path) {
    this.outlet = outlet;
    this.dependencies = dependencies;
    this.path = path;
  }

  /**
   * Copy constructor
   * 
   * @param originalInfo
   *          The WatershedInfo object from which to copy.
   */
  WatershedInfo(WatershedInfo originalInfo) {
    this.outlet = originalInfo.outlet;
    // The copy gets its own dependency list, so edits to it leave the original alone; a null list
    // stays null.
    this.dependencies = (originalInfo.dependencies == null) ? null : 
      new ArrayList<Integer>(originalInfo.dependencies);
    this.path = originalInfo.path;
  }

  @Deprecated
  void Load(File infoFile) {

    BufferedReader reader = null;
    try {
      this.path = infoFile.getPath();

      reader = new BufferedReader(new InputStreamReader(new FileInputStream(infoFile)));

      // The first line is the outlet index; the second lists dependency outlets separated by
      // single spaces, or is blank for none. Any read or parse failure is only printed, leaving
      // fields as far as they got.
      String line = reader.readLine();
      this.outlet = Integer.parseInt(line);

      line = reader.readLine();
      if (!line.equals("")) {
        String[] dependencyTokens = line.split(" ");
        for (int i = 0; i < dependencyTokens.length; i++) {
          int dependency = Integer.parseInt(dependencyTokens[i]);
          dependencies.add(dependency);
        }
      }
    } catch (Exception e) {
      System.out.println("Error parsing delineation file \"" + infoFile + "\"");
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException ex) {
          System.out.println("Cannot close file reader -- setting to null.");
          reader = null;
        }
      }
    }
  }

  public int getOutlet() {
    return this.outlet;
  }

  public List<Integer> getDependencies() {
    return this.dependencies;
  }

  /**
   * Checks for dependencies.
   * 
   * @return True if there are dependencies, otherwise false.
   */
  public boolean hasDependencies() {
    if ((this.dependencies == null) || (this.dependencies.size() <= 0)) {
      return false;
    }

    return true;
  }

  /**
   * Checks for a dependency on another WatershedInfo.
   * @param otherInfo The WatershedInfo for which to check.
   * @return True if this WatershedInfo has a dependency on the other WatershedInfo.
   */
  public boolean dependsOn(WatershedInfo otherInfo) {
    return this.dependsOn(otherInfo.getOutlet());
  }

  /**
   * Checks for a dependency on another outlet.
   * @param iOutlet Outlet on which to check for a dependency.
   * @return True if this WatershedInfo has a dependency on the given outlet.
   */
  public boolean dependsOn(int iOutlet) {
    return this.dependencies.contains(iOutlet);
  }

  /**
   * Adds a dependency on another WatershedInfo.
   * @param otherInfo The WatershedInfo on which this WatershedInfo depends.
   */
  public void addDependency(WatershedInfo otherInfo) {
    this.addDependency(otherInfo.getOutlet());
  }

  /**
   * Adds a dependency on another WatershedInfo.
   * @param iOutlet Outlet on which this WatershedInfo depends.
   */
  public void addDependency(int iOutlet) {
    // Adding an outlet already listed does nothing.
    if (!this.dependencies.contains(iOutlet)) {
      this.dependencies.add(iOutlet);
    }
  }

  /**
   * Removes a dependency on another WatershedInfo.
   * @param otherInfo The WatershedInfo on which this WatershedInfo depends.
   * @return True if a dependency was removed.
   */
  public boolean removeDependency(WatershedInfo otherInfo) {
    return this.removeDependency(otherInfo.getOutlet());
  }

  /**
   * Removes a dependency on another WatershedInfo.
   * @param iOutlet Outlet on which this WatershedInfo depends.
   * @return True if a dependency was removed.
   */
  public boolean removeDependency(int iOutlet) {
    // Boxing selects remove(Object); passing the int would remove by position instead.
    return this.dependencies.remove(Integer.valueOf(iOutlet));
  }

  /**
   * Finds all WatershedInfo objects that depend on a given WatershedInfo.
   * @param info WatershedInfo for which to find dependencies.
   * @param otherInfos WatershedInfo objects to search.
   * @return All direct and indirect dependents of the given WatershedInfo.
   */
  public static Set<WatershedInfo> findAllDependencies(WatershedInfo info, List<WatershedInfo> otherInfos) {
    Set<WatershedInfo> dependents = new HashSet<WatershedInfo>();
    LinkedList<WatershedInfo> candidates = new LinkedList<WatershedInfo>(otherInfos);
    while (!candidates.isEmpty()) {
      WatershedInfo otherInfo = candidates.remove();
      // The identity check keeps info itself out of the result. Each match also pulls in its own
      // dependents recursively, and the set drops repeats.
      if ((info != otherInfo) && otherInfo.dependsOn(info)) {
        dependents.add(otherInfo);
        dependents.addAll(WatershedInfo.findAllDependencies(otherInfo, otherInfos));
      }
    }
    return dependents;
  }

  public static List<Integer> getAllOutlets(Iterable<WatershedInfo> infos) {
    List<Integer> allOutlets = new ArrayList<Integer>();
    for (WatershedInfo info : infos) {
      allOutlets.add(info.getOutlet());
    }
    return allOutlets;
  }

  /**
   * Outlets repeat when several watersheds share a dependency, and watersheds with a null list are
   * skipped.
   */
  public static List<Integer> getAllDependencyOutlets(Iterable<WatershedInfo> infos) {
    List<Integer> allDependencies = new ArrayList<Integer>();
    for (WatershedInfo info : infos) {
      if (info.dependencies != null) {
        allDependencies.addAll(info.dependencies);
      }
    }
    return allDependencies;
  }

  @Override
  public String toString() {
    return String.format("{%1$s outlet=%2$s dependencies=[%3$s] path=\"%4$s\"}",
        WatershedInfo.class.getSimpleName(), this.outlet, 
        Utils.makeString(this.dependencies, ", "), this.path);
  }
}
