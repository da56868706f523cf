/*
 * Runs the pool and update services on the database, resetting accounts, flows and rule fields
 * before each case. account() renders an account as balance/occupied/available, so each
 * expectation reads as one string.
 */
package kd.occ.occba.mservice;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.*;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.occ.ocbase.common.constants.DBRouteConst;
import kd.occ.ocbase.common.entity.AccountRecord;
import kd.occ.occba.business.rebateservice.RebateCalculateHelper;
import org.junit.*;

public class AccountServiceTest {

    private final RebateAccountPoolServiceImpl pool = new RebateAccountPoolServiceImpl();

    @Before
    public void setUp() {
        // Account 1 belongs to customer 10 with 100 and account 2 to customer 20 with 50. Rules 1
        // to 3 make so submit occupy, undo release and audit use; rule 1 maps c and a on the
        // header, and rule 3 maps them under entry e.
        DB.update(DBRouteConst.DRP, "DELETE FROM T_OCDBD_REBATEACCOUNT; DELETE FROM T_OCCBA_ACCOUNTFLOW; DELETE FROM T_OCCBA_BALRULEFIELD;"
                + " INSERT INTO T_OCDBD_REBATEACCOUNT (FID,FCUSTOMER,FBALANCE,FAVAILABLEBALANCE) VALUES (1,10,100,100),(2,20,50,50);"
                + " MERGE INTO T_OCCBA_BALUPDATERULE VALUES (1,'so','submit','amountOccupy'),(2,'so','undo','amountRelease'),(3,'so','audit','useAmount');"
                + " INSERT INTO T_OCCBA_BALRULEFIELD VALUES (1,'so','customer','c'),(1,'so','amount','a'),(3,'e','customer','c'),(3,'e','amount','a')");
    }

    /**
     * Reads the ints as id and amount pairs: (1, 30, 2, 999) gives two records, both for bill 7
     * and operation submit.
     */
    private static List<AccountRecord> records(String updateType, int... idAmounts) {
        List<AccountRecord> records = new ArrayList<>();
        for (int i = 0; i < idAmounts.length; i += 2) {
            records.add(new AccountRecord(idAmounts[i], updateType, new BigDecimal(idAmounts[i + 1]), 7, "submit"));
        }
        return records;
    }

    private static String account(long id) {
        DynamicObject account = RebateCalculateHelper.query("SELECT * FROM T_OCDBD_REBATEACCOUNT WHERE FID=?", id).get(0);
        return account.get("balance") + "/" + account.get("occupyamount") + "/" + account.get("availablebalance");
    }

    private static DynamicObject bill(long customer, int amount) {
        DynamicObject bill = new DynamicObject("so");
        bill.set("id", 7L);
        bill.set("c", customer);
        bill.set("a", new BigDecimal(amount));
        return bill;
    }

    @Test
    public void singleTypeCalls() {
        // Each call forces its own type, so null types are fine. Starting at 100/0/100: occupy 30
        // gives 100/30/70, release 10 gives 100/20/80, payment 20 gives 80/0/80, use 50 gives
        // 30/0/30, and adjust 70 gives 100/0/100.
        pool.balanceOccupy(records(null, 1, 30));
        pool.releaseOccupy(records(null, 1, 10));
        pool.settlementPayment(records(null, 1, 20));
        pool.usebalance(records(null, 1, 50));
        pool.balanceAdjustment(records(null, 1, 70));
        assertEquals("100.00/0.00/100.00", account(1));
        // 500 exceeds the 100 available, so the result names account 1.
        assertTrue(pool.balanceOccupy(records(null, 1, 500)).getErrorMsg().contains("1"));
    }

    @Test
    public void updateRebateAccountPool() {
        List<AccountRecord> records = records("useAmountRelease", 2, 20);
        records.addAll(records("amountOccupy", 1, 30, 2, 999));
        assertThrows(KDBizException.class, () -> pool.updateRebateAccountPool(records));
        // Account 2 is expected at 70, not 90. The failed call above kept none of its records, and
        // useAmountRelease 20 raises balance and available by 20.
        pool.updateRebateAccountPool(records.subList(0, 2));
        assertEquals("70.00/0.00/70.00", account(2));
        assertEquals("资金池账户接口调用失败：入参不允许为空。", assertThrows(KDBizException.class, () -> pool.updateRebateAccountPool(null)).getMessage());
    }

    @Test
    public void batchUpdates() {
        List<AccountRecord> records = records("amountOccupy", 1, 30, 2, 999, 1, 0);
        assertEquals(200, pool.batchUpdateRebateAccount(records).get(1).getCode());
        assertThrows(KDBizException.class, () -> pool.batchUpdateRebateAccountList(records));
        // SysParamsUtil reads this property; it is cleared afterwards so the other cases run with
        // it off.
        System.setProperty("occ.enableBalModel", "true");
        assertEquals(200, pool.batchUpdateRebateAccountList(records).get(2).getCode());
        System.clearProperty("occ.enableBalModel");
        assertEquals("100.00/30.00/70.00", account(1));
        assertEquals("50.00/0.00/50.00", account(2));
    }

    @Test
    public void saleOrderAccountOccupy() {
        // Amounts are targets: 40 is occupied, then a target of 25 releases 15.
        pool.getSaleOrderAccountOccupyResult(records("amountOccupy", 1, 40));
        pool.getSaleOrderAccountOccupyResult(records("amountOccupy", 1, 25));
        assertEquals("100.00/25.00/75.00", account(1));
        // The release of 100 is capped at the 25 held.
        pool.getSaleOrderAccountOccupyResult(records("amountRelease", 1, 100));
        assertEquals("100.00/0.00/100.00", account(1));
    }

    @Test
    public void rebateAccounts() {
        // Rule 1 maps customer to c on the header, so c=10 finds account 1.
        assertEquals(1L, pool.getRebateAccounts(bill(10, 0), 1)[0].get("id"));
        assertEquals(1, pool.getRebateAccountsJson(bill(10, 0), 1).getJSONArray("data").size());
        // Rule 3 maps no fields on the so header, where RebateServiceHelper.queryRebateAccount
        // would throw; the service is expected to return null.
        assertNull(pool.getRebateAccounts(bill(10, 0), 3));
    }

    @Test
    public void updateAndRollback() {
        UpdateAccountServiceImpl update = new UpdateAccountServiceImpl();
        // Rules 1 and 3 both map c and a, which appear once after id.
        assertEquals("[id, c, a]", update.getSelectors("so").toString());
        DynamicObject[] bills = {bill(10, 30), bill(30, 5)};
        Map<String, Object> billData = update.queryBillData(bills, "submit");
        // The second bill's customer 30 has no account, so only that bill fails and rolls back;
        // the first keeps its occupy of 30.
        assertEquals(false, update.update(bills, billData).get(1).get("success"));
        assertEquals("100.00/30.00/70.00", account(1));
        // billIds joins the loaded map, which already holds operateKey submit. These are the two
        // keys BalanceServiceHelper.updateRollbackEx reads.
        billData.put("billIds", Arrays.asList(7L));
        update.updateRollbackEx(SerializationUtils.serializeToBase64(billData));
        assertEquals("100.00/0.00/100.00", account(1));
    }

    @Test
    public void balanceUpdate() {
        DynamicObject[] bills = {bill(10, 30)};
        // Submit occupies 30; undo releases what bill 7's flows hold, which returns the account to
        // 100/0/100.
        pool.balanceUpdate(bills, "submit", null);
        pool.balanceUpdate(bills, "undo", null);
        assertEquals("100.00/0.00/100.00", account(1));
        // Entry e gets two rows, so audit's rule 3 posts useAmount 10 and 15, 25 in all.
        bills[0].set("e", Arrays.asList(bill(10, 10), bill(10, 15)));
        pool.balanceUpdate(bills, "audit", null);
        assertEquals("75.00/0.00/75.00", account(1));
    }
}
