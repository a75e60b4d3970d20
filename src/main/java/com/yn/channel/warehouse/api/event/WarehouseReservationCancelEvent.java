/*
 * Event recording that orderId's reservation in warehouse id was cancelled, with
 * resultInventories.
 */
package com.yn.channel.warehouse.api.event;

import com.yn.channel.warehouse.api.value.Inventory;
import java.util.Set;
import lombok.Data;

@Data
public class WarehouseReservationCancelEvent {
    private String id;
    private String orderId;
    private Set<Inventory> resultInventories;
}
