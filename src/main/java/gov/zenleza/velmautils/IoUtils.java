package gov.zenleza.velmautils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.function.IntFunction;

/**
 * Static helpers for reading and writing the simulator's text files.
 */
public class IoUtils {

	/**
	 * Loads a properties file.
	 *
	 * @param fullPath the directory holding the file; null or empty takes fileName alone
	 */
	public static Properties getProperties(String fullPath, String fileName) throws IOException {
		File file = Utils.isNullOrEmpty(fullPath) ? new File(fileName) : new File(fullPath, fileName);
		Properties props = new Properties();
		try (InputStream in = Files.newInputStream(file.toPath())) {
			props.load(in);
		}
		return props;
	}

	/**
	 * Writes an ESRI ASCII grid with a corner (xllcorner/yllcorner) origin: the header, then
	 * nrows lines of ncols space-separated values, the top row first. Note the argument order: Y
	 * before X.
	 *
	 * @param cellText gives the text of cell row * ncols + col
	 */
	public static void writeAsciiGrid(String fullName, int nrows, int ncols, float cellSize, double yll, double xll,
			double noData, IntFunction<String> cellText) throws IOException {
		try (BufferedWriter writer = Files.newBufferedWriter(Paths.get(fullName))) {
			writer.write(SpatialFileHeader.getStateText(nrows, ncols, cellSize, xll, yll, false, (float) noData));
			for (int iRow = 0; iRow < nrows; iRow++) {
				for (int iCol = 0; iCol < ncols; iCol++) {
					if (iCol > 0) {
						writer.write(' ');
					}
					writer.write(cellText.apply(iRow * ncols + iCol));
				}
				writer.newLine();
			}
		}
	}

	/** Writes the lines to a text file, replacing any earlier content. */
	public static void writeToFile(List<String> lines, String fullName) throws IOException {
		Files.write(Paths.get(fullName), lines);
	}

	/** @see #loadSpatialArray(File, ILineLoader) */
	public static int loadSpatialArray(String fileFullName, ILineLoader loader) throws IOException {
		return loadSpatialArray(new File(fileFullName), loader);
	}

	/**
	 * Feeds the data rows of an ESRI ASCII grid file to loader, skipping the header lines (ncols,
	 * nrows, xll..., yll..., cellsize, NODATA_value, in any order and case). Each row goes to
	 * {@code loader.applyData(elementIndex, line)}, and elementIndex advances by what it returns.
	 *
	 * @return the number of elements loaded
	 */
	public static int loadSpatialArray(File file, ILineLoader loader) throws IOException {
		int elementIndex = 0;
		try (BufferedReader reader = Files.newBufferedReader(file.toPath())) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (!SpatialFileHeader.isHeaderLine(line)) {
					elementIndex += loader.applyData(elementIndex, line);
				}
			}
		}
		return elementIndex;
	}
}
