/*
 * Event-sourced warehouse aggregate that keeps free stock per barcode and stock reserved per order
 * id. Command methods (create, update, remove, input, output, reserve, cancelReservation,
 * distribute) check the request against current state, build an event and apply it through
 * AggregateLifecycle. The @EventSourcingHandler methods are the only code here that changes the
 * stock maps, and they run both when an event is applied and when the aggregate is rebuilt from
 * the event store. Reserving takes units out of the inventories map at once, so a later sale
 * output or cancellation has to settle them against the reservation for the same order id.
 */
package com.yn.channel.warehouse.domain;

import com.alibaba.fastjson.JSON;
import com.yn.channel.common.base.BaseAggregate;
import com.yn.channel.common.util.MetaDataUtils;
import com.yn.channel.infrastructure.util.BeanUtils;
import com.yn.channel.warehouse.api.command.WarehouseCreateCommand;
import com.yn.channel.warehouse.api.command.WarehouseInputCommand;
import com.yn.channel.warehouse.api.command.WarehouseOutputCommand;
import com.yn.channel.warehouse.api.command.WarehousePrizeDistributerCommand;
import com.yn.channel.warehouse.api.command.WarehouseRemoveCommand;
import com.yn.channel.warehouse.api.command.WarehouseReservationCancelCommand;
import com.yn.channel.warehouse.api.command.WarehouseReserveCommand;
import com.yn.channel.warehouse.api.command.WarehouseUpdateCommand;
import com.yn.channel.warehouse.api.event.WarehouseCreatedEvent;
import com.yn.channel.warehouse.api.event.WarehouseInputtedEvent;
import com.yn.channel.warehouse.api.event.WarehouseOutputtedEvent;
import com.yn.channel.warehouse.api.event.WarehousePrizeDistributerEvent;
import com.yn.channel.warehouse.api.event.WarehouseRemovedEvent;
import com.yn.channel.warehouse.api.event.WarehouseReservationCancelEvent;
import com.yn.channel.warehouse.api.event.WarehouseReservedEvent;
import com.yn.channel.warehouse.api.event.WarehouseUpdatedEvent;
import com.yn.channel.warehouse.api.value.Inventory;
import com.yn.channel.warehouse.api.value.TransferType;
import com.yn.supplier.external.api.exception.YnacError;
import com.yn.supplier.external.api.exception.YnacErrorException;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;
import org.axonframework.commandhandling.model.AggregateIdentifier;
import org.axonframework.commandhandling.model.AggregateLifecycle;
import org.axonframework.common.IdentifierFactory;
import org.axonframework.eventsourcing.EventSourcingHandler;
import org.axonframework.messaging.MetaData;
import org.axonframework.spring.stereotype.Aggregate;

@Aggregate
@Data
public class Warehouse extends BaseAggregate{
    /**
     * Aggregate key used by the repository; the creating constructor fills it with a generated
     * identifier when the command leaves it null.
     */
    @AggregateIdentifier
    private String id; //仓库id
    private String name; //仓库名称
    private String introduction; //仓库介绍

    private String description; //仓库描述
    private String remark; //仓库备注
    /**
     * Value is the exact set of inventory lines from the reserve command; those units are already
     * subtracted from inventories, so the two maps together hold the full stock.
     */
    private Map<String, Set<Inventory>> reservedInventories; //缓存库存，key为订单id
    /**
     * Free stock keyed by barcode; every change handler below looks lines up by
     * Inventory.getBarcode().
     */
    private Map<String, Inventory> inventories; //当前库存

    /**
     * Created on first access so that reserve, output and cancel work even when the create or
     * update event left the field null.
     */
    public Map<String, Set<Inventory>> getReservedInventories() {
        if (reservedInventories == null) {
            setReservedInventories(new HashMap<>());
        }
        return reservedInventories;
    }

    public Warehouse(){}

    /**
     * Only way a new aggregate is started; the applied event runs on(WarehouseCreatedEvent)
     * immediately, which copies the command's fields into this instance.
     */
    public Warehouse(WarehouseCreateCommand command, MetaData metaData){
        if (null==command.getId()){
            command.setId(IdentifierFactory.getInstance().generateIdentifier());
        }
        WarehouseCreatedEvent event = new WarehouseCreatedEvent();
        BeanUtils.copyProperties(command,event);
        // Later handlers call get/put on inventories, so a null map from the command is replaced
        // with an empty one.
        if (event.getInventories() == null){
            event.setInventories(new HashMap<>());
        }
        event.setShopId(MetaDataUtils.getShopId(metaData));
        AggregateLifecycle.apply(event, metaData);
    }

    public void update(WarehouseUpdateCommand command, MetaData metaData) {
        WarehouseUpdatedEvent event = new WarehouseUpdatedEvent();
        BeanUtils.copyProperties(command, event);
        AggregateLifecycle.apply(event, metaData);
    }

    public void remove(WarehouseRemoveCommand command, MetaData metaData) {
        WarehouseRemovedEvent event = new WarehouseRemovedEvent();
        BeanUtils.copyProperties(command, event);
        AggregateLifecycle.apply(event, metaData);
    }
    /*入库*/
    public void input(WarehouseInputCommand command, MetaData metaData){
        // Computes the post-input quantity of each line up front so the event carries absolute
        // values and its handler only has to overwrite entries.
        WarehouseInputtedEvent event = new WarehouseInputtedEvent();
        event.setId(this.id);
        event.setWarehouseName(this.name);
        event.setCreated(new Date());
        event.setType(command.getType());
        // An empty batch number falls back to the current epoch milliseconds as text.
        event.setBn(
                StringUtils.isEmpty(command.getBn())?String.valueOf(System.currentTimeMillis()):command.getBn());
        event.setOrderId(command.getOrderId());
        event.setOutputRecordId(command.getOutputRecordId());
        event.setInventories(command.getInventories());
        HashSet<Inventory> results = new HashSet<>(command.getInventories().size());
        command.getInventories().forEach(changeInventory -> {
            // Example: stock A=5 and input A=3 gives a cloned line A=8; an unknown barcode B=2 is
            // stored as the command's own object with quantity 2.
            Inventory inventory = this.getInventories().get(changeInventory.getBarcode());
            if (inventory==null){
                results.add(changeInventory);
            } else {
                // Cloned so that the map entry held by the aggregate is not changed before the
                // event is applied.
                Inventory result = (Inventory)BeanUtils.deepClone(inventory);
                result.setQuantity(result.getQuantity() + changeInventory.getQuantity());
                results.add(result);
            }
        });
        event.setResultInventories(results);
        AggregateLifecycle.apply(event, metaData);
    }

    /*出库*/
    public void output(WarehouseOutputCommand command, MetaData metaData){

            WarehouseOutputtedEvent event = new WarehouseOutputtedEvent();
            event.setId(this.id);
            event.setWarehouseName(this.name);
            event.setCreated(new Date());
            event.setType(command.getType());
            event.setBn(
                    StringUtils.isEmpty(command.getBn())?String.valueOf(System.currentTimeMillis()):command.getBn());
            event.setInputBn(command.getInputBn());
            event.setInputRecordId(command.getInputRecordId());
            event.setOrderId(command.getOrderId());
            event.setTargetWarehouseId(command.getTargetWarehouseId());
            event.setInventories(command.getInventories());

            // Stays empty on the sale branch, because the sale handler settles stock from the
            // reservation instead of from result lines.
            HashSet<Inventory> results = new HashSet<>(command.getInventories().size());

            /*销售出库,计算库存是用预占库存计算*/

        if (TransferType.OUTPUT_BY_SALE.equals(event.getType()) && event.getOrderId()!=null){
            /*从预占库存中查询库存*/
            Set<Inventory> inventories = this.getReservedInventories().getOrDefault(event.getOrderId(), new HashSet<>());
            // Every shipped line must match a reserved line of the same barcode with at least that
            // quantity; free stock is not checked here. Example: reserved A=4 allows shipping A=3
            // but rejects A=5 with YNAC_203003.
            command.getInventories().forEach(changeInventory -> {
                Inventory target = inventories.stream().filter(inventory ->
                        inventory.getBarcode().equals(changeInventory.getBarcode())).findFirst().orElse(null);
                if (target==null || target.getQuantity()<changeInventory.getQuantity()){
                    throw new YnacErrorException(YnacError.YNAC_203003);
                }
            });

            /*自由库存计算*/
        }else {
            // Any other output type draws on free stock: each barcode must exist with enough
            // quantity, and the result is the current amount minus the requested one, e.g. A=10
            // minus 4 gives A=6.
            command.getInventories().forEach(changeInventory -> {
                Inventory inventory = this.getInventories().get(changeInventory.getBarcode());
                if (inventory==null || inventory.getQuantity() < changeInventory.getQuantity()){
                    throw new YnacErrorException(YnacError.YNAC_203003);
                } else {
                    Inventory result = (Inventory) BeanUtils.deepClone(inventory);
                    result.setQuantity(result.getQuantity()-changeInventory.getQuantity());
                    results.add(result);
                }
            });
        }
        event.setResultInventories(results);
        AggregateLifecycle.apply(event, metaData);
    }

    /**
     * Checks all requested lines for enough free stock first and only then refuses an order id
     * that already holds a reservation, so a short line reports YNAC_203003 even for a duplicate
     * order.
     */
    public void reserve(WarehouseReserveCommand command, MetaData metaData){
            WarehouseReservedEvent event = new WarehouseReservedEvent();
            HashSet<Inventory> results = new HashSet<>(command.getInventories().size());

            /*检查库存是否充足*/
            command.getInventories().forEach(i -> {
            Inventory inventory = this.getInventories().get(i.getBarcode());
            if (inventory == null ||inventory.getQuantity()<i.getQuantity()){
                throw new YnacErrorException(YnacError.YNAC_203003);
            } else {
                // Clones and subtracts to fill resultInventories; the reserve handler does not
                // read these and subtracts again from the live map.
                Inventory result = (Inventory) BeanUtils.deepClone(inventory);
                result.setQuantity(result.getQuantity()-i.getQuantity());
                results.add(result);
            }
            });

            event.setResultInventories(results);

            /*检查订单是否重复*/
            Set<Inventory> inventories = getReservedInventories().get(command.getOrderId());
            // An order id can hold only one reservation; reserving it again fails with YNAC_203004
            // until the reservation is sold out or cancelled.
            if (inventories!=null){
                throw new YnacErrorException(YnacError.YNAC_203004);
            }
            event.setId(this.id);
            event.setOrderId(command.getOrderId());
            event.setInventories(command.getInventories());

        AggregateLifecycle.apply(event, metaData);
    }

    public void cancelReservation(WarehouseReservationCancelCommand command, MetaData metaData) {
        WarehouseReservationCancelEvent event = new WarehouseReservationCancelEvent();
        // Reads the stored reservation rather than lines from the command, so the whole
        // reservation for the order is returned at once.
        Set<Inventory> inventories = this.getReservedInventories().get(command.getOrderId());
        /*检查订单是否存在*/
        if (inventories == null) {
            throw new YnacErrorException(YnacError.YNAC_203004);
        }
        HashSet<Inventory> results = new HashSet<>(inventories.size());
        /*计算最终的库存值*/
        inventories.forEach(i -> {
            Inventory inventory = this.getInventories().get(i.getBarcode());
            // Result is free stock plus the reserved amount, e.g. free A=6 with reserved A=4 gives
            // A=10.
            Inventory result = (Inventory) BeanUtils.deepClone(inventory);
            result.setQuantity(result.getQuantity() + i.getQuantity());
            results.add(result);
        });
        event.setResultInventories(results);
        event.setId(this.id);
        event.setOrderId(command.getOrderId());

        AggregateLifecycle.apply(event,metaData);
    }

    /*直接转储(发货仓库)*/
    public void distribute(WarehousePrizeDistributerCommand command, MetaData metaData){
        // Copies the command into the event unchanged; none of this class's sourcing handlers take
        // WarehousePrizeDistributerEvent, so the aggregate's fields stay as they were.
        WarehousePrizeDistributerEvent event = new WarehousePrizeDistributerEvent();
        BeanUtils.copyProperties(command,event);
        AggregateLifecycle.apply(event,metaData);
    }

    /**
     * Fills the aggregate from the created event, then hands the metadata to applyDataFromMetaData
     * from BaseAggregate.
     */
    @EventSourcingHandler
    public void on(WarehouseCreatedEvent event,MetaData metaData){
        BeanUtils.copyProperties(event, this);
        applyDataFromMetaData(metaData);
        if (reservedInventories==null){
            reservedInventories = new HashMap<>();
        }
    }

    @EventSourcingHandler
    public void on(WarehouseUpdatedEvent event,MetaData metaData){
        // Copies every matching event property onto the aggregate, then makes sure the reservation
        // map is usable again.
        BeanUtils.copyProperties(event, this);
        if (reservedInventories==null){
            reservedInventories = new HashMap<>();
        }
    }

    @EventSourcingHandler
    public void on(WarehouseRemovedEvent event,MetaData metaData){
        // After this Axon treats the aggregate as deleted, so it can no longer be loaded for later
        // commands.
        AggregateLifecycle.markDeleted();
    }

    @EventSourcingHandler
    public void on(WarehouseInputtedEvent event,MetaData metaData){
        // Result lines hold absolute quantities, so each one replaces the map entry for its
        // barcode.
        event.getResultInventories().forEach(inventory -> {
            this.getInventories().put(inventory.getBarcode(), inventory);
        });
    }

    /**
     * Sale output consumes the whole reservation for the order. Free stock was already reduced
     * when it was reserved, so reserved units that are not shipped go back to free stock.
     */
    @EventSourcingHandler
    public void on(WarehouseOutputtedEvent event, MetaData metaData){
        /*销售出库，将预占库存去除*/
        if (TransferType.OUTPUT_BY_SALE.equals(event.getType()) && event.getOrderId() !=null){
            // Example: free A=6 and reserved A=4 (free was 10 before reserving) with A=3 shipped
            // gives 6 + 4 - 3 = 7; a reserved barcode missing from the shipment counts as 0
            // shipped and all of it goes back.
            for (Inventory reserved : this.getReservedInventories().getOrDefault(event.getOrderId(), new HashSet<>())) {
                int shipped = event.getInventories().stream().filter(i -> i.getBarcode().equals(reserved.getBarcode()))
                        .mapToInt(Inventory::getQuantity).findFirst().orElse(0);
                Inventory inventory = this.getInventories().get(reserved.getBarcode());
                inventory.setQuantity(inventory.getQuantity() + reserved.getQuantity() - shipped);
            }
            // Dropping the entry lets the same order id be reserved again.
            this.getReservedInventories().remove(event.getOrderId());
        /*其他出库，将result的自由库存替换原自由库存*/
        } else {
            event.getResultInventories().forEach(inventory -> {
                this.getInventories().put(inventory.getBarcode(), inventory);
            });
        }
    }

    /**
     * Stores the reservation and subtracts it from free stock; the change is made in place on the
     * Inventory objects held in inventories.
     */
    @EventSourcingHandler
    public void on(WarehouseReservedEvent event,MetaData metaData){
        /*加入缓存库*/
        this.getReservedInventories().put(event.getOrderId(),event.getInventories());
        /*计算剩余库存*/
        for (Inventory changeInventory : event.getInventories()) {
            // Barcodes are expected to exist, since reserve() already rejected unknown ones.
            Inventory inventory = this.getInventories().get(changeInventory.getBarcode());
            inventory.setQuantity(inventory.getQuantity() - changeInventory.getQuantity());
        }
    }

    @EventSourcingHandler
    public void on(WarehouseReservationCancelEvent event,MetaData metaData){
        System.out.println("进入预占库存");
        // Adds each reserved quantity back to the matching free-stock entry in place, then drops
        // the reservation so the order id can be reserved again.
        Set<Inventory> inventories = this.getReservedInventories().get(event.getOrderId());
        for (Inventory changeInventory : inventories) {
            System.out.println("changeInventory:"+JSON.toJSONString(changeInventory));
            Inventory inventory = this.getInventories().get(changeInventory.getBarcode());
            inventory.setQuantity(inventory.getQuantity()+changeInventory.getQuantity());
        }
        this.getReservedInventories().remove(event.getOrderId());
    }




}
