package kd.bos.dataentity.serialization;

import java.io.Serializable;
import java.util.Base64;

/** 平台替身：Java 序列化，编码为 Base64。 */
public class SerializationUtils {

    public static String serializeToBase64(Object object) {
        return Base64.getEncoder().encodeToString(org.apache.commons.lang3.SerializationUtils.serialize((Serializable) object));
    }

    public static Object deSerializeFromBase64(String base64) {
        return org.apache.commons.lang3.SerializationUtils.deserialize(Base64.getDecoder().decode(base64));
    }
}
