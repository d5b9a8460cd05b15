/*
 * JUnit 4 tests for SingleLocationWeatherModel. They check that initialize copies name, id and
 * location from a Properties set, and that initializeForRun reads CSV weather rows (year, day,
 * precipitation, air temperature) from a stream and rejects bad rows. Two inner helpers build the
 * inputs. WeatherCalibrationSource keeps expected calibration values in fields and rewrites its
 * Properties after each change. WeatherDriverDataSource turns parallel rain and air-temperature
 * arrays into CSV rows for consecutive days and returns the expected value for each row index.
 * setUp builds a fresh model from all-valid calibration before each test.
 */
package gov.zenleza.velmasimulator;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SingleLocationWeatherModelTest {
	/**
	 * Rebuilt by setUp before every test, so no test sees another test's model state.
	 */
	protected SingleLocationWeatherModel basicConfigWeather;
	protected WeatherCalibrationSource basicCalibration;

	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
	}

	@AfterClass
	public static void tearDownAfterClass() throws Exception {
	}

	@Before
	public void setUp() throws Exception {
		this.basicConfigWeather = new SingleLocationWeatherModel();
		// The helper is a non-static inner class, so it needs an enclosing test instance, hence
		// this.new.
		this.basicCalibration = this.new WeatherCalibrationSource();
		this.basicCalibration.forceAllValid();
		// The boolean result is ignored here; testInitializeProperties is the test that asserts
		// it.
		this.basicConfigWeather.initialize(this.basicCalibration.getProperties());
	}

	@After
	public void tearDown() throws Exception {
		this.basicConfigWeather = null;
	}

	@Test
	public void testGetUniqueName() {
		assertThat("basicConfig UniqueName", this.basicConfigWeather.getUniqueName(),
                             equalTo(this.basicCalibration.expectUniqueName()));
	}
	
	@Test
	public void testGetUniqueId() {
		assertThat("basicConfig UniqueId", this.basicConfigWeather.getUniqueId(), 
						equalTo(this.basicCalibration.expectUniqueId()));
	}
	
	@Test
	public void testInitializeForRun() {
		// 10 matches the length of the rain and airT arrays; it is both the row count passed to
		// initializeForRun and the loop bound below.
		int expectOstep = 10;
		int expectStartDayOffset = 0;
		int expectYear = 1970;
		float[] rain = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
		float[] airT = { 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };
		WeatherDriverDataSource weatherData = 
			this.new WeatherDriverDataSource(1970, expectOstep, 
						expectStartDayOffset, rain, airT);

		// Yields one headerless CSV row per array element, ten rows in all.
		InputStream ins = weatherData.getInputStream();
		SingleLocationWeatherModel weather = new SingleLocationWeatherModel();

		boolean expectThrow = false;
		boolean actualThrow = false;
		try {

			weather.initializeForRun(expectOstep, 0, ins);

			ISimulatorClock clock = new SimulatorClock(expectYear, expectYear);
			// Row i holds rain[i] and airT[i], so at i = 3 the model must return rain 3.0 and air
			// temperature 6.0.
			for (int i = 0; i < expectOstep; i++) {

				float expectRain = weatherData.getExpectedRain(i);
				float actualRain = weather.getRain(i, clock);
				String msg = clock.getDateString() + " Rain expect=" + expectRain + " " +
					"actualRain=" + actualRain;
				assertThat(msg, actualRain, equalTo(expectRain));

				float expectAirT = weatherData.getExpectedAirT(i);
				float actualAirT = weather.getAirTemperature(i, clock);
				msg = clock.getDateString() + " AirT expect=" + expectAirT + " " +
					"actualAirT=" + actualAirT;
				assertThat(msg, actualAirT, equalTo(expectAirT));

				// Advances the clock one day per row, matching how getInputStream advances its own
				// clock while writing rows.
				clock.incrementDay();
			}
		} catch (Exception e) {
			actualThrow = true;
		} finally {
			try {
				ins.close();
			} catch (IOException e) {
				// A failure to close the stream is counted as a throw, so it also fails the final
				// check.
				actualThrow = true;
			}
		}
		assertThat("No Header + Good Data", actualThrow, equalTo(expectThrow));
}

	@Test
	public void testGetXLocation() {
		// Console output only; the assertion below does not depend on it.
		System.out.println(Double.NaN);
		assertThat("Basic Config X-Location", this.basicConfigWeather.getXlocation(),
                equalTo(this.basicCalibration.expectXLocation()));	
	}

	@Test
	public void testGetYLocation() {
		assertThat("Basic Config Y-Location", this.basicConfigWeather.getYlocation(),
                equalTo(this.basicCalibration.expectYLocation()));	
	}

	
	@Test
	public void testInitializeProperties()
	{
		WeatherCalibrationSource configSource = this.new WeatherCalibrationSource();
		SingleLocationWeatherModel weather = new SingleLocationWeatherModel();
		configSource.forceAllValid();
		// initialize reports success as a boolean rather than throwing, so the test asserts on the
		// return value.
		boolean initOK = weather.initialize(configSource.getProperties());
		assertThat("Initialize call success", initOK, equalTo(true));
	}
	
	@Test
	public void testInitializeWeatherDriversFromFileInputStream() {
		int expectYear = 1998;
		int expectJday = 258;
		float expectPrecip = (float) 11.3;
		float expectAirT = (float) 14.9;
		String headRowText = "YEAR,JDAY,Precipitation (mm),Air Temperature (degC)";
		// Produces "1998, 258,11.3 , 14.9", with spaces around the fields, so the parser must
		// tolerate padding around numbers.
		String dataRowText = String.format("%1$s, %2$s,%3$s , %4$s",
				expectYear, expectJday, expectPrecip, expectAirT);

		InputStream insCsv = null;
		
		String msg = "No Header + Good Data";
		boolean expectThrow = false;
		boolean actualThrow = false;
		try {
			insCsv = new ByteArrayInputStream(dataRowText.toString().getBytes());
			SingleLocationWeatherModel weather = new SingleLocationWeatherModel();
			// One row is expected, read with a start offset of 0.
			weather.initializeForRun(1, 0, insCsv);

			ISimulatorClock clock = new SimulatorClock(1998, 1998);
			// Exact float equality holds only if "11.3" parses back to the same float as the
			// literal 11.3f.
			assertThat(msg + ": precip check", weather.getRain(0, clock), 
					equalTo(expectPrecip));
			
			assertThat(msg + ": airT check", weather.getAirTemperature(0, clock), 
					equalTo(expectAirT));
		} catch (Exception e) {
			actualThrow = true;
		} finally {
			try {
				if ( insCsv != null ) {
					insCsv.close();
				}
			} catch (IOException e) {
				fail("Failed to close insCsv.");
			}
		}
		assertThat(msg, actualThrow, equalTo(expectThrow));

		// Same data row, now preceded by the column header line, which must be skipped rather than
		// parsed as data.
		msg = "With Header + Good Data";
		expectThrow = false;
		actualThrow = false;
		try {
			insCsv = new ByteArrayInputStream(
					( headRowText + "\n" + dataRowText ).toString().getBytes());
			SingleLocationWeatherModel weather = new SingleLocationWeatherModel();
			weather.initializeForRun(1, 0, insCsv);

			ISimulatorClock clock = new SimulatorClock(1998, 1998);
			assertThat(msg + ": precip check", weather.getRain(0, clock), 
					equalTo(expectPrecip));
			
			assertThat(msg + ": airT check", weather.getAirTemperature(0, clock), 
					equalTo(expectAirT));
		} catch (Exception e) {
			actualThrow = true;
		} finally {
			try {
				if ( insCsv != null ) {
					insCsv.close();
				}
			} catch (IOException e) {
				fail("Failed to close insCsv.");
			}
		}
		assertThat(msg, actualThrow, equalTo(expectThrow));

		msg = "No Header + Bad AirT value";
		// Gives "1998, 258,11.3 , 1.j"; the last field is not a number, so initializeForRun is
		// required to throw.
		String badRowText = String.format("%1$s, %2$s,%3$s , %4$s",
				expectYear, expectJday, expectPrecip, "1.j");
		expectThrow = true;
		actualThrow = false;
		try {
			insCsv = new ByteArrayInputStream(badRowText.toString().getBytes());
			SingleLocationWeatherModel weather = new SingleLocationWeatherModel();
			weather.initializeForRun(1, 0, insCsv);
		} catch (Exception e) {
			actualThrow = true;
		} finally {
			try {
				if ( insCsv != null ) {
					insCsv.close();
				}
			} catch (IOException e) {
				fail("Failed to close insCsv.");
			}
		}
		assertThat(msg, actualThrow, equalTo(expectThrow));

		msg = "With Header + Missing Precip value";
		// An empty third argument gives "1998, 258, , 14.9", leaving the precipitation field
		// blank.
		badRowText = String.format("%1$s, %2$s,%3$s , %4$s",
				expectYear, expectJday, "", expectAirT);
		expectThrow = true;
		actualThrow = false;
		try {
			insCsv = new ByteArrayInputStream(
					( headRowText + "\n" + badRowText ).toString().getBytes());
			SingleLocationWeatherModel weather = new SingleLocationWeatherModel();
			weather.initializeForRun(1, 0, insCsv);
		} catch (Exception e) {
			actualThrow = true;
		} finally {
			try {
				if ( insCsv != null ) {
					insCsv.close();
				}
			} catch (IOException e) {
				fail("Failed to close insCsv.");
			}
		}
		assertThat(msg, actualThrow, equalTo(expectThrow));

		msg = "With Trick Header + Good Data";
		// The first line only resembles the header, and the test requires initializeForRun to
		// throw when given it.
		String trickRowText = "1st " + headRowText;
		expectThrow = true;
		actualThrow = false;
		try {
			insCsv = new ByteArrayInputStream(
					( trickRowText + "\n" + dataRowText ).toString().getBytes());
			SingleLocationWeatherModel weather = new SingleLocationWeatherModel();
			weather.initializeForRun(1, 0, insCsv);
		} catch (Exception e) {
			actualThrow = true;
		} finally {
			try {
				if ( insCsv != null ) {
					insCsv.close();
				}
			} catch (IOException e) {
				fail("Failed to close insCsv.");
			}
		}
		assertThat(msg, actualThrow, equalTo(expectThrow));
	}
	

	
	
	/**
	 * Expected calibration values held as fields. Every setter rewrites all ten properties, so
	 * getProperties always matches the expect* getters.
	 */
	protected class WeatherCalibrationSource {
		/**
		 * getProperties hands out this same object, so later setter calls change the properties a
		 * caller already holds.
		 */
		protected Properties weatherProps;
		
		protected String modelClass = "";
		protected String uniqueName = "";
		/**
		 * -1 is the default id until forceAllValid or setExpectedUniqueId replaces it.
		 */
		protected int uniqueId = -1;
		protected int xLocation;
		protected int yLocation;
		protected String weatherDriverDataFileName;
		
		protected float snowFormationTemperature;
		protected float snowMeltTemperature;
		protected float snowMeltRate;
		protected float rainOnSnowEffect;
		
		
		public WeatherCalibrationSource() {
			this.weatherProps = new Properties();
			this.modelClass = "";
			this.uniqueName = "";
			this.uniqueId = -1;

			this.xLocation = 0;
			this.yLocation = 0;
			this.weatherDriverDataFileName = "";
			this.snowFormationTemperature = (float) 0;
			this.snowMeltTemperature = (float) 0;
			this.snowMeltRate = (float) 0;
			this.rainOnSnowEffect = (float) 0;
			
			// Binding here means all ten keys exist even before forceAllValid is called.
			this.bindDataToProperties();
		}
		
		/**
		 * Fills every field with usable values and rebinds; setUp and testInitializeProperties
		 * call it before initialize.
		 */
		public void forceAllValid() {
			this.modelClass = "gov.zenleza.velmasimulator.SingleLocationWeatherModel";
			this.uniqueName = "SingleLocationWeatherModel";
			this.uniqueId = 1;
			
			this.xLocation = 0;
			this.yLocation = 0;
			
			this.weatherDriverDataFileName = "weatherDriverDataFileName";
			this.snowFormationTemperature = (float) -1;
			this.snowMeltTemperature = (float) 2;
			this.snowMeltRate = (float) 5;
			this.rainOnSnowEffect =  (float) .5;
			
			this.bindDataToProperties();
		}

		public Properties getProperties() {
			return this.weatherProps;
		}
		
		public String expectModelClass() { return this.modelClass; }
		public String expectUniqueName() { return this.uniqueName; }
		public int expectUniqueId() { return this.uniqueId; }
		
		public int expectXLocation() { return this.xLocation; }
		public int expectYLocation() { return this.yLocation; }
		
		public String expectWeatherDriverDataFileName() { return this.weatherDriverDataFileName; }
		
		public float expectSnowFormationTemperature() { return this.snowFormationTemperature; }
		public float expectSnowMeltTemperature() { return this.snowMeltTemperature; }
		public float expectSnowMeltRate() { return this.snowMeltRate; }
		public float expectRainOnSnowEffect() { return this.rainOnSnowEffect; }
		
		
		public void setExpectedModelClass(String modelClass) {
			this.modelClass = modelClass;
			this.bindDataToProperties();
		}
		
		public void setExpectedUniqueName(String uniqueName) {
			this.uniqueName = uniqueName;
			this.bindDataToProperties();
		}
		
		public void setExpectedUniqueId(int uniqueId) {
			this.uniqueId = uniqueId;
			this.bindDataToProperties();
		}
		
		public void setExpectedXLocation(int xLocation) {
			this.xLocation = xLocation;
			this.bindDataToProperties();
		}
		
		public void setExpectedYLocation(int yLocation) {
			this.yLocation = yLocation;
			this.bindDataToProperties();
		}
		
		public void setExpectedWeatherDriverDataFileName(String weatherDriverDataFileName) {
			this.weatherDriverDataFileName = weatherDriverDataFileName;
			this.bindDataToProperties();
		}
		
		public void setExpectedSnowFormationTemperature(float snowFormationTemperature) {
			this.snowFormationTemperature = snowFormationTemperature;
			this.bindDataToProperties();
		}
		
		public void setExpectedSnowMeltTemperature(float snowMeltTemperature) {
			this.snowMeltTemperature = snowMeltTemperature;
			this.bindDataToProperties();
		}

		public void setExpectedSnowMeltRate(float snowMeltRate) {
			this.snowMeltRate = snowMeltRate;
			this.bindDataToProperties();
		}

		public void setExpectedRainOnSnowEffect(float rainOnSnowEffect) {
			this.rainOnSnowEffect = rainOnSnowEffect;
			this.bindDataToProperties();
		}
		
		
		/**
		 * Numbers are written with String.valueOf: uniqueId 1 becomes "1", snowMeltRate 5f becomes
		 * "5.0" and rainOnSnowEffect 0.5f becomes "0.5".
		 */
		protected void bindDataToProperties() {
			this.weatherProps.setProperty("modelClass", this.modelClass);
			this.weatherProps.setProperty("uniqueName", this.uniqueName);
			this.weatherProps.setProperty("uniqueId", String.valueOf(this.uniqueId));
			this.weatherProps.setProperty("xLocation", String.valueOf(this.xLocation));
			this.weatherProps.setProperty("yLocation", String.valueOf(this.yLocation));
			this.weatherProps.setProperty("weatherDriverDataFileName", this.weatherDriverDataFileName);
			this.weatherProps.setProperty("snowFormationTemperature", String.valueOf(this.snowFormationTemperature));
			this.weatherProps.setProperty("snowMeltTemperature", String.valueOf(this.snowMeltTemperature));
			this.weatherProps.setProperty("snowMeltRate", String.valueOf(this.snowMeltRate));
			this.weatherProps.setProperty("rainOnSnowEffect", String.valueOf(this.rainOnSnowEffect));
		}
	}
	
	/**
	 * Builds headerless CSV weather input from parallel arrays and returns the expected value for
	 * each row.
	 */
	protected class WeatherDriverDataSource {

		protected int expectStartDayOffset;
		protected int expectOstep;
		protected int expectYear;
		
		float rainStart = 0.0f;
		float airTStart = 0.0f;

		protected List<Float> expectRain;
		protected List<Float> expectAirT;

		/**
		 * The loop runs over rain.length and indexes airT with the same i, so airT must be at
		 * least as long as rain; any extra airT entries are dropped.
		 */
		public WeatherDriverDataSource(int expectYear, int expectOstep,
				int expectStartDayOffset, float[] rain, float[] airT) {
			this.expectYear = expectYear;
			this.expectOstep = expectOstep;
			this.expectStartDayOffset = expectStartDayOffset;

			this.expectRain = new ArrayList<Float>(rain.length);
			this.expectAirT = new ArrayList<Float>(airT.length);
			for (int i = 0; i < rain.length; i++) {
				this.expectRain.add(rain[i]);
				this.expectAirT.add(airT[i]);
			}
		}

		/**
		 * Each row is year, day of year, rain and airT, followed by a trailing comma and the
		 * platform line separator. For example, the first row in testInitializeForRun is
		 * "1970,<day>,0.0,3.0,".
		 */
		public InputStream getInputStream() {
			InputStream weatherStream = null;
			ISimulatorClock clock = new SimulatorClock(this.expectYear,
					this.expectYear);
			StringBuilder sbCsv = new StringBuilder();
			
			for (int i = 0; i < this.expectRain.size(); i++) {
				sbCsv.append(this.expectYear);
				// The day comes from a clock started at expectYear, so it steps by one with each
				// row.
				sbCsv.append("," + clock.getDayOfYear());
				sbCsv.append("," + this.expectRain.get(i));
				sbCsv.append("," + this.expectAirT.get(i));
				sbCsv.append("," + System.getProperty("line.separator"));
				clock.incrementDay();
			}
			// getBytes uses the platform default charset, which is enough for these digit-only
			// rows.
			weatherStream = new ByteArrayInputStream(sbCsv.toString().getBytes());
			return weatherStream;
		}

		/**
		 * i must be below the number of rows, or List.get throws IndexOutOfBoundsException.
		 */
		public float getExpectedRain(int i) {
			return this.expectRain.get(i);
		}

		public float getExpectedAirT(int i) {
			return this.expectAirT.get(i);
		}		
	}

}
