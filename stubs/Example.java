import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.occ.ocbase.common.constants.DBRouteConst;
import kd.occ.ocbase.common.entity.AccountRecord;
import kd.occ.occba.mservice.RebateAccountPoolServiceImpl;

/** 平台替身：示例，像平台一样调用服务。 */
public class Example {

    public static void main(String[] args) {
        DB.update(DBRouteConst.DRP, "INSERT INTO T_OCDBD_REBATEACCOUNT (FID,FNUMBER,FCUSTOMER,FBALANCE,FAVAILABLEBALANCE) VALUES"
                + " (1,'A1',10,100,100),(2,'A2',10,50,50); INSERT INTO T_OCCBA_BALRULEFIELD VALUES (1,'saleorder','customer','customer')");
        RebateAccountPoolServiceImpl service = new RebateAccountPoolServiceImpl();
        System.out.println(JSON.toJSONString(service.batchUpdateRebateAccount(Arrays.asList(
                new AccountRecord(1, "amountOccupy", new BigDecimal(30), 7, "submit"), new AccountRecord(2, "amountOccupy", new BigDecimal(80), 7, "submit")))));
        DynamicObject bill = new DynamicObject("saleorder");
        bill.set("customer", 10L);
        System.out.println(service.getRebateAccountsJson(bill, 1));
    }
}
