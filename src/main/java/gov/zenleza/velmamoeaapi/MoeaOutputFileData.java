/*
 * Loads a comma-separated MOEA output file whose header contains marker columns (objectives,
 * variables, followers, exclusives, timestamp), each heading the block of plain columns that
 * follows it. load reads the header, records each marker's position and block width in
 * markerPosition and markerColumnsCount, then stores every data row under a key built from its
 * objectives values. getKvPairs pairs header names with a row's values for the variables,
 * followers and exclusives blocks, so load must run before any lookup. Failures inside lookups
 * surface as null results rather than exceptions.
 */
package gov.zenleza.velmamoeaapi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads a comma-separated MOEA output data file and identifies its key markers and columns.
 *
 */
public class MoeaOutputFileData
{
    /**
     * Enumerates the various markers that indicate special columns in the MOEA output files.
     */
    public enum MoeaColumnMarker
    {
        // The names must match the (lower-cased) marker column names in the data files.
        objectives,
        variables,
        followers, 
        exclusives, 
        timestamp; 
        
        /**
         * Builds a new set on each call holding only the markers whose blocks carry key-value
         * data; objectives and timestamp are left out.
         */
        public static Set<MoeaColumnMarker> getKvMarkerValues()
        {
            Set<MoeaColumnMarker> kvMarkers = new HashSet<MoeaColumnMarker> (3);
            kvMarkers.add (MoeaColumnMarker.variables);
            kvMarkers.add (MoeaColumnMarker.followers);
            kvMarkers.add (MoeaColumnMarker.exclusives);
            return kvMarkers;
        }
    }
    
    public static final String HEADER_ROW_KEY = "HEADER_ROW";
    public static final String MOEA_FILE_PREFIX = "MOEA_";
    /**
     * Joined between an objective's header name and its truncated value when building a row key.
     */
    public static final String MOEA_KEY_VALUE_SEP = "-d";
    /**
     * Joined between successive objective parts of a row key.
     */
    public static final String MOEA_KEY_COLUMN_SEP = "_";
    /**
     * Swallows whitespace on both sides of each comma, so tokens need no trim except at the line's
     * own ends.
     */
    public static final String COLUMN_SEP_REGEX = "\\s*,\\s*";
    
    public MoeaOutputFileData ()
    {
        this.rowTokens = new HashMap<String, String[]>();
        this.markerPosition = new HashMap<MoeaOutputFileData.MoeaColumnMarker, Integer>();
        this.markerColumnsCount = new HashMap<MoeaOutputFileData.MoeaColumnMarker, Integer>();
        this.headerTokens = new String[0];
    }
    
    public void load (String fullFileName)
    {
        BufferedReader reader = null;
        
        try
        {
            reader = new BufferedReader (new FileReader (new File (fullFileName)));
            // IOExceptions, including a missing file, are printed and not rethrown, so the caller
            // sees no failure; the duplicate-key RuntimeException from the inner load is not
            // caught and does propagate.
            this.load (reader);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close ();
                }
                catch (IOException e)
                {
                    e.printStackTrace ();                    
                }
            }
        }
    }
    
    public List<String> getAllRowKeys ()
    {
        return new ArrayList<String> (this.rowTokens.keySet ());
    }
    
    public Map<String,String> getKvPairs (String rowKey)
    {
        Map<String,String> kvPairs = null;
        
        try
        {
            kvPairs = new HashMap<String, String>();
            // The same header name in two blocks is resolved by HashSet iteration order, with the
            // later marker's value overwriting the earlier one.
            for (MoeaColumnMarker curMarker : MoeaColumnMarker.getKvMarkerValues())
            {
                Map<String,String> markerPairs = this.getKvPairs (curMarker, rowKey);
                // A null from one marker (missing marker or short row) is skipped, so the result
                // can be empty but is null only if the merge itself throws.
                if (markerPairs != null && !markerPairs.isEmpty())
                {
                    kvPairs.putAll (markerPairs);
                }
            }
        }
        catch (Exception ex)
        {
            kvPairs = null;
        }
        
        return kvPairs;
    }
    
    public Map<String,String> getKvPairs (MoeaColumnMarker curMarker, String rowKey)
    {
        Map<String,String> kvPairs = null;
        
        try
        {
            String[] curRowTokens = this.rowTokens.get(rowKey);
            // Unboxing a missing marker's position throws and yields null; a missing row key gives
            // null tokens, which throw inside the loop only if the block has columns.
            int iStart = this.markerPosition.get(curMarker) + 1;
            int iStop = iStart + this.markerColumnsCount.get(curMarker);
            kvPairs = new HashMap<String, String>();
            // For objectives or timestamp the map is returned empty without reading the row.
            if (MoeaColumnMarker.getKvMarkerValues().contains(curMarker))
            {
                for (int iCol = iStart; iCol < iStop; iCol++)
                {
                    kvPairs.put (this.headerTokens[iCol], curRowTokens[iCol]);
                }                
            }
        }
        catch (Exception ex)
        {
            kvPairs = null;
        }
        
        return kvPairs;
    }
    
    protected void load (BufferedReader reader) throws IOException
    {
        String rawHeaderCsv = reader.readLine ();
        if (rawHeaderCsv == null)
        {
            throw new IOException ("Empty file: no header line");
        }
        // String.split drops trailing empty tokens, so a row with empty trailing cells can be
        // shorter than the header and make getKvPairs return null.
        this.headerTokens = rawHeaderCsv.split (MoeaOutputFileData.COLUMN_SEP_REGEX);
        this.setMarkerBounds (this.headerTokens);
        
        String rawRowCsv = null;
        while ((rawRowCsv = reader.readLine()) != null)
        {
            String[] curRowTokens = rawRowCsv.split(MoeaOutputFileData.COLUMN_SEP_REGEX);
            // A row whose key cannot be built gets a null key, which HashMap accepts, so a second
            // such row is rejected as a duplicate below.
            String moeaRowKey = this.getMoeaResultKey (curRowTokens);
            if (this.rowTokens.containsKey (moeaRowKey))
            {
                throw new RuntimeException ("FAIL! Single key for Multiple Rows: key=" + moeaRowKey);
            }
            
            this.rowTokens.put(moeaRowKey, curRowTokens);
        }
    }
    
    protected MoeaColumnMarker getMoeaColumnMarker (String name)
    {
        MoeaColumnMarker result = null;
        
        try
        {
            // The enum constants are lower-case, so only header text lower-cased by the caller can
            // match; any other text throws and is mapped to null.
            result = MoeaColumnMarker.valueOf(name);
        }
        catch (Exception ex)
        {
            result = null;
        }
        
        return result;
    }
    
    protected void setMarkerBounds (String[] headerTokens)
    {
        this.markerPosition.clear();
        this.markerColumnsCount.clear();
        
        // For each marker, its column opens a block at width 0, each later non-marker column adds
        // 1, and the next different marker ends the scan. Example: "id, objectives, f1, f2,
        // variables, x1" gives objectives at 1 with 2 columns and variables at 4 with 1. Columns
        // before a marker are never counted, and a repeated marker resets its width to 0.
        for (MoeaColumnMarker curMarker : MoeaColumnMarker.values())
        {
            for (int iCol = 0; iCol < headerTokens.length; iCol++)
            {
                String colText = headerTokens[iCol].trim().toLowerCase();
                
                MoeaColumnMarker colMarker = getMoeaColumnMarker (colText);
                if (colMarker != null)
                {
                    if (colMarker == curMarker)
                    {
                        // Found the marker for the corresponding enumeration
                        this.markerPosition.put (curMarker, iCol);
                        this.markerColumnsCount.put (curMarker, 0);
                    }
                    else if (this.markerPosition.containsKey(curMarker))
                    {
                        // Current column ID is not this enumeration and the marker has been set, implying at the end
                        break;
                    }
                }
                else if (this.markerColumnsCount.containsKey(curMarker))
                {
                    // Not the find marker, but current enumeration is in some block of columns.  Increment its count.
                    this.markerColumnsCount.put (curMarker, (this.markerColumnsCount.get (curMarker) + 1));
                }
            }
        }
    }
    
    protected final int objectivesIndex = 0;
    protected String getMoeaResultKey (String[] rowTokens)
    {
        StringBuilder sb = new StringBuilder ();
        
        try
        {
            // Without an objectives marker, unboxing throws and the key becomes null.
            int iStart = this.markerPosition.get (MoeaColumnMarker.objectives) + 1;
            int iStop = iStart + this.markerColumnsCount.get  (MoeaColumnMarker.objectives);
            for (int iCol = iStart; iCol < iStop; iCol++)
            {
                // A header like "obj = NSE" contributes the text after '='; one without '=' is
                // used whole.
                String[] hdrCellTokens = this.headerTokens[iCol].trim().split ("\\s*=\\s*");
                String hdrText = hdrCellTokens.length > 1 ? hdrCellTokens[1] : hdrCellTokens[0];  
                // Keeps up to three characters after the first decimal point, or of the whole
                // value when there is none. Example: header "NSE" with value "0.87654" gives
                // "NSE-d876", and a second objective "RMSE" at "1.2" appends "_RMSE-d2".
                String[] rowCellTokens = rowTokens[iCol].trim().split("\\.");
                String rowTextFull = rowCellTokens.length > 1 ? rowCellTokens[1] : rowCellTokens[0];
                int sigDigs = 3;                    // use 3 "significant" decimal digits
                int actualDigs = rowTextFull.length () >= sigDigs ? sigDigs : rowTextFull.length(); 
                String rowText = rowTextFull.substring(0, actualDigs);
                
                if (sb.length () > 0)
                {
                    sb.append (MoeaOutputFileData.MOEA_KEY_COLUMN_SEP);
                }
                
                sb.append (hdrText);
                sb.append (MoeaOutputFileData.MOEA_KEY_VALUE_SEP);
                sb.append (rowText);
            }            
        }
        catch (Exception ex)
        {
            sb = null;
        }
        
        // Make sure null is used for exceptions and not empty
        return sb == null || sb.length () == 0 ? null : sb.toString();
    }
    
    /**
     * Prints each marker's bounds, every row key, and the pairs of whichever row the HashMap
     * returns first.
     */
    public void printState ()
    {
        for (MoeaColumnMarker marker : MoeaColumnMarker.values())
        {
            System.out.print (marker);
            System.out.print(": iStart=");
            System.out.print (this.markerPosition.containsKey (marker) ? this.markerPosition.get (marker) : "MISSING");
            System.out.print(" Count=");
            System.out.print (this.markerColumnsCount.containsKey (marker) ? this.markerColumnsCount.get (marker) : "MISSING");
            System.out.println ();
        }
        
        System.out.println ("Row Data");
        for (String rowKey : this.rowTokens.keySet())
        {
            System.out.println ("key=" + rowKey);
        }
        
        System.out.println ("Sample Kv Data");
        List<String> allRowKeys = this.getAllRowKeys ();
        if (allRowKeys.isEmpty ())
        {
            System.out.println ("No rows");
            return;
        }
        Map<String,String> kvPairs = this.getKvPairs (allRowKeys.get(0));
        for (String key : kvPairs.keySet())
        {
            System.out.println ("key=" + key + " --> value=" + kvPairs.get (key));
        }
    }
    
    
    public static void main (String[] args)
    {
        MoeaOutputFileData mcr = new MoeaOutputFileData ();
        // Expects the file path as the first argument.
        mcr.load (args[0]);
        
        mcr.printState ();
    }
    
    
    
    
    /**
     * Header column index of each marker found; markers absent from the header have no entry.
     */
    protected Map<MoeaOutputFileData.MoeaColumnMarker, Integer> markerPosition;
    /**
     * Number of non-marker columns directly after each found marker, up to the next marker.
     */
    protected Map<MoeaOutputFileData.MoeaColumnMarker, Integer> markerColumnsCount;
    protected String[] headerTokens;
    
    /**
     * Each data row's tokens, keyed by its objectives-derived result key; load rejects duplicate
     * keys.
     */
    protected Map<String, String[]> rowTokens;
}
