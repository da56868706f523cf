/*
 * Each public method applies its one update type to every record through calculate, ignoring the
 * type stored on the records.
 */
package kd.occ.occba.business.rebate;

import java.util.List;

import kd.bos.db.tx.*;
import kd.occ.ocbase.common.entity.*;
import kd.occ.ocbase.common.enums.AccountUpdateTypeEnum;
import kd.occ.occba.business.rebateservice.RebateServiceHelper;

public class RebateAccountPoolHelper {

    /** 资金池账户使用 */
    public static ServiceResult useBalance(List<AccountRecord> accountRecordList) {
        return calculate(accountRecordList, AccountUpdateTypeEnum.useAmount);
    }

    /** 资金池账户调整 */
    public static ServiceResult balanceAdjustment(List<AccountRecord> accountRecordList) {
        return calculate(accountRecordList, AccountUpdateTypeEnum.balanceAdjust);
    }

    /** 资金池账户占用 */
    public static ServiceResult balanceOccupy(List<AccountRecord> accountRecordList) {
        return calculate(accountRecordList, AccountUpdateTypeEnum.amountOccupy);
    }

    /** 资金池账户占用释放 */
    public static ServiceResult releaseOccupy(List<AccountRecord> accountRecordList) {
        return calculate(accountRecordList, AccountUpdateTypeEnum.amountRelease);
    }

    /** 资金池账户占用付款 */
    public static ServiceResult settlementPayment(List<AccountRecord> accountRecordList) {
        return calculate(accountRecordList, AccountUpdateTypeEnum.settlementPayment);
    }

    /** 资金池账户使用释放 */
    public static ServiceResult useBalanceRelease(List<AccountRecord> accountRecordList) {
        return calculate(accountRecordList, AccountUpdateTypeEnum.useAmountRelease);
    }

    /**
     * One transaction covers the whole list. The first failing record throws, and the transaction
     * is marked for rollback so no record of the list is kept. The message comes back in a 500
     * result instead of an exception; success returns 200 with no data.
     */
    private static ServiceResult calculate(List<AccountRecord> accountRecordList, AccountUpdateTypeEnum updateType) {
        try (TXHandle h = TX.required()) {
            try {
                // Occupying 500 on an account with 100 available updates no row, so the result is
                // 500 with a message naming account 1.
                RebateServiceHelper.getCalculateResults(accountRecordList, updateType, true);
                return new ServiceResult(200, null, null);
            } catch (Exception ex) {
                h.markRollback();
                return new ServiceResult(500, ex.getMessage(), null);
            }
        }
    }
}
