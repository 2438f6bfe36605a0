/*
 * Immutable holder of one bill form id and the keys of that bill's account, currency, org and date
 * fields. All five are set once by the constructor and are only read back through getters.
 */
package kd.tmc.cim.common.bean;

// Which bill and which of its fields the bank write-off workbench reads.
public class WriteOffFormBean {
    private final String billFormId;
    private final String accountField;
    private final String currencyField;
    private final String orgField;
    private final String dateField;

    /**
     * Arguments come in the order form id, account, currency, org, date; none is checked, so null
     * is stored as given.
     */
    public WriteOffFormBean(String billFormId, String accountField, String currencyField, String orgField,
            String dateField) {
        this.billFormId = billFormId;
        this.accountField = accountField;
        this.currencyField = currencyField;
        this.orgField = orgField;
        this.dateField = dateField;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public String getAccountField() {
        return accountField;
    }

    public String getCurrencyField() {
        return currencyField;
    }

    public String getOrgField() {
        return orgField;
    }

    public String getDateField() {
        return dateField;
    }
}
