/*
 * Command naming, by id, the warehouse to delete.
 */
package com.yn.channel.warehouse.api.command;

import lombok.Data;

@Data
public class WarehouseRemoveCommand {
    private String id;
}
