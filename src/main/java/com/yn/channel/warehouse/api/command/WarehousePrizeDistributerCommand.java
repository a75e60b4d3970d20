/*
 * Command naming source and target warehouse ids and stock lines; the test sends it to the source.
 */
package com.yn.channel.warehouse.api.command;

import com.yn.channel.warehouse.api.value.Inventory;
import java.util.Set;
import lombok.Data;

@Data
public class WarehousePrizeDistributerCommand {
    private String sourceWarehouseId;
    private String targetWarehouseId;
    private Set<Inventory> inventories;
}
