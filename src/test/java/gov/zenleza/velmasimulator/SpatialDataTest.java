/*
 * JUnit 4 tests for SpatialData against one pool with 1 element and 4 layers, rebuilt before every
 * test. They check that both constructors keep the metadata, and that the copy constructor
 * duplicates the stored values rather than sharing them. Header-text tests cover null, empty and
 * real name and units, with single and multiple layers. The transfer and reduce tests show that a
 * request larger than the stored amount is capped at what remains.
 */
package gov.zenleza.velmasimulator;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertThat;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import gov.zenleza.velmasimulator.SpatialData.AvailabilityContext;

public class SpatialDataTest
{
   /**
    * These values are passed to the constructor in setUp and compared against the getters.
    */
   private final String expectKey = "PHLOGISTON";
   private final String expectName = "Phlogiston";
   private final String expectUnits = "Furlongs/Fortnight";
   private final AvailabilityContext expectAvailability = AvailabilityContext.CORE;

   /**
    * Rebuilt in setUp so values set by one test never reach another.
    */
   private SpatialData sdMultiLayer = null;

   @BeforeClass
   public static void setUpBeforeClass() throws Exception
   {}

   @AfterClass
   public static void tearDownAfterClass() throws Exception
   {}

   @Before
   public void setUp() throws Exception
   {
      // One element and four layers; the layer count above 1 makes getColumnText add a layer
      // suffix. The logger is null.
      sdMultiLayer = new SpatialData(1, 4, expectKey, expectName, expectUnits, expectAvailability, null);
   }

   @After
   public void tearDown() throws Exception
   {}

   /**
    * A fresh pool reads 0.0 before any value is set.
    */
   @Test
   public void testSpatialDataIntIntStringStringStringAvailabilityContextLogger()
   {
      // @formatter:off
      assertThat("Expect initial value=0.0", sdMultiLayer.getValueDbl(0,0), equalTo(0.0));
      
      double expect = 3.5;
      sdMultiLayer.setValue(0, 0, expect);
      assertThat("Expect new value="+expect, sdMultiLayer.getValueDbl(0,0), equalTo(expect));
      // @formatter:on
   }

   @Test
   public void testSpatialDataSpatialData()
   {
      double expect = 125.75;
      sdMultiLayer.setValue(0, 0, expect);

      // The copy is taken after 125.75 is stored, so the value check below shows the data came
      // across.
      SpatialData duplicateSd = new SpatialData(sdMultiLayer);

      assertThat("check elementCount", duplicateSd.getElementCount(), equalTo(sdMultiLayer.getElementCount()));
      assertThat("check nameText", duplicateSd.getNameText(), equalTo(sdMultiLayer.getNameText()));
      assertThat("check unitsText", duplicateSd.getUnitsText(), equalTo(sdMultiLayer.getUnitsText()));
      assertThat("check availabilityContext", duplicateSd.getAvailabilityContext(), equalTo(sdMultiLayer.getAvailabilityContext()));
      assertThat("Expect same value", duplicateSd.getValueDbl(0, 0), equalTo(sdMultiLayer.getValueDbl(0, 0)));

      // Setting the copy to 251.5 while the original stays at 125.75 shows the two do not share
      // storage.
      duplicateSd.setValue(0, 0, 2 * expect);
      assertThat("Expect different values", duplicateSd.getValueDbl(0, 0), not(equalTo(sdMultiLayer.getValueDbl(0, 0))));
   }

   @Test
   public void testGetNameText()
   {
      assertThat(sdMultiLayer.getNameText(), equalTo(expectName));
   }

   @Test
   public void testUnitsText()
   {
      assertThat(sdMultiLayer.getUnitsText(), equalTo(expectUnits));
   }

   @Test
   public void testGetAvailabilityContext()
   {
      assertThat(sdMultiLayer.getAvailabilityContext(), equalTo(expectAvailability));
   }

   @Test
   public void testGetColumnText()
   {
      // The no-argument form asks for SUM_ALL_LAYERS, and 4 layers makes the suffix "_Layers_SUM".
      String expectColumnText = expectName + "(" + expectUnits + ")" + "_" + SpatialData.LAYER_SUMMATION_TEXT;
      assertThat(sdMultiLayer.getColumnText(), equalTo(expectColumnText));
   }

   @Test
   public void testGetColumnTextInt()
   {
      int iLayer = 2;
      // A specific layer gives "_Layer" plus its number, here "_Layer2".
      String expectColumnText = expectName + "(" + expectUnits + ")" + "_" + SpatialData.LAYER_PREFIX_TEXT + iLayer;
      assertThat(sdMultiLayer.getColumnText(iLayer), equalTo(expectColumnText));
   }

   @Test
   public void testGetColumnTextStringStringIntInt()
   {
      List<ColumnTestData> testData = new ArrayList<>();
      // data structure works properly, names properly handle nulls and empty strings
      // @formatter:off
      testData.add(new ColumnTestData(null,null,-1,1,""));
      // With layerCount 1 no layer suffix is added whatever iLayer is, so null name and units give
      // "".
      testData.add(new ColumnTestData(null,null,1,1,""));
      // Nothing comes before the layer text here, so no "_" separator is added.
      testData.add(new ColumnTestData(null,null,-1,4,"Layers_SUM"));
      testData.add(new ColumnTestData(null,null,3,4,"Layer3"));
      
      testData.add(new ColumnTestData("","",-1,1,""));
      testData.add(new ColumnTestData("","",0,1,""));
      testData.add(new ColumnTestData("","",-1,4,"Layers_SUM"));
      testData.add(new ColumnTestData("","",2,5,"Layer2"));

      // units properly handled, parentheses only wrap actual units
      testData.add(new ColumnTestData("Phlogiston","",0,1,"Phlogiston"));
      // Units alone are still wrapped in parentheses.
      testData.add(new ColumnTestData(null,"Furlongs/Fortnight",1,1,"(Furlongs/Fortnight)"));
      testData.add(new ColumnTestData("Phlogiston","Furlongs/Fortnight",1,1,"Phlogiston(Furlongs/Fortnight)"));

      // summation or layer# correctly appended if layered data with both name and units identified
      testData.add(new ColumnTestData("Phlogiston","Furlongs/Fortnight",2,4,"Phlogiston(Furlongs/Fortnight)_Layer2"));
      // Both name and units plus 4 layers gives all three parts joined with "_".
      testData.add(new ColumnTestData("Phlogiston","Furlongs/Fortnight",-1,4,"Phlogiston(Furlongs/Fortnight)_Layers_SUM"));
      
      // @formatter:on

      for (ColumnTestData ctd : testData) {
         // The case's toString is part of the failure message, so a failing row can be identified.
         String actual = SpatialData.getColumnText(ctd.nameText, ctd.unitsText, ctd.iLayer, ctd.layerCount);
         assertThat("Testing: " + ctd.toString(), actual, equalTo(ctd.expect));
      }
   }

   @Test
   public void testTransferValueLayers()
   {
      // Layer 0 starts at 2.0 and layer 1 at 0.0 in the same element.
      sdMultiLayer.setValue(0, 0, 2.0);
      sdMultiLayer.setValue(0, 1, 0.0);

      // transfer half to another layer
      double actualTransfer = SpatialData.transferValue(0, 0, sdMultiLayer, 0, 1, sdMultiLayer, 1.0);
      // @formatter:off
      assertThat("transfer half, transfer",         actualTransfer, equalTo(1.0));
      // 2.0 - 1.0 leaves 1.0 in the source, and the destination gains 1.0.
      assertThat("transfer half, from remainder", sdMultiLayer.getValueDbl(0, 0), equalTo(1.0));
      assertThat("transfer half, to new value",   sdMultiLayer.getValueDbl(0, 1), equalTo(1.0));

      // transfer past zero to another layer
      actualTransfer = SpatialData.transferValue(0, 0, sdMultiLayer, 0, 1, sdMultiLayer, 5.0);
      // Asking for 5.0 with only 1.0 left moves 1.0, empties the source, and brings the
      // destination to 1.0 + 1.0 = 2.0.
      assertThat("transfer past zero, transfer",         actualTransfer, equalTo(1.0));
      assertThat("transfer past zero, from remainder", sdMultiLayer.getValueDbl(0, 0), equalTo(0.0));
      assertThat("transfer past zero, to new value",   sdMultiLayer.getValueDbl(0, 1), equalTo(2.0));
      // @formatter:on

   }

   @Test
   public void testReduceValue()
   {
      // Starting amount 2.0, then reduced by 1.0 and then by 5.0.
      sdMultiLayer.setValue(0, 0, 2.0);

      // reduce by half
      double actualReduction = SpatialData.reduceValue(0, 0, sdMultiLayer, 1.0);
      // @formatter:off
      assertThat("reduce by half, reduction", actualReduction, equalTo(1.0));
      assertThat("reduce by half, remainder", sdMultiLayer.getValueDbl(0, 0), equalTo(1.0));

      // reduce past zero
      actualReduction = SpatialData.reduceValue(0, 0, sdMultiLayer, 5.0);
      // Only 1.0 remains, so the 5.0 request removes 1.0 and leaves 0.0.
      assertThat("reduce past total, reduction", actualReduction, equalTo(1.0));
      assertThat("reduce past total, remainder", sdMultiLayer.getValueDbl(0, 0), equalTo(0.0));
      // @formatter:on
   }

   /** test data to validate the static method getColumnText() used by all the other getColumnText() methods */
   private class ColumnTestData
   {
      /**
       * The constructor always overwrites these defaults.
       */
      public String nameText = "";
      public String unitsText = "";
      public int iLayer = 0;
      public int layerCount = 1;
      public String expect = "";

      public ColumnTestData(String nameText, String unitsText, int iLayer, int layerCount, String expect)
      {
         this.nameText = nameText;
         this.unitsText = unitsText;
         this.iLayer = iLayer;
         this.layerCount = layerCount;
         this.expect = expect;
      }

      /**
       * Quotes the text fields so null and "" show up differently in failure messages.
       */
      @Override
      public String toString()
      {
         StringBuilder sb = new StringBuilder();
         sb.append("{");
         sb.append("nameText=\"" + this.nameText + "\",");
         sb.append(" unitsText=\"" + this.unitsText + "\",");
         sb.append(" iLayer=" + this.iLayer + ",");
         sb.append(" layerCount=" + this.layerCount);

         sb.append(" : expect=\"" + this.expect + "\"");
         sb.append("}");
         return sb.toString();
      }

   }

}
