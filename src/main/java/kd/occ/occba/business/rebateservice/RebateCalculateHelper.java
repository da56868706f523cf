/*
 * Helpers shared by the account services: screening records, success results, accounts by id, and
 * query, which every read here uses to turn rows into DynamicObjects.
 */
package kd.occ.occba.business.rebateservice;

import java.sql.ResultSetMetaData;
import java.util.*;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.occ.ocbase.common.constants.DBRouteConst;
import kd.occ.ocbase.common.entity.*;
import org.apache.commons.lang3.StringUtils;

public class RebateCalculateHelper {

    /** 可计算的入参，其余记录失败 */
    public static List<AccountRecord> getCalculateAccountParams(List<AccountRecord> accountRecordList, List<ServiceResult> resultList, boolean isThrowException) {
        List<AccountRecord> satisfiedList = new ArrayList<>();
        if (accountRecordList == null) {
            return satisfiedList;
        }
        for (AccountRecord accountRecord : accountRecordList) {
            ServiceResult result = new ServiceResult(500, String.format("资金池账户%s的入参不完整。", accountRecord.getId()), accountRecord.getId());
            // A record passes with an id above zero, a non-zero amount (negative passes too) and a
            // non-empty type; bill id and operation key are not checked. A null list yields
            // nothing.
            if (accountRecord.getId() > 0 && accountRecord.getAmount() != null && accountRecord.getAmount().signum() != 0 && StringUtils.isNotEmpty(accountRecord.getUpdateType())) {
                satisfiedList.add(accountRecord);
            } else if (isThrowException) {
                throw new KDBizException(result.getErrorMsg());
            } else {
                resultList.add(result);
            }
        }
        return satisfiedList;
    }

    /** 每条记录成功 */
    public static void buildSuccessServiceResultList(List<AccountRecord> accountRecordList, List<ServiceResult> resultList) {
        accountRecordList.forEach(accountRecord -> resultList.add(new ServiceResult(200, null, accountRecord.getId())));
    }

    /** 记录的资金池账户 */
    public static Map<Long, DynamicObject> getQueryRebateAccountInfoMap(List<AccountRecord> accountRecordList) {
        // All ids bind to one array parameter for ANY(?), so one query serves the whole list;
        // unknown ids are simply absent.
        Object ids = accountRecordList.stream().map(AccountRecord::getId).toArray();
        return query("SELECT * FROM T_OCDBD_REBATEACCOUNT WHERE FID = ANY(?)", ids).stream().collect(Collectors.toMap(account -> (Long) account.get("id"), account -> account));
    }

    /** 查询数据行，字段为列名去掉F */
    public static List<DynamicObject> query(String sql, Object... params) {
        return DB.query(DBRouteConst.DRP, sql, params, rs -> {
            ResultSetMetaData meta = rs.getMetaData();
            List<DynamicObject> rows = new ArrayList<>();
            while (rs.next()) {
                // Each row takes the first column's table name and one field per column, named by
                // the label minus its first character, lowercased: FBALANCE is read as balance and
                // FID as id.
                DynamicObject row = new DynamicObject(meta.getTableName(1));
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.set(meta.getColumnLabel(i).substring(1).toLowerCase(), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        });
    }
}
