/*
 * Command naming the warehouse and the order whose reservation is cancelled.
 */
package com.yn.channel.warehouse.api.command;

import lombok.Data;

@Data
public class WarehouseReservationCancelCommand {
    private String id;
    private String orderId;
}
