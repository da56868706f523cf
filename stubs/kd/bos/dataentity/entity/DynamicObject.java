package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.HashMap;

import lombok.Getter;

/** 平台替身：数据实体。 */
public class DynamicObject implements Serializable {

    @Getter
    private final DataEntityType dataEntityType = new DataEntityType();
    private final HashMap<String, Object> values = new HashMap<>();

    public DynamicObject(String name) {
        dataEntityType.name = name;
    }

    public Object get(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    @Getter
    public static class DataEntityType implements Serializable {

        private String name;
    }
}
