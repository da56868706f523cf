package kd.bos.exception;

/** 平台替身：业务异常。 */
public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }
}
