/*
 * Serializable stock line; Lombok equality covers both barcode and quantity, so sets compare both.
 */
package com.yn.channel.warehouse.api.value;

import java.io.Serializable;
import lombok.Data;

@Data
public class Inventory implements Serializable {
    private String barcode; //条码
    private Integer quantity; //数量
}
