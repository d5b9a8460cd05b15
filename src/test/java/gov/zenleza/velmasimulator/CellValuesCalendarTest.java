/*
 * JUnit 4 tests of CellValuesCalendar covering the default state, the cell-index accessors,
 * setting and overwriting dated values, and parsing one CSV string. They also check that years and
 * Julian days come back in ascending order. Each parse test builds its own calendar from the same
 * text, and the lifecycle hooks do nothing.
 */
package gov.zenleza.velmasimulator;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertThat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class CellValuesCalendarTest {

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

    // test default constructor leaves uninitialized values
    @Test
    public void testCellValuesCalendar() {
        CellValuesCalendar cvc = new CellValuesCalendar();
        // A new calendar has the cell index -1 and no years.
        assertThat("default ctor cellIndex", cvc.getCellIndex(), equalTo(-1));
        assertThat("default ctor empty map", cvc.isEmpty(), equalTo(true));
    }

    // test getter and setter of cellIndex
    @Test
    public void testSetCellIndexAndGetCellIndex() {
        CellValuesCalendar cvc = new CellValuesCalendar();
        assertThat("before setCellIndex", cvc.getCellIndex(), equalTo(-1));
        cvc.setCellIndex(42);
        assertThat("after setCellIndex", cvc.getCellIndex(), equalTo(42));
    }

    // test value setter and getter
    @Test
    public void testSetValueAndGetValue() {
        int year = 2001;
        int jday = 127;
        float expect = 42f;
        CellValuesCalendar cvc = new CellValuesCalendar();
        // Nothing is set yet, so hasValue is false and getValue returns null.
        Float actual = cvc.getValue(year, jday);
        assertThat("hasValue before setValue", cvc.hasValue(year,jday), equalTo(false));
        assertThat("getValue before setValue", actual, equalTo(null));
        
        cvc.setValue(year,jday, expect);
        actual = cvc.getValue(year, jday);
        assertThat("hasValue after setValue", cvc.hasValue(year,jday), equalTo(true));
        assertThat("getValue after setValue", actual, equalTo(expect));

        // The overwrite halves the stored value from 42 to 21, but actual still holds 42 because
        // getValue wraps the stored float in a new Float on each call.
        cvc.setValue(year,jday, expect / 2.0f);
        assertThat("confirm changed value", cvc.getValue(year, jday), equalTo(expect / 2.0f));
        assertThat("actual and value diff", actual, not(equalTo(cvc.getValue(year, jday))));
        assertThat("acutal is still expect", actual, equalTo(expect));
        
        boolean expectThrow = true;
        boolean actualThrow = false;
        try {
            // Year 0, day 0 is never set. This assertion sits inside the try, but an
            // AssertionError is not an Exception, so a failure here would escape the catch rather
            // than count as the expected throw.
            assertThat(cvc.hasValue(0, 0), equalTo(false));
            // getValue returns null here, so calling floatValue throws NullPointerException, which
            // sets actualThrow.
            cvc.getValue(0, 0).floatValue();
        } catch (Exception ex) {
            actualThrow = true;
        }
        assertThat("expected exception", actualThrow, equalTo(expectThrow));
    }

    @Test
    public void testParseCellValuesCalendar() {
        // Field 0 is the cell index 4517, and each following group of three fields is year range,
        // jday range and value. That gives days 128 of 2000 through 2002 set to 50, day 256 of
        // 2000 set to 75, and days 1 to 365 of 2003 set to 25. No date repeats, so parsing with
        // duplicates disallowed does not throw.
        String simpleText = "4517,2000-2002,128,50.0,2000,256,75.0,2003,1-365,25.0";
        CellValuesCalendar cvc = CellValuesCalendar.parseCellValuesCalendar(simpleText, false);
        assertThat("cell index", cvc.getCellIndex(), equalTo(4517));
        
        for (int iYear = 2000; iYear <= 2003; iYear++) {
            for (int iJday = 1; iJday <= 366; iJday++) {
                boolean expect = (  (iYear == 2000) && ((iJday == 128) || (iJday == 256))) ||
                                    ((iYear > 2000) && (iYear < 2003) && (iJday == 128)) ||
                                    ((iYear == 2003) && (iJday > 0 && iJday < 366));
                boolean actual = cvc.hasValue(iYear, iJday);
                String msg = String.format("iYear=%1$s iJday=%2$s expect=%3$s actual=%4$s", iYear, iJday, expect, actual);
                assertThat(msg, actual, equalTo(expect));
            }
        }
        
        assertThat("2000,128,50.0", cvc.getValue(2000, 128), equalTo(50.0f));
        assertThat("2000,256,75.0", cvc.getValue(2000, 256), equalTo(75.0f));
        assertThat("2001,128,50.0", cvc.getValue(2001, 128), equalTo(50.0f));
        assertThat("2002,128,50.0", cvc.getValue(2002, 128), equalTo(50.0f));
        // Day 27 lies inside 2003's range 1 to 365, so it holds 25.
        assertThat("2003,27,50.0", cvc.getValue(2003, 27), equalTo(25.0f));
    }
    
    @Test
    public void testGetYears() {
        String simpleText = "4517,2000-2002,128,50.0,2000,256,75.0,2003,1-365,25.0";
        CellValuesCalendar cvc = CellValuesCalendar.parseCellValuesCalendar(simpleText, false);
        
        // The years come back sorted because the calendar keys its years in a TreeMap.
        List<Integer> expect = Arrays.asList(2000, 2001, 2002, 2003);
        List<Integer> actual = cvc.getYears();
        
        assertThat(actual, equalTo(expect));
    }
    
    @Test
    public void testGetJdays() {
        String simpleText = "4517,2000-2002,128,50.0,2000,256,75.0,2003,1-365,25.0";
        CellValuesCalendar cvc = CellValuesCalendar.parseCellValuesCalendar(simpleText, false);
        
        // Day 128 from the first group and day 256 from the second both land in 2000, and they are
        // listed in ascending order.
        List<Integer> expect = Arrays.asList(128,256);
        List<Integer> actual = cvc.getJdays(2000);
        assertThat("Year 2000", actual, equalTo(expect));

        expect = Arrays.asList(128);
        actual = cvc.getJdays(2001);
        assertThat("Year 2001", actual, equalTo(expect));

        expect = Arrays.asList(128);
        actual = cvc.getJdays(2002);
        assertThat("Year 2002", actual, equalTo(expect));

        expect = new ArrayList<>();
        // The loop builds the list 1 to 365, matching the parsed range for 2003.
        for (int i = 1; i < 366; i++) { expect.add(i); }
        actual = cvc.getJdays(2003);
        assertThat("Year 2003", actual, equalTo(expect));
    }

}
