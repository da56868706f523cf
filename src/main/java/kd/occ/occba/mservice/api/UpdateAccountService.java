/*
 * Contract for rule-driven updates: getSelectors and queryBillData prepare data for update, and
 * updateRollbackEx receives its parameters as one string.
 */
package kd.occ.occba.mservice.api;

import java.util.*;

import kd.bos.dataentity.entity.DynamicObject;

public interface UpdateAccountService {

    List<Map<String, Object>> update(DynamicObject[] bills, Map<String, Object> params);

    void updateRollbackEx(String param);

    Map<String, Object> queryBillData(DynamicObject[] bills, String operateKey);

    Set<String> getSelectors(String entityKey);
}
