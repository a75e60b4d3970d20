/*
 * Event copying the distribute command's source, target and lines; the test reads it from the
 * source warehouse's stream.
 */
package com.yn.channel.warehouse.api.event;

import com.yn.channel.warehouse.api.value.Inventory;
import java.util.Set;
import lombok.Data;

@Data
public class WarehousePrizeDistributerEvent {
    private String sourceWarehouseId;
    private String targetWarehouseId;
    private Set<Inventory> inventories;
}
