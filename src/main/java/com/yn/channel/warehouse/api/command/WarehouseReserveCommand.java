/*
 * Command holding stock lines in warehouse id for one order; the test expects one reservation per
 * order.
 */
package com.yn.channel.warehouse.api.command;

import com.yn.channel.warehouse.api.value.Inventory;
import java.util.Set;
import lombok.Data;

@Data
public class WarehouseReserveCommand {
    private String id;
    private String orderId;
    private Set<Inventory> inventories;
}
