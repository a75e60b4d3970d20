/*
 * Command to make a warehouse with descriptive text and starting stock keyed by barcode; the test
 * leaves id unset.
 */
package com.yn.channel.warehouse.api.command;

import com.yn.channel.warehouse.api.value.Inventory;
import java.util.Map;
import lombok.Data;

@Data
public class WarehouseCreateCommand {
    private String id;
    private String name;
    private String introduction;
    private String description;
    private String remark;
    private Map<String, Inventory> inventories;
}
