/*
 * Spring Boot integration tests that drive the warehouse aggregate through the Axon command
 * gateway and check results through the repository, the aggregate cache and the event storage
 * engine. Every command goes through send, which attaches the shop id as shopId metadata. The
 * create helper makes a shop1 warehouse and returns the id the gateway answers with. load runs
 * repository.load inside a fresh unit of work, and stock reads one barcode's quantity from the
 * loaded aggregate. Failures are told apart by YnacError code through assertError. The tests share
 * one Spring context, so the tests that change state first create a warehouse of their own.
 */
package com.yn.channel.warehouse.domain;

import com.yn.channel.warehouse.api.command.WarehouseCreateCommand;
import com.yn.channel.warehouse.api.command.WarehouseInputCommand;
import com.yn.channel.warehouse.api.command.WarehouseOutputCommand;
import com.yn.channel.warehouse.api.command.WarehousePrizeDistributerCommand;
import com.yn.channel.warehouse.api.command.WarehouseRemoveCommand;
import com.yn.channel.warehouse.api.command.WarehouseReservationCancelCommand;
import com.yn.channel.warehouse.api.command.WarehouseReserveCommand;
import com.yn.channel.warehouse.api.command.WarehouseUpdateCommand;
import com.yn.channel.warehouse.api.event.WarehouseInputtedEvent;
import com.yn.channel.warehouse.api.event.WarehousePrizeDistributerEvent;
import com.yn.channel.warehouse.api.value.Inventory;
import com.yn.channel.warehouse.api.value.TransferType;
import com.yn.supplier.external.api.exception.YnacError;
import com.yn.supplier.external.api.exception.YnacErrorException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import javax.cache.Caching;
import org.axonframework.commandhandling.GenericCommandMessage;
import org.axonframework.commandhandling.gateway.CommandGateway;
import org.axonframework.commandhandling.model.Repository;
import org.axonframework.eventsourcing.AggregateDeletedException;
import org.axonframework.eventsourcing.CachingEventSourcingRepository;
import org.axonframework.eventsourcing.DomainEventMessage;
import org.axonframework.eventsourcing.eventstore.EventStorageEngine;
import org.axonframework.messaging.MetaData;
import org.axonframework.messaging.unitofwork.DefaultUnitOfWork;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.*;

@SpringBootTest
class WarehouseTest {

    @Autowired
    private CommandGateway gateway;
    @Autowired
    private Repository<Warehouse> repository;
    @Autowired
    private WarehouseHandler handler;
    @Autowired
    private EventStorageEngine storageEngine;

    @Test
    void startsWithTheHandlerOnTheCachingRepository() {
        // Reads the handler's private repository field by reflection and expects the very bean
        // injected here, so loads in these tests go through the same caching repository the
        // handler writes to.
        assertSame(repository, ReflectionTestUtils.getField(handler, "repository"));
        assertTrue(repository instanceof CachingEventSourcingRepository);
    }

    @Test
    void createGeneratesIdWithTheShopAndEmptyStock() throws Exception {
        // No id is set, so the returned value is the generated id; inventories stay null, yet the
        // warehouse is expected to start with an empty map.
        String id = send(new WarehouseCreateCommand(), "shop1");
        Warehouse warehouse = load(id);
        assertEquals("shop1", warehouse.getShopId());
        assertEquals(new HashMap<>(), warehouse.getInventories());
    }

    @Test
    void updateKeepsStockAndShop() throws Exception {
        // Update carries only descriptive fields, so the starting a=5 and the shop1 owner must
        // both survive it.
        String id = create(inv("a", 5));
        WarehouseUpdateCommand update = new WarehouseUpdateCommand();
        update.setId(id);
        update.setName("north");
        update.setRemark("r");
        send(update, "shop1");
        Warehouse warehouse = load(id);
        assertEquals("north", warehouse.getName());
        assertEquals("r", warehouse.getRemark());
        assertEquals("shop1", warehouse.getShopId());
        assertEquals(5, stock(id, "a"));
    }

    @Test
    void updateFromAnotherShopIsRefusedAndChangesNothing() throws Exception {
        String id = create();
        WarehouseUpdateCommand update = new WarehouseUpdateCommand();
        update.setId(id);
        update.setName("stolen");
        // shop2 differs from the shop1 owner set at creation, so the test expects YNAC_200403 and
        // the name to stay null.
        assertError(YnacError.YNAC_200403, () -> send(update, "shop2"));
        assertNull(load(id).getName());
    }

    @Test
    void removedWarehouseRefusesLaterCommands() {
        String id = create();
        WarehouseRemoveCommand remove = new WarehouseRemoveCommand();
        remove.setId(id);
        send(remove, "shop1");
        // A second remove is expected to fail with Axon's AggregateDeletedException rather than a
        // YnacError, because the repository reports the aggregate as deleted when loading it.
        assertThrows(AggregateDeletedException.class, () -> send(remove, "shop1"));
    }

    @Test
    void inputStoresNewBarcodeAndAddsUpKnownOne() throws Exception {
        String id = create(inv("a", 5));
        WarehouseInputCommand input = new WarehouseInputCommand();
        input.setId(id);
        input.setType(TransferType.INPUT_BY_PURCHASE);
        // Traced: a holds 5 and gets 3 more, giving 8; b was not stocked, so it is stored as 2.
        input.setInventories(set(inv("a", 3), inv("b", 2)));
        send(input, "shop1");
        assertEquals(8, stock(id, "a"));
        assertEquals(2, stock(id, "b"));
        // Index 0 is the created event and index 1 the inputted one; bn was never set on the
        // command, yet the event's bn must be all digits.
        WarehouseInputtedEvent event = (WarehouseInputtedEvent) events(id).get(1).getPayload();
        assertTrue(event.getBn().matches("\\d+"));
    }

    @Test
    void outputTakesFreeStockAndShortLineChangesNothing() throws Exception {
        String id = create(inv("a", 10), inv("b", 1));
        // Traced: a 10 minus 4 leaves 6.
        send(output(id, TransferType.OUTPUT_BY_TRANSFER, null, inv("a", 4)), "shop1");
        assertEquals(6, stock(id, "a"));
        // The lines ask a=1, which is free, and b=2 with only 1 in stock; the whole command is
        // refused, so a stays 6 instead of dropping to 5.
        assertError(YnacError.YNAC_203003,
                () -> send(output(id, TransferType.OUTPUT_BY_TRANSFER, null, inv("a", 1), inv("b", 2)), "shop1"));
        // Barcode c was never stocked, which also counts as short.
        assertError(YnacError.YNAC_203003,
                () -> send(output(id, TransferType.OUTPUT_BY_TRANSFER, null, inv("c", 1)), "shop1"));
        assertEquals(6, stock(id, "a"));
        assertEquals(1, stock(id, "b"));
    }

    @Test
    void reserveTakesFreeStockOncePerOrder() throws Exception {
        String id = create(inv("a", 10));
        // Reserving 4 of a lowers the free quantity from 10 to 6, which is what stock reads.
        send(reserve(id, "o1", inv("a", 4)), "shop1");
        assertEquals(6, stock(id, "a"));
        // A second reservation for the same order o1 is refused with YNAC_203004, even for one
        // unit.
        assertError(YnacError.YNAC_203004, () -> send(reserve(id, "o1", inv("a", 1)), "shop1"));
        // o2 asks for 7 while only 6 are free, so YNAC_203003 and no change.
        assertError(YnacError.YNAC_203003, () -> send(reserve(id, "o2", inv("a", 7)), "shop1"));
        assertEquals(6, stock(id, "a"));
    }

    @Test
    void saleOutputConsumesTheOrdersReservationAndFreesWhatItDoesNotShip() throws Exception {
        String id = create(inv("a", 10), inv("b", 5));
        // o1 reserves a=3 and b=2, leaving a=7 and b=3 free.
        send(reserve(id, "o1", inv("a", 3), inv("b", 2)), "shop1");
        // Shipping a=4 exceeds the 3 reserved for o1, so it is refused as short.
        assertError(YnacError.YNAC_203003,
                () -> send(output(id, TransferType.OUTPUT_BY_SALE, "o1", inv("a", 4)), "shop1"));
        // Shipping a=2 of the reserved 3 ends the reservation: the unshipped a=1 and b=2 return,
        // giving a 7+1=8 and b 3+2=5.
        send(output(id, TransferType.OUTPUT_BY_SALE, "o1", inv("a", 2)), "shop1");
        assertFalse(load(id).getReservedInventories().containsKey("o1"));
        assertEquals(8, stock(id, "a"));
        assertEquals(5, stock(id, "b"));
    }

    @Test
    void cancelGivesReservedStockBack() throws Exception {
        String id = create(inv("a", 10));
        send(reserve(id, "o1", inv("a", 4)), "shop1");
        WarehouseReservationCancelCommand cancel = new WarehouseReservationCancelCommand();
        cancel.setId(id);
        cancel.setOrderId("o1");
        // Cancelling o1 returns its 4 units, so free a goes from 6 back to 10.
        send(cancel, "shop1");
        assertEquals(10, stock(id, "a"));
        // o1 can be reserved again after its cancel, while cancelling o2, which holds no
        // reservation, fails with YNAC_203004.
        send(reserve(id, "o1", inv("a", 2)), "shop1");
        cancel.setOrderId("o2");
        assertError(YnacError.YNAC_203004, () -> send(cancel, "shop1"));
    }

    @Test
    void distributeRecordsTheCommandOnTheSourceWarehouse() {
        String id = create(inv("a", 10));
        WarehousePrizeDistributerCommand command = new WarehousePrizeDistributerCommand();
        command.setSourceWarehouseId(id);
        command.setTargetWarehouseId("target");
        command.setInventories(set(inv("a", 1)));
        // The event is read from the source warehouse's stream as its second message; its lines
        // must equal the command's set under Lombok equality.
        send(command, "shop1");
        WarehousePrizeDistributerEvent event = (WarehousePrizeDistributerEvent) events(id).get(1).getPayload();
        assertEquals(id, event.getSourceWarehouseId());
        assertEquals("target", event.getTargetWarehouseId());
        assertEquals(command.getInventories(), event.getInventories());
    }

    @Test
    void snapshotRestoresTheSameState() throws Exception {
        String id = create(inv("a", 10));
        send(reserve(id, "o1", inv("a", 4)), "shop1");
        // A Warehouse snapshot is expected in storage after just the create and one reserve.
        Object snapshot = storageEngine.readSnapshot(id).get().getPayload();
        assertTrue(snapshot instanceof Warehouse);
        // Clearing the aggregates cache makes the next load rebuild the state from storage instead
        // of returning the cached object, so the checks below show stock, reservation and owner
        // survive the snapshot.
        Caching.getCachingProvider().getCacheManager().getCache("aggregates").clear();
        Warehouse warehouse = load(id);
        assertEquals(6, stock(id, "a"));
        assertEquals(set(inv("a", 4)), warehouse.getReservedInventories().get("o1"));
        assertEquals("shop1", warehouse.getShopId());
    }

    private <R> R send(Object command, String shopId) {
        // The shop id travels as shopId metadata, the key MetaDataUtils reads; sendAndWait
        // rethrows the handler's exception, so assertError can inspect it.
        return gateway.sendAndWait(
                GenericCommandMessage.asCommandMessage(command).withMetaData(MetaData.with("shopId", shopId)));
    }

    private String create(Inventory... stock) {
        WarehouseCreateCommand create = new WarehouseCreateCommand();
        // Map keys are barcodes; toMap throws IllegalStateException on a repeated barcode, and
        // with no lines the map is empty, not null.
        create.setInventories(Arrays.stream(stock).collect(Collectors.toMap(Inventory::getBarcode, i -> i)));
        return send(create, "shop1");
    }

    private Warehouse load(String id) throws Exception {
        // repository.load needs an active unit of work, so one is started here; invoke(w -> w)
        // hands back the aggregate root itself for direct field checks.
        return DefaultUnitOfWork.startAndGet(null).executeWithResult(() -> repository.load(id).invoke(w -> w));
    }

    private int stock(String id, String barcode) throws Exception {
        // Throws NullPointerException when the barcode is not in stock.
        return load(id).getInventories().get(barcode).getQuantity();
    }

    private List<? extends DomainEventMessage<?>> events(String id) {
        // Reads the warehouse's whole event stream from sequence 0, oldest first.
        return storageEngine.readEvents(id, 0).asStream().collect(Collectors.toList());
    }

    private static WarehouseOutputCommand output(String id, TransferType type, String orderId, Inventory... lines) {
        WarehouseOutputCommand output = new WarehouseOutputCommand();
        output.setId(id);
        output.setType(type);
        output.setOrderId(orderId);
        output.setInventories(set(lines));
        return output;
    }

    private static WarehouseReserveCommand reserve(String id, String orderId, Inventory... lines) {
        WarehouseReserveCommand reserve = new WarehouseReserveCommand();
        reserve.setId(id);
        reserve.setOrderId(orderId);
        reserve.setInventories(set(lines));
        return reserve;
    }

    private static Inventory inv(String barcode, int quantity) {
        Inventory inventory = new Inventory();
        inventory.setBarcode(barcode);
        inventory.setQuantity(quantity);
        return inventory;
    }

    /**
     * HashSet relies on Lombok equality, so two inv("a", 1) lines collapse into one.
     */
    private static Set<Inventory> set(Inventory... lines) {
        return new HashSet<>(Arrays.asList(lines));
    }

    private static void assertError(YnacError error, Executable executable) {
        // Fails unless a YnacErrorException is thrown, then compares its code rather than its
        // message.
        assertEquals(error, assertThrows(YnacErrorException.class, executable).getError());
    }
}
