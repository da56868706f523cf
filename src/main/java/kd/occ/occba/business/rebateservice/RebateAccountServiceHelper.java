/*
 * Loads rules, flows and dimension config for the bills and operation, then merges caller params
 * over them so a same-named key replaces the loaded value. It passes both to
 * UpdateAccountServiceImpl.update.
 */
package kd.occ.occba.business.rebateservice;

import java.util.*;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.occba.business.helper.BalanceServiceHelper;
import kd.occ.occba.mservice.UpdateAccountServiceImpl;

public class RebateAccountServiceHelper {

    /** 按操作执行单据的余额更新规则 */
    public static List<Map<String, Object>> balanceUpdate(DynamicObject[] bills, String operateKey, Map<String, Object> params) {
        Map<String, Object> billData = BalanceServiceHelper.queryBillData(bills, operateKey);
        if (params != null) {
            billData.putAll(params);
        }
        return new UpdateAccountServiceImpl().update(bills, billData);
    }
}
