/*
 * Command replacing a warehouse's descriptive text; it carries no stock and no shop.
 */
package com.yn.channel.warehouse.api.command;

import lombok.Data;

@Data
public class WarehouseUpdateCommand {
    private String id;
    private String name;
    private String introduction;
    private String description;
    private String remark;
}
