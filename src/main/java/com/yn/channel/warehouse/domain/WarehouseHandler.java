/*
 * Routes each Warehouse command to the aggregate through the event-sourced repository. Creation
 * goes through repository.newInstance with the aggregate's constructor and returns the new
 * identifier as a string. Every other handler loads the aggregate, calls checkAuthorization from
 * BaseCommandHandler with the command's metadata, and only then runs the matching aggregate method
 * inside execute, so an exception from either step stops the command before its event is applied.
 */
package com.yn.channel.warehouse.domain;

import com.yn.channel.common.base.BaseCommandHandler;
import com.yn.channel.warehouse.api.command.WarehouseCreateCommand;
import com.yn.channel.warehouse.api.command.WarehouseInputCommand;
import com.yn.channel.warehouse.api.command.WarehouseOutputCommand;
import com.yn.channel.warehouse.api.command.WarehousePrizeDistributerCommand;
import com.yn.channel.warehouse.api.command.WarehouseRemoveCommand;
import com.yn.channel.warehouse.api.command.WarehouseReservationCancelCommand;
import com.yn.channel.warehouse.api.command.WarehouseReserveCommand;
import com.yn.channel.warehouse.api.command.WarehouseUpdateCommand;

import org.axonframework.commandhandling.CommandHandler;
import org.axonframework.commandhandling.model.Aggregate;
import org.axonframework.commandhandling.model.Repository;
import org.axonframework.messaging.MetaData;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class WarehouseHandler extends BaseCommandHandler{

    @Autowired
    private Repository<Warehouse> repository;

    @CommandHandler
    public String handle(WarehouseCreateCommand command, MetaData metaData) throws Exception{
        // Returns the id that the constructor took from the command or generated.
        return repository.newInstance(()->new Warehouse(command, metaData)).identifierAsString();
    }

    @CommandHandler
    public void handle(WarehouseUpdateCommand command, MetaData metaData) {
        // Loaded by the command's id; loading a removed warehouse fails before any check runs.
        Aggregate<Warehouse> target = repository.load(command.getId());
        checkAuthorization(target, metaData);
        target.execute(aggregate->aggregate.update(command, metaData));
    }

    @CommandHandler
    public void handle(WarehouseRemoveCommand command, MetaData metaData) {
        Aggregate<Warehouse> target = repository.load(command.getId());
        checkAuthorization(target, metaData);
        target.execute(aggregate->aggregate.remove(command, metaData));
    }

    /*入库*/
    @CommandHandler
    public void handle(WarehouseInputCommand command,MetaData metadata){
        Aggregate<Warehouse> target = repository.load(command.getId());
        // Authorization runs before input, so a refused caller causes no stock change.
        checkAuthorization(target,metadata);
        target.execute(aggregate -> aggregate.input(command, metadata));
    }

    /*出库*/
    @CommandHandler
    public void handle(WarehouseOutputCommand command, MetaData metadata){
        Aggregate<Warehouse> target = repository.load(command.getId());
        checkAuthorization(target,metadata);
        // Sale outputs are checked against the order's reservation inside output(); other types
        // against free stock.
        target.execute(aggregate -> aggregate.output(command, metadata));
    }

    /*库存预占*/
    @CommandHandler
    public void handle(WarehouseReserveCommand command,MetaData metadata){
        Aggregate<Warehouse> target = repository.load(command.getId());
        checkAuthorization(target,metadata);
        // Stock and duplicate-order checks happen inside reserve(), after authorization.
        target.execute(aggregate -> aggregate.reserve(command, metadata));
    }

    /*取消库存预占*/
    @CommandHandler
    public void handle(WarehouseReservationCancelCommand command,MetaData metadata){
        Aggregate<Warehouse> target = repository.load(command.getId());
        checkAuthorization(target,metadata);
        // Fails inside cancelReservation() with YNAC_203004 when the order id holds no
        // reservation.
        target.execute(aggregate -> aggregate.cancelReservation(command, metadata));
    }

    /*直接转储(发货)*/
    @CommandHandler
    public void handle(WarehousePrizeDistributerCommand command,MetaData metadata){
        // Unlike the other handlers, the target is found by the source warehouse id, not by an id
        // field.
        Aggregate<Warehouse> target = repository.load(command.getSourceWarehouseId());
        checkAuthorization(target,metadata);
        target.execute(aggregate -> aggregate.distribute(command,metadata));
    }

    /**
     * Lets the repository be set without Spring field injection.
     */
    public void setRepository(Repository<Warehouse> repository) {
        this.repository = repository;
    }
}
