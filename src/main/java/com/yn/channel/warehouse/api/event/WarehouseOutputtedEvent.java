/*
 * Event recording a stock output: the output command's fields plus warehouseName, created and
 * resultInventories; its lines are a Set, so two lines with the same barcode and quantity count
 * once.
 */
package com.yn.channel.warehouse.api.event;

import com.yn.channel.warehouse.api.value.Inventory;
import com.yn.channel.warehouse.api.value.TransferType;
import java.util.Date;
import java.util.Set;
import lombok.Data;

@Data
public class WarehouseOutputtedEvent {
    private String id;
    private TransferType type;
    private String bn;
    private String inputBn;
    private String inputRecordId;
    private String orderId;
    private String targetWarehouseId;
    private Set<Inventory> inventories;
    private String warehouseName;
    private Date created;
    private Set<Inventory> resultInventories;
}
