/*
 * Command adding a set of stock lines to warehouse id; the test sets only id, type and lines.
 */
package com.yn.channel.warehouse.api.command;

import com.yn.channel.warehouse.api.value.Inventory;
import com.yn.channel.warehouse.api.value.TransferType;
import java.util.Set;
import lombok.Data;

@Data
public class WarehouseInputCommand {
    private String id;
    private TransferType type;
    private String bn;
    private String orderId;
    private String outputRecordId;
    private Set<Inventory> inventories;
}
