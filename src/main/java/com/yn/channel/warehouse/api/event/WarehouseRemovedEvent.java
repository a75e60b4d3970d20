/*
 * Event recording that warehouse id was removed.
 */
package com.yn.channel.warehouse.api.event;

import lombok.Data;

@Data
public class WarehouseRemovedEvent {
    private String id;
}
