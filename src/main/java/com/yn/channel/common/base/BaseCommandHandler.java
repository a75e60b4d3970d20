package com.yn.channel.common.base;

import com.yn.channel.common.util.MetaDataUtils;
import com.yn.supplier.external.api.exception.YnacError;
import com.yn.supplier.external.api.exception.YnacErrorException;
import java.util.Objects;
import org.axonframework.commandhandling.model.Aggregate;
import org.axonframework.messaging.MetaData;

/**
 * Base of the command handlers.
 */
public abstract class BaseCommandHandler {

    /**
     * Refuses a change to an aggregate of another shop than the one in the metadata.
     */
    protected void checkAuthorization(Aggregate<? extends BaseAggregate> aggregate, MetaData metaData) {
        String shopId = aggregate.invoke(BaseAggregate::getShopId);
        if (!Objects.equals(shopId, MetaDataUtils.getShopId(metaData))) {
            throw new YnacErrorException(YnacError.YNAC_200403);
        }
    }
}
