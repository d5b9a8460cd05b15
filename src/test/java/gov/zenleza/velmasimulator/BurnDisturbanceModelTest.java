package gov.zenleza.velmasimulator;

import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class BurnDisturbanceModelTest
{
    @Test
    public void testOffsetCalculations()
    {
        // determine if a burn should be applied or not to a given year

        // test for a given startYear until an endYear
        int startYear = 1980;
        int endYear = 2001;

        // three different match years to test for:
        // before the year range:
        int preBurn = startYear - 4; // 1976
        // in the middle of the year range:
        int midBurn = endYear - (endYear - startYear) / 2; // 1991
        // after the year range:
        int postBurn = endYear + 5;

        int[] burnYears =
        {
            preBurn, midBurn, postBurn
        };

        // frequency of 1 (annual) means yes trues everywhere
        int burnFrequency = 1;
        // Any int % 1 is 0, so every year is eligible whether burnYear lies before, inside or
        // after the range.
        for (int burnYear : burnYears)
        {
            // apply true everywhere test
            for (int currentYear = startYear; currentYear <= endYear; currentYear++)
            {
                boolean eligible = isEligible(currentYear, burnYear, burnFrequency);
                String msg = new StringBuilder("Expect True with burnFrequency=").append(burnFrequency).append(" with burnYear=").append(burnYear).append(" at Year=").append(currentYear).toString();
                Assert.assertTrue(msg, eligible);
            }
        }

        // with a frequency of 2 (biannual) eligibility alternates year by year,
        // counted from the burnYear
        burnFrequency = 2;

        // yearCount is not reset per burnYear. This works only because 1980..2001 spans 22 years,
        // an even count, so each burnYear starts at an even yearCount.
        int yearCount = 0;
        boolean startsEligible = false;
        for (int burnYear : burnYears)
        {
            for (int currentYear = startYear; currentYear <= endYear; currentYear++)
            {
                boolean eligible = isEligible(currentYear, burnYear, burnFrequency);
                StringBuilder sb = new StringBuilder();
                sb.append(new StringBuilder(" Start=").append(startYear).toString());
                sb.append(new StringBuilder(" end=").append(endYear).toString());
                sb.append(new StringBuilder(" burnFrequency=").append(burnFrequency).toString());
                sb.append(new StringBuilder(" burnYear=").append(burnYear).toString());
                sb.append(new StringBuilder(" currentYear=").append(currentYear).toString());
                sb.append(new StringBuilder(" eligible?=").append(eligible).toString());

                if (currentYear == midBurn && burnYear == midBurn)
                {
                    // if burn matches mid year it should be true
                    String msg = new StringBuilder("Expect True with").append(sb.toString()).toString();
                    Assert.assertTrue(msg, eligible);
                }
                
                if (currentYear == startYear)
                {
                        startsEligible = eligible;
                }

                boolean matchStart = yearCount % 2 == 0; // even iterations will match start true or false
                // This is evaluated as (eligible == startsEligible) == matchStart. Even offsets
                // from startYear must equal the start year's eligibility, and odd offsets must
                // differ from it.
                Assert.assertTrue(new StringBuilder("Expect matchStart=").append(matchStart).append(" with").append(sb.toString()).toString(), eligible == startsEligible == matchStart);

                yearCount++;
            }
        }

        // every third year counted from the burnYear within 2000..2010: 2002, 2005, 2008
        startYear = 2000;
        endYear = 2010;
        int burnYear = 2005;
        burnFrequency = 3;

        // These are 2005 ± 3 within 2000..2010; 1999 and 2011 fall outside the range.
        List<Integer> trueYears = Arrays.asList(2002, 2005, 2008);

        for (int iYear = startYear; iYear <= endYear; iYear++)
        {
            boolean eligible = isEligible(iYear, burnYear, burnFrequency);
            boolean expectEligible = trueYears.contains(iYear);
            String msg = new StringBuilder("Expect ").append(expectEligible).append(" with burnFrequency=").append(burnFrequency).append(" and burnYear=").append(burnYear).append(" at Year=").append(iYear).toString();

            Assert.assertTrue(msg, eligible == expectEligible);
        }
    }

    private boolean isEligible(int currentYear, int burnYear, int burnFrequency)
    {
        boolean eligible = false;
        // A frequency of 0 or less is never eligible, and this keeps the int % from throwing
        // ArithmeticException on 0.
        if (burnFrequency > 0)
        {
            // Java's % keeps the dividend's sign, so years before burnYear also match: (2002 -
            // 2005) % 3 is 0.
            eligible = ((currentYear - burnYear) % burnFrequency == 0);
        }
        return eligible;
    }
}
