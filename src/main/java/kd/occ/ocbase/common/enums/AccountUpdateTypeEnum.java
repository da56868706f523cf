/*
 * Each type carries signs for the balance and the occupied amount, and getChange multiplies the
 * amount by both. Callers take the available change as balance change minus occupy change, so
 * settlementPayment 20 gives [-20, -20] and leaves available unchanged.
 */
package kd.occ.ocbase.common.enums;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public enum AccountUpdateTypeEnum {

    balanceAdjust(1, 0), amountOccupy(0, 1), amountRelease(0, -1), useAmount(-1, 0), useAmountRelease(1, 0), settlementPayment(-1, -1);

    private final int balanceSign;
    private final int occupySign;

    /** 账户更新类型的值 */
    public String getValue() {
        return name();
    }

    /** 余额和占用金额的变动 */
    public BigDecimal[] getChange(BigDecimal amount) {
        return new BigDecimal[]{amount.multiply(BigDecimal.valueOf(balanceSign)), amount.multiply(BigDecimal.valueOf(occupySign))};
    }
}
