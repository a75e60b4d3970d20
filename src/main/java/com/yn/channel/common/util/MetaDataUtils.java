package com.yn.channel.common.util;

import org.axonframework.messaging.MetaData;

public class MetaDataUtils {

    /**
     * The shop that sends the command, from the metadata's shopId entry.
     */
    public static String getShopId(MetaData metaData) {
        return (String) metaData.get("shopId");
    }
}
