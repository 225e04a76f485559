package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;
import org.msgpack.annotation.Optional;

/**
 * Result of validating an order; orderData and zoneId may be absent, so zoneId then stays zero.
 */
@Message
public class IllegitimateOrderData {
    @Index(0)
    public int result; //0 - заказ успешно прошёл валидацию, 1 не было текущей зоны, 2 не совпали платежные виды, 3 не совпали опции, 4 захвачен другим диспетчером, 5 буфер больше 5 секунд

    @Index(1)
    @Optional
    public CurrentOrderData orderData;

    @Index(2)
    @Optional
    public int zoneId;
}
