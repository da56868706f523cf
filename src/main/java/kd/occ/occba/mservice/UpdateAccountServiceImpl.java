/*
 * Builds a BalanceServiceParam from a loosely typed parameter map and passes account balance
 * updates to BalanceServiceHelper. Exception rollback, bill-data queries and selector lookup are
 * likewise handed to that helper unchanged.
 */
package kd.occ.occba.mservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.occ.occba.business.helper.BalanceServiceHelper;
import kd.occ.occba.common.entity.BalanceServiceParam;
import kd.occ.occba.mservice.api.UpdateAccountService;

public class UpdateAccountServiceImpl implements UpdateAccountService {

    /**
     * 账户更新服务
     * @param bills 当前提交单据数据
     * @param params 查询条件参数
     * @return 更新账户结果
     */
    @Override
    public List<Map<String, Object>> update(DynamicObject[] bills, Map<String, Object> params) {
       List<Map<String, Object>> results = new ArrayList<>(0);
        // Null or empty bills return an empty list before params is read, so params may be null
        // only in this case.
        if ((bills == null) || (bills.length == 0)) {
            return results;
        }
        BalanceServiceParam balServiceParam = new BalanceServiceParam();
        // Each key is copied only when present, so an absent key leaves that property unset. The
        // casts are unchecked: a value of the wrong type fails here with a ClassCastException, or
        // later when the collection is used.
        if (params.containsKey("entityKey")) {
            balServiceParam.setEntityKey((String) params.get("entityKey"));
        }
        if (params.containsKey("operateKey")) {
            balServiceParam.setOperateKey((String) params.get("operateKey"));
        }
        balServiceParam.setBills(bills);
        if (params.containsKey("balUpdateRuleColl")) {
            List<DynamicObject> balUpdateRuleColl = (List<DynamicObject>)params.get("balUpdateRuleColl");
            balServiceParam.setBalUpdateRuleColl(balUpdateRuleColl);
        }
        if (params.containsKey("hasFieldMap")) {
            Map<Long, Map<String, Map<String,String>>> hasFieldMap = (Map<Long, Map<String, Map<String,String>>>)params.get("hasFieldMap");
            balServiceParam.setHasFieldMap(hasFieldMap);
        }
        if (params.containsKey("flowRecordMap")) {
            Map<String, List<DynamicObject>> flowRecordMap = (Map<String, List<DynamicObject>>)params.get("flowRecordMap");
            balServiceParam.setFlowRecordMap(flowRecordMap);
        }
        if (params.containsKey("balDimConfigLst")) {
            List<DynamicObject> balDimConfigLst = (List<DynamicObject>)params.get("balDimConfigLst");
            balServiceParam.setBalDimConfigLst(balDimConfigLst);
        }

        if (params.containsKey("billResultList")) {
            List<Map<String, Object>> billResultList = (List<Map<String, Object>>)params.get("billResultList");
            balServiceParam.setBillResultList(billResultList);
        }
        return BalanceServiceHelper.update(balServiceParam);
    }

    /**
     * 账户更新异常回滚服务
     * @param param 查询入参
     */
    @Override
    public void updateRollbackEx(String param) {
        // The argument is a Base64-serialized parameter map, deserialized back into a map before
        // the rollback runs.
        Map<String, Object> params = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(param);
        //账户更新回滚
        BalanceServiceHelper.updateRollbackEx(params);

    }

    /**
     * 查询服务
     * @param bills 当前提交单据数据
     * @param operateKey 操作key
     * @return 账户相关数据值
     */
    @Override
    public Map<String, Object> queryBillData(DynamicObject[] bills, String operateKey) {
        return BalanceServiceHelper.queryBillData(bills, operateKey);
    }


    /**
     * 获取当前单据取值字段
     *
     * @param entityKey entityKey
     * @return 取值字段合集
     */
    @Override
    public Set<String> getSelectors(String entityKey) {
        return BalanceServiceHelper.getSelectors(entityKey);
    }

}
