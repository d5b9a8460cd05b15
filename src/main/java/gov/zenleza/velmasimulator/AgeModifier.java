package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Utils;

/**
 * An age modification consisting of a context and an integer value, which either sets
 * an age outright or shifts it relative to the current age.
 */
public class AgeModifier {
	
	/**
	 * The kind of age modification.
	 * <p>
	 * {@link #Absolute} sets the age to the modifier value; {@link #Relative} adds the
	 * modifier value to the current age. In text form a leading "+" or "-" selects
	 * {@link #Relative}, otherwise {@link #Absolute}.
	 */
	public enum Context {
		Absolute,
		Relative;
	}

	/**
	 * Storage for the context of the modification.
	 * <p>
	 * Default value is {@link Context#Relative}.
	 */
	private Context ageContext;
	
	/**
	 * Storage for the value of the modification.
	 * <p>
	 * Default value is zero which means no age change occurs for a {@link #ageContext} of
	 * {@link Context#Relative}.
	 */
	private int ageModifier;
	
	/**
	 * Ab initio creation defaulting to relative+0.
	 */
	public AgeModifier() {
		
		setDefaultAgeModification();
	}
	
	/**
	 * Ab initio creation.
	 * @param context The context of the modification.
	 * @param value The meat of the modification itself.
	 */
	public AgeModifier(Context context, int value) {
		
		setAgeModification(context, value);
	}
	
	/**
	 * Text form: "+5" and "-3" are relative, "12" is absolute, and anything unparsable becomes
	 * relative 0.
	 */
	public AgeModifier(String modifierText) { 
		
		parseAgeModifier(modifierText);
	}

	/**
	 * Copy constructor.
	 * @param modifierObj The source object.
	 */
	public AgeModifier(AgeModifier modifierObj) {
		
		// A null source gives the no-change default instead of throwing.
		if (modifierObj == null) {
			
			setDefaultAgeModification();
		} else {
			
			setAgeModification(modifierObj.getContext(), modifierObj.getModifier());
		}
	}

	/**
	 * @return A {@code boolean} indicating whether the configuration represents
	 * &quot;no change&quot;, i.e. {@code context=Relative} and {@code modifier=0}.
	 */
	public boolean isDefaultAgeModfication() {
		
		// Absolute 0 is not the default: it sets the age to zero rather than leaving it alone.
		if (ageContext == Context.Relative && ageModifier == 0) {
			return true;
		}

		return false;
	}

	/**
	 * @return The value of the {@link #ageModifier} field.
	 */
	public int getModifier() {
		
		return ageModifier;
	}

	/**
	 * @return The value of the {@link #ageContext} field.
	 */
	public Context getContext() {
		
		return ageContext;
	}
	
	/**
	 *  Returns to the caller the modified age in number of years. This age may involve either
	 *  an absolute age modification or a relative age modification based on the stored context
	 *  and modifying integer value. A relative result is never below zero.
	 * @param currentAge The age number to be considered the current age.
	 * @return The modified age compared to the current age.
	 */
	public int getModifiedAge(int currentAge) {
		
		if (ageContext == Context.Absolute) {
			return ageModifier;
		}
		
		// A relative shift is floored at zero, e.g. current age 3 with modifier −5 gives 0.
		int newAge = currentAge + ageModifier;
		return newAge < 0 ? 0 : newAge;
	}
	
	/**
	 * @return The ({@code String}) representation of the field as would be seen in the GUI.
	 */
	public String getAgeModifierText() {
		
		StringBuilder sb = new StringBuilder();
		// The "+" marks a non-negative relative value so the text parses back as Relative;
		// relative 5 without it would reload as absolute 5. Negative values already carry "-", and
		// absolute values never get a sign.
		boolean appendPlus = (ageContext == Context.Relative) && (ageModifier >= 0);
		if (appendPlus) {
			sb.append("+");
		}
		sb.append(ageModifier);
		return sb.toString();
	}
	
	/**
	 * @return The ({@code String}) representation of the data as could be seen in 
	 * a separate state label in the GUI, e.g. a {@code JLabel}.
	 */
	public String getAgeModifierStateText() {
		
		if (isDefaultAgeModfication()) {
			return "AGE MODIFIER UNUSED";
		} else if (ageContext == Context.Relative) {
			// For example, −3 reads "reduce by 3" and 4 reads "increase by 4".
			return (ageModifier < 0 ? "reduce by " : "increase by ") + Math.abs(ageModifier);
		}
		
		return "set to " + ageModifier;
	}

	/**
	 * For semi-debug data, but not for writing as a configuration field.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append(ageContext);
		sb.append(", ");
		sb.append(ageModifier);
		sb.append("}");
		return sb.toString();
	}
	
	/**
	 * Sets the configuration to &quot;no change&quot;, i.e. {@code context=Relative} and {@code modifier=0}.
	 */
	private void setDefaultAgeModification() {
		
		ageContext = Context.Relative;
		ageModifier = 0;
	}

	/**
	 * Sets the configuration to the specified context and value. Absolute values below zero
	 * are stored as zero; an unknown context yields the default configuration.
	 * @param context The context of the modification.
	 * @param value The meat of the modification itself.
	 */
	private void setAgeModification(Context context, int value) {
		
		if (context == Context.Absolute) {
			ageContext = context;
			// A negative absolute value is stored as zero, so getModifiedAge never returns a
			// negative absolute age.
			ageModifier = value <= 0 ? 0 : value;
		} else if (context == Context.Relative) {	
			ageContext = context;
			ageModifier = value;
		} else {
			// Only a null context reaches here, since the enum has just two constants.
			setDefaultAgeModification();
		}
	}
	
	/**
	 * Parses the text form of the modifier. A leading "+" or "-" (after trimming) selects
	 * {@link Context#Relative}, otherwise {@link Context#Absolute}. A {@code null}, empty or
	 * unparsable input yields the default configuration.
	 * @param modifierText The text to be parsed.
	 */
	private void parseAgeModifier(String modifierText) {
	
		if (Utils.isNullOrEmpty(modifierText)) {
			
			setDefaultAgeModification();
		} else {
			
			try {
				// Trimming first lets " +5" count as relative. Integer.parseInt itself accepts the
				// leading "+" or "-". Whitespace-only text trims to empty and fails parsing.
				modifierText = modifierText.trim();
				Context context = (modifierText.startsWith("+") || modifierText.startsWith("-")) ? 
						Context.Relative : Context.Absolute;
				int modifier = Integer.parseInt(modifierText);
				setAgeModification(context, modifier);
			} catch (Exception ex) {
				// Any parse failure, such as "-", "5.5" or "abc", falls back to relative 0.
				setDefaultAgeModification();
			}
		}
	}
	
}
