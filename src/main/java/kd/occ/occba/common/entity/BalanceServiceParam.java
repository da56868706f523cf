/*
 * Mutable holder for one update run. The first six fields take the values queryBillData loads
 * under the same names; billResultList, if set, receives update's per-bill results.
 */
package kd.occ.occba.common.entity;

import java.util.*;

import kd.bos.dataentity.entity.DynamicObject;
import lombok.Data;

@Data
public class BalanceServiceParam {

    private String entityKey;
    private String operateKey;
    private DynamicObject[] bills;
    private List<DynamicObject> balUpdateRuleColl;
    private Map<Long, Map<String, Map<String, String>>> hasFieldMap;
    private Map<String, List<DynamicObject>> flowRecordMap;
    private List<DynamicObject> balDimConfigLst;
    private List<Map<String, Object>> billResultList;
}
