/*
 * Performs the account writes. getCalculateResults posts each record as one guarded UPDATE and,
 * when a row changed, a flow insert. getHoldAmountMap folds flows back into per-account holds,
 * queryRebateAccount finds accounts by dimension values, and the lock helpers take distributed
 * locks on accounts.
 */
package kd.occ.occba.business.rebateservice;

import java.math.BigDecimal;
import java.util.*;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.occ.ocbase.common.constants.DBRouteConst;
import kd.occ.ocbase.common.entity.*;
import kd.occ.ocbase.common.enums.AccountUpdateTypeEnum;
import kd.occ.occba.business.helper.BalanceServiceHelper;

public class RebateServiceHelper {

    /** 按账户ID顺序为账户加锁 */
    public static List<DLock> batchCreateDLockList(List<AccountRecord> accountRecordList) {
        // Ids are de-duplicated and sorted, so callers sharing accounts lock them in the same
        // order, and an account listed twice gets one lock.
        List<DLock> dLockList = accountRecordList.stream().map(AccountRecord::getId).distinct().sorted()
                .map(id -> DLock.create("occba/rebateaccount/" + id)).collect(Collectors.toList());
        dLockList.forEach(DLock::lock);
        return dLockList;
    }

    /** 释放账户锁 */
    public static void batchReleaseDLockList(List<DLock> dLockList) {
        dLockList.forEach(DLock::unlock);
    }

    /** 按记录的更新类型计算账户 */
    public static List<ServiceResult> getCalculateResults(List<AccountRecord> accountRecordList, boolean isThrowException) {
        return getCalculateResults(accountRecordList, null, isThrowException);
    }

    /** 按更新类型更新账户并记录流水 */
    public static List<ServiceResult> getCalculateResults(List<AccountRecord> accountRecordList, AccountUpdateTypeEnum updateType, boolean isThrowException) {
        List<ServiceResult> resultList = new ArrayList<>();
        for (AccountRecord accountRecord : accountRecordList) {
            // Without a fixed type, the record's type is matched to an enum name ignoring case; a
            // null or unknown name falls back to settlementPayment.
            AccountUpdateTypeEnum type = updateType != null ? updateType : Arrays.stream(AccountUpdateTypeEnum.values())
                    .filter(value -> value.getValue().equalsIgnoreCase(accountRecord.getUpdateType())).findFirst().orElse(AccountUpdateTypeEnum.settlementPayment);
            BigDecimal[] change = type.getChange(accountRecord.getAmount());
            // Available moves by balance change minus occupy change: occupy 30 gives [0, 30] and
            // available -30.
            BigDecimal availableChange = change[0].subtract(change[1]);
            String errorMsg = String.format("资金池账户%s不存在或金额不足。", accountRecord.getId());
            // The WHERE guard applies the change only if occupied and available stay at zero or
            // more. A missing account or an overdraw updates no row and the record fails:
            // occupying 500 with 100 available fails. Balance itself is not guarded.
            if (DB.update(DBRouteConst.DRP, "UPDATE T_OCDBD_REBATEACCOUNT SET FBALANCE=FBALANCE+?,FOCCUPYAMOUNT=FOCCUPYAMOUNT+?,FAVAILABLEBALANCE=FAVAILABLEBALANCE+?"
                    + " WHERE FID=? AND FOCCUPYAMOUNT+?>=0 AND FAVAILABLEBALANCE+?>=0", change[0], change[1], availableChange, accountRecord.getId(), change[1], availableChange) > 0) {
                // The flow stores the unsigned amount and the resolved type name; holds and
                // rollbacks rebuild the signs from the type.
                DB.update(DBRouteConst.DRP, "INSERT INTO T_OCCBA_ACCOUNTFLOW (FACCOUNTID,FBILLID,FOPERATEKEY,FUPDATETYPE,FAMOUNT) VALUES (?,?,?,?,?)",
                        accountRecord.getId(), accountRecord.getBillId(), accountRecord.getOperateKey(), type.getValue(), accountRecord.getAmount());
                errorMsg = null;
            } else if (isThrowException) {
                throw new KDBizException(errorMsg);
            }
            resultList.add(new ServiceResult(errorMsg == null ? 200 : 500, errorMsg, accountRecord.getId()));
        }
        return resultList;
    }

    /** 流水在各账户上仍占用或已使用的金额 */
    public static Map<Long, BigDecimal> getHoldAmountMap(List<DynamicObject> flows, boolean isOccupy) {
        Map<Long, BigDecimal> holdAmountMap = new HashMap<>();
        for (DynamicObject flow : flows) {
            AccountUpdateTypeEnum updateType = AccountUpdateTypeEnum.valueOf((String) flow.get("updatetype"));
            BigDecimal[] change = updateType.getChange((BigDecimal) flow.get("amount"));
            // Occupy mode sums occupy changes, so occupy 30 then release 10 holds 20. Otherwise it
            // sums amounts used, the negated balance change: useAmount 50 adds 50,
            // useAmountRelease 20 removes 20, and balanceAdjust counts nothing.
            holdAmountMap.merge((Long) flow.get("accountid"), isOccupy ? change[1]
                    : updateType == AccountUpdateTypeEnum.balanceAdjust ? BigDecimal.ZERO : change[0].negate(), BigDecimal::add);
        }
        return holdAmountMap;
    }

    /** 按规则查询单据的资金池账户 */
    public static DynamicObject[] queryRebateAccount(DynamicObject bill, long balRuleId) {
        // Only rule fields under an entry key equal to the bill's entity name apply; if there are
        // none, it throws.
        Map<String, String> fieldMap = BalanceServiceHelper.getRuleFieldMap(balRuleId).get(bill.getDataEntityType().getName());
        if (fieldMap == null) {
            throw new KDBizException(String.format("余额更新规则%s没有单据头字段。", balRuleId));
        }
        return queryRebateAccount(bill, fieldMap, RebateCalculateHelper.query("SELECT * FROM T_OCCBA_BALDIMCONFIG"));
    }

    /** 查询维度与数据行相同的资金池账户 */
    public static DynamicObject[] queryRebateAccount(DynamicObject row, Map<String, String> fieldMap, List<DynamicObject> balDimConfigLst) {
        StringBuilder sql = new StringBuilder("SELECT * FROM T_OCDBD_REBATEACCOUNT WHERE 1=1");
        List<Object> params = new ArrayList<>();
        // Only dimensions that are both configured and mapped by the rule become conditions.
        // Customer mapped to c with c=10 adds AND Fcustomer=? bound to 10. With no match, every
        // account is returned.
        for (DynamicObject balDimConfig : balDimConfigLst) {
            String field = (String) balDimConfig.get("field");
            if (fieldMap.containsKey(field)) {
                sql.append(" AND F").append(field).append("=?");
                params.add(row.get(fieldMap.get(field)));
            }
        }
        return RebateCalculateHelper.query(sql.toString(), params.toArray()).toArray(new DynamicObject[0]);
    }
}
