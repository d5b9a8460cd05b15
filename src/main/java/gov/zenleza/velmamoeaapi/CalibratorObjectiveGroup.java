/*
 * Holds one row that groups objective functions under a key, together with a grouping method name
 * and an optional list of that method's parameters. The objective keys and the parameters each sit
 * in a single CSV cell as comma-separated items. parseCsvSubFields splits such a cell into a list
 * on reading, and getQuotedCsvSubFieldsText joins a list back into one quoted cell on writing. The
 * list getters hand out copies, so callers cannot change the record's state through them.
 */
package gov.zenleza.velmamoeaapi;

import gov.zenleza.velmautils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Source for MOEA groups of objective functions
 */
public class CalibratorObjectiveGroup implements ICalibratorConfigurationRecord
{

    public static enum Field
    {
        RECORD_ID(0), ACTIVE(1), GROUP_KEYNAME(2), OBJECTIVE_KEYNAME_COLLECTION(3), GROUP_METHOD_NAME(4), GROUP_METHOD_PARAMETERS(5);

        private int columnIndex;
        Field(int columnIndex){this.columnIndex = columnIndex;}
        public int getColumnIndex(){return this.columnIndex;}
    }

    public static final String DEFAULT_ITEM_SEP_TEXT = ", ";
    public static final CalibratorConfiguration.RecordId RECORD_ID = CalibratorConfiguration.RecordId.OBJECTIVE_GROUP;

    protected boolean isActive = false;
    protected String groupKeyName = "";
    protected List<String> objectiveKeyNames = new ArrayList();
    protected String groupMethodName = "";
    protected List<String> groupMethodParameters = new ArrayList();

    /**
     * Trims the cell and splits it on commas, absorbing any spaces around them, so " a , b,c "
     * gives [a, b, c]. String.split drops trailing empty items, so "a,b," gives [a, b], while
     * "a,,b" keeps an empty middle item. When Utils.isNullOrEmpty accepts the text, the result is
     * an empty list.
     */
    protected static List<String> parseCsvSubFields(String fieldText)
    {
        List<String> subFields = new ArrayList();
        if (!Utils.isNullOrEmpty(fieldText))
        {
            String[] itemTexts = fieldText.trim().split("\\s*,\\s*" );
            subFields.addAll(Arrays.asList(itemTexts));
        }
        return subFields;
    }

    protected static String getQuotedCsvSubFieldsText(List<String> subFieldTexts)
    {
        // An empty list is written as two double quotes, an empty quoted cell, so the column is
        // still present in the row.
        if (subFieldTexts.size() == 0) { return "\"\""; }

        // Under CSV rules the surrounding quotes keep the items' commas inside one cell; e.g. [a,
        // b] is joined with ", " into a, b and then wrapped in quotes.
        return new StringBuilder("\"").append(Utils.makeString(subFieldTexts, ", ")).append("\"").toString();
    }

    @Override
    public void parseCsvRowText(String csvRowText)
    {
        // Get the separated text by converting file-text to array of separated fields groups per CSV format.
        List<String> csvFields = Utils.getCsvFields(csvRowText);

        double dActive = Double.parseDouble(csvFields.get(Field.ACTIVE.getColumnIndex()).trim());
        this.isActive = (dActive != 0);
        this.groupKeyName = csvFields.get(Field.GROUP_KEYNAME.getColumnIndex()).trim();

        // Parse the sub-field objective list.
        String objectiveKeyNameText = csvFields.get(Field.OBJECTIVE_KEYNAME_COLLECTION.getColumnIndex()).trim();
        // The objective list column is required, and a row with fewer than five fields fails on
        // List.get.
        this.objectiveKeyNames = CalibratorObjectiveGroup.parseCsvSubFields(objectiveKeyNameText);

        this.groupMethodName = csvFields.get(Field.GROUP_METHOD_NAME.getColumnIndex()).trim();

        // The list is cleared first so that a row without the parameters column does not keep
        // parameters from an earlier parse. When the column is present, the list is replaced by a
        // newly parsed one.
        this.groupMethodParameters.clear();
        if (Field.GROUP_METHOD_PARAMETERS.getColumnIndex() < csvFields.size()) {
            // Parse the sub-field parameter list.
            String groupMethodParametersText = csvFields.get(Field.GROUP_METHOD_PARAMETERS.getColumnIndex()).trim();
            this.groupMethodParameters = CalibratorObjectiveGroup.parseCsvSubFields(groupMethodParametersText);
        }
    }

    @Override
    public boolean isActive()
    {
        return this.isActive;
    }

    @Override
    public String getCsvHeaderText()
    {

        StringBuilder sb = new StringBuilder(Field.RECORD_ID.toString());

        sb.append(new StringBuilder(",").append(Field.ACTIVE).toString());

        sb.append(new StringBuilder(",").append(Field.GROUP_KEYNAME).toString());

        sb.append(new StringBuilder(",").append(Field.OBJECTIVE_KEYNAME_COLLECTION).toString());

        sb.append(new StringBuilder(",").append(Field.GROUP_METHOD_NAME).toString());

        sb.append(new StringBuilder(",").append(Field.GROUP_METHOD_PARAMETERS).toString());

        return sb.toString();
    }

    @Override
    public String getCsvRowText()
    {
        StringBuilder sb = new StringBuilder(RECORD_ID.toString());

        sb.append(new StringBuilder(",").append((this.isActive ? "1" : "0")).toString());

        sb.append(new StringBuilder(",").append(this.groupKeyName).toString());

        sb.append(new StringBuilder(",").append(CalibratorObjectiveGroup.getQuotedCsvSubFieldsText(this.objectiveKeyNames)).toString());

        sb.append(new StringBuilder(",").append(this.groupMethodName).toString());

        sb.append(new StringBuilder(",").append(CalibratorObjectiveGroup.getQuotedCsvSubFieldsText(this.groupMethodParameters)).toString());

        return sb.toString();
    }

    public String getGroupKeyName() {return this.groupKeyName;}

    /**
     * Returns a copy, so changes the caller makes do not reach this record.
     */
    public List<String> getObjectiveKeynameCollection() {return new ArrayList(this.objectiveKeyNames);}

    public String getGroupMethodName() {return this.groupMethodName;}

    public boolean hasGroupMethodParameters() {
        if (this.groupMethodParameters.size() > 0) { return true; }
        return false;
    }

    public List<String> getGroupMethodParameters() {return new ArrayList(this.groupMethodParameters);}
}
