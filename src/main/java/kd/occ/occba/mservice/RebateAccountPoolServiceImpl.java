/*
 * Exposes rebate and fund-pool account operations as a service. Single-type calls pass straight to
 * RebateAccountPoolHelper. A mixed list is split by update type and dispatched inside one
 * transaction. The batch path validates records, takes distributed locks, row-locks the accounts
 * in ID order and computes results inside a transaction, releasing the locks only after that
 * transaction has ended. When the new balance model system parameter is on, batch calls skip all
 * of this and report success. Account queries return either raw DynamicObjects or a JSON envelope
 * carrying a code field.
 */
package kd.occ.occba.mservice;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.occ.ocbase.common.constants.DBRouteConst;
import kd.occ.ocbase.common.entity.AccountRecord;
import kd.occ.ocbase.common.entity.ServiceResult;
import kd.occ.ocbase.common.enums.AccountUpdateTypeEnum;
import kd.occ.ocbase.common.util.CollectionUtil;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.occba.business.helper.RebateAccountHelper;
import kd.occ.occba.business.rebate.RebateAccountPoolHelper;
import kd.occ.occba.business.rebateservice.RebateAccountServiceHelper;
import kd.occ.occba.business.rebateservice.RebateCalculateHelper;
import kd.occ.occba.business.rebateservice.RebateServiceHelper;
import kd.occ.occba.mservice.api.RebateAccountPoolService;

public class RebateAccountPoolServiceImpl implements RebateAccountPoolService {

    /**
     * Shared by the transactional and query methods to record failures before they rethrow or
     * return a fallback value.
     */
    private static Log logger = LogFactory.getLog(RebateAccountPoolServiceImpl.class);
    /**
     * 资金池账户使用
     *
     * @param accountRecordList accountRecordList
     * @return ServiceResult
     */
    @Deprecated
    @Override
    public ServiceResult usebalance(List<AccountRecord> accountRecordList) {
        return RebateAccountPoolHelper.useBalance(accountRecordList);
    }

    /**
     * 资金池账户调整
     *
     * @param accountRecordList accountRecordList
     * @return ServiceResult
     */
    @Deprecated
    @Override
    public ServiceResult balanceAdjustment(List<AccountRecord> accountRecordList) {
        return RebateAccountPoolHelper.balanceAdjustment(accountRecordList);
    }

    /**
     * 资金池账户占用
     *
     * @param accountRecordList accountRecordList
     * @return ServiceResult
     */
    @Deprecated
    @Override
    public ServiceResult balanceOccupy(List<AccountRecord> accountRecordList) {
        return RebateAccountPoolHelper.balanceOccupy(accountRecordList);
    }

    /**
     * 资金池账户占用释放
     *
     * @param accountRecordList accountRecordList
     * @return ServiceResult
     */
    @Deprecated
    @Override
    public ServiceResult releaseOccupy(List<AccountRecord> accountRecordList) {
        return RebateAccountPoolHelper.releaseOccupy(accountRecordList);
    }

    /**
     * 资金池账户占用付款
     *
     * @param accountRecordList accountRecordList
     * @return ServiceResult
     */
    @Deprecated
    @Override
    public ServiceResult settlementPayment(List<AccountRecord> accountRecordList) {
        return RebateAccountPoolHelper.settlementPayment(accountRecordList);
    }

    /**
     * 操作资金池账户
     *
     * @param accountRecordList accountRecordList
     */
    @Deprecated
    @Override
    public void updateRebateAccountPool(List<AccountRecord> accountRecordList) {
        // The fully qualified class name plus method name, used as the transaction's tag.
        String strMethodHead = getMethodTag("updateRebateAccountPool");
        try (TXHandle h = TX.required(strMethodHead)) {
            try {
                updateRebateAccountPoolByType(accountRecordList);
            } catch (Exception ex) {
                // Marking rollback before rethrowing undoes the groups already applied in this
                // call when a later group fails. Only the message survives in the KDBizException,
                // so the full exception is logged here first.
                h.markRollback();
                logger.error(ex);
                throw new KDBizException(ex.getMessage());
            }
        }
    }

    /**
     * 根据账户更新类型更新账户金额
     *
     * @param accountRecordList accountRecordList
     */
    @Deprecated
    private void updateRebateAccountPoolByType(List<AccountRecord> accountRecordList) {
        // A null or empty list is rejected with a localized message before any grouping or
        // dispatch happens.
        if (CollectionUtils.isEmpty(accountRecordList)) {
            throw new KDBizException(ResManager.loadKDString("资金池账户接口调用失败：入参不允许为空。", "RebateAccountPoolServiceImpl_0", "occ-occba-mservice", new Object[0]));
        }
        //按操作类型分组
        Map<String, List<AccountRecord>> groupMap = accountRecordList.stream().collect(Collectors.groupingBy(AccountRecord::getUpdateType));
        // groupingBy throws on a record whose update type is null. The order in which types are
        // processed is not guaranteed to follow the input order. The first result whose code is
        // not 200 throws, which stops the remaining groups and triggers the caller's rollback.
        for (Map.Entry<String, List<AccountRecord>> group : groupMap.entrySet()) {
            ServiceResult serviceResult = getRebateAccountPoolResult(group.getValue(), group.getKey());
            if (serviceResult.getCode() != 200) {
                throw new KDBizException(serviceResult.getErrorMsg());
            }
        }

    }

    private String getMethodTag(String strMethodName) {
        return String.format("%s.%s", RebateAccountPoolServiceImpl.class.getName(), strMethodName);
    }

    /**
     * 根据账户更新类型选择对应方法
     *
     * @param accountRecordList  accountRecordList
     * @param accountUpdateType accountUpdateType
     * @return ServiceResult
     */
    @Deprecated
    private ServiceResult getRebateAccountPoolResult(List<AccountRecord> accountRecordList, String accountUpdateType) {
        // Matching ignores case. A type string that matches none of the five checked values,
        // including an unknown one, falls through to settlementPayment.
        if (AccountUpdateTypeEnum.balanceAdjust.getValue().equalsIgnoreCase(accountUpdateType)) {
            return RebateAccountPoolHelper.balanceAdjustment(accountRecordList);
        } else if (AccountUpdateTypeEnum.amountOccupy.getValue().equalsIgnoreCase(accountUpdateType)) {
            return RebateAccountPoolHelper.balanceOccupy(accountRecordList);
        } else if (AccountUpdateTypeEnum.amountRelease.getValue().equalsIgnoreCase(accountUpdateType)) {
            return RebateAccountPoolHelper.releaseOccupy(accountRecordList);
        } else if (AccountUpdateTypeEnum.useAmount.getValue().equalsIgnoreCase(accountUpdateType)) {
            return RebateAccountPoolHelper.useBalance(accountRecordList);
        } else if (AccountUpdateTypeEnum.useAmountRelease.getValue().equalsIgnoreCase(accountUpdateType)) {
            return RebateAccountPoolHelper.useBalanceRelease(accountRecordList);
        }
        return RebateAccountPoolHelper.settlementPayment(accountRecordList);
    }

    /**
     * 批量返利账户占用和释放
     *
     * @param accountRecordList accountRecordList
     * @return List<ServiceResult>
     */
    @Override
    public List<ServiceResult> batchUpdateRebateAccount(List<AccountRecord> accountRecordList) {
        // With false, validation and calculation failures come back as per-record results instead
        // of being thrown.
        return batchCalculateRebateAccounts(accountRecordList, false);
    }

    /**
     * 批量返利账户占用和释放
     *
     * @param accountRecordList accountRecordList
     * @return List<ServiceResult>
     */
    @Override
    public List<ServiceResult> batchUpdateRebateAccountList(List<AccountRecord> accountRecordList) {
        // With true, validation and calculation failures are thrown, so the surrounding
        // transaction rolls back.
        return batchCalculateRebateAccounts(accountRecordList, true);
    }

    /**
     * Validation adds an error result to cResultList for each rejected record and returns the
     * accepted ones. Distributed locks are created for the accepted records before the transaction
     * opens. Inside it, the accounts are queried and row-locked, then calculated. The returned
     * list therefore holds the validation errors first, followed by the calculated results.
     */
    private List<ServiceResult> batchCalculateRebateAccounts(List<AccountRecord> accountRecordList, boolean isThrowException) {
        //如果启动了新模型，默认响应成功
        if (SysParamsUtil.isEnableBalModel()) {
            // No validation, locking or database work happens in this case; every input record
            // gets a success result.
            return buildSuccessServiceResults(accountRecordList);
        }
        // A null list yields capacity 0 rather than a NullPointerException.
        int capacity = CollectionUtil.isNull(accountRecordList) ? 0 : accountRecordList.size();
        List<ServiceResult> cResultList = new ArrayList<>(capacity);
        //如果入参校验失败返回错误
        List<AccountRecord> satisfiedParamList = RebateCalculateHelper.getCalculateAccountParams(accountRecordList, cResultList, isThrowException);
        //创建账户的锁
        List<DLock> dLockList = RebateServiceHelper.batchCreateDLockList(satisfiedParamList);
        // try-with-resources closes the transaction, whether it commits or rolls back, before the
        // finally block runs. The distributed locks are therefore held until the account changes
        // are final.
        try (TXHandle h = TX.required()) {
            try {
                //账户的占用、释放、资金池的使用、使用释放在事务中批量锁和分组处理，支持定时任务使用
                batchLockRebateAccounts(satisfiedParamList);
                cResultList.addAll(RebateServiceHelper.getCalculateResults(satisfiedParamList, isThrowException));
                return cResultList;
            } catch (Exception ex) {
                // The original exception is rethrown unwrapped, unlike updateRebateAccountPool,
                // which converts it to a KDBizException.
                h.markRollback();
                throw ex;
            }
        } finally {
            //释放账户加的锁
            RebateServiceHelper.batchReleaseDLockList(dLockList);
        }
    }

    /**
     * A null list gives an empty result. Otherwise the helper fills a list presized to the record
     * count.
     */
    private List<ServiceResult> buildSuccessServiceResults(List<AccountRecord> accountRecordList) {
        if (CollectionUtil.isNull(accountRecordList)) {
            return new ArrayList<>(0);
        }
        List<ServiceResult> serviceResultList = new ArrayList<>(accountRecordList.size());
        //构建成功服务结果
        RebateCalculateHelper.buildSuccessServiceResultList(accountRecordList, serviceResultList);
        return serviceResultList;
    }

    /**
     * The account query must run before the row-lock update, and both run inside the caller's
     * transaction, so the locks last until it ends.
     */
    private void batchLockRebateAccounts(List<AccountRecord> satisfiedParamList) {
        //查询账户信息
        RebateCalculateHelper.getQueryRebateAccountInfoMap(satisfiedParamList);
        //批量更新账户上，数据库加锁
        batchUpdateRebateAccounts(satisfiedParamList);
    }

    /**
     * Sorts the caller's list in place by ascending ID, so concurrent batches lock rows in the
     * same order. For example, IDs 30, 10, 20 are locked as 10, 20, 30. The later calculation step
     * also sees the records in this sorted order.
     */
    private void batchUpdateRebateAccounts(List<AccountRecord> satisfiedParamList) {
        //账户按ID排序
        satisfiedParamList.sort(new Comparator<AccountRecord>() {
            @Override
            public int compare(AccountRecord o1, AccountRecord o2) {
                if (o1.getId() > o2.getId()) {
                    return 1;
                } else if (o1.getId() == o2.getId()) {
                    return 0;
                }
                return -1;
            }
        });
        StringBuilder updateSqlBuilder = new StringBuilder();
        // Adding 0 leaves the balance unchanged but makes the database take a write lock on each
        // matched account row, held until the transaction ends.
        updateSqlBuilder.append("UPDATE T_OCDBD_REBATEACCOUNT SET FBALANCE=FBALANCE+0 WHERE FID=?");
        List<Object[]> paramsList = new ArrayList<>(100);
        for (AccountRecord accountRecord : satisfiedParamList) {
            // Records whose ID is zero or negative get no row lock.
            if (accountRecord.getId() > 0) {
                paramsList.add(new Object[]{accountRecord.getId()});
            }
        }
        // When no record has a positive ID, the batch statement is skipped entirely.
        if (CollectionUtil.isNotNull(paramsList)) {
            //数据库加数据库行锁
            DB.executeBatch(DBRouteConst.DRP, updateSqlBuilder.toString(), paramsList);
        }
    }

    /**
     * 获取返利账户结果
     *
     * @param accountRecordList accountRecordList
     * @return List<ServiceResult>
     */
    @Deprecated
    private List<ServiceResult> getUpdateRebateAccountServiceResult(List<AccountRecord> accountRecordList, boolean isThrowException) {
        // Unlike the batch path, this runs in a new, independent transaction and calculates one
        // update-type group at a time. An inner failure is marked for rollback, logged and
        // wrapped. The outer catch then wraps whatever reaches it into a KDBizException again.
        int capacity = CollectionUtil.isNull(accountRecordList) ? 0 : accountRecordList.size();
        List<ServiceResult> cResultList = new ArrayList<>(capacity);
        //如果入参校验失败返回错误
        List<AccountRecord> satisfiedAccountList = RebateCalculateHelper.getCalculateAccountParams(accountRecordList, cResultList, isThrowException);
        //获取分布式锁
        List<DLock> dLockList = RebateServiceHelper.batchCreateDLockList(satisfiedAccountList);
        TXHandle tx = null;
        try {
            //开启新事务
            tx = TX.requiresNew();
            try {
                //按账户更新类型分组
                Map<String, List<AccountRecord>> groupMap = satisfiedAccountList.stream().collect(Collectors.groupingBy(AccountRecord::getUpdateType));
                for (Map.Entry<String, List<AccountRecord>> group : groupMap.entrySet()) {
                    //根据账户更新类型计算结果
                    List<ServiceResult> result = RebateServiceHelper.getCalculateResults(group.getValue(), getAccountUpdateTypeEnum(group.getKey()), isThrowException);
                    if (CollectionUtil.isNotNull(result)) {
                        cResultList.addAll(result);
                    }
                }
            } catch (Exception ex) {
                tx.markRollback();
                logger.error(ex);
                throw new KDBizException(ex.getMessage());
            }
        } catch (Exception ex) {
            throw new KDBizException(ex.getMessage());
        } finally {
            //提交事务
            if (tx != null) {
                // The transaction is closed before the distributed locks are released. If
                // TX.requiresNew itself failed, tx stays null and only the locks are released.
                tx.close();
            }
            RebateServiceHelper.batchReleaseDLockList(dLockList);
        }
        return cResultList;
    }

    /**
     * Uses the same case-insensitive mapping as getRebateAccountPoolResult. Any unmatched string
     * becomes settlementPayment.
     */
    private AccountUpdateTypeEnum getAccountUpdateTypeEnum(String accountUpdateType) {
        if (AccountUpdateTypeEnum.balanceAdjust.getValue().equalsIgnoreCase(accountUpdateType)) {
            return AccountUpdateTypeEnum.balanceAdjust;
        } else if (AccountUpdateTypeEnum.amountOccupy.getValue().equalsIgnoreCase(accountUpdateType)) {
            return AccountUpdateTypeEnum.amountOccupy;
        } else if (AccountUpdateTypeEnum.amountRelease.getValue().equalsIgnoreCase(accountUpdateType)) {
            return AccountUpdateTypeEnum.amountRelease;
        } else if (AccountUpdateTypeEnum.useAmount.getValue().equalsIgnoreCase(accountUpdateType)) {
            return AccountUpdateTypeEnum.useAmount;
        } else if (AccountUpdateTypeEnum.useAmountRelease.getValue().equalsIgnoreCase(accountUpdateType)) {
            return AccountUpdateTypeEnum.useAmountRelease;
        }
        return AccountUpdateTypeEnum.settlementPayment;
    }

    /**
     * 锁定和解锁订单返利账户，并支持分步调用
     *
     * @param accountRecordList accountRecordList
     * @return List<ServiceResult>
     */
    @Override
    public List<ServiceResult> getSaleOrderAccountOccupyResult(List<AccountRecord> accountRecordList) {
        return RebateAccountHelper.getSaleOrderAccountOccupyResult(accountRecordList);
    }

    /**
     * 查询资金池账户
     *
     * @param bill 单据
     * @param balRuleId 规则ID
     * @return 资金池账户，查询异常时为null
     */
    @Override
    public DynamicObject[] getRebateAccounts(DynamicObject bill, long balRuleId) {
        // Any query exception is logged and turned into a null return, so callers must handle null
        // as the failure signal.
        try {
            return RebateServiceHelper.queryRebateAccount(bill, balRuleId);
        } catch (Exception ex) {
            logger.error(String.format("查询资金池账户信息方法:getRebateAccounts,查询异常，原因：%s", ex.getMessage()));
            return null;
        }
    }

    /**
     * 查询资金池账户
     *
     * @param bill 单据
     * @param balRuleId 规则ID
     * @return 资金池账户JSON
     */
    @Override
    public JSONObject getRebateAccountsJson(DynamicObject bill, long balRuleId) {
        // The envelope holds code "success" with a data array, or code "fail" with errorMsg. A
        // null or empty query result still gives "success" with an empty array.
        JSONObject data = new JSONObject();
        try {
            DynamicObject[] rebateAccounts = RebateServiceHelper.queryRebateAccount(bill, balRuleId);
            JSONArray jsonArray = new JSONArray(0);
            data.put("code","success");
            if (rebateAccounts != null && rebateAccounts.length > 0) {
                for (DynamicObject rebateAccount : rebateAccounts) {
                    JSONObject account = new JSONObject();
                    // Only the fields copied here appear in the JSON; any other account field is
                    // left out.
                    account.put("id", rebateAccount.get("id"));
                    account.put("number", rebateAccount.get("number"));
                    account.put("org", rebateAccount.get("org"));
                    account.put("customer", rebateAccount.get("customer"));
                    account.put("channel", rebateAccount.get("channel"));
                    account.put("receivechannel", rebateAccount.get("receivechannel"));
                    account.put("type", rebateAccount.get("type"));
                    account.put("accounttype", rebateAccount.get("accounttype"));
                    account.put("setcurrency", rebateAccount.get("setcurrency"));
                    account.put("occupyamount", rebateAccount.get("occupyamount"));
                    account.put("balance", rebateAccount.get("balance"));
                    account.put("availablebalance", rebateAccount.get("availablebalance"));
                    account.put("productline", rebateAccount.get("productline"));
                    jsonArray.add(account);
                }
            }
            data.put("data", jsonArray);
            return data;
        } catch (Exception ex) {
            logger.error(String.format("查询资金池账户信息方法:getRebateAccounts,查询异常，原因：%s", ex.getMessage()));
            data.put("code","fail");
            data.put("errorMsg",ex.getMessage());
            return data;
        }
    }

    @Override
    public List<Map<String, Object>> balanceUpdate(DynamicObject[] bills, String operateKey, Map<String, Object> params) {

        // Passes straight through with no transaction or locking at this level.
        return RebateAccountServiceHelper.balanceUpdate(bills, operateKey, params);
    }
}
