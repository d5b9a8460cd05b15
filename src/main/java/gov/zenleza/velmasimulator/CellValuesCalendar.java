package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.IntegerRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Hold period(s) of data values for a cell, as arbitrary 4-digit year and 1-based Julian-day.
 */
public class CellValuesCalendar {
    // cell index
    private int iCell = -1;
    // Map<year, Map<jday, value>>
    private Map<Integer, Map<Integer, Float>> values
        = new TreeMap<>();

    /**
     * @return the cell index, -1 if not set
     */
    public int getCellIndex() {
        return iCell;
    }
    
    public void setCellIndex(int iCell) {
        this.iCell = iCell;
    }
    
    /**
     * See if year and jday have been assigned.
     * @param year
     * @param jday 1-based day of year
     * @return true if a value is set for the date
     */
    public boolean hasValue(int year, int jday) {
        if (    values.containsKey(year) &&
                values.get(year).containsKey(jday))
        {
            return true;
        }
        
        return false;
    }
    
    /**
     * 
     * @param year
     * @param jday 1-based day of year
     * @return the value for the date, or null if not set
     */
    public Float getValue(int year, int jday) {
        return hasValue(year, jday)
                    ? new Float(values.get(year).get(jday))
                    : null;
    }
    
    /**
     * 
     * @param year
     * @param jday 1-based day of year
     * @param value
     */
    public void setValue(int year, int jday, float value) {
        // Inner maps are TreeMaps as well, so getJdays returns days in ascending order.
        if (!values.containsKey(year)) {
            values.put(year, new TreeMap<>());
        }
        values.get(year).put(jday, value);
    }

    /**
     * Years come back in ascending order because the outer map is a TreeMap.
     */
    public List<Integer> getYears() {
        return new ArrayList<>(values.keySet());
    }
    
    public List<Integer> getJdays(int year) {
        List<Integer> jdays = new ArrayList<>();
        if ( values.containsKey(year) &&
                values.get(year) != null)
        {
            jdays.addAll(values.get(year).keySet());
        }
        return jdays;
    }
    
    public boolean isEmpty() {
        return values.isEmpty();
    }

    /**
     * Parse string-serialized CellValuesCalendar for CSV-formatted components
     * <br/>
     * <code>int iCell, string yearPart, string jdayPart, float value [, string yearPart, string jdayPart, float value]</code>
     * @param csvText
     * @param allowDuplicateDateOverwrite if false, a date given twice throws
     * @return the parsed calendar
     */
    public static CellValuesCalendar parseCellValuesCalendar(String csvText, boolean allowDuplicateDateOverwrite) {
        CellValuesCalendar cvc = new CellValuesCalendar();
        
        // The regex drops spaces around commas, and trim handles the ends. An empty string fails
        // in parseInt.
        String[] csvFields = csvText.trim().split("\\s*,\\s*");
        int iCell = Integer.parseInt(csvFields[0].trim());
        cvc.setCellIndex(iCell);
        
        // Fields after the cell index come in triples of year range, jday range and value. A
        // trailing incomplete triple throws ArrayIndexOutOfBoundsException.
        for (int iField = 1; iField < csvFields.length; iField += 3) {
            IntegerRange yearRange = IntegerRange.parseIntegerRange(csvFields[iField]);
            // Day ranges are parsed with bounds 1 and 366. Year ranges have no bounds.
            IntegerRange jdayRange = IntegerRange.parseIntegerRange(csvFields[iField + 1], 1, 366);
            float value = Float.parseFloat(csvFields[iField + 2].trim());

            for (int iYear = yearRange.getMin(); iYear <= yearRange.getMax(); iYear++) {
                for (int iJday = jdayRange.getMin(); iJday <= jdayRange.getMax(); iJday++) {
                    // Duplicates are also found across overlapping ranges in the same text. When
                    // overwriting is allowed, the later triple wins.
                    if (    cvc.hasValue(iYear, iJday) && 
                            !allowDuplicateDateOverwrite)
                    {
                        StringBuilder sbFail = new StringBuilder("Encountered duplicate date:");
                        sbFail.append(new StringBuilder(" year=").append(iYear).toString());
                        sbFail.append(new StringBuilder(" jday=").append(iJday).toString());
                        sbFail.append(new StringBuilder(" curValue=").append(cvc.getValue(iYear, iJday)).toString());
                        sbFail.append(new StringBuilder(" newValue=").append(value).toString());
                        sbFail.append(new StringBuilder(" allowDuplicateDateOverwrite=").append(allowDuplicateDateOverwrite).toString());

                        throw new IllegalStateException(sbFail.toString());
                    }
                    cvc.setValue(iYear, iJday, value);
                }
            }
            
        }
        
        return cvc;
    }

}
