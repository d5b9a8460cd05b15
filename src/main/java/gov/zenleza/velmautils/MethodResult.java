package gov.zenleza.velmautils;

/**
 * The outcome of a check: a level and a text explaining it.
 */
public class MethodResult {

	public enum FailLevel {
		OK, ERROR
	}

	private final FailLevel level;
	private final String text;

	public MethodResult(FailLevel level, String text) {
		this.level = level;
		this.text = text;
	}

	/** @param isOk true gives {@link FailLevel#OK}, false {@link FailLevel#ERROR} */
	public MethodResult(boolean isOk, String text) {
		this(isOk ? FailLevel.OK : FailLevel.ERROR, text);
	}

	public FailLevel getLevel() {
		return level;
	}

	public String getText() {
		return text;
	}
}
