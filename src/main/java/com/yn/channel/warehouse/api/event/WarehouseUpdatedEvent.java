/*
 * Event carrying a warehouse's new descriptive text.
 */
package com.yn.channel.warehouse.api.event;

import lombok.Data;

@Data
public class WarehouseUpdatedEvent {
    private String id;
    private String name;
    private String introduction;
    private String description;
    private String remark;
}
