package com.yn.channel.common.base;

import com.yn.channel.common.util.MetaDataUtils;
import lombok.Data;
import org.axonframework.messaging.MetaData;

/**
 * Base of the aggregates: holds the shop that owns the aggregate.
 */
@Data
public abstract class BaseAggregate {
    private String shopId; //所属店铺id

    protected void applyDataFromMetaData(MetaData metaData) {
        this.shopId = MetaDataUtils.getShopId(metaData);
    }
}
