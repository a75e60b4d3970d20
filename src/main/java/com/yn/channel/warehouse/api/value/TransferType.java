package com.yn.channel.warehouse.api.value;

public enum TransferType {
    INPUT_BY_PURCHASE, //采购入库
    INPUT_BY_TRANSFER, //调拨入库
    OUTPUT_BY_TRANSFER, //调拨出库
    OUTPUT_BY_SALE //销售出库
}
