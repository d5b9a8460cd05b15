package gov.zenleza.velmasimulator;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.hamcrest.CoreMatchers.nullValue;
import static org.hamcrest.CoreMatchers.sameInstance;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import gov.zenleza.velmautils.Calibration;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Assert;
import org.junit.Test;

public class CoverSpeciesTest
{

    @Test
    public void testCoverSpecies() 
    {
        // A new cover holds id -1 and an empty name, which mark it as not yet initialized.
        CoverSpecies cover = new CoverSpecies();
        Assert.assertTrue("default (invalid for use) unique id", cover.getUniqueId() == -1);    // -1 == not valid
        Assert.assertTrue("default (invalid for use) unique name", cover.getUniqueName().isEmpty());    // empty == not valid
        // Before initializeForRun no daily storage exists, so every daily lookup by key text
        // returns null.
        for (CoverSpecies.Daily dailyType : CoverSpecies.Daily.values())
        {
             String prefix = dailyType.toString();
             assertThat(prefix + " not available at ctor", cover.getDailyData(dailyType.getKeyText()), nullValue());
        }
        // Annual maps exist from construction on and start empty, so callers get an empty map,
        // never null.
        for (CoverSpecies.Annual annualType : CoverSpecies.Annual.values())
        {
            Map<Integer,Float> coverAnnual = cover.getAnnualData(annualType);
            String prefix = annualType.toString();
            assertThat(prefix + " not null", coverAnnual, notNullValue());
            assertThat(prefix + " empty", coverAnnual.size(), is(0));
         }
    }
    @Test
    public void testCoverSpeciesCopyCtor() 
    {
        SimulatorClock clock = new SimulatorClock(2000, 2005);
        CoverSpecies origCover = createExpectedCoverSpecies(clock);
        CoverSpecies ctorCopy = new CoverSpecies();
        // The expected cover has id 3 and the name "expectedProperties", so it cannot equal a
        // default cover.
        assertThat("expected and empty cover differ", deeplyEqual(origCover, ctorCopy), is(false));
        
        assertThat(origCover.getUniqueName(), not(ctorCopy.getUniqueName()));
        assertThat(origCover.getUniqueId(), not(ctorCopy.getUniqueId()));
        
        ctorCopy = new CoverSpecies(origCover);
        assertThat("copy is NOT null", ctorCopy, notNullValue());
        assertThat("expected and copy are NOT same instance", ctorCopy, not(sameInstance(origCover)));
        
        assertThat(ctorCopy.getUniqueName(), is(origCover.getUniqueName()));
        assertThat(ctorCopy.getUniqueId(), is(origCover.getUniqueId()));
        
        assertThat("expected and copy are deeply equal", deeplyEqual(origCover, ctorCopy), is(true));
    
        // Adding 1 and then -1 restores the exact value, because the stored values are small whole
        // numbers that float holds exactly. A change that survives only in the copy proves the
        // copy's arrays are not shared with the original.
        for (CoverSpecies.Daily dailyType : CoverSpecies.Daily.values() )
        {
            String msg = "Confirm " + dailyType.toString() + " array deep-copy";
            ctorCopy.addToDailyValue(dailyType, 0, 0, 1.0F);
            assertThat(msg, deeplyEqual(origCover, ctorCopy), is(false));
            ctorCopy.addToDailyValue(dailyType, 0, 0, -1.0F);
            assertThat(msg, deeplyEqual(origCover, ctorCopy), is(true));
        }
        for (CoverSpecies.Annual annualType : CoverSpecies.Annual.values() )
        {
            String msg = "Confirm " + annualType.toString() + " map deep-copy";
            // 2002 lies inside the 2000–2005 clock range, so that year key already exists. 2002 +
            // 1 = 2003 and back to 2002 is exact in float.
            ctorCopy.addToAnnualValue(annualType, 2002, 1.0F);
            assertThat(msg, deeplyEqual(origCover, ctorCopy), is(false));
            ctorCopy.addToAnnualValue(annualType, 2002, -1.0F);
            assertThat(msg, deeplyEqual(origCover, ctorCopy), is(true));
        }
    }    
    @Test
    public void testInitializeProperties()
    {
        CoverSpecies cover = new CoverSpecies();
        assertThat("default unique id", cover.getUniqueId(), is(-1));    
        assertTrue("default unique name", cover.getUniqueName().isEmpty()); 
        
        String coverName = "expectedProperties";

        ISimulatorConfiguration simConfig = createExpectedSimConfig(coverName, 3);
        
        Properties expectedProps = 
                simConfig.getProperties(simConfig.getKeyText(ISimulatorConfiguration.GroupKey.COVER.getKeyText(), coverName));
        
        boolean initOk = cover.initialize(simConfig, coverName);
        
        assertThat("cover.initialize called without error", initOk, is(true));
        
        // Only property keys that match a public field (getFields, inherited ones included) are
        // checked; other keys pass without any check.
        for (String propKey : expectedProps.stringPropertyNames())
        {
             try
             {
                 Field[] coverFields = CoverSpecies.class.getFields(); 
                 Map<String,Field> fieldMap = new HashMap<String, Field>();
                 for (Field aField : coverFields)
                 {
                     fieldMap.put(aField.getName(), aField);
                 }
                 if (fieldMap.containsKey(propKey))
                 {
                     Field coverField = fieldMap.get(propKey);
                     coverField.setAccessible(true);
                     String expect = expectedProps.getProperty(propKey);
                     if (coverField.getType().isPrimitive())
                     {
                         // Values are compared as text: a float field holding 5 prints "5.0",
                         // which matches the generated Float.toString(5) value.
                         String actual = coverField.get(cover).toString(); // primitive field value is boxed; use its string representation
                         String msg = "Property Key=\"" + propKey + "\" expect=" + expect
                             + "\" Field=\"" + coverField.getName() + "\" actual=\"" + actual + "\"";
                         assertThat(msg, actual, is(expect));  // compares string representations                              
                     }
                     else
                     {
                         String msg = "This test cannot handle non-primitive field \"" + coverField.getName() 
                                 + "\" -- implement new test code!";
                         assertTrue(msg, false);
                     }
                 }
             }
             catch( Throwable eh)
             {
                 System.out.println(new StringBuilder("Caught Throwable: ").append(eh.getMessage()).toString());
                 assertTrue(eh.getMessage(), false);
             }
        }
    }
    
    /** Creates a simulator configuration mimicking a configuration file for
     * a cover.
     * 
     * Every <code>Calibration</code>-annotated field of <code>CoverSpecies</code>
     * gets a generated value under the cover's key.
     * 
     * @param coverName The generic name of the cover for which data is to be imitated
     * @param coverId The id of the cover for which data is to be imitated
     * @return an instance of <code>ISimulatorConfiguration</code>
     */
    private ISimulatorConfiguration createExpectedSimConfig(String coverName, int coverId)
    {
        ISimulatorConfiguration simConfig = new SimulationConfiguration();

        simConfig.addGroupData(ISimulatorConfiguration.GroupKey.COVER, coverName, Integer.toString(coverId));
        
        // The counter rises for every declared field, annotated or not, so each value depends on
        // declaration order. For example, an int in the fourth declared field gets "4" and a float
        // there gets "4.0".
        float expectedValue = 0;
        
        String rootKeyText = ISimulatorConfiguration.GroupKey.COVER.getKeyText();

        Class coverClass = CoverSpecies.class;
        
        for (Field aField : coverClass.getDeclaredFields())
        {
            expectedValue++;
            if (aField.isAnnotationPresent(Calibration.class))
            {
                String fieldName = aField.getName();
                String valueText = "";
                if (fieldName.equals("uniqueName"))
                {
                    valueText = coverName;
                }
                else if (fieldName.equals("uniqueId"))
                {
                    valueText = Integer.toString(coverId);
                }
                else if (aField.getType().equals(boolean.class))
                {
                    valueText = "true";
                }
                else if (aField.getType().equals(int.class))
                {
                    valueText = Integer.toString((int) expectedValue);
                }
                else
                {
                    valueText = Float.toString(expectedValue);
                }
                
                String fullKeyText = simConfig.getKeyText(rootKeyText, coverName, fieldName);
                simConfig.setProperty(fullKeyText, valueText);
            }
        }

        // These list-valued keys take a fixed six-value list that the loop's single generated
        // values cannot express.
        simConfig.setProperty(simConfig.getKeyText(rootKeyText,coverName,"initializeProductiveFractionData"),
                "1, 1.0, 5, 0.5, 9, 0.0");
        simConfig.setProperty(simConfig.getKeyText(rootKeyText,coverName,"initialAgBiomassFraction"), 
                "1, 1.0, 5, 0.5, 9, 0.0");
        simConfig.setProperty(simConfig.getKeyText(rootKeyText,coverName,"initialBiomassCarbon"), 
                "1, 1.0, 5, 0.5, 9, 0.0");
        simConfig.setProperty(simConfig.getKeyText(rootKeyText,coverName,"initialAgLitterCarbon"), 
                "1, 1.0, 5, 0.5, 9, 0.0");
        simConfig.setProperty(simConfig.getKeyText(rootKeyText,coverName,"initialBgLitterCarbon"), 
                "1, 1.0, 5, 0.5, 9, 0.0");
        simConfig.setProperty(simConfig.getKeyText(rootKeyText,coverName,"initialHumusCarbon"), 
                "1, 1.0, 5, 0.5, 9, 0.0");
        
        return simConfig;
    }

    /** Creates and return an instance of <code>CoverSpecies</code> that can be used in testing.
     * 
     * This cover species is intended to serve as the "expected" instance for test validation.
     * 
     * @param clock The clock for which the instance is to be initialized.
     * @return an initialized instance of <code>CoverSpecies</code> filled with daily and annual data.
     */
    private CoverSpecies createExpectedCoverSpecies(ISimulatorClock clock)
    {
        CoverSpecies expectedCover = new CoverSpecies();
        String coverName = "expectedProperties";
        ISimulatorConfiguration simConfig = createExpectedSimConfig(coverName, 3);
        expectedCover.initialize(simConfig, coverName);
        // Initializing for a run allocates the daily storage that the loop below fills.
        expectedCover.initializeForRun(clock, new FakeGlobalState(10,10,30));
        
        int totalSteps = clock.getTotalDayCount();
        // This walks the clock forward through every simulated day and leaves it past the last
        // day. The start and end years are read only afterwards.
        for (int iStep = 0; iStep < totalSteps; ++iStep)
        {
            int iDay = clock.getZeroBasedDayOfYear();
            for (CoverSpecies.Daily dailyType : CoverSpecies.Daily.values())
            {
                // Each daily value equals its zero-based day of year, so every year of the run
                // repeats the same pattern.
                expectedCover.setDailyValue(dailyType,iDay,0,(double) iDay);
            }
            clock.incrementDay();
        }
        for (CoverSpecies.Annual annualType : CoverSpecies.Annual.values())
        {
            for (int iYear = clock.getStartYear(); iYear <= clock.getEndYear(); ++iYear)
            {
                // Each annual value equals its year, e.g. 2003 stores 2003.0.
                expectedCover.setAnnualValue(annualType, iYear, iYear);
            }
        }
        return expectedCover;  
    }

    /**
     * This stub only sets the grid fields that initializeForRun reads from the global state.
     */
    private class FakeGlobalState extends GlobalState
    {
        public FakeGlobalState(int cols, int rows, float cellSize)
        {
            this.ncol = cols;
            this.nrow = rows;
            this.cell = cellSize;
        }
    }
    
    /** <code>true</code> if instances are deeply equal else <code>false</code>.
     * 
     * {@link Object#equals(Object)} does what most would expect when applied 
     * to primitive data types, but not when applied to object data types. For 
     * object(s), <code>equals</code> returns <code>true</code> if, and only 
     * if, the references of the 'left' and 'right' instances refer exactly the 
     * same instance; instances that are deep/value copies of each other will 
     * not return true.
     * 
     * This method is available to aid testing of <code>CoverSpecies</code> 
     * instances.
     * 
     * @param lCover the instance on the 'left' side of the comparison
     * @param rCover the instance on the 'right' side of the comparison
     * @return true if the instances are deeply equal.
     */
    private boolean deeplyEqual(CoverSpecies lCover, CoverSpecies rCover)
    {
        // Identity implies equality, and this check also covers two null arguments.
        if (lCover == rCover)
        {
            return true;
        }
        try
        {
            Class sourceClass = CoverSpecies.class;
            for (Field coverField : sourceClass.getDeclaredFields())
            {
                coverField.setAccessible(true);
                // Primitive fields are compared by their boxed text, and AgeFractions fields by
                // their entry sets. Fields of any other type are not compared.
                if (coverField.getType().isPrimitive())
                {
                    String lText = coverField.get(lCover).toString();
                    String rText = coverField.get(rCover).toString();
                    if (!lText.equals(rText))
                    {
                        return false;
                    }
                }
                else if (coverField.getType().equals(AgeFractions.class))
                {
                    AgeFractions lObj = (AgeFractions)coverField.get(lCover);
                    AgeFractions rObj = (AgeFractions)coverField.get(rCover);
                    if (!lObj.entrySet().equals(rObj.entrySet()))
                    {
                        return false;
                    }
                }
                
            }

            TemporalData lData ;
            TemporalData rData ;

            List<TemporalData> rAllData = rCover.getDailyData();
            List<TemporalData> lAllData = lCover.getDailyData();
            if (lAllData.size() != rAllData.size())
            {
                return false;
            }
            // Daily series are matched by position, so both lists must keep the same order.
            for (int i = 0; i < rAllData.size(); ++i)
            {
                rData = rAllData.get(i);
                lData = lAllData.get(i);

                for (int iLayer = 0; iLayer < lData.getLayerCount(); ++iLayer)
                {
                    for (int iElement = 0; iElement < rData.getElementCount(); ++iElement)
                    {
                        if (lData.getValueFlt(iElement, iLayer) != rData.getValueFlt(iElement, iLayer) )  
                        {
                            return false;
                        }
                        if (lData.getValueDbl(iElement, iLayer) != rData.getValueDbl(iElement, iLayer) )  
                        {
                            return false;
                        }
                    }
                }
            }

            for (CoverSpecies.Annual annualType : CoverSpecies.Annual.values()) // for each of the annual maps in the object
            {
                Map<Integer,Float> lCoverAnnual = lCover.getAnnualData(annualType); // get 'left' instance's years and data for the annual
                Map<Integer,Float> rCoverAnnual = rCover.getAnnualData(annualType); // and same data from the 'right' instance
                // Only the left map's years are checked. If a year is missing on the right,
                // unboxing null throws, and the catch below turns that into false.
                for (Integer iYear : lCoverAnnual.keySet()) // for each of the left's years in the map
                {
                    float lVal = lCoverAnnual.get(iYear);  // get the left and corresponding right instances' values for the year 
                    float rVal = rCoverAnnual.get(iYear);
                    if (lVal != rVal)
                    {
                        return false;
                    }
                }
            }

            return true;
        }
        catch (Throwable eh)
        {
            return false;
        }
    }        
}
