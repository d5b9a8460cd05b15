/*
 * Checks how AgeModifier turns a setting, given as text or as a context plus an integer, into a
 * context, a modifier and a default flag, and how it then applies that setting to an age and
 * renders it as text. The constructor fills parallel lists in which index i describes one case:
 * the context and integer to pass in, the text to parse, and the modifier, default flag and text
 * that should come back. Each loop test walks these lists up to the size of expectedContext, so
 * entries must stay aligned across every list. The other tests use their own literal ages and
 * modifiers.
 */
package gov.zenleza.velmasimulator;

import static org.hamcrest.CoreMatchers.is;
import static org.junit.Assert.assertThat;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import gov.zenleza.velmasimulator.AgeModifier.Context;

/**
 * Unit testing class for AgeModifier class.
 * @see AgeModifier
 */
public class AgeModifierTest {

    /**
     * Entry i is the context expected for case i, and the size of this list sets how many cases
     * each loop test runs.
     */
    List<AgeModifier.Context> expectedContext = new ArrayList<>();
    List<Integer> specifiedModifier;
    List<String> specifiedText;
    List<Integer> expectedModifier;
    List<Boolean> expectedDefault;
    List<String> expectedText;
    
    public AgeModifierTest() {
        // many tests require the same set of expectations
    	// some sets of expectations must rely on the same specifications
        expectedContext.add(Context.Relative);
        // The first four cases are Relative and the last four Absolute; in the text cases a
        // leading sign is what marks Relative, while bare digits give Absolute.
        expectedContext.add(Context.Relative);
        expectedContext.add(Context.Relative);
        expectedContext.add(Context.Relative);
        expectedContext.add(Context.Absolute);
        expectedContext.add(Context.Absolute);
        expectedContext.add(Context.Absolute);
        expectedContext.add(Context.Absolute);
        specifiedModifier = new ArrayList<>();
        specifiedModifier.add(0);
        specifiedModifier.add(0);
        specifiedModifier.add(7);
        specifiedModifier.add(-7);
        specifiedModifier.add(8);
        // Case 5 passes Absolute -8 but expects modifier 0 back, so a negative absolute value is
        // clamped to 0 when it is constructed.
        specifiedModifier.add(-8);
        specifiedModifier.add(0);
        specifiedModifier.add(0);
        specifiedText = new ArrayList<>();  // some variety of text should be interpreted to the same values
        specifiedText.add("+0");
        // Relative zero is the default whichever sign it is written with, and it reads back as
        // "+0" in expectedText.
        specifiedText.add("-0");
        specifiedText.add("+7");
        specifiedText.add("-7");
        specifiedText.add("8");
        // Case 5 pairs the text "0" with the integer -8 so that text and integer construction both
        // land on Absolute 0.
        specifiedText.add("0");
        specifiedText.add("0");
        specifiedText.add("0");
        expectedModifier = new ArrayList<>();
        expectedModifier.add(0);
        expectedModifier.add(0);
        expectedModifier.add(7);
        expectedModifier.add(-7);
        expectedModifier.add(8);
        expectedModifier.add(0);
        expectedModifier.add(0);
        expectedModifier.add(0);
        expectedDefault = new ArrayList<>();
        // Only Relative 0 counts as the default; Absolute 0 in cases 6 and 7 is a real setting,
        // not the default.
        expectedDefault.add(true);
        expectedDefault.add(true);
        expectedDefault.add(false);
        expectedDefault.add(false);
        expectedDefault.add(false);
        expectedDefault.add(false);
        expectedDefault.add(false);
        expectedDefault.add(false);
        // Expected text keeps a sign only for Relative values, so "-0" becomes "+0" and Absolute
        // -8 prints "0"; the loops stop at expectedContext.size(), so only the first eight entries
        // are compared.
        expectedText = new ArrayList<>();
        expectedText.add("+0");
        expectedText.add("+0");
        expectedText.add("+7");
        expectedText.add("-7");
        expectedText.add("8");
        expectedText.add("0");
        expectedText.add("0");
        expectedText.add("0");
        expectedText.add("0");
    }
    
    /**
     * Test of AgeModifier constructor.
     */
    @Test
    public void testAgeModifier() {
        // A modifier built with no arguments starts in the default state.
        AgeModifier ageM = new AgeModifier();
        assertThat(ageM.isDefaultAgeModfication(), is(true));
    }
    
    /**
     * Test of AgeModifier(Context,int) constructor.
     */
    @Test
    public void testAgeModifierContextInt() {
        
        for (int i = 0; i < expectedContext.size(); i++) {
            Context context = expectedContext.get(i);
            int modifier = specifiedModifier.get(i);

            AgeModifier ageM = new AgeModifier(context, modifier);
            // For case 5 this confirms that Absolute -8 yields modifier 0 and is not the default.
            assertThat(ageM.isDefaultAgeModfication(), is(expectedDefault.get(i)));
            assertThat(ageM.getContext(), is(context));
            assertThat(ageM.getModifier(), is(expectedModifier.get(i)));
        }
    }
    
    /**
     * Test of AgeModifier(String modifierText) constructor.
     */
    @Test
    public void testAgeModifierString() {
        for (int i = 0; i < expectedContext.size(); i++) {
            String modifierText = specifiedText.get(i);

            // Parses the text form; a sign prefix selects Relative and bare digits select
            // Absolute, as the expected lists show.
            AgeModifier ageM = new AgeModifier(modifierText);
            assertThat(ageM.isDefaultAgeModfication(), is(expectedDefault.get(i)));
            assertThat(ageM.getContext(), is(expectedContext.get(i)));
            assertThat(ageM.getModifier(), is(expectedModifier.get(i)));
        }
        // a space between sign and digits will not be accepted
        AgeModifier ageM = new AgeModifier("- 7");
        // Text that does not parse leaves the modifier in its default state instead of throwing.
        assertThat(ageM.isDefaultAgeModfication(), is(true));
    }

    /**
     * Test of AgeModifier(AgeModifier) constructor.
     */
    @Test
    public void testAgeModifierAgeModifier() {
        for (int i = 0; i < expectedContext.size(); i++) {
            String modifierText = specifiedText.get(i);

            AgeModifier ageM = new AgeModifier(modifierText);
            assertThat(ageM.isDefaultAgeModfication(), is(expectedDefault.get(i)));
            assertThat(ageM.getContext(), is(expectedContext.get(i)));
            assertThat(ageM.getModifier(), is(expectedModifier.get(i)));
            // The copy must keep the same context, modifier and default flag as the parsed source.
            AgeModifier copiedAgeM = new AgeModifier(ageM);
            assertThat(copiedAgeM.isDefaultAgeModfication(), is(expectedDefault.get(i)));
            assertThat(copiedAgeM.getContext(), is(ageM.getContext()));
            assertThat(copiedAgeM.getModifier(), is(ageM.getModifier()));
        }
    }


    /**
     * Test of isDefaultAgeModfication method.
     */
    @Test
    public void testIsDefaultAgeModfication() {
        // The default is Relative with modifier 0, which is why getModifiedAge returns its input
        // unchanged.
        AgeModifier ageM = new AgeModifier();
        assertThat(ageM.isDefaultAgeModfication(), is(true));
        assertThat(ageM.getContext(), is(Context.Relative));
        assertThat(ageM.getModifier(), is(0));
    }

    /**
     * Test of getModifiedAge method.
     */
    @Test
    public void testGetModifiedAge() {
        int startAge = 10;  // for all tests
        String msg = "Positive relative value should increase age";
        // Relative values add to the start age: 10 + 5 = 15.
        AgeModifier ageM = new AgeModifier(Context.Relative, 5);
        assertThat(msg, ageM.getModifiedAge(startAge), is(15));
        msg = "Negative relative value should reduce age";
        ageM = new AgeModifier(Context.Relative, -5);
        assertThat(msg, ageM.getModifiedAge(startAge), is(5));
        msg = "Over-limit negative relative value should reduce age";
        // 10 - 20 = -10, which is floored at 0.
        ageM = new AgeModifier(Context.Relative, -20);
        assertThat(msg, ageM.getModifiedAge(startAge), is(0));
        msg = "Positive absolute value should become new age";
        ageM = new AgeModifier(Context.Absolute, 42);
        assertThat(msg, ageM.getModifiedAge(startAge), is(42));
        msg = "Positive absolute negative value should become 0";
        // An Absolute value replaces the age, and a negative one yields 0.
        ageM = new AgeModifier(Context.Absolute, -1);
        assertThat(msg, ageM.getModifiedAge(startAge), is(0));
        msg = "Default-set AgeModifier should return current age unchanged";
        ageM = new AgeModifier();
        assertThat(msg, ageM.getModifiedAge(startAge), is(startAge));
    }
    
    /**
     * Test of getAgeModifierText method.
     */
    @Test
    public void testGetAgeModifierText() {
        for (int i = 0; i < expectedContext.size(); i++) {
            Context context = expectedContext.get(i);
            int modifier = specifiedModifier.get(i);

            AgeModifier ageM = new AgeModifier(context, modifier);
            assertThat(ageM.isDefaultAgeModfication(), is(expectedDefault.get(i)));
            assertThat(ageM.getContext(), is(context));
            assertThat(ageM.getModifier(), is(expectedModifier.get(i)));
            // Relative values print with an explicit sign ("+7", "-7", "+0") and Absolute ones
            // without a sign ("8", "0").
            assertThat(ageM.getAgeModifierText(), is(expectedText.get(i)));
        }
    }
    
    /**
     * Test of getAgeModifierStateText method.
     */
    @Test
    public void testGetAgeModifierStateText() {
        AgeModifier ageM = new AgeModifier();
        // The default state reads as unused rather than as "increase by 0".
        assertThat(ageM.getAgeModifierStateText(),
                is("AGE MODIFIER UNUSED"));
        ageM = new AgeModifier(Context.Relative, 17);
        assertThat(ageM.getAgeModifierStateText(),
                is("increase by 17"));
        ageM = new AgeModifier(Context.Relative, -9);
        // A negative relative value is phrased as "reduce by" with its magnitude, 9 rather than
        // -9.
        assertThat(ageM.getAgeModifierStateText(),
                is("reduce by 9"));
        ageM = new AgeModifier(Context.Absolute, 3);
        assertThat(ageM.getAgeModifierStateText(),
                is("set to 3"));
        ageM = new AgeModifier(Context.Absolute, -11);
        // Absolute -11 reads "set to 0", matching the clamp seen in the constructor cases.
        assertThat(ageM.getAgeModifierStateText(),
                is("set to 0"));
    }

    /**
     * Test of toString method.
     */
    @Test
    public void testToString() {
        String expectedFormat = "{%s, %d}";
        for (String modifierText: specifiedText) {
            AgeModifier ageM = new AgeModifier(modifierText);
            // The expected string uses the %s form of the parsed context and the integer modifier,
            // so "-7" gives its Relative context and -7 inside the braces.
            String expectedString = String.format(expectedFormat,
                    ageM.getContext(), ageM.getModifier());
            assertThat(ageM.toString(), is(expectedString));
        }
    }
    
}
