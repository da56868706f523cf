/*
 * Applies configured balance update rules to bills. queryBillData loads, once per batch, the rules
 * for the entity and operation, their field maps, each bill's existing flows and the dimension
 * config, under the names of BalanceServiceParam's fields. update then posts each bill in its own
 * new transaction through RebateServiceHelper. updateRollbackEx undoes an operation by replaying
 * its flows negated.
 */
package kd.occ.occba.business.helper;

import java.math.BigDecimal;
import java.util.*;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.tx.*;
import kd.bos.exception.KDBizException;
import kd.occ.ocbase.common.constants.DBRouteConst;
import kd.occ.ocbase.common.entity.AccountRecord;
import kd.occ.occba.business.rebateservice.*;
import kd.occ.occba.common.entity.BalanceServiceParam;

public class BalanceServiceHelper {

    /** 单据ID和规则读取的单据字段 */
    public static Set<String> getSelectors(String entityKey) {
        // For entity so, whose rules map c and a, this gives [id, c, a]; fields named by several
        // rules appear once.
        Set<String> selectors = new LinkedHashSet<>(Arrays.asList("id"));
        // Fields of every rule of the entity are taken, whatever the operation; FBILLFIELD is read
        // as billfield.
        RebateCalculateHelper.query("SELECT F.FBILLFIELD FROM T_OCCBA_BALRULEFIELD F JOIN T_OCCBA_BALUPDATERULE R ON F.FRULEID=R.FID"
                + " WHERE R.FENTITYKEY=?", entityKey).forEach(field -> selectors.add((String) field.get("billfield")));
        return selectors;
    }

    /** 查询更新账户所需的数据 */
    public static Map<String, Object> queryBillData(DynamicObject[] bills, String operateKey) {
        Map<String, Object> billData = new HashMap<>();
        // Empty input returns an empty map with none of the keys below; the entity is taken from
        // the first bill only.
        if (bills == null || bills.length == 0) {
            return billData;
        }
        String entityKey = bills[0].getDataEntityType().getName();
        List<DynamicObject> balUpdateRuleColl = RebateCalculateHelper.query("SELECT * FROM T_OCCBA_BALUPDATERULE WHERE FENTITYKEY=? AND FOPERATEKEY=?", entityKey, operateKey);
        Map<Long, Map<String, Map<String, String>>> hasFieldMap = new HashMap<>();
        balUpdateRuleColl.forEach(rule -> hasFieldMap.put((Long) rule.get("id"), getRuleFieldMap((Long) rule.get("id"))));
        Map<String, List<DynamicObject>> flowRecordMap = new HashMap<>();
        for (DynamicObject bill : bills) {
            // Keyed by the id as text, to match update's String.valueOf lookup; these flows are
            // the ones that exist before the operation runs.
            flowRecordMap.put(String.valueOf(bill.get("id")), RebateCalculateHelper.query("SELECT * FROM T_OCCBA_ACCOUNTFLOW WHERE FBILLID=?", bill.get("id")));
        }
        billData.put("entityKey", entityKey);
        billData.put("operateKey", operateKey);
        billData.put("balUpdateRuleColl", balUpdateRuleColl);
        billData.put("hasFieldMap", hasFieldMap);
        billData.put("flowRecordMap", flowRecordMap);
        billData.put("balDimConfigLst", RebateCalculateHelper.query("SELECT * FROM T_OCCBA_BALDIMCONFIG"));
        return billData;
    }

    /** 规则的字段映射 */
    public static Map<String, Map<String, String>> getRuleFieldMap(long ruleId) {
        Map<String, Map<String, String>> fieldMap = new HashMap<>();
        // Entry so mapping customer to c and amount to a gives {so={customer=c, amount=a}}.
        RebateCalculateHelper.query("SELECT * FROM T_OCCBA_BALRULEFIELD WHERE FRULEID=?", ruleId).forEach(field -> fieldMap
                .computeIfAbsent((String) field.get("entrykey"), k -> new HashMap<>()).put((String) field.get("accountfield"), (String) field.get("billfield")));
        return fieldMap;
    }

    /** 按规则更新每张单据的账户 */
    public static List<Map<String, Object>> update(BalanceServiceParam param) {
        List<Map<String, Object>> billResultList = param.getBillResultList() == null ? new ArrayList<>() : param.getBillResultList();
        for (DynamicObject bill : param.getBills()) {
            Map<String, Object> billResult = new HashMap<>();
            billResult.put("billId", bill.get("id"));
            // Each bill gets its own new transaction, so a failing bill rolls back only itself.
            // When the second bill's customer has no account, the first bill keeps its occupy of
            // 30.
            try (TXHandle h = TX.requiresNew()) {
                try {
                    for (DynamicObject balUpdateRule : param.getBalUpdateRuleColl()) {
                        // true makes the first failing record throw into the catch, which undoes
                        // the rules already posted for this bill.
                        RebateServiceHelper.getCalculateResults(getAccountRecords(param, bill, balUpdateRule), true);
                    }
                    billResult.put("success", true);
                } catch (Exception ex) {
                    h.markRollback();
                    billResult.put("success", false);
                    billResult.put("errorMsg", ex.getMessage());
                }
            }
            billResultList.add(billResult);
        }
        return billResultList;
    }

    private static List<AccountRecord> getAccountRecords(BalanceServiceParam param, DynamicObject bill, DynamicObject balUpdateRule) {
        String updateType = (String) balUpdateRule.get("updatetype");
        long billId = (Long) bill.get("id");
        List<AccountRecord> accountRecordList = new ArrayList<>();
        // Release types read no bill fields. They release what the pre-loaded flows still hold per
        // account: occupied amounts for amountRelease, used amounts otherwise. After a submit that
        // occupied 30, this gives (1, amountRelease, 30).
        if (updateType.endsWith("Release")) {
            RebateServiceHelper.getHoldAmountMap(param.getFlowRecordMap().get(String.valueOf(billId)), "amountRelease".equals(updateType))
                    .forEach((accountId, amount) -> accountRecordList.add(new AccountRecord(accountId, updateType, amount, billId, param.getOperateKey())));
            return accountRecordList;
        }
        // An entry key equal to the bill entity means the bill itself is the row; any other key
        // names a list stored on the bill.
        for (Map.Entry<String, Map<String, String>> entry : param.getHasFieldMap().get((Long) balUpdateRule.get("id")).entrySet()) {
            for (DynamicObject row : entry.getKey().equals(param.getEntityKey()) ? Arrays.asList(bill) : (List<DynamicObject>) bill.get(entry.getKey())) {
                // The first matching account is used; if no account matches, the whole bill is
                // aborted.
                DynamicObject[] accounts = RebateServiceHelper.queryRebateAccount(row, entry.getValue(), param.getBalDimConfigLst());
                if (accounts.length == 0) {
                    throw new KDBizException(String.format("单据%s没有资金池账户。", billId));
                }
                accountRecordList.add(new AccountRecord((Long) accounts[0].get("id"), updateType,
                        (BigDecimal) row.get(entry.getValue().get("amount")), billId, param.getOperateKey()));
            }
        }
        return accountRecordList;
    }

    /** 撤销单据在该操作下的全部流水 */
    public static void updateRollbackEx(Map<String, Object> params) {
        String operateKey = (String) params.get("operateKey");
        for (Long billId : (List<Long>) params.get("billIds")) {
            List<AccountRecord> accountRecordList = new ArrayList<>();
            // Each flow, newest first, is replayed with its own type and a negated amount, so an
            // occupy of 30 becomes an occupy of -30.
            for (DynamicObject flow : RebateCalculateHelper.query("SELECT * FROM T_OCCBA_ACCOUNTFLOW WHERE FBILLID=? AND FOPERATEKEY=? ORDER BY FID DESC", billId, operateKey)) {
                accountRecordList.add(new AccountRecord((Long) flow.get("accountid"), (String) flow.get("updatetype"), ((BigDecimal) flow.get("amount")).negate(), billId, operateKey));
            }
            // A failed replay throws before the DELETE. The replays write flows for the same bill
            // and operation, and the DELETE removes those as well.
            RebateServiceHelper.getCalculateResults(accountRecordList, true);
            DB.update(DBRouteConst.DRP, "DELETE FROM T_OCCBA_ACCOUNTFLOW WHERE FBILLID=? AND FOPERATEKEY=?", billId, operateKey);
        }
    }
}
