/*
 * Streams model output that earlier runs wrote for upstream contributor cells, so a run over one
 * delineation can use the flows entering it. loadContributorsData walks the flow-direction grid
 * upstream from the global state's outlet and stops at cells listed as outlets of other
 * delineations. It can copy relocated result files into the expected folder, then calls Open on
 * gS.dependencyData for each contributor found. Open loads the DEM, cover, soil and cell summary
 * snapshots as text maps and leaves readers open on the per-step cell data file and the daily
 * results file. GetDataValue and loadDailySteps then read those readers forward, and Close
 * releases them.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Pair;
import gov.zenleza.velmautils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DependencyData {
    
    /**
     * Result files copied for each relocated contributor under these exact names. The cell data
     * writer file is copied separately because its name carries the cell's index and coordinates.
     */
    private static final String[] sourceDataFiles = {
        "DailyResults.csv",
        "DemState.csv",
        "CoverState.csv",
        "SoilState.csv",
        "CellWriterSummary.csv"
    };
    
    /**
     * <p>Current state data values collected from upstream contributors.</p>
     * <p>Organized
     * <ul>
     * <li>first-level keys are the contributor cell indices,</li>
     * <li>second-level keys are state variable name strings,</li>
     * <li>values are state variable value strings.</li>
     * </ul>
     * </p>
     */
    private Map<Integer, Map<String, String>> _demStateData = new HashMap<>();
    
    /**
     * Cover state per contributor: outlet index, then the cover unique id from the id column, then
     * header text to raw value text.
     */
    private Map<Integer, Map<Integer, Map<String, String>>> _coverStateData = new HashMap<>();
    /**
     * Soil state per contributor, keyed like _coverStateData but by the soil unique id column.
     */
    private Map<Integer, Map<Integer, Map<String, String>>> _soilStateData = new HashMap<>();
    
    /**
     * Static cell summary row per contributor: outlet index, then header text to value text. It
     * stays null until the first loadCellSummaryData call creates it.
     */
    private Map<Integer, Map<String, String>> _cellSummaryData;
    
    /**
     * Open reader on each contributor's cell data file, positioned just after the row held in
     * _stepData. GetDataValue only reads forward on it, and Close closes it.
     */
    private Map<Integer, BufferedReader> _dataReaders = new HashMap<>();
    /**
     * Zero-based index of the cell data row now held in _stepData for each contributor; Open sets
     * it to 0 for the first data row.
     */
    private Map<Integer, Integer> _currentDataStep = new HashMap<>();
    /**
     * Column index to header text of the cell data file. The map is shared by all contributors,
     * and each Open overwrites it, so all cell data files are read with one column order.
     */
    private Map<Integer, String> _dataCaptions = new HashMap<>();
    /**
     * Parsed values of each contributor's current cell data row, caption to float. Its key set is
     * the set of contributors that Open has registered, which the dependent-outlet queries report.
     */
    private Map<Integer, Map<String, Float>> _stepData = new HashMap<>();
    /**
     * Open reader on each contributor's DailyResults.csv, positioned after the rows that
     * loadDailySteps has already consumed.
     */
    private Map<Integer, BufferedReader> _dailyReaders = new HashMap<>();
    /**
     * Set to 0 by Open for each contributor.
     */
    private Map<Integer, Integer> _currentDailyStep = new HashMap<>();
    /**
     * Per contributor, column index to header text of its DailyResults.csv.
     */
    private Map<Integer, Map<Integer, String>> _dailyCaptions = new HashMap<>();
    /**
     * Per contributor, caption to day offset to value, filled one block at a time by
     * loadDailySteps. Offsets restart at 0 with each block.
     */
    private Map<Integer, Map<String, Map<Integer, Float>>> _stepDailyData = new HashMap<>();
    
    private int _containingOutlet;

    /**
     * Returns the live entry set of _stepData, so it covers every contributor that Open has
     * registered; GetTotalDailySidCountAndValue iterates it.
     */
    public Set<Map.Entry<Integer, Map<String, Float>>> GetDependencyEntrySet() {
        return _stepData.entrySet();
    }

    /** return true if _stepDailyData map has no captions for the cell */
    public boolean IsEdgeCellData(int cell) {
        // A cell that was never passed to Open also counts as an edge cell, because the outer
        // lookup returns null.
        return !(_stepDailyData.get(cell) != null && _stepDailyData.get(cell).size() != 0);
    }

    /** <p>Set the primary cell index of the cell containing the outlet represented by this DependencyData object.</p> */
    public void SetContainingOutlet(int outlet) {
        _containingOutlet = outlet;
    }

    /** <p>Returns the iCell index for the cell containing the outlet represented by this DependencyData object.</p> */
    public int GetContainingOutlet() {
        return _containingOutlet;
    }
    
    /**
     * <p>Encapsulates the relevant connection data for relocated cell source data.</p>
     */ 
    public static class RelocationRecord {
        /**
         * Splits on a comma together with any whitespace around it, so "42 , 17,srcDir" yields
         * "42", "17" and "srcDir".
         */
        public static final String FIELD_SEPARATOR_REGEX = "\\s*,\\s*";
        
        private int iUseAs;
        private int iSource;
        private File sourceFullPath;
        
        public RelocationRecord(int iUseAs, int iSource, File sourceFullPath) {
            this.iUseAs = iUseAs;
            this.iSource = iSource;
            this.sourceFullPath = sourceFullPath;
        }
        
        public int getUseAsId() { return iUseAs; }
        public int getSourceId() { return iSource; }
        
        public File getSourceFullPath() { return sourceFullPath; }
        
        @Override
        public String toString() {
            // Renders the same comma-separated layout that parseFromCsvText reads; failure
            // messages and logs embed it.
            return String.format("%1$s, %2$s, %3$s", iUseAs, iSource, sourceFullPath);
        }
        
        public static RelocationRecord parseFromCsvText(final String csvText) {
            // Fields are read in the order use-as index, source index, source directory. Fields
            // beyond the third are ignored, and a row with fewer than three fields, or with a
            // non-integer in the first two, throws.
            final String[] fields = csvText.split(FIELD_SEPARATOR_REGEX);
            final int iUseAs = Integer.parseInt(fields[0]);
            final int iSource = Integer.parseInt(fields[1]);
            final File sourceFullPath = new File(fields[2]);
            
            return new RelocationRecord(iUseAs, iSource, sourceFullPath);
        }
    }
    
    /**
     * <p>Find the upstream cells contributing to an outlet and prepare data readers for streaming the required model state data.</p>
     * @param gS the global state
     * @param dlnOutlets existing outlet cell indices
     * @return the list of contributor cells (iCell indexes)
     */
    public static List<Integer> loadContributorsData(GlobalState gS, Iterable<Integer> dlnOutlets) throws Exception {
        // A null manifest name means no relocations are loaded.
        return loadContributorsData(gS, dlnOutlets, null);
    }
    
    /**
     * <p>Find the upstream cells contributing to an outlet and prepare data readers for streaming the required model state data.</p>
     * @param gS the global state
     * @param dlnOutlets existing outlet cell indices
     * @param relocationManifestCsvFullName optional; load source data relocations using the specified relocation manifest CSV file name;
     * empty or null values indicate that the manifest file should be ignored
     * @return the list contributor cells (iCell indexes)
     */
    public static List<Integer> loadContributorsData(GlobalState gS, Iterable<Integer> dlnOutlets, String relocationManifestCsvFullName) throws Exception {
        // Cells that belong to this delineation, which the method returns. A set is used, so each
        // cell appears once in the result, in no fixed order.
        Set<Integer> dlnCells = new HashSet<>();
        // Contributor outlets where the upstream walk stopped; each one is later opened as a
        // dependency.
        List<Integer> dependencies = new ArrayList<>();

        Map<Integer, List<Integer>> containingOutlets = new HashMap<>();

        int primaryOutlet = gS.getOutletI();

        // Breadth-first walk upstream. Each cell has one flow direction, so it is queued only from
        // the single cell it drains into, and no visited set is kept.
        Queue<Integer> neighbors = new LinkedList<>();
        neighbors.add(primaryOutlet);

        while (!neighbors.isEmpty()) {
            int front = neighbors.remove();

            boolean processNeighbor = true;
            // The primary outlet is excluded so that the walk can start even when it is itself
            // listed in dlnOutlets. A listed outlet is recorded once per matching entry, so
            // duplicates in dlnOutlets repeat it in dependencies.
            for (int dlnOutlet : dlnOutlets) {
                if (front != primaryOutlet && front == dlnOutlet) {
                    processNeighbor = false;
                    dependencies.add(dlnOutlet);
                    
                    if (!containingOutlets.containsKey(front))
                        containingOutlets.put(front, new ArrayList<Integer>());
                    containingOutlets.get(front).add(primaryOutlet);
                }
            }
            
            // Only cells inside the delineation are expanded; a listed outlet ends its branch.
            if (processNeighbor) {
                dlnCells.add(front);

                // Directions 1 through 8 cover the eight neighbours. getAdjacentCellIndex returns
                // -1 when a neighbour is not a valid cell.
                for (int k = 1; k <= 8; ++k) {
                    int iAdjacent = gS.getAdjacentCellIndex(front, k);
                    if (iAdjacent == -1) { // if the cell is invalid
                        continue;
                    }

                    // A neighbour is upstream only if its own flow direction leads back to the
                    // current cell. For example, if neighbour 57 has direction 3 and the cell in
                    // direction 3 from 57 is the current cell, then 57 is queued. A direction of
                    // -1 means the neighbour has no flow direction.
                    int dir = gS.getFdirAt(iAdjacent);
                    if (dir != -1) {
                        int fdirCell = gS.getAdjacentCellIndex(iAdjacent, dir);
                        if (fdirCell == front) {
                            neighbors.add(iAdjacent);
                        }
                    }
                }
            }
        }
        
        // If provided, load any re-located cells in the delineation into a RelocationRecord lookup map.
        Map<Integer, RelocationRecord> relocations = new HashMap<>();
        // An empty or null manifest name leaves the relocation map empty, so every contributor is
        // read from its own results folder.
        if (!Utils.isNullOrEmpty(relocationManifestCsvFullName)) {
            final File relocationManifestCsvFile = new File(relocationManifestCsvFullName);
            relocations = loadRelocationManifestCsv(relocationManifestCsvFile);
            // Every relocation must target a contributor found by the walk and never the primary
            // outlet; otherwise the run stops before any file is copied or opened.
            for (int iRelocation : relocations.keySet()) {
                if (iRelocation == primaryOutlet) {
                    throw new RuntimeException("FAIL: DependencyData: relocation iUseAs matches primaryOutlet."
                            + " relocation={" + relocations.get(iRelocation) + "}");
                }
                if (!dependencies.contains(iRelocation)) {
                    throw new RuntimeException("FAIL: DependencyData: relocation iUseAs missing from dependencies list."
                            + " useAsId=" + iRelocation
                            + " dlnOutlets=" + Utils.makeString(dependencies));
                }
            }
        }
        
        // Each contributor's data is expected under the output root in a folder named Results_
        // followed by the contributor index. A relocation only fills that folder with copies
        // before the shared Open path runs.
        for (int iContributor : dependencies) {
            int xContributor = gS.getColIndex(iContributor);
            int yContributor = gS.getRowIndex(iContributor);
            // With output root "out" and contributor 42, this gives "out" + separator +
            // "Results_42".
            String resultsLocationName = String.format("%1$s%2$sResults_%3$s", gS.getOutputLocationRoot().getPath(), File.separator, iContributor);
            
            if (relocations.containsKey(iContributor)) {
                RelocationRecord relocation = relocations.get(iContributor);
                final int iSource = relocation.getSourceId();
                File sourceLocation = relocation.getSourceFullPath();
                
                // ensure a place to put a copy of the relocated data
                File resultsLocation = new File(resultsLocationName);
                
                // An existing plain file with the folder's name is fatal, because the copies below
                // need a directory.
                if (resultsLocation.exists()) {
                    if (!resultsLocation.isDirectory()) {
                        throw new RuntimeException("FAIL: DependencyData existing file name collision with expected results directory="
                                + resultsLocation.getPath());
                    }
                } else {
                    if (!resultsLocation.mkdirs()) {
                        throw new RuntimeException("FAIL: DependencyData cannot create results location for relocation={" + relocation + "}");
                    }
                }
                
                // copy in the cell data writer file
                final File[] cellDataFiles = getCellDataWriterFile(sourceLocation, iSource);
                // Only the first matching file from the source folder is used. A relocation whose
                // source folder holds no matching file, or cannot be listed, stops the run.
                if (cellDataFiles != null && cellDataFiles.length >= 1) {
                    File cellWriterOriginalFile = cellDataFiles[0];
                    // The copy is renamed with the contributor's own index and coordinates so that
                    // Open finds it. For example, source 17's writer file becomes
                    // Cell_i42_x3_y7_dlnWriter.csv for contributor 42 at column 3, row 7.
                    String cellWriterRelocatedName = String.format("Cell_i%1$s_x%2$s_y%3$s_dlnWriter.csv", iContributor, xContributor, yContributor);
                    File cellWriterRelocatedFile = new File(resultsLocation, cellWriterRelocatedName);

                    // copy the resulting relocated file to the expected resultsLocation using the appropriate name
                    java.nio.file.Files.copy(cellWriterOriginalFile.toPath(), cellWriterRelocatedFile.toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                } else {
                    throw new RuntimeException("FAIL: DependencyData cannot find source CellDataWriter file for relocation={" + relocation + "}");
                }

                // Copies all five state files. An existing copy is replaced, and a missing source
                // file makes the copy throw.
                for (String sourceCsvFileName : sourceDataFiles) {
                    java.nio.file.Files.copy(new File(sourceLocation, sourceCsvFileName).toPath(),
                            new File(resultsLocation, sourceCsvFileName).toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                }
                
            } //else, there's no relocation for this contributor cell
            
            // These names are built the same way whether or not the contributor was relocated, so
            // Open reads the copies in place of the originals.
            String cellDataFile = String.format("%1$s%2$sCell_i%3$s_x%4$s_y%5$s_dlnWriter.csv", resultsLocationName, File.separator, iContributor, xContributor, yContributor);
            String dailyResultsFile = String.format("%1$s%2$s%3$s", resultsLocationName, File.separator, "DailyResults.csv");
            String demStateFile = String.format("%1$s%2$s%3$s", resultsLocationName, File.separator, "DemState.csv");
            String coverStateFile = String.format("%1$s%2$s%3$s", resultsLocationName, File.separator, "CoverState.csv");
            String soilStateFile = String.format("%1$s%2$s%3$s", resultsLocationName, File.separator, "SoilState.csv");
            String cellSummaryFile = String.format("%1$s%2$s%3$s", resultsLocationName, File.separator, "CellWriterSummary.csv");
            
            // Open is called on the DependencyData held by the global state, not on a new
            // instance, so all contributors accumulate in that one object.
            gS.dependencyData.Open(iContributor, relocations, cellDataFile, dailyResultsFile, demStateFile, coverStateFile,
                    soilStateFile, cellSummaryFile);
        }
        
        // Write a supplemental log statement for each dependent outlet containing the number of cells in the basin tributary to the outlet.
        for (int iOutlet : gS.dependencyData.GetDependentOutlets()) {
            // Logs the contributor's delineated cell count, read from its DemState row, together
            // with its relocation record if it has one.
            StringBuilder sb = new StringBuilder("DependencyData");
            sb.append(" iOutlet=").append(iOutlet);
            sb.append(" cell count=").append(gS.dependencyData.GetDemSidCount(iOutlet));
            if (relocations.containsKey(iOutlet)) {
                sb.append(" relocation={").append(relocations.get(iOutlet)).append("}");
            }
            
            GlobalState.anonLogger.config(sb.toString());
        }

        // The result is the delineation's own cells; the contributors are reachable only through
        // gS.dependencyData.
        return new ArrayList<>(dlnCells);
    }
    
    
    /**
     * Opens the manifest file and closes it in the finally block whether parsing succeeds or
     * throws.
     */
    protected static Map<Integer, RelocationRecord> loadRelocationManifestCsv(File relocationManifestCsvFullFile)
    throws IOException {
        BufferedReader rdr = null;
        try {
            rdr = new BufferedReader(new FileReader(relocationManifestCsvFullFile));
            return loadRelocationManifestCsv(rdr);
        } finally {
            if (rdr!= null) { rdr.close(); }
        }
    }
    
    /**
     * Rows are keyed by their use-as index, so a later row with the same index replaces an earlier
     * one.
     */
    protected static Map<Integer, RelocationRecord> loadRelocationManifestCsv(BufferedReader rdr) throws IOException {
        String csvRow;
        
        Map<Integer, RelocationRecord> relocations = new HashMap<>();
        
        while ((csvRow = rdr.readLine()) != null) {
            // Only rows beginning with a digit are parsed, so a header row and blank lines are
            // skipped.
            if (!csvRow.matches("^[0-9].*")) { continue; }
            RelocationRecord r = RelocationRecord.parseFromCsvText(csvRow);
            relocations.put(r.getUseAsId(), r);
        }
        
        return relocations;
    }
    
    
    /**
     * Find the cell data files for the target cell coordinates.
     * 
     * @param dirLocation location to search for a cell data source file
     * @param iCell target iCell
     * @param xCell target xCell
     * @param yCell target yCell
     * @return the matching source files, or null if dirLocation cannot be listed
     */
    protected static File[] getCellDataWriterFile(File dirLocation, int iCell, int xCell, int yCell) {
        // For iCell 17 at x 2, y 5 the prefix is "Cell_i17_x2_y5_". The name must start with it,
        // and only regular files are accepted.
        final String targetPrefix = String.format("Cell_i%1$s_x%2$s_y%3$s_", iCell, xCell, yCell);
        
        File[] cellDataSources = dirLocation.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                boolean isFile = new File(dir, name).isFile();
                boolean hasPrefix = name.startsWith(targetPrefix);
                return isFile && hasPrefix;
            }
        });
        
        return cellDataSources;
    }

    /**
     * Find the (possibly multiple) cell data file matching the targetted iCell index.
     * 
     * @param dirLocation location to search for a cell data source file
     * @param iCell target iCell
     * @return found source file(s), or null if dirLocation cannot be listed
     */
    protected static File[] getCellDataWriterFile(File dirLocation, int iCell) {
        // For iCell 17 the pattern accepts Cell_i17_x2_y5_dlnWriter.csv for any coordinates. It
        // rejects Cell_i170_..., because "_x" must follow the index directly. The coordinates are
        // left free because a relocated source keeps its own position.
        final String targetRegex = String.format("^Cell_i%1$s_x[0-9]+_y[0-9]+", iCell);
        final Pattern pat = Pattern.compile(targetRegex);
        
        File[] cellDataSources = dirLocation.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                boolean isFile = new File(dir, name).isFile();
                boolean hasPrefix = pat.matcher(name).find();
                return isFile && hasPrefix;
            }
        });
        
        return cellDataSources;
    }
    
    /**
     * Registers one contributor. It reads the first cell data row as step 0, reads the daily
     * results header and leaves both readers open. It then loads the DEM row, cover and soil
     * states and the cell summary row, and prints the DEM and summary data. Every file must exist
     * and start with a header row; the cell data and DEM files also need one data row.
     */
    public void Open(
            int outlet,
            Map<Integer, RelocationRecord> relocations,
            String cellDataFullName,
            String dailyResultsFullName,
            String demStateFullName,
            String coverStateFullName,
            String soilStateFullName,
            String cellSummaryFullName
    ) throws Exception {
        File cellDataFile = new File(cellDataFullName);
        // When the expected writer file is missing, any file in the same folder that starts with
        // the same Cell_i.._x.._y.. part of the name is accepted instead.
        if (!cellDataFile.exists() || !cellDataFile.isFile()) {
            //TODO: Fragile - this code assumes specific parsable file name layout, otherwise the following code will fail.
            // See if the expected file is missing because its source data was relocated.
            
            final Pattern pat = Pattern.compile("^Cell_i[0-9]+_x[0-9]+_y[0-9]+");
            Matcher mat = pat.matcher(cellDataFile.getName());
            // If the expected name does not carry that part, there is nothing to search for, and
            // the missing file is fatal.
            if (mat.find()) {
                final String targetCell = mat.group(0);

                File[] altCellDataSources = cellDataFile.getParentFile().listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        boolean isFile = new File(dir, name).isFile();
                        if (isFile) {
                            return (name.startsWith(targetCell));
                        }
                        return false;
                    }
                });
                
                // The first entry that listFiles returns is taken; listFiles promises no order.
                if (altCellDataSources != null && altCellDataSources.length >= 1) {
                    cellDataFile = altCellDataSources[0];
                } else {
                    final String failMsg = "DependencyData cannot find alternate for file \""+cellDataFile.getPath()+"\"";
                    GlobalState.anonLogger.config(failMsg);
                    throw new RuntimeException(failMsg);
                }
            } else {
                final String failMsg = "DependencyData cannot find file \""+cellDataFile.getPath()+"\"";
                GlobalState.anonLogger.config(failMsg);
                throw new RuntimeException(failMsg);
            }
        }
        // The cell data reader stays open in _dataReaders for GetDataValue. The local variable is
        // later reused for the DEM state file.
        BufferedReader reader = new BufferedReader(new FileReader(cellDataFile));
        
        _dataReaders.put(outlet, reader);
        // The header is split on plain commas without trimming, so the header text must match the
        // key strings of the Get methods exactly.
        String line = reader.readLine();
        String[] captions = line.split(",");
        
        for (int i = 0; i < captions.length; ++i) {
            _dataCaptions.put(i, captions[i]);
        }

        // The first data row becomes step 0, so a GetDataValue call for timestep 0 is answered
        // without reading further.
        line = reader.readLine();
        _currentDataStep.put(outlet, 0);
        _stepData.put(outlet, new HashMap<String, Float>());

        String[] values = line.split(",");
        for (int i = 0; i < values.length; ++i) {
            String caption = _dataCaptions.get(i);
            _stepData.get(outlet).put(caption, Float.parseFloat(values[i]));
        }

        // Only the daily header is read here. The rows stay in the reader until loadDailySteps
        // pulls them in blocks.
        BufferedReader dailyReader = new BufferedReader(new FileReader(dailyResultsFullName));
        _dailyReaders.put(outlet, dailyReader);
        
        String dailyLine = dailyReader.readLine();
        _dailyCaptions.put(outlet, new HashMap<Integer, String>());
        
        String[] dailyCaptions = dailyLine.split(",");

        for (int i = 0; i < dailyCaptions.length; ++i) {
            _dailyCaptions.get(outlet).put(i, dailyCaptions[i]);
        }
        _currentDailyStep.put(outlet, 0);
        // Each caption gets an empty day map now, so loadDailySteps can clear and fill it without
        // null checks.
        _stepDailyData.put(outlet, new HashMap<String, Map<Integer, Float>>());

        for (int i = 0; i < dailyCaptions.length; ++i) {
            String caption = _dailyCaptions.get(outlet).get(i);
            _stepDailyData.get(outlet).put(caption, new HashMap<Integer, Float>());
        }

        // Load current contributing cell state data for the upstream contributing cell that is immediately tributary to the current outlet.
        reader = new BufferedReader(new FileReader(demStateFullName));
        // The DEM file holds a header and one value row. Values are kept as text and parsed on
        // demand by GetDemCellSize, GetDemSidCount and GetTotalContributorSidCount.
        if (!_demStateData.containsKey(outlet)) { _demStateData.put(outlet, new HashMap<String, String>()); }
        
        line = reader.readLine();
        String[] demCaptions = line.split(",");
        
        line = reader.readLine();
        String[] demValues = line.split(",");
        
        // A caption is stored only when the value row has a field at the same index. Trailing
        // empty fields are dropped by String.split, so their captions are absent.
        for (int i=0; i < demCaptions.length; ++i) {
            if (demCaptions.length > i && demValues.length > i) {
                _demStateData.get(outlet).put(demCaptions[i], demValues[i]);
            }
        }
        reader.close(); // Close the DemState file
        
        // Load current cover state.
        loadCoverStateData(outlet, coverStateFullName);
        
        // Load current soil state.
        loadSoilStateData(outlet, soilStateFullName);
        
        // Load static properties of the cell.
        loadCellSummaryData(outlet, relocations, cellSummaryFullName);
        
        // Added to the printed headings so that a relocated contributor's output names its source
        // index.
        String relocatedText = relocations.containsKey(outlet)
                ? " relocated from original source iOutlet=" + relocations.get(outlet).getSourceId()
                : "";
        // local verification: Print context data
        System.out.println("=== DependencyData: Dem State for iOutlet="+outlet+relocatedText);
        // The cell summary is printed too, so loadCellSummaryData must have found a row for this
        // outlet.
        dumpOutletStateData(outlet, _demStateData);
        System.out.println("=== DependencyData: Cell Summary for iOutlet="+outlet+relocatedText);
        dumpOutletStateData(outlet, _cellSummaryData);
    }
 
    /**
     * Reads a header and any number of rows. The column whose header equals the cover species
     * unique-id header names the key for each row, and all columns are stored as text under that
     * id.
     */
    protected void loadCoverStateData(int outlet, String coverStateFullName) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(coverStateFullName));

        String line = reader.readLine();
        String[] headerTexts = line.split(",");
        
        // Stays -1 when no header matches, which ends the load with an exception after closing the
        // file.
        int idColumn = -1;
        for (int i=0; i < headerTexts.length; ++i) {
            if (headerTexts[i].equals(CoverSpecies.getUniqueIdCsvTextHeader())) {
                idColumn = i;
                break;
            }
        }
        
        if (idColumn < 0) {
            reader.close();
            String failMsg = "Cannot register Cover State from file: \""+coverStateFullName+"\"";
            throw new RuntimeException(failMsg);
        }
        
        if (!_coverStateData.containsKey(outlet)) {
            _coverStateData.put(outlet, new HashMap<Integer, Map<String, String>>());
        }
        Map<Integer, Map<String, String>> outletCoverData = _coverStateData.get(outlet);
        
        // Rows sharing a unique id merge into one map, and later values overwrite earlier ones.
        // Each row needs at least as many fields as the header, or indexing it throws.
        while ((line = reader.readLine()) != null) {
            String[] valueTexts = line.split(",");
            int uniqueId = Integer.parseInt(valueTexts[idColumn]);
            
            if (!outletCoverData.containsKey(uniqueId)) {
                outletCoverData.put(uniqueId, new HashMap<String, String>());
            }
            Map<String, String> coverRowData = outletCoverData.get(uniqueId);
            
            for (int i=0; i < headerTexts.length; ++i) {
                coverRowData.put(headerTexts[i], valueTexts[i]);
            }
        }

        reader.close();        
    }
 
    /**
     * Same layout and rules as loadCoverStateData, with the soil parameters unique-id header as
     * key and _soilStateData as target.
     */
    protected void loadSoilStateData(int outlet, String soilStateFullName) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(soilStateFullName));

        String line = reader.readLine();
        String[] headerTexts = line.split(",");
        
        int idColumn = -1;
        for (int i=0; i < headerTexts.length; ++i) {
            if (headerTexts[i].equals(SoilParameters.getUniqueIdCsvTextHeader())) {
                idColumn = i;
                break;
            }
        }
        
        if (idColumn < 0) {
            reader.close();
            String failMsg = "Cannot register Soil State from file: \""+soilStateFullName+"\"";
            throw new RuntimeException(failMsg);
        }
        
        if (!_soilStateData.containsKey(outlet)) {
            _soilStateData.put(outlet, new HashMap<Integer, Map<String, String>>());
        }
        Map<Integer, Map<String, String>> outletSoilData = _soilStateData.get(outlet);
        
        while ((line = reader.readLine()) != null) {
            String[] valueTexts = line.split(",");
            int uniqueId = Integer.parseInt(valueTexts[idColumn]);
            
            if (!outletSoilData.containsKey(uniqueId)) {
                outletSoilData.put(uniqueId, new HashMap<String, String>());
            }
            Map<String, String> soilRowData = outletSoilData.get(uniqueId);
            
            for (int i=0; i < headerTexts.length; ++i) {
                soilRowData.put(headerTexts[i], valueTexts[i]);
            }
        }

        reader.close();        
    }

    /**
     * Scans the whole summary file for the row of this outlet. It accepts the relocation source
     * index as a match, and stores that row with its index column rewritten to the outlet.
     */
    protected void loadCellSummaryData(int outlet, Map<Integer, RelocationRecord> relocations, String cellSummaryFullName)
    throws IOException {
        if (_cellSummaryData == null) {
            _cellSummaryData = new HashMap<>();
        }
        
        BufferedReader reader = new BufferedReader(new FileReader(cellSummaryFullName));

        String line = reader.readLine();
        String[] headerTexts = line.split(",");
        
        int idColumn = -1;
        for (int i=0; i < headerTexts.length; ++i) {
            if (headerTexts[i].equals(CellDataWriterManager.getCellIndexHeaderText())) {
                idColumn = i;
                break;
            }
        }
        
        if (idColumn < 0) {
            reader.close();
            String failMsg = "Cannot register cell summary data from file: \""+cellSummaryFullName+"\"";
            throw new RuntimeException(failMsg);
        }

        // Each outlet may be registered only once. The check runs before the scan, so a second
        // Open of the same contributor fails here.
        if (_cellSummaryData.containsKey(outlet)) {
            reader.close();
            String failMsg = String.format(
                    "Duplicate registration: iCell=%1$s file=\"%2$s\"",
                    outlet, cellSummaryFullName);
            throw new RuntimeException(failMsg);
        }    
        
        // Unlike the cover and soil loaders, the id field is trimmed before parsing here.
        while ((line = reader.readLine()) != null) {
            String[] valueTexts = line.split(",");
            int lineCellId = Integer.parseInt(valueTexts[idColumn].trim());
            
            boolean isDirectMatch = lineCellId == outlet;
            // For contributor 42 relocated from source 17, the row with index 17 matches and is
            // stored under 42.
            boolean isRelocatedMatch =
                    relocations.containsKey(outlet)
                            && relocations.get(outlet).getSourceId() == lineCellId;
            
            if (!isDirectMatch && !isRelocatedMatch) { continue; }
            
            // Each match replaces the outlet's map, so if several rows match, the last one wins.
            _cellSummaryData.put(outlet, new HashMap<String, String>());
            Map<String, String> outletCellSummary = _cellSummaryData.get(outlet);
            
            if (isRelocatedMatch) {
                // If relocating cell summary data, replace the discovered original cell iCell index with the specified outlet value.
                valueTexts[idColumn] = String.valueOf(outlet);
            }
            //... otherwise, just load in the line of data as written.
            
            for (int i=0; i < headerTexts.length; ++i) {
                outletCellSummary.put(headerTexts[i], valueTexts[i]);
            }
        }

        reader.close();        
    }
    
    /**
     * Prints one line such as "iOutlet=42 [a=1, b=2]". The keys appear in HashMap order, and the
     * outlet must have an entry in stateData.
     */
    protected static void dumpOutletStateData(int iOutletKey, Map<Integer, Map<String, String>> stateData) {
        Map<String, String> rowData = stateData.get(iOutletKey);
        System.out.print("iOutlet=" + iOutletKey + " [");
        String separator = "";
        for (String keyText : rowData.keySet()) {
            System.out.print(String.format("%1$s%2$s=%3$s", separator, keyText, rowData.get(keyText)));
            separator = ", ";
        }
        System.out.println("]");
    }
    
    /** <p>Load values from daily data file into memory.</p> 
     * @param steps The number of days to load in.
     */
    public void loadDailySteps(int outlet, int steps) {
        // Replaces the contributor's daily block with the next `steps` rows of its daily file. Day
        // offsets 0 to steps-1 are relative to the block, not to the start of the run.
        String caption = null;
        try {
            // Clears every caption's day map first, so GetDailyValue never mixes days from two
            // blocks.
            for (int i = 0; i < _dailyCaptions.get(outlet).size(); ++i) {
                caption = _dailyCaptions.get(outlet).get(i);
                _stepDailyData.get(outlet).get(caption).clear();
            }

            BufferedReader reader = _dailyReaders.get(outlet);
            // For steps 3, the next three lines become offsets 0, 1 and 2. Running out of lines or
            // a non-numeric field throws and is rewrapped below.
            for (int iDay = 0; iDay < steps; ++iDay) {
                String line = reader.readLine();
                String[] values = line.split(",");
                for (int i = 0; i < values.length; ++i) {
                    caption = _dailyCaptions.get(outlet).get(i);
                    _stepDailyData.get(outlet).get(caption).put(iDay, Float.parseFloat(values[i]));
                }
            }
        } catch (Exception e) {
            // The message names the caption that was being handled when the failure occurred,
            // which points to the column involved.
            String failMsg =
                    String.format("FAILED loading daily steps:"
                            + " outlet=%1$s steps=%2$s caption=%3$s exception=\"%4$s",
                            outlet, steps, caption, e);
            GlobalState.anonLogger.severe(failMsg);
            throw new IllegalStateException(failMsg, e);
        }
    }
    
    /**
     * Closes every cell data reader and daily reader that Open created. Stream reads after this
     * fail.
     */
    public void Close() throws Exception {
        for (Map.Entry<Integer, BufferedReader> entry : _dataReaders.entrySet()) {
            entry.getValue().close();
        }
        for (Map.Entry<Integer, BufferedReader> entry : _dailyReaders.entrySet()) {
            entry.getValue().close();
        }
    }
    
    /**
     * Returns one column of the contributor's cell data row for a time step. The reader only moves
     * forward, so steps must be requested in non-decreasing order. Any failure, including an
     * unknown caption, is logged and rethrown as IllegalStateException.
     */
    public float GetDataValue(String keyCaption, int outlet, int timestep) {
        try {
            float value = 0f;
            // A repeated request for the current step is served from the cached row without
            // reading.
            if (timestep == _currentDataStep.get(outlet)) {
                return _stepData.get(outlet).get(keyCaption);
            }

            String line = "";
            // Intermediate rows are read and discarded. With the current step 2 and a request for
            // 5, three lines are read, only the third is parsed, and the current step becomes 5.
            while (timestep > _currentDataStep.get(outlet)) {
                line = _dataReaders.get(outlet).readLine();

                _currentDataStep.put(outlet, _currentDataStep.get(outlet) + 1);
            }

            // The parsed row replaces the cached one, keyed by the shared column captions.
            String[] values = line.split(",");
            for (int i = 0; i < values.length; ++i) {
                String caption = _dataCaptions.get(i);
                _stepData.get(outlet).put(caption, Float.parseFloat(values[i]));
            }

            value = _stepData.get(outlet).get(keyCaption);

            return value;
        } catch (Exception e) {
            String failMsg = String.format("GetDataValue: FAILED! timstep=%1$s outlet=%2$s exception=%3$s", 
                    timestep, outlet, e);
            GlobalState.anonLogger.warning(failMsg);
            
            throw new IllegalStateException(e); 
        }
    }
    
    public float GetQSout(int outlet, int timestep) {
        // Surface lateral outflow has a single column, numbered 1.
        String key = GlobalState.SpatialPool.SURFACE_LATERAL_OUTFLOW.getColumnText(1);
        return GetDataValue(key, outlet, timestep);
    }

    public float GetQout(int outlet, int timestep, int layer) {
        // Callers pass zero-based layers while column numbering starts at 1, so layer 0 reads
        // column 1.
        String key = (GlobalState.SpatialPool.LATERAL_OUTFLOW).getColumnText(layer + 1);
        return GetDataValue(key, outlet, timestep);
    }

    public float GetNh4(int outlet, int timestep, int layer) {
        String key = GlobalState.SpatialPool.NH4.getColumnText(layer + 1);
        return GetDataValue(key, outlet, timestep);
    }

    public float GetNo3(int outlet, int timestep, int layer) {
        String key = GlobalState.SpatialPool.NO3.getColumnText(layer + 1);
        return GetDataValue(key, outlet, timestep);
    }

    public float GetDon(int outlet, int timestep, int layer) {
        String key = GlobalState.SpatialPool.DON.getColumnText(layer + 1);
        return GetDataValue(key, outlet, timestep);
    }
    
    public float GetDoc(int outlet, int timestep, int layer) {
        String key = GlobalState.SpatialPool.DOC.getColumnText(layer + 1);
        return GetDataValue(key, outlet, timestep);
    }

    public float GetSz(int outlet, int timestep, int layer) {
        String key = GlobalState.SpatialPool.WATER_STORED.getColumnText(layer + 1);
        return GetDataValue(key, outlet, timestep);
    }

    public float GetNh4LateralOut(int outlet, int timestep, int layer) {
        // These keys come from the cell data writer's daily value columns rather than the spatial
        // pools, with the same layer+1 numbering.
        String key = CellDataWriter.DayValue.NH4_LATERAL_OUT.getColumnText(layer + 1);

        return GetDataValue(key, outlet, timestep);
    }
    
    public float GetNo3LateralOut(int outlet, int timestep, int layer) {
        String key = CellDataWriter.DayValue.NO3_LATERAL_OUT.getColumnText(layer + 1);       
        return GetDataValue(key, outlet, timestep);
    }

    public float GetDonLateralOut(int outlet, int timestep, int layer) {
        String key = CellDataWriter.DayValue.DON_LATERAL_OUT.getColumnText(layer + 1);
        return GetDataValue(key, outlet, timestep);
    }
    
    public float GetDocLateralOut(int outlet, int timestep, int layer) {
        String key = CellDataWriter.DayValue.DOC_LATERAL_OUT.getColumnText(layer + 1);
        return GetDataValue(key, outlet, timestep);
    }
    
    public float GetNh4VerticalDelta(int outlet, int timestep, int layer) {
        String key = CellDataWriter.DayValue.NH4_VERTICAL_DELTA.getColumnText(layer + 1);
        return GetDataValue(key, outlet, timestep);
    }
    
    public float GetNo3VerticalDelta(int outlet, int timestep, int layer) {
        String key = CellDataWriter.DayValue.NO3_VERTICAL_DELTA.getColumnText(layer + 1);       
        return GetDataValue(key, outlet, timestep);
    }

    public float GetDonVerticalDelta(int outlet, int timestep, int layer) {
        String key = CellDataWriter.DayValue.DON_VERTICAL_DELTA.getColumnText(layer + 1);
        return GetDataValue(key, outlet, timestep);
    }
    
    public float GetDocVerticalDelta(int outlet, int timestep, int layer) {
        String key = CellDataWriter.DayValue.DOC_VERTICAL_DELTA.getColumnText(layer + 1);
        return GetDataValue(key, outlet, timestep);
    }
    
    public float GetWaterSurfaceT(int outlet, int timestep) {
        String key = GlobalState.SpatialPool.WATER_SURFACE_TEMPERATURE.getColumnText(1);
        return GetDataValue(key, outlet, timestep);
    }
    
    /**
     * A contributor counts as a dependency once Open has registered it in _stepData.
     */
    public boolean isDependentUpon(int iOutlet) { return _stepData.containsKey(iOutlet); }
    
    public int NumberOfDependentOutlets() {
        return _stepData.keySet().size();
    }
    
    /**
     * Returns a new list, so callers may change it without affecting the registered contributors.
     */
    public List<Integer> GetDependentOutlets() {
        return new ArrayList<Integer>(_stepData.keySet());
    }    
    
    public float GetDailyValue(String keyCaption, int outlet, int timestep) {
        // An unknown contributor or caption yields 0. The timestep is an offset into the block
        // from the last loadDailySteps call, so it must lie between 0 and steps-1.
        if (_stepDailyData.containsKey(outlet) && _stepDailyData.get(outlet).containsKey(keyCaption)) {
            return _stepDailyData.get(outlet).get(keyCaption).get(timestep);
        } else {
            return 0f;
        }
    }    
    
    /**
     * Sums a daily value over all contributors, weighted by each one's cell count and its area
     * relative to the receiver. The pair holds the scaled count first and the weighted total
     * second; their quotient is the weighted mean.
     */
    public Pair<Float, Float> GetTotalDailySidCountAndValue(String keyCaption, int timeStep, float receiverCellSize) {
        float contributorPoolTotal = 0f;
        float scaledContributorSidCount = 0f;
        
        for (Map.Entry<Integer, Map<String, Float>> entry : GetDependencyEntrySet()) {
            int iContributor = entry.getKey();
            int contributorSidCount = GetDemSidCount(iContributor) + GetTotalContributorSidCount(iContributor);
            float contributorPoolValue = GetDailyValue(keyCaption, iContributor, timeStep);
            
            // The ratio of cell areas, which is the ratio of side lengths squared. A 20 m
            // contributor cell feeding a 10 m receiver gives 4, so count 5+10=15 and value 2.0 add
            // 120 to the total and 60 to the scaled count.
            float cellSizeRatio = (float) Math.pow(GetDemCellSize(iContributor) / receiverCellSize, 2);
            contributorPoolTotal += cellSizeRatio * (contributorPoolValue * (float) contributorSidCount);
            scaledContributorSidCount += cellSizeRatio * (float) contributorSidCount;
        }
        
        return new Pair<>(scaledContributorSidCount, Float.valueOf(contributorPoolTotal));
    }    
    
    public float GetAllRunoff(int outlet, int timestep) {
        // Builds the column name for the delineated-average all-runoff column of layer 1, with no
        // prefix, and reads it from the daily block.
        String suffixText = TemporalData.ColumnSuffix.DELINEATED_AVERAGE.getSuffixText();
        GlobalState.Daily d = GlobalState.Daily.RUNOFF_ALL;
        String key = TemporalData.getColumnText("", d.nameText(), d.getUnitsText(), suffixText, 1, d.getLayerCount());
        
        return GetDailyValue(key, outlet, timestep);
    }   
    
    /**
     * Reads the flow accumulation from the contributor's static summary row, so the result does
     * not change with the time step.
     */
    public double GetFacc(int outlet, int timestep) {
        String key = CellDataWriterManager.getFaccHeaderText();
        return Double.parseDouble(_cellSummaryData.get(outlet).get(key));
    }    
    
    /**
     * Returns the raw text from the contributor's DEM row. The outlet must have been opened.
     */
    public String GetDemStateValue(int outlet, String key) {
        return _demStateData.get(outlet).get(key);
    }
    
    public float GetDemCellSize(int outlet) {
        // The DEM header must contain this exact caption.
        String key = "Cell_Size_(meters)";
        return Float.parseFloat(GetDemStateValue(outlet, key));
    }
    
    /**
     * Number of cells delineated for the contributor, parsed from its DEM row.
     */
    public int GetDemSidCount(int outlet) {
        String key = "Delineated_Cell_Count";
        return Integer.parseInt(GetDemStateValue(outlet, key));
    }
    
    /**
     * Number of cells in the contributor's own upstream contributors, parsed from its DEM row.
     * GetTotalDailySidCountAndValue adds it to the delineated count.
     */
    public int GetTotalContributorSidCount(int outlet) {
        String key = "Total_Contributors_Cell_Count";
        return Integer.parseInt(GetDemStateValue(outlet, key));
    }
    

    /**
     * True only when that contributor's CoverState file had a row with this cover id.
     */
    public boolean isCoverReferenced(int outlet, int coverId) {
        if (_coverStateData.containsKey(outlet) && _coverStateData.get(outlet).containsKey(coverId)) {
            return true;
        }
        return false;
    }
    
    /**
     * Checks every registered contributor and stops at the first one that has a row with this
     * cover id.
     */
    public boolean isCoverReferenced(int coverId) {
        for (int outlet : _coverStateData.keySet()) {
            if (isCoverReferenced(outlet, coverId)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns "0" when the contributor, cover id or key is missing, so the count getters below
     * yield 0 rather than throwing.
     */
    public String GetCoverStateValue(int outlet, int coverId, String key) {
        if (_coverStateData.containsKey(outlet) && _coverStateData.get(outlet).containsKey(coverId)
        && _coverStateData.get(outlet).get(coverId).containsKey(key)) {
            return _coverStateData.get(outlet).get(coverId).get(key);
        }

        return "0";
    }

    /**
     * Cell count for this cover in the contributor, read from the column named by the cover
     * species cell-count header.
     */
    public int GetCoverSidCount(int outlet, int coverId) {
        String key = CoverSpecies.getCellCountTextHeader();
        return Integer.parseInt(GetCoverStateValue(outlet, coverId, key));
    }
    
    public int GetTotalCoverContributorSidCount(int outlet, int coverId) {
        String key = CoverSpecies.getTotalContributorCellCountTextHeader();
        return Integer.parseInt(GetCoverStateValue(outlet, coverId, key));
    }
    

    public boolean isSoilReferenced(int outlet, int soilId) {
        if (_soilStateData.containsKey(outlet) && _soilStateData.get(outlet).containsKey(soilId)) {
            return true;
        }
        return false;
    }
    
    /**
     * Checks every registered contributor and stops at the first one that has a row with this soil
     * id.
     */
    public boolean isSoilReferenced(int soilId) {
        for (int outlet : _soilStateData.keySet()) {
            if (isSoilReferenced(outlet, soilId)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns "0" when the contributor, soil id or key is missing, as for cover state.
     */
    public String GetSoilStateValue(int outlet, int soilId, String key) {
        if (_soilStateData.containsKey(outlet) && _soilStateData.get(outlet).containsKey(soilId)
        && _soilStateData.get(outlet).get(soilId).containsKey(key)) {
            return _soilStateData.get(outlet).get(soilId).get(key);
        }

        return "0";
    }

    /**
     * Cell count for this soil in the contributor, read from the column named by the soil
     * parameters cell-count header.
     */
    public int GetSoilSidCount(int outlet, int soilId) {
        String key = SoilParameters.getCellCountTextHeader();
        return Integer.parseInt(GetSoilStateValue(outlet, soilId, key));
    }
    
    public int GetTotalSoilContributorSidCount(int outlet, int soilId) {
        String key = SoilParameters.getTotalContributorCellCountTextHeader();
        return Integer.parseInt(GetSoilStateValue(outlet, soilId, key));
    }
}
