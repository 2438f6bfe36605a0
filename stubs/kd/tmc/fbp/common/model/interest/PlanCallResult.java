// Stand-in for the shared treasury base library: one planned revenue date of a hand-made plan.
package kd.tmc.fbp.common.model.interest;

import java.util.Date;

public class PlanCallResult {
    private Date bizDate;

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }
}
