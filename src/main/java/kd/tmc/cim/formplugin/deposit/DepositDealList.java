package kd.tmc.cim.formplugin.deposit;

import kd.tmc.fbp.common.enums.InvestTypeEnum;

/**
 * @Description 定期存款单列表插件 (list of cim_deposit)
 */
public class DepositDealList extends AbstractDepositList {

	// Fixed, structured and large deposits; notice deposits have their own bill.
	@Override
	public String[] chooseInvestType() {
		return new String[]{InvestTypeEnum.fixed.getValue(), InvestTypeEnum.structure.getValue(), InvestTypeEnum.huge.getValue()};
	}
}
