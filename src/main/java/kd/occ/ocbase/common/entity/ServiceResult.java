/*
 * Call result: code 200 or 500 in these helpers, failure text, and an account id or null as data.
 */
package kd.occ.ocbase.common.entity;

import java.io.Serializable;

import lombok.*;

@Getter
@AllArgsConstructor
public class ServiceResult implements Serializable {

    private final int code;
    private final String errorMsg;
    private final Object data;
}
