/*
 * Immutable input for one account change; the bill id and operation key are copied into the flow
 * row it produces.
 */
package kd.occ.ocbase.common.entity;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.*;

@Getter
@AllArgsConstructor
public class AccountRecord implements Serializable {

    private final long id;
    private final String updateType;
    private final BigDecimal amount;
    private final long billId;
    private final String operateKey;
}
