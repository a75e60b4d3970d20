/*
 * Spring configuration that wires how Warehouse aggregates are built and stored. A prototype bean
 * supplies a fresh Warehouse for each load, a SpringPrototypeAggregateFactory finds it by bean
 * name, and a caching event-sourcing repository rebuilds aggregates from the injected EventStore,
 * keeps them in the JCache adapter and requests snapshots through the Snapshotter.
 */
package com.yn.channel.warehouse.domain;

import org.axonframework.commandhandling.model.Repository;
import org.axonframework.common.caching.JCacheAdapter;
import org.axonframework.eventsourcing.AggregateFactory;
import org.axonframework.eventsourcing.CachingEventSourcingRepository;
import org.axonframework.eventsourcing.EventCountSnapshotTriggerDefinition;
import org.axonframework.eventsourcing.Snapshotter;
import org.axonframework.eventsourcing.eventstore.EventStore;
import org.axonframework.spring.eventsourcing.SpringPrototypeAggregateFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class WarehouseConfig {

    @Autowired
    private EventStore eventStore;

    @Autowired
    private Snapshotter snapshotter;

    /**
     * aggregate 原型bean，供aggregate 工厂使用
     */
    @Bean
    @Scope("prototype")
    public Warehouse warehouse(){
        // Prototype scope gives each rebuilt aggregate its own instance, so the stock maps are
        // never shared.
        return new Warehouse();
    }

    /**
     * 配置aggregate 工厂
     */
    @Bean
    public AggregateFactory<Warehouse> warehouseFactory(){
        SpringPrototypeAggregateFactory<Warehouse> springPrototypeAggregateFactory= new SpringPrototypeAggregateFactory();
        // Must match the name of the warehouse() bean method, which is the name Spring gives that
        // bean.
        springPrototypeAggregateFactory.setPrototypeBeanName("warehouse");
        return springPrototypeAggregateFactory;
    }

    @Bean
    public Repository<Warehouse> warehouseRepository(AggregateFactory<Warehouse> factory,JCacheAdapter cacheAdapter){
        // Snapshot trigger with an event count threshold of 1, which keeps replay short when an
        // aggregate is loaded.
        EventCountSnapshotTriggerDefinition snapshotTriggerDefinition = new EventCountSnapshotTriggerDefinition(snapshotter, 1);
        // Repository that WarehouseHandler receives by type; it loads aggregates from cache or by
        // replaying events and stores the events that command methods apply.
        return new CachingEventSourcingRepository(factory, eventStore, cacheAdapter, snapshotTriggerDefinition);
    }

    

}
