package gov.zenleza.velmautils;

/**
 * Takes the data of one text line for the elements starting at a given index.
 */
public interface ILineLoader {
	/**
	 * @return the number of elements the line supplied
	 */
	int applyData(int elementStartIndex, String lineText);
}
