/*
 * Contract of the account pool service: one call per update type returning a single result, batch
 * calls returning a result list, account lookup for a bill and rule as objects or JSON, and
 * rule-driven updates for bills.
 */
package kd.occ.occba.mservice.api;

import com.alibaba.fastjson.JSONObject;

import java.util.*;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocbase.common.entity.*;

public interface RebateAccountPoolService {

    ServiceResult usebalance(List<AccountRecord> accountRecordList);

    ServiceResult balanceAdjustment(List<AccountRecord> accountRecordList);

    ServiceResult balanceOccupy(List<AccountRecord> accountRecordList);

    ServiceResult releaseOccupy(List<AccountRecord> accountRecordList);

    ServiceResult settlementPayment(List<AccountRecord> accountRecordList);

    /**
     * Returns nothing, so a failure can only reach the caller as an exception.
     */
    void updateRebateAccountPool(List<AccountRecord> accountRecordList);

    List<ServiceResult> batchUpdateRebateAccount(List<AccountRecord> accountRecordList);

    List<ServiceResult> batchUpdateRebateAccountList(List<AccountRecord> accountRecordList);

    List<ServiceResult> getSaleOrderAccountOccupyResult(List<AccountRecord> accountRecordList);

    DynamicObject[] getRebateAccounts(DynamicObject bill, long balRuleId);

    JSONObject getRebateAccountsJson(DynamicObject bill, long balRuleId);

    List<Map<String, Object>> balanceUpdate(DynamicObject[] bills, String operateKey, Map<String, Object> params);
}
