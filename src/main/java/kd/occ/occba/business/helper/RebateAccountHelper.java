/*
 * Moves each account's hold for a bill to the requested amount. It reads what the bill's flows
 * occupy now and posts only the difference, as an occupy or a release.
 */
package kd.occ.occba.business.helper;

import java.math.BigDecimal;
import java.util.*;

import kd.bos.db.tx.*;
import kd.bos.dlock.DLock;
import kd.occ.ocbase.common.entity.*;
import kd.occ.occba.business.rebateservice.*;

public class RebateAccountHelper {

    /** 订单分步占用和释放账户 */
    public static List<ServiceResult> getSaleOrderAccountOccupyResult(List<AccountRecord> accountRecordList) {
        List<ServiceResult> resultList = new ArrayList<>();
        // Incomplete records become 500 results and are skipped, never thrown.
        List<AccountRecord> satisfiedList = RebateCalculateHelper.getCalculateAccountParams(accountRecordList, resultList, false);
        // Locks are freed in finally, after the transaction handle has closed, whether or not it
        // failed.
        List<DLock> dLockList = RebateServiceHelper.batchCreateDLockList(satisfiedList);
        try (TXHandle h = TX.required()) {
            for (AccountRecord accountRecord : satisfiedList) {
                BigDecimal holdAmount = RebateServiceHelper.getHoldAmountMap(RebateCalculateHelper.query("SELECT * FROM T_OCCBA_ACCOUNTFLOW WHERE FBILLID=?",
                        accountRecord.getBillId()), true).getOrDefault(accountRecord.getId(), BigDecimal.ZERO);
                // amountOccupy is a target: holding 40, a request of 25 gives -15, which is posted
                // as amountRelease 15. amountRelease frees at most the hold, so 100 against a hold
                // of 25 frees 25.
                BigDecimal change = "amountRelease".equals(accountRecord.getUpdateType())
                        ? accountRecord.getAmount().min(holdAmount).negate() : accountRecord.getAmount().subtract(holdAmount);
                resultList.addAll(RebateServiceHelper.getCalculateResults(Arrays.asList(new AccountRecord(accountRecord.getId(),
                        change.signum() < 0 ? "amountRelease" : "amountOccupy", change.abs(), accountRecord.getBillId(), accountRecord.getOperateKey())), false));
            }
        } finally {
            RebateServiceHelper.batchReleaseDLockList(dLockList);
        }
        return resultList;
    }
}
